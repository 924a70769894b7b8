/*
 * Shows the order-goods lines of one supplier order in a grid, and lets the user edit some of
 * them. Every column reads its cell from orderGoodsList by row index, so showOrderGoods must
 * supply the list before the grid is drawn. The returnOrder flag switches several headings and the
 * highlight colour between normal orders and return requests. The buttons and the two clickable
 * adjustment columns follow one pattern: validate the row, ask the user, write the record,
 * recalculate the order group where needed, redraw the row, then dispatch ChangedEvent to
 * listeners.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.FieldItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.bl.supplier.OrderReservation;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ValueInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsPicker;
import com.cm55.gs.swt.supplier.incoming.IncomingListPane;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;

/**
 * The grid, the info button and the three buttons are joined to the layout items by the names
 * given in the constructor.
 */
public class SupplierOrderPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SupplierOrderPanel.class);

  /** ここに主な情報の列が含まれる */
  @Bound public Grid orderGrid;

  /**
   * Created in the constructor and added as a child; its own panel item is placed in the first
   * button row.
   */
  @Bound public GoodsInfoButton infoButton;
  
  @Bound public Button replaceGoodsButton;

  /** 入荷情報(返品時は発送情報)を表示する */
  @Bound public Button incomingListButton;

  /** true:返品発注を表示する場合  */
  protected boolean returnOrder;

  /** 表示すべき部品発注(サプライアOrder)情報リスト */
  protected SuppOrderGoods[] orderGoodsList;

  /**
   * Read by isEditable of the two adjustment columns and by checkEditable in their click handlers.
   * It only changes a flag, so cells already drawn are not repainted.
   */
  protected boolean editable = true;

  /**
   * Non-null only while the incoming-list dialog is open. incomingList uses it to refuse a second
   * open, and the dialog's onClose resets it.
   */
  protected IncomingListPane.Opener incomingDialog;

  /** 部品発注(サプライアOrder)情報 */
  public SupplierOrderPanel() {

    // The child must exist before the layout below is built, because the layout calls its
    // getPanelItem.
    addChildren(infoButton = new GoodsInfoButton());

    // The grid sits on top, then two button rows. The last argument of each ButtonItem matches the
    // name of an @EventHandler method in this class: goodsEdit, replaceGoods or incomingList.
    panelItem = 
    new FormItem(
      this, 
      new Layouts.ColumnLayout(null,
        new FieldItem("orderGrid", Grid.class),
        new Layouts.CompositeItemBuilder(
          new ItemGroup(
            // 一行目。
            infoButton.getPanelItem(),
            new ButtonItem(null, "商品編集", "goodsEdit"),
            new ButtonItem("replaceGoodsButton", "商品変更", "replaceGoods")
          ),
          null,
          // 二行目
          new ButtonItem("incomingListButton", "入荷情報", "incomingList")
        )
       )
      
    );
  }

  @Override
  protected void initialize() {
    // The array order is the left-to-right display order of the 14 columns. All of them are
    // anonymous subclasses defined at the end of this class.
    orderGrid.setColumns(new Column[] { rowNumberColumn, shippingColumn,
        incomingColumn, codeColumn, goodsNameColumn, taxColumn,
        makerColumn, janColumn, orderUnitPriceColumn, adjustPriceColumn,
        orderQuantityColumn, adjustQuantityColumn,incomingDoneColumn, notIncomingColumn });
    orderGrid.setRowSelect(true);
    // Registers gridSelection by name for GridSelectionEvent.
    orderGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
  }

  public void setEditable(boolean value) {
    this.editable = value;
  }

  /** 表示すべき部品発注(サプライアOrder)情報リストを設定する */
  public void showOrderGoods(SuppOrderGoods[] recs, boolean returnOrder) {
    // The flag is stored before redraw, so headings such as 発注単価/返品単価 and the highlight colour
    // match the new list.
    this.returnOrder = returnOrder;
    this.orderGoodsList = recs;

    // With a null list the grid gets zero rows, so no column getText is called, and the button
    // label is blanked.
    if (recs == null) {
      orderGrid.setRowCount(0);
      incomingListButton.setText("");
      return;
    }

    incomingListButton.setText(returnOrder ? "発送情報" :  "入荷情報");

    // Clears the old selection before the row count changes, so a row index from the previous list
    // is not kept.
    orderGrid.setSelection(-1,  -1);
    orderGrid.setRowCount(recs.length);
    orderGrid.redraw();
  }

  public void selectOrderGoods(SuppOrderGoods orderGoods) {
    if (log.isTraceEnabled()) log.trace("selectOrderGoods " + orderGoods);
    // Matching is by object identity, not equals, so the argument must be the same instance that
    // was passed to showOrderGoods. If no element matches, the selection is left unchanged.
    for (int i = 0; i < orderGoodsList.length; i++) {
      if (orderGoodsList[i] != orderGoods) continue;
      if (log.isTraceEnabled()) log.trace("selected " + i);
      orderGrid.setSelection(i, 0);
      return;
    }
  }

  @EventHandler
  public void gridSelection() {

    // A negative row means nothing is selected.
    int row = orderGrid.getSelectedRow();
    if (row < 0) return;

    // Refreshes the selected order-goods record, then its goods record if it has one, through the
    // session stores before focus returns to the grid.
    SuppOrderGoods.Store orderStore = (SuppOrderGoods.Store) session.getStore(SuppOrderGoods.class);
    orderStore.refresh(null,  orderGoodsList[row]);

    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    Goods goods = orderGoodsList[row].getGoods();
    if (goods != null) goodsStore.refresh(null, goods);

    orderGrid.setFocus();

  }

  @EventHandler
  public void goodsEdit(SelectionEvent e) {
    int row = orderGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = orderGoodsList[row].getGoods();
    // The edit window is opened by the goods id; rows without goods do nothing.
    if (goods != null) new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
  }


  @EventHandler
  public void replaceGoods(SelectionEvent e) {

    int row = orderGrid.getSelectedRow();
    if (row < 0) return;

    SuppOrderGoods orderGoods = orderGoodsList[row];

    // A return order is recognised here by a non-null return reason on the parent supplier order,
    // not by the returnOrder flag.
    if (orderGoods.getOrderGroup().getSuppOrder().sor_return_reason_id != null) {
      MessageDialogs.showInfo(getShell(),  "返品発注商品は変更できません");
      return;
    }
    
    
    // Replacement is allowed only when both the done quantity and the balance quantity are zero.
    // If anything has been received or purchased, the user gets a message instead.
    if (!orderGoods.sog_done.isZero() 
      || !orderGoods.getBalanceQuantity().isZero()) {
        MessageDialogs.showInfo(getShell(), "仕入済または入荷済数量があります。変更できません");
        return;
    }

    Goods oldGoods = orderGoods.getGoods();
    if (oldGoods == null) return;

    // 変更する商品を選択
    Goods newGoods = new GoodsPicker.GoodsPickerDialog(getShell()).execute(session); 
    if (newGoods == null) return;

    // 確認
    boolean yes = MessageDialogs.askConfirm(
      getShell(),
      oldGoods.gds_code + "：" + oldGoods.getFullName() + " を\n" +
      newGoods.gds_code + "：" + newGoods.getFullName() + " に置き換えます。\n" +
      "単価・数量は変更されません。必要であれば修正単価・修正数を指定してください。"
    );
    if (!yes) return;

    // 交換(単純にgoods_idを変更)
    orderGoodsList[row].sog_goods_id = newGoods.f_id;
    orderGoodsList[row].write(null);

    // 変更が反映されるようにし、変更イベントを発行する
    orderGrid.invalidateRow(row);
    dispatch(new ChangedEvent());
  }

  @EventHandler
  public void incomingList(SelectionEvent e) {
    // Clicking again while the dialog is open has no effect.
    if (incomingDialog != null) return;
    incomingDialog = new IncomingListPane.Opener(getShell()) {
      
      @Override
      protected void onClose() {
        incomingDialog = null;
      }
      
    };
    incomingDialog.open(session);
  }

  /**
   * Returns false after telling the user the panel is display-only. Each editing click handler
   * calls it first.
   */
  protected boolean checkEditable() {
    if (!editable) {
      MessageDialogs.showInfo(getShell(), "表示用です\n編集できません"); 
      return false;
    }
    return true;
  }

  /**
   * 行番号列
   */
  private Column rowNumberColumn = new NumberColumn("行", "12345") {
    @Override
    protected Number getNumber(int row) {
      // Row indexes start at 0, so row 0 is shown as 1.
      return row + 1;
    }
  };

  /**
   * 入荷(返品時は発送)状態列
   */
  private Column shippingColumn = new TextColumn("荷", "済み隅") {

    @Override
    protected String getColumnName() {
      // The heading is computed each time, so it follows the current returnOrder value.
      return returnOrder ? "送" : "荷";
    }

    @Override
    protected String getText(int row) {
      return orderGoodsList[row].getReceiptStatus().desc;
    }
  };

  /**
   * 仕入か在庫引当列
   */
  private Column incomingColumn = new Column("仕", "済み隅") {
    @Override
    public int getAlignment(int row) {
      return 1;
    }

    @Override
    public String getText(int row) {
      return orderGoodsList[row].getBalanceStatus().desc;
    }
  };

  /**
   * GDSコード
   */
  private Column codeColumn = new RightTextColumn("コード", "12345678") {
    @Override
    protected String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      // Rows without goods show "----". The same placeholder is used in the other goods-based
      // columns.
      if (goods == null) return "----";
      return goods.gds_code + "";
    }
  };
  
  /**
   * 商品名
   */
  private Column goodsNameColumn = new Column("商品", null) {

    @Override
    protected String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      // The null check is on the goods, but the text comes from the order-goods display name.
      return orderGoodsList[row].getGoodsDisplayName();
    }
  };

  private Column taxColumn = new TextColumn("税", "税 ") {
    @Override
    protected String getText(int row) {
      // 非 marks a non-taxable line; taxable lines stay blank.
      return orderGoodsList[row].sog_nontaxable ? "非" : "";
    }
  };

  private Column makerColumn = new Column("メーカー", "メーカーメーカー") {
    @Override
    protected String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return goods.getMakerName();
    }
  };

  private Column janColumn = new RightTextColumn("JAN", "123456789012345") {
    @Override
    protected String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return goods.getJanString();
    }
  };

  /**
   * 発注単価列
   */
  private Column orderUnitPriceColumn = new RightTextColumn("発注単価",
      "12345678") {
    
    @Override
    protected String getColumnName() {
      return returnOrder ? "返品単価" :  "発注単価";
    }
    
    @Override
    protected String getText(int row) {
      // Users without COST permission see a mask instead of the price; the adjusted price column
      // does the same.
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return orderGoodsList[row].sog_unit_price.toString();
    }

    @Override
    protected Color getForeground(int row) {
      return returnOrder ? Colors.HIGHLIGHT : null;
    }
    
  };

  /**
   * 調整単価列
   */
  private Column adjustPriceColumn = new RightTextColumn("修正単価",
      "12345678") {
    @Override
    protected String getText(int row) {
      
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆"; 
      
      SuppOrderGoods orderGoods = orderGoodsList[row];
      // The cell stays blank when the adjusted price equals the unit price, so only real
      // adjustments are shown.
      if (orderGoods.sog_adjust_price.equals(orderGoods.sog_unit_price)) return "";
       return orderGoods.sog_adjust_price.toString();
    }

    @Override
    protected boolean isEditable(int row) {
      return editable;
    }

    @Override
    protected void onClick(int row) {
      
      if (!checkEditable()) return;
      
      // The check order is: editable, then no purchase yet (balance status NONE), then a warning
      // if anything is done, then input.
      if (orderGoodsList[row].getBalanceStatus() != CompletionMark.NONE) {
        MessageDialogs
            .showInfo(getShell(), "一部または全部が仕入済です。価格は修正できません");
        return;
      }
      SuppOrderGoods orderGoods = orderGoodsList[row];

      /*
       * 既に入荷している場合には、ワーニングを表示する
       */
      if (orderGoods.sog_done.isNonZero()) {
        
        String warning;
        if (returnOrder) {
          warning = 
          "この返品申請の一部または全部が既に発送(またはキャンセル)されています。\n" +
          "ここで入力した修正単価はそれらには反映されません。修正単価を設定しますか？\n";          
        } else {
          warning =
          "この商品発注の一部または全部が既に入荷(またはキャンセル)されています。\n" +
          "ここで入力した修正単価はそれらには反映されません。修正単価を設定しますか？\n";
        }
        
        boolean yes = MessageDialogs.askConfirm(getShell(), warning);
        if (!yes) return;
      }

      GsPrice newPrice = 
        new ValueInputDialog<GsPrice>(getShell(), "修正単価", GsPrice.class).setValue(true).open();
      // Cancel returns null. A negative price is ignored without a message, and zero is accepted.
      if (newPrice == null) return;
      if (newPrice.isNegative()) return;

      // 書き込み
      orderGoods.sog_adjust_price = newPrice;
      orderGoods.write(null);
      orderGoods.getOrderGroup().recalcStatus();

      // 更新
      getGrid().invalidateRow(row);
      dispatch(new ChangedEvent());
    }
    @Override
    public Color getForeground(int row) {
      return returnOrder ? Colors.HIGHLIGHT : null;
    }
    
  };

  /**
   * 発注数列
   */
  private Column orderQuantityColumn = new RightTextColumn("発注数",
      "123456") {
    @Override
    protected String getColumnName() {
      return returnOrder ? "申請数" :  "発注数";
    }
    
    @Override
    protected String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return orderGoodsList[row].sog_quantity.toString(goods.gds_frac_quantity);
    }
    
    @Override
    public Color getForeground(int row) {
      return returnOrder ? Colors.HIGHLIGHT : null;
    }
    
  };

  /**
   * 調整数
   */
  private Column adjustQuantityColumn = new RightTextColumn("修正数",
      "123456") {

    @Override
    protected String getText(int row) {
    
      SuppOrderGoods orderGoods = orderGoodsList[row];

      // Blank when the adjusted quantity has the same significant value as the ordered quantity.
      if (orderGoods.sog_quantity.hasSameSignificant(orderGoods.sog_adjust_qty)) return "";

      Goods goods = orderGoods.getGoods();
      if (goods == null) return "----";
      return orderGoods.sog_adjust_qty.toString(goods.gds_frac_quantity);
    }
    
    @Override
    protected boolean isEditable(int row) {
      return editable;
    }

    @Override
    protected void onClick(int row) {

      // 編集可能かどうか
      if (!checkEditable()) {
        return;
      }

      // 返品申請には修正数はない
      if (returnOrder) {
        MessageDialogs.showInfo(getShell(), 
        "返品数量の修正はここでは行えません\n" +
        "在庫引当をやり直さねばならないからです"
        );
        return;
      }

      SuppOrderGoods orderGoods = orderGoodsList[row];
      Goods goods = orderGoods.getGoods();
      
      if (goods == null) return;

      // 仕入完了状態では変更できない
      if (orderGoods.getBalanceStatus() == CompletionMark.FULL) {
        MessageDialogs.showInfo(getShell(), "仕入完了済みです。数量変更できません");
        return;
      }
      
      // 入力
      GsQuantity newQty = 
        new QuantityDialog(getShell(), "修正数量")
                      .setValue(goods.gds_frac_quantity).open();
      if (newQty == null) return;
      if (newQty.isNegative()) return;
      // The new quantity must not be below the done quantity or the balance quantity. Example:
      // done 3, balance 5, input 4 passes the first check and fails the second.
      if (newQty.compareTo(orderGoods.sog_done) < 0) {
        MessageDialogs.showInfo(getShell(), "入荷済数より小さい値は指定できません");
        return;
      }
      if (newQty.compareTo(orderGoods.getBalanceQuantity()) < 0) {
        MessageDialogs.showInfo(getShell(), "仕入済数より小さい値は指定できません");
        return;
      }

      // 仕入完了数と同じ数値なら、仕入完了とする
      if (newQty.hasSameSignificant(orderGoods.getBalanceQuantity())) {
        boolean yes = MessageDialogs
            .askConfirm(getShell(),
                "修正数量を仕入済数に一致させます。\nこの行は仕入完了状態になります。よろしいですか？");
        if (!yes) return;
      }
      
      if (log.isTraceEnabled()) log.trace("change sog_adjust_qty " + orderGoods.sog_adjust_qty + ", " + newQty);
      
      OrderReservation modifier;
      // Only a strict decrease takes the release path. Example: current 10, input 6 builds an
      // OrderReservationModel, and if it reports a shortage the user edits it in
      // ReserveQuantityDialog, where cancel aborts. Inputs of 10 or 12 use SimpleAdjustment.
      if (newQty.compareTo(orderGoods.sog_adjust_qty) < 0) {
        
        // 修正数が現在より小さいのでRelease方向へ
        OrderReservation.OrderReservationModel m = new OrderReservation.OrderReservationModel(orderGoods, newQty);
        if (m.isShortage()) {
          m = new ReserveQuantityPanel.ReserveQuantityDialog(getShell()).edit(session, m);
          if (m == null) return; // キャンセルされたら、何もせず戻る
        }
        modifier = m;
      } else {
        // 修正数が現在以上なのでIncrease方向へ
        modifier = new OrderReservation.SimpleAdjustment(orderGoods, newQty);        
      }
        
      // Either modifier writes the change, then the order group status is recalculated, the row
      // redrawn and listeners notified.
      modifier.write(null);
      // 発注グループを更新し、行を再描画する
      orderGoods.getOrderGroup().recalcStatus();
      getGrid().invalidateRow(row);
      dispatch(new ChangedEvent());
    }
    @Override
    public Color getForeground(int row) {
      return returnOrder ? Colors.HIGHLIGHT : null;
    }

    
  };

  /**
   * 仕入済数列
   */
  private Column incomingDoneColumn = new RightTextColumn("仕入済",
      "123456") {
    @Override
    protected String getColumnName() {
      // For return orders the heading becomes 了承済, with the balance quantity as the value.
      return returnOrder ? "了承済" :  "仕入済";
    }
    
    @Override
    public String getText(int row) {
      SuppOrderGoods orderGoods = orderGoodsList[row];
      Goods goods = orderGoods.getGoods();
      if (goods == null) return "----";
      // The balance quantity is formatted with the goods' fractional-quantity setting, like the
      // other quantity cells.
      return orderGoods.getBalanceQuantity().toString(goods.gds_frac_quantity);
    }
  };

  /**
   * 未入荷数列
   */
  private Column notIncomingColumn = new RightTextColumn("未入荷",
      "123456") {
    @Override
    protected String getColumnName() {
      return returnOrder ? "未発送" : "未入荷";
    }
    
    @Override
    public String getText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      // The pending quantity comes from the order-goods record, under a heading switched for
      // return orders.
      return orderGoodsList[row].getPendingQuantity().toString(goods.gds_frac_quantity);
    }
  };

  /**
   * Carries no data, so listeners must read the changed state from the records themselves.
   */
  public static class ChangedEvent {
  }
}
