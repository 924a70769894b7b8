/*
 * Builds a person tree that mirrors the predefined region tree. Each node of that tree lists the
 * persons whose household location matches one of the corresponding region node's items.
 * adjustNodes copies only the node structure, and adjustItems then walks the region tree and this
 * tree in parallel by child position. adjustItems therefore relies on the tree having the shape
 * adjustNodes produced.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 場所ツリーの構造をそのまま写し、各場所に属する個人をノードに配置するハンドラ。
 */
public class PersonalHandler extends ClassTreeHandler {

  private static final Log log = LogFactory.getLog(PersonalHandler.class);

    /**
     * このハンドラクラスが操作しようとしているtree（データ）を指定して作成する
     *
     * @param classTree ツリー
     */
    public PersonalHandler(ClassTree classTree) {
      super(classTree);
      // The session is kept so that both adjust methods can reach the ClassTree store and run
      // queries.
      session = classTree.getSession();
    }
    protected Session session;

    /**
     * 場所ツリーのノード構造を複製して返す。
     */
    @Override
    public Node adjustNodes(Node nullNode) {
      // The incoming node is expected to be null and is not used; a new tree is always built from
      // the region tree.
      assert nullNode == null;
      if (log.isTraceEnabled()) log.trace("getVirtualNodes ... ");

      ClassTreeStore classTreeStore = (ClassTreeStore)session.getRelated(ClassTree.class);
      ClassTree locTree = classTreeStore.getPredefinedTree(ClassTree.regionDef);
      Node locRoot = locTree.getRoot();
      if (log.isTraceEnabled()) log.trace("got locationTree root");

      Node root = new Object() {
        // Copies only name and number, recursively; ids and items are not copied, so items are
        // added later by adjustItems.
        public Node copyNode(Node locNode) {
          Node newNode = createNode();
          newNode.name = locNode.name;
          newNode.number = locNode.number;
          for (Node locChild: locNode.children()) {
            newNode.addChild(copyNode(locChild));
          }
          return newNode;
        }
      }.copyNode(locRoot);
      // The copied root takes this tree's own name in place of the region tree's root name.
      root.name = classTree.ctr_name;
      return root;
    }

    @Override
    public void adjustItems(final Node root) {

      // いわゆるロケーションツリーを取得
      final ClassTreeStore classTreeStore = (ClassTreeStore)session.getRelated(ClassTree.class);
      final ClassTree locTree = classTreeStore.getPredefinedTree(ClassTree.regionDef);
      final Node locRoot = locTree.getRoot();

      // 場所IDから所属人物リストへのマップ
      final Map<Long, ArrayList<Long>> locationToPersonList = new HashMap<>();
      // Outer joins keep persons with no household or no location, listing them under a null
      // location id, so one query groups every person by location.
      QueryResult qr = session.queryResult("select C.f_id,A.f_id from br_person A left outer join br_household B on A.psn_household_id=B.f_id left outer join br_location C on B.hsh_location_id=C.f_id");
      try {
        while (qr.next()) {
          Long location_id = (Long)qr.getObject(0);
          Long person_id = (Long)qr.getObject(1);
          ArrayList<Long> personList = locationToPersonList.get(location_id);
          if (personList == null) {
            personList = new ArrayList<>();
            locationToPersonList.put(location_id, personList);
          }
          personList.add(person_id);
        }
      } finally {
        qr.close();
      }

      new Object() {
        public void fillLocationItems(Node locNode, Node thisNode) {
          ArrayList<Item> locItems = locNode.getItems();
          ArrayList<Item> thisItems = thisNode.getItems();
          for (Item locItem : locItems) {
            // ロケーションに対応する個人idをリストアップ
            Item locIdItem = locItem;
            // A region item's id is a location id; locations with no persons get no entries.
            ArrayList<Long> personList = locationToPersonList.get(locIdItem.id);
            if (personList != null) {
              for (Long personId : personList) thisItems.add(new Item(classTree, personId));
            }
          }
          // 再帰
          int index = 0;
          // Children are paired by position, so the i-th region child fills the i-th child of this
          // tree.
          for (Node locChild: locNode.children()) {
            fillLocationItems(locChild, thisNode.getChild(index++));
          }
        }
      }.fillLocationItems(locRoot, root);
    }

}
