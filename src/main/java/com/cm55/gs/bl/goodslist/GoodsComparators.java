/*
 * Factory methods that each return a new ChainedComparator over Goods. They order goods by code,
 * by yomi, by JAN string, by maker name, or by their position in the default goods category tree.
 * Each call builds a fresh anonymous comparator, so per-comparator state, such as the tree cached
 * in onBind, is never shared between sort runs.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class GoodsComparators {

  private static final Logger log = LoggerFactory.getLogger(GoodsComparators.class);
  
  //------------------------------------------------------------------------
  
  public static ChainedComparator<Goods> codeComparator() {
    return new ChainedComparator<Goods>() {

      @Override
      public int doCompare(Goods a, Goods b) {
        // Ascending by gds_code. Only the sign of the difference matters to the caller.
        return a.gds_code - b.gds_code;
      }
      
    };
  }

  //------------------------------------------------------------------------
  
  public static ChainedComparator<Goods> yomiComparator() {
    return new ChainedComparator<Goods>() {

      @Override
      public int doCompare(Goods a, Goods b) {
        return a.gds_yomi.compareTo(b.gds_yomi);
      }
      
    };
  }
  
  //------------------------------------------------------------------------
  
  public static ChainedComparator<Goods> janStringComparator() {
    return new ChainedComparator<Goods>() {

      @Override
      public int doCompare(Goods a, Goods b) {
        return a.getJanString().compareTo(b.getJanString());
      }
      
    };
  }
  
  //------------------------------------------------------------------------
  
  public static ChainedComparator<Goods> makerNameComparator() {
    return new ChainedComparator<Goods>() {

      @Override
      public int doCompare(Goods a, Goods b) {
        return a.getMakerName().compareTo(b.getMakerName());
      }
      
    };
  }

  //--------------------------------------------------------------------
  
  public static ChainedComparator<Goods> treeOrderComparator() {
    // The tree is read once per binding instead of on every comparison, so onBind must have run,
    // using the comparator's session, before doCompare is called.
    return new ChainedComparator<Goods>() {

      ClassTree tree;
      @Override
      protected void onBind() {
        if (log.isTraceEnabled()) log.trace("BasicComparator.doStart");
        ClassTreeStore treeStore = (ClassTreeStore) session.getRelated(ClassTree.class);
        tree = treeStore.getPredefinedTree(RootIds.goodsCategoryDefault);
      }
      
      @Override
      public int doCompare(Goods a, Goods b) {
        Node aNode = tree.findNode(a.f_id);
        Node bNode = tree.findNode(b.f_id);
        if (log.isTraceEnabled()) log.trace("BasicComparator.doCompare " + aNode + "," + bNode);
        // ツリーに無い商品を先にする
        if (aNode == null && bNode == null) return 0;
        if (aNode == null) return -1;
        if (bNode == null) return 1;
        
        int r;
        // Goods are ordered first by the row number of their tree node, then by their index inside
        // that node. For example, two goods in the same node at indexes 3 and 1 give 2, so the
        // second sorts first.
        r = aNode.getRowNumber() - bNode.getRowNumber();
        if (r != 0) return r;
        r = aNode.indexOfItem(a.f_id) - bNode.indexOfItem(b.f_id);
        return r;
      }
      
    };
  }
  
}
