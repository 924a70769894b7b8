/*
 * Shows or changes which node of the seasonal goods category tree holds a goods item. initialize
 * loads the predefined tree for RootIds.goodsCategorySeasonal from the session's ClassTree store.
 * setGoods stores the goods and calls refreshView, which each subclass overrides.
 * CategoryLabelPanel writes the node path into a label; CategorySelectPanel shows the path on a
 * button that opens a menu for moving the goods to another node. setGoods depends on initialize
 * having run, because refreshView reads classTree.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.QuickSelector;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.gs.swt.panel.DirtyChecker;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 商品カテゴリ表示パネル
 * 
 */
public abstract class GoodsCategoryPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(GoodsCategoryPanel.class);

  protected ClassTree classTree;

  protected Goods goods;
  
  @Override
  protected void initialize() {
    ClassTree.ClassTreeStore store = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
    classTree = store.getPredefinedTree(RootIds.goodsCategorySeasonal);
  }


  public void setGoods(Goods goods) {
    this.goods = goods;
    refreshView();
  }

  
  /**
   * Expects exactly one node holding goods.f_id. The assert is checked only when assertions are
   * enabled, and with zero nodes nodes[0] throws ArrayIndexOutOfBoundsException.
   */
  protected ClassTree.Node getCategoryNode() {
    ClassTree.Node[] nodes = classTree.findNodesByItemId(goods.f_id);
    assert nodes.length == 1;
    return nodes[0];
  }
  
  protected void refreshView() {
  }
  
  public static class CategoryLabelPanel extends GoodsCategoryPanel {
    
    @Bound
    public Label label;
    
    public CategoryLabelPanel() {
      panelItem = new FormItem(this, new SpacerItem("label", ""));
    }
    
    @Override
    protected void refreshView() {
    
      ClassTree.Node[] nodes = classTree.findNodesByItemId(goods.f_id);
      // A goods item with no node shows an empty label; otherwise the label shows the first node's
      // path, joined with "＞".
      label.setText(nodes.length == 0 ? "" : nodes[0].getFullPath("＞"));
    }
  }
 
  public static class CategorySelectPanel extends GoodsCategoryPanel {
    
    @Bound
    public Button selectButton;
    
    @Bound public QuickSelector seasonMenu;

    protected DirtyChecker selectionChecker;
    
    public CategorySelectPanel() {
      panelItem = new FormItem(this, new ButtonItem("selectButton", "", "selectSeason"));
    }
    
    @Override
    protected void refreshView() {
      
      ClassTree.Node[] nodes = classTree.findNodesByItemId(goods.f_id);
      // With no node, selectionChecker is set to null, which makes selectSeason do nothing; the
      // button text is left as it was.
      if (nodes.length == 0) {
        selectionChecker = null;
        return;
      }
      assert nodes.length == 1;
      selectButton.setText(nodes[0].getFullPath("＞"));
      
      // The menu and dirty checker are created anew on each refresh, for the current tree.
      seasonMenu = new QuickSelector(selectButton.getShell());
      seasonMenu.setClassTree(classTree);
      seasonMenu.addListener(MenuSelectEvent.class, this, "seasonSelected");
      selectionChecker = new DirtyChecker(selectButton.getShell(), classTree);
    }
    
    /**
     * 季節メニューを開く
     * @param e
     */
    @EventHandler public void selectSeason(SelectionEvent e) {
      if (selectionChecker == null) return;
      // If the dirty check returns false, the menu is not opened.
      if (!selectionChecker.checkDirty(null)) return;
      seasonMenu.show(selectButton, SWT.DOWN);
    }
    
    /**
     * 季節メニューが選択された。
     * @param e
     */
    @EventHandler protected void seasonSelected(MenuSelectEvent<ClassTree.Node> e) {
      if (log.isTraceEnabled()) log.trace("seasonSelected "+e.object);
      ClassTree.Node oldNode = getCategoryNode();
      ClassTree.Node newNode = e.object;
      // The move runs on the tree that owns the chosen node, taking the goods id from its current
      // node. The button text is then updated to the new path.
      ClassTree classTree = newNode.getClassTree();
      classTree.moveItemsByIds(oldNode, new Long[] { goods.f_id }, newNode, -1);
      selectButton.setText(newNode.getFullPath("＞"));
    }

  }

}
