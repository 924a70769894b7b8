/*
 * Builds a read-only virtual classification tree of all suppliers, grouped by the reading of each
 * supplier's group name. adjustNodes loads supplier id, group name and reading with one joined
 * query. A KanaTreeBuilder then places each supplier under character nodes beneath a root labelled
 * with title. Subclasses set title and attach items to the supplier nodes.
 */
package com.cm55.gs.bl.supplier.classify;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.KanaTreeBuilder;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Triple;

import java.util.ArrayList;

public class TreeAdjuster extends ClassTreeHandler {
  
  private static final Logger log = LoggerFactory.getLogger(TreeAdjuster.class);
  
  protected Session session;

  protected String title;
  
  public TreeAdjuster(ClassTree classTree) {
    super(classTree);
    assert(classTree.isVirtual());
    session = classTree.getSession();
  }

  @Override
  public boolean canEdit() {
    return false;
  }
  
  @Override
  public Node adjustNodes(Node aRoot) {
    // The tree is always built from scratch, so no existing root may be passed in.
    assert(aRoot == null);
    if (log.isTraceEnabled()) log.trace("adjustNodes ... ");
    
    // 表示すべきデータ仕入れ先マスタを取得する
    QueryResult qr = session.queryResult(
      "select S.f_id,G.grp_name,G.grp_yomi from gs_supplier S left outer join br_group G on S.sup_group_id=G.f_id"
    );
    ArrayList<Triple<Long,String,String>>list = new ArrayList<>();
    // Rows are copied into a list first, so the query result is closed in finally even if reading
    // a row fails.
    try {
      while(qr.next()) list.add(new Triple<Long,String,String>((Long)qr.getObject(0), qr.getString(1), qr.getString(2)));
    } finally {
      qr.close();
    }
    
    return new KanaTreeBuilder<Triple<Long,String,String>,ClassifyNode>() {

      @Override
      protected String getYomi(Triple<Long,String, String> s) {
        // The group reading in the third column is the key that decides where a supplier is placed
        // in the kana tree.
        return s.third;
      }
      
      @Override
      protected ClassifyNode getRoot() {
        return new ClassifyNode(classTree, null, title);
      }

      @Override
      protected ClassifyNode getOrCreateChild(ClassifyNode parent, char c) {
        // Each call makes a new node labelled with the single character c and a null id.
        ClassifyNode child = new ClassifyNode(classTree, null, ""+c);
        parent.addChild(child);
        return child;
      }

      @Override
      protected ClassifyNode insert(ClassifyNode parent, Triple<Long, String, String> child) {
        // Supplier leaves carry the supplier f_id as id and the group name as label. A non-null id
        // is what subclasses use to tell supplier nodes from character nodes.
        ClassifyNode childNode = new ClassifyNode(classTree, child.first, child.second);
        parent.addChild(childNode);
        return childNode;
      }
      
    }.build(list.toArray(new Triple[0]));
    
  }
  
  public static class ClassifyNode extends Node {
    private ClassifyNode(ClassTree tree, Long id, String name) {
      super(tree);
      this.id = id; this.name = name;
    }
  }
}
