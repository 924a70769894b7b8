/*
 * Shared base for virtual maker trees. It rebuilds the node structure on every adjustNodes call by
 * copying the predefined maker category tree. Copied group nodes get a null id. Each maker ID held
 * as an item there becomes a child node carrying that ID and the name read from its joined group
 * row. Subclasses then fill items into these nodes and map moves back to data. canEdit returns
 * false, so the structure itself is never edited here.
 */
package com.cm55.gs.bl.maker2;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class MakerTreeBase extends ClassTreeHandler {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(MakerTreeBase.class);

  /** SQLセッション */
  protected Session session;
  
  /** ラベル */
  protected String label = "";

  protected MakerTreeBase(ClassTree classTree) {
    super(classTree);

    // Only virtual trees are handled; the session taken here is the one every later store lookup
    // and query goes through.
    assert classTree.isVirtual();
    session = classTree.getSession();
  }

  @Override
  public boolean canEdit() {
    return false;
  }

  @Override
  public Node adjustNodes(Node aRoot) {
    // The structure is always built fresh, so no existing root is passed in.
    assert aRoot == null;
    if (log.isTraceEnabled()) log.trace("adjustNodes ... ");
    return buildMakerTree();
  }

  
  private Node buildMakerTree() { 
    // あらかじめ定義されたツリー構造を参考にする
    ClassTreeStore treeStore = (ClassTreeStore) session.getRelated(ClassTree.class);
    ClassTree makerBasic = treeStore.getPredefinedTree(RootIds.makerCategory);
    // The left outer join keeps makers without a group row; their entry maps to a null name.
    QueryResult qr = session.queryResult("select M.f_id,G.grp_name from gs_maker M left outer join br_group G on M.mkr_group_id=G.f_id");
    Map<Long,String> makerMapTmp = new HashMap<>();
    try {
      while (qr.next()) {
        makerMapTmp.put((Long) qr.getObject(0), (String) qr.getObject(1));
      }
    } finally {
      qr.close();
    }
    // 終わったのでfinalにする
    final Map<Long, String> makerMap = makerMapTmp;
    
    // 同じ構造を構築する
    return new Object() {
      MakerNode buildNode(Node node) {
        // Copied group nodes get a null id, which subclasses use to tell groups apart from makers
        // when placing items and accepting drops.
        MakerNode newNode = new MakerNode(classTree, null, node.getName());
        // 子ノードを処理する
        for (Node child: node.children()) newNode.addChild(buildNode(child));
        // アイテムを処理する
        addItems(node, newNode);
        return newNode;
      }
      
      void addItems(Node node, MakerNode newNode) {
        // アイテムを処理する
        for (Item item: node.getItemArray()) {
          // Example: a group holding items 3 and 8 gets two child nodes with ids 3 and 8, named
          // from makerMap, or null when no name was found.
          Node subNode = new MakerNode(classTree, item.id, makerMap.get(item.id));
          newNode.addChild(subNode);
        }
      }
      
    }.buildNode(makerBasic.getRoot());
  }  
  

  /**
   * Sets id and name directly; the private constructor limits creation to the enclosing class.
   */
  public static class MakerNode extends Node {
    private MakerNode(ClassTree tree, Long id, String name) {
      super(tree);
      this.id = id; this.name = name;      
    }
  }
}
