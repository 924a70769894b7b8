/*
 * Class tree view whose tree comes from a TreeObtainers unique-tree obtainer. Each tree node gets
 * a node delegate chosen from the kind of handler its ClassTree carries. The choice is made in one
 * ItemDelegateProvider registered during initActions: list, supplier, depot and goods group
 * handlers each get their own delegate, and everything else gets the goods context menu.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.bl.goodslist.GoodsGroupTree;
import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.bl.list.handler.ListTreeHandler;
import com.cm55.gs.bl.supplier.classify.TreeAdjuster;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.common.classtree.ClassTreeView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.ClassTreePanel.ItemDelegateProvider;
import com.cm55.gs.swt.goods.ClassTreeLabelProvider;
import com.cm55.gs.swt.goods.GoodsContextMenu;
import com.cm55.gs.swt.inventory.DepotNodeDelegate;
import com.cm55.gs.swt.list.ListNodeDelegate;
import com.cm55.gs.swt.supplier.SupplierNodeDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoodsHandlerView extends ClassTreeView {

  private static final Log log = LogFactory.getLog(GoodsHandlerView.class);

  public GoodsHandlerView() {
    super(TreeObtainers.createUniqueTreeObtainer(false));
  }

  @Override
  protected void initActions() {
    // A single provider makes the decision for every ClassTree it is asked about. The delegate
    // depends only on ct.getHandler().
    delegateProviders.add(new ItemDelegateProvider() {
      @Override
      protected NodeDelegate createDelegate(ClassTree ct) {
        ClassTree.ClassTreeHandler handler = ct.getHandler();
        // The instanceof tests run in order and the first match wins. A handler that belongs to
        // more than one of these types gets the earlier delegate, so reordering the branches
        // changes what a node shows.
        if (handler instanceof ListTreeHandler) {
          return new ListNodeDelegate();
        } else if (handler instanceof TreeAdjuster) {
          return new SupplierNodeDelegate(); // 仕入先用
        } else if (handler instanceof Depot.DepotTreeHandler) {
          return new DepotNodeDelegate(); // デポ用
        } else if (handler instanceof GoodsGroupTree) {
          return new ClassTreeLabelProvider();
        } else {
          // Any other handler, including a null one (instanceof is false for null), falls back to
          // the goods context menu.
          return new GoodsContextMenu();
        }
      }
    });
  }

}
