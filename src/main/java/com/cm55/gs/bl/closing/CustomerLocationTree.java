/*
 * Builds a customer tree shaped like the predefined region tree (ClassTree.regionDef). adjustNodes
 * copies that tree's nodes, names and numbers, and renames the root. adjustItems then gives each
 * copied node one item for every customer linked to one of the region node's items.
 * Customer-to-location links come from two SQL joins, one through person and household and one
 * through group. Children are paired by position, so adjustItems relies on the copy having the
 * same shape and child order as the region tree.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.PersonalHandler;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.MultiMap;

import java.util.ArrayList;

/** 
 * 顧客からLocationTreeへのツリーを生成する
 * 基本はLocationCategoryのツリー構造と同じで、顧客が追加されたもの
 *
 */
public class CustomerLocationTree extends ClassTreeHandler {
  private static final Logger log = LoggerFactory.getLogger(PersonalHandler.class);
  
  protected Session session;
  
  public CustomerLocationTree(ClassTree classTree) {
    super(classTree);
    // Both adjust methods take the ClassTree store and run their queries through this session.
    this.session = classTree.getSession();
  }
  
  /**
   * Location区分に対応する地域ツリーを取り出し、単一のツリーを生成します。
   */
  @Override
  public ClassTree.Node adjustNodes(ClassTree.Node nullNode) {
    // No existing node is expected, so the whole node tree is built from scratch.
    assert nullNode == null;
    if (log.isTraceEnabled()) log.trace("getVirtualNodes ... ");
    
    ClassTreeStore classTreeStore = (ClassTreeStore)session.getRelated(ClassTree.class);
    //locationの区分IDからツリーを呼び出していく
    ClassTree locTree= classTreeStore.getPredefinedTree(ClassTree.regionDef);
    Node locRoot = locTree.getRoot();
    if (log.isTraceEnabled()) log.trace("got locationTree root");
    
    //LocationTreeのノードから、CustomerLocationTreeのノードを単純複写します。
    Node root = new Object() {
      Node copyTree(Node locNode) {
        Node newNode = createNode();
        newNode.setName(locNode.getName());
        newNode.number = locNode.number;
        for (Node locChild: locNode.children()) {
          newNode.addChild(copyTree(locChild));
        }
        return newNode;
      }
    }.copyTree(locRoot);
    //RootNodeの名前を上書き
    root.setName(classTree.ctr_name);
    return root;
  }
  
  @Override
  public void adjustItems(Node thisRoot) {
    ClassTreeStore classTreeStore = (ClassTreeStore)session.getRelated(ClassTree.class);
    
    //locationの区分IDからツリーを呼び出していく
    ClassTree locTree = classTreeStore.getPredefinedTree(ClassTree.regionDef);
    Node locRoot = locTree.getRoot();
    
    
    //locationIdに対する紐づく顧客IDリスト
    MultiMap<Long, Long> locationToCustomers = new MultiMap<Long, Long>(Long.class);
    
    {//顧客に個人が設定されている場合
      // Links customers through person, then household, then location, ordered by psn_order, so
      // customers are added in that order for each location. Rows where an outer join left the
      // location or the customer null are skipped.
      QueryResult qr = session.queryResult(
        "select L.f_id,C.f_id from gs_customer C left outer join br_person P on P.f_id=C.cst_person_id left outer join br_household H on P.psn_household_id=H.f_id left outer join br_location L on H.hsh_location_id=L.f_id order by P.psn_order"
      );
      try {
        while (qr.next()) {
          Long locationId = (Long)qr.getObject(0);
          Long customerId = (Long)qr.getObject(1);
          if (locationId == null || customerId == null) continue;
          locationToCustomers.put(locationId, customerId);
        }
      } finally {
        qr.close();
      }
    }
    
    {//顧客に集合が設定されている場合
      // Links customers through the group's location. This query has no ORDER BY, and null rows
      // are skipped as above.
      QueryResult qr = session.queryResult(
        "select L.f_id,C.f_id from gs_customer C left outer join br_group G on G.f_id=C.cst_group_id left outer join br_location L on G.grp_location_id=L.f_id"
      );
      
      try {
        while (qr.next()) {
          Long locationId = (Long)qr.getObject(0);
          Long customerId = (Long)qr.getObject(1);
          if (locationId == null || customerId == null) continue;
          locationToCustomers.put(locationId, customerId);          
        }
      } finally {
        qr.close();
      }
    }
    
    new Object() {
      void attachCustomers(Node locNode, Node thisNode) {
        ArrayList<ClassTree.Item> locItems = locNode.getItems();
        ArrayList<ClassTree.Item> thisItems = thisNode.getItems();
        
        //LocationTreeの各ItemのIDから顧客を取り出してThisItemへ配置する
        for (ClassTree.Item locItem: locItems) {
          // For each location item on the region node, every mapped customer becomes an item on
          // the matching copied node.
          Long[] customers = locationToCustomers.getArray(locItem.id);
          for (Long customerId: customers) {
            assert customerId != null;
            thisItems.add(new Item(classTree, customerId));
          }
       }
       
        // Copied children are matched to region children by index, which assumes the node shapes
        // built by adjustNodes are unchanged.
        int index = 0;
        for (Node locChild: locNode.children()) {
          attachCustomers(locChild, thisNode.getChild(index++));
        }
      }
    }.attachCustomers(locRoot, thisRoot);
  }
  
}
