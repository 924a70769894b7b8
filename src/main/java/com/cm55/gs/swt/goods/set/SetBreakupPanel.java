/*
 * Splits a set (parent goods) into its child goods, or combines children into the parent, at a
 * chosen depot. SetBreakupModel holds the depot, the parent, its children and their stock. The
 * grid columns read the model row by row, and reset redraws the label, the grid row count and the
 * button states from it. Choosing a depot or a parent updates the model and then calls reset.
 * divide and compose each ask for a quantity, confirm any stock shortfall, confirm the action, run
 * the model operation with a write trace, commit the session and reset. initialize creates the
 * model, so it must run before any handler fires.
 */
package com.cm55.gs.swt.goods.set;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.inventory.SetBreakupModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsPicker;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * セット分割・結合
 */
public class SetBreakupPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(SetBreakupPanel.class); 

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/SetBreakup.html");
  }
  
  /* デポ選択パネル */
  private DepotFilterList depotPanel;
  
  /* 検索ボタン */
  @Bound
  public Button parentButton;
  
  /* 親商品情報 */
  @Bound
  public Label2 goodsLabel;
  
  /* 商品検索ダイアログ */
  private GoodsPicker.GoodsPickerDialog searchDialog;
  
  /* 子商品 */
  @Bound
  public Grid childGrid;
  
  /* 商品情報ボタン */
  private GoodsInfoButton infoButton;
  
  /* 分割ボタン */
  @Bound
  public Button divideButton;
  
  /* 結合ボタン */
  @Bound
  public Button composeButton;

  /* モデル */
  private SetBreakupModel breakupModel;
  
  /** 
   * コンストラクタ 
   */
  public SetBreakupPanel() {
   
    // デポ選択
    addChildren(depotPanel = new DepotFilterList(false, "デポ選択"));
    
    // The info button's own panel item is placed in the control row below the grid.
    addChildren(infoButton = new GoodsInfoButton());
    
    // 親商品
    Item parentItem = new LabeledItem(null, "親商品", new Layouts.CompositeItemBuilder(
        new ButtonItem("parentButton", "親商品", "searchGoods"), 
        new LabelItem("goodsLabel", ""),
        new ButtonItem(null, "情報", "parentInfo")
    ));

    // 子商品
    Item childItem = new LabeledItem(null, "子商品", new FieldItem("childGrid", Grid.class));
    
    // 子商品情報、分割・結合
    Item controlItem = new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), null, new ItemGroup(new Item[] {
        new ButtonItem("divideButton", "分割", "divide"),
        new ButtonItem("composeButton", "結合", "compose")
    }));
    
    // 全体
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new ItemGroup(new Item[] {
            parentItem,
            depotPanel.getPanelItem()
        }), 
        childItem,
        controlItem
    ));
  }

  /**
   * Sets up the grid columns and listeners, then creates the model for the depot currently
   * selected. Both action buttons start disabled until reset finds the model valid.
   */
  @Override
  protected void initialize() {
    // デポ選択
    depotPanel.addListener(CategoryStateSelection.class, this, "depotSelection");
    
    // 一覧
    childGrid.setColumns(new GridControl.Column[] {
        new GridControl.NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return breakupModel.getChild(row).getGoods().gds_code;
          }
        },
        new GridControl.Column("商品", null) {
          @Override
          protected String getText(int row) {
            return breakupModel.getChild(row).getGoods().getFullName(); 
          }  
        },
        new GridControl.RightTextColumn("構成数", "0123456789") {
          @Override
          protected String getText(int row) {
            return breakupModel.getChild(row).scd_quantity.toString();
          }
        },
        new GridControl.RightTextColumn("実在庫", "0123456789") {
          @Override
          protected String getText(int row) {
            GsQuantity qty = breakupModel.getChildStock(row);
            // A stock of zero is shown as a blank cell instead of "0".
            if (qty.isZero()) return "";
            return qty.toString();
          }
        }        
    });
    // With whole-row selection on, picking a row raises GridSelectionEvent, which childSelection
    // handles.
    childGrid.setRowSelect(true);
    childGrid.addListener(GridEvents.GridSelectionEvent.class, this, "childSelection");
    
    // モデル
    breakupModel = new SetBreakupModel(session);
    // Seeds the model with the initial depot, because depotSelection only fires when the selection
    // changes.
    breakupModel.setDepot(depotPanel.getDepot());
    
    // ボタン
    divideButton.setEnabled(false);
    composeButton.setEnabled(false);
  }
  
  /** 親商品情報 */
  @EventHandler
  public void parentInfo(SelectionEvent e) {
    // Until a parent has been picked there is nothing to show.
    if (breakupModel.getParent() == null) return;
    Goods.GoodsStore gs = (Goods.GoodsStore) session.getStore(Goods.class);
    gs.select(this, breakupModel.getParent().getGoods()); 
    // Clears the child selection after the parent's goods are selected in the store, so no child
    // row stays highlighted.
    childGrid.setSelection(-1,-1);
  }
  
  /** デポ選択 */
  @EventHandler
  public void depotSelection(CategoryStateSelection e) {
    // The stock figures depend on the depot, so the display is rebuilt through reset.
    breakupModel.setDepot((Depot)e.value);
    reset();
  }
  
  /** 商品コード検索 */
  @EventHandler
  public void searchGoods(SelectionEvent e) {
    searchDialog = new GoodsPicker.GoodsPickerDialog(parentButton);
    Goods goods = searchDialog.execute(session);
    // Cancelling the picker leaves the model and display unchanged.
    if (goods == null) return;
    breakupModel.setGoods(goods);
    reset();
  }
  
  /**
   * 表示を更新する
   */
  protected void reset() {
    if (logger.isTraceEnabled()) logger.trace("reset");
    // Both actions are enabled exactly when the model reports itself valid.
    divideButton.setEnabled(breakupModel.isValid());
    composeButton.setEnabled(breakupModel.isValid());
    if (!breakupModel.isValid()) {
      // When the model is invalid but a parent exists, the label shows only the code and name,
      // without stock, and the grid is emptied.
      if (breakupModel.getParent() != null) {
        Goods goods = breakupModel.getParent().getGoods();
        goodsLabel.setText(goods.gds_code + "：" + goods.getFullName());
      }
      childGrid.setRowCount(0);
      return;
    }
    Goods goods = breakupModel.getParent().getGoods();
    // For example, code 1234 gives "1234：<name> 実在庫 <stock text>".
    goodsLabel.setText(goods.gds_code + "：" + goods.getFullName() + " " + "実" + "在庫 " + breakupModel.getParentStockText());
    // Setting the row count makes the grid pull each cell through the column getters above.
    childGrid.setRowCount(breakupModel.childCount());
  }
  
  /** 子商品選択された */
  @EventHandler
  public void childSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means the selection was cleared, so there is no child to show.
    if (e.row < 0) return;
    Goods.GoodsStore gs = (Goods.GoodsStore) session.getStore(Goods.class);
    gs.select(null, breakupModel.getChild(e.row).scd_goods_id);
  }
  
  /** 分割ボタン */
  @EventHandler
  public void divide(SelectionEvent e) {
    if (!breakupModel.isValid()) {
      MessageDialogs.showWarning(getShell(), "処理できません");
      return;
    }
    GsQuantity qty = new QuantityDialog(getShell(), "分割する親商品の数量").open();
    // A null quantity means the dialog was cancelled, and a zero quantity has nothing to split.
    if (qty == null || qty.isZero()) return;
    if (logger.isTraceEnabled()) logger.trace("check " + breakupModel.getParentStock() + ", " + qty);
    // If the parent's stock is below the requested quantity, the user must accept an issue
    // underflow. For example, stock 3 against qty 5 asks first.
    if (breakupModel.getParentStock().compareTo(qty) < 0) {
      boolean yes = MessageDialogs.askConfirm(getShell(), 
          "親商品の数量が足りません。\n" +
          "実行すると出庫アンダーフローが発生しますが、よろしいですか？");
      if (!yes) return;
    }
    
    // This final confirmation is shown even when stock is sufficient.
    boolean yes = MessageDialogs.askConfirm(getShell(), 
        qty + "個の「" + breakupModel.getParent().getGoods().getFullName() + "」を\n" + 
        "分割して子商品を生成します");
    if (!yes) return;
    
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    // The split is recorded with the trace, and commit then persists the session's pending changes
    // before the display is refreshed.
    Transaction3 tx = breakupModel.divide(trace, qty);
    session.commit(null);
    reset(); 
  }
  
  /** 結合ボタン */
  @EventHandler
  public void compose(SelectionEvent e) {
    if (!breakupModel.isValid()) {
      MessageDialogs.showWarning(getShell(), "処理できません");
      return;
    }

    GsQuantity qty = new QuantityDialog(getShell(), "結合して作成する親商品の数量").open();
    if (qty == null || qty.isZero()) return;
    
    // The shortfall check uses the composable stock from the model, which comes from the children,
    // rather than the parent's stock used in divide.
    if (breakupModel.getComposableStock().compareTo(qty) < 0) {
      boolean yes = MessageDialogs.askConfirm(getShell(), 
          "子商品の数量が足りません。\n" +
          "実行すると出庫アンダーフローが発生しますが、よろしいですか？");
      if (!yes) return;
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(), 
        "子商品を結合して\n" + qty + "個の「" + breakupModel.getParent().getGoods().getFullName() + "」を生成します");
    if (!yes) return;
    
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    // As in divide, the model records the combination and the session commit persists it before
    // reset.
    Transaction3 tx = breakupModel.compose(trace, qty);
    session.commit(null);
    reset();
  }
  
  
  /**
   * Wraps a new panel in a dialog titled "セット結合・分割".
   */
  public static class Factory extends AbstractPanelDialog<SetBreakupPanel> {
    public Factory(Control parentControl) {
      super(parentControl, "セット結合・分割", new SetBreakupPanel());
    }    
  }
}
