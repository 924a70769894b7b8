/*
 * Shows a goods query panel: a class-selection button opens a category tree menu whose choice
 * narrows the goods list tab, and an info button and a history tab sit below the list. initialize
 * creates the tree obtainer used by that menu and subscribes goodsSelected to SelectionChange
 * events from the goods store. A single goods record selected anywhere in the session therefore
 * moves the list tab to that item. The layout has three parts: a row with the button and its
 * label, then the list tab, then the control group.
 */
package com.cm55.gs.swt.query;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.base.classtree.ClassTreeMenu;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.HistoryTab;
import com.cm55.gs.swt.goods.action.GoodsAction;
import com.cm55.gs.swt.goods.actions.GoodsClassTree;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品選択
 * 分類ツリーで一覧タブの商品を絞り込む
 */
public class GoodsQueryPanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(GoodsQueryPanel.class);
  
  @Bound public Button classSelectButton;  
  @Bound public Label2 classSelectLabel; 

  private ClassTree.TreeDefProvider categoryTree;  
  private GoodsSearchTab goodsTab;
  private HistoryTab goodsFilter;
  private GoodsInfoButton infoButton;

  public GoodsQueryPanel() {
    addChildren(goodsTab=new GoodsSearchTab());
    addChildren(infoButton=new GoodsInfoButton());
    addChildren(goodsFilter=new HistoryTab());
    
    // Puts the info button and the history tab together in the bottom row.
    Item controls=new ItemGroup(new Item[] {
      infoButton.getPanelItem(),
      goodsFilter.getPanelItem()});
    
    Item items=new ColumnLayout(
      new CompositeItemBuilder(
        new ButtonItem("classSelectButton", "分類選択", "classSelection"),
        new LabelItem("classSelectLabel", ""), null), 
      goodsTab.getPanelItem(),
      new CompositeItemBuilder(null, null, controls)
    );
    panelItem=new FormItem(this, items);
  }
  
  @Override
  protected void initialize() {
    // Supplies the trees that the menu in classSelection lists; it is built here, so
    // classSelection depends on initialize having run.
    categoryTree=TreeObtainers.createUniqueTreeObtainer(false);
    
    // イベントをバインド
    Goods.GoodsStore goodsStore=session.getStore(Goods.class);
    
    // The handler is bound by the name string "goodsSelected", so the method must keep that name.
    goodsStore.addListener(SelectionChange.class, this, "goodsSelected");        
  }
  
  @EventHandler
  public void classSelection(SelectionEvent e) {
    ClassTreeMenu editTreeMenu =new ClassTreeMenu(getShell(), session, categoryTree);
    // The menu drops down below the button, and the callback updates both the label text and the
    // list tab's tree filter from the chosen tree.
    editTreeMenu.show(classSelectButton, SWT.DOWN, new SelectionCallback<ClassTree>() {
      public void accept(ClassTree classTree) {
        classSelectLabel.setText(classTree.getName());
        goodsTab.setClassTree(classTree);        
      }
    });
  }  
  /**
   * 商品が選択された場合、一覧タブにその商品を指定する
   */
  @EventHandler
  public void goodsSelected(SelectionChange<Goods> e) {
    if (LOG.isTraceEnabled()) LOG.trace("goodsSelected");
    // Returns early for zero or several records and for cleared selections, so only one concrete
    // goods record reaches selectRecord by its f_id.
    if (!e.isUnique()) return;
    if (e.cleared) return;
    // 商品を指定する
    goodsTab.selectRecord(e.loadUnique().f_id);
  }
    
  /**
   * 一覧タブ
   */
  public class GoodsSearchTab extends ListView {

    GoodsSearchTab() {
      
      super(false);
    }

    @Override
    protected void create(boolean editMode) {
      // The base create runs first; the goods delegate provider and factory and the detail and
      // edit actions are attached after it.
      super.create(editMode);
      setDelegateProvider(GoodsClassTree.createDelegateProvider());
      setDelegateFactory(GoodsClassTree.createDelegateFactory());
      addAction(GoodsAction.detailAction());
      addAction(GoodsAction.editAction());
    }
  }
}
