/*
 * Class tree view whose tree comes from ObtainerFactory.createObtainer(). Every node gets a
 * CustomerContextMenu delegate, whatever handler it has.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.bl.closing.ObtainerFactory;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.common.classtree.ClassTreeView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.ClassTreePanel.ItemDelegateProvider;
import com.cm55.gs.swt.customer.menu.CustomerContextMenu;

public class GoodsView extends ClassTreeView {

  public GoodsView() {
    super(ObtainerFactory.createObtainer());
  }

  @Override
  protected void initActions() {
    delegateProviders.add(new ItemDelegateProvider() {
      @Override
      protected NodeDelegate createDelegate(ClassTree ct) {
        // The ClassTree argument is not inspected, so all nodes share one delegate type.
        return new CustomerContextMenu();
      }
    });
  }
}
