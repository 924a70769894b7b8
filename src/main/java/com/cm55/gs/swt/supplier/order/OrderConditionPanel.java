/*
 * Lets the user pick which goods to order, then shows the resulting order list. The extract button
 * opens the supplier extraction dialog. The returned OrderSpec is stored and its text shown in
 * condLabel. Its goods ids feed an UnderOrderPointCheck, which a progress dialog turns into an
 * UnderOrderPointList. That list goes to the embedded OrderGoodsPanel together with the spec's
 * order kind. When the goods panel reports that an order was placed, closing() runs;
 * NormalOrderWindow overrides it to mark itself confirmed and close without asking.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.grid.DialogMode;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.supplier.UnderOrderPointCheck;
import com.cm55.gs.bl.supplier.UnderOrderPointList;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 発注条件および発注アイテムを表示するパネル。
 */
public class OrderConditionPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(OrderConditionPanel.class);

  public OrderConditionPanel() {
    // The goods panel is registered as a child before its panel item is placed under the condition
    // row in the vertical layout.
    addChildren(goodsPanel);

    // The button's handler name "condSetting" and the label name "condLabel" match the handler
    // method and the bound field below.
    Item condItem = new LabeledItem(null, "発注対象", new Layouts.CompositeItemBuilder(
      new ButtonItem(null, "抽出", "condSetting"),
      new LabelItem("condLabel", ""),
      null));

    panelItem = new FormItem(this, new Layouts.ColumnLayout(condItem, goodsPanel.getPanelItem(), null));
  }

  @Override
  protected void initialize() {}

  /**
   * Null until the first successful extraction, which is what lets the first pick skip the replace
   * confirmation.
   */
  private OrderSpec condition;
  @EventHandler
  public void condSetting(SelectionEvent e) {
    OrderSpec newCond = (new SupplierExtractPanel.SupplierExtractDialog(getShell())).open(session);
    // A null result means the dialog was cancelled, leaving the current condition and list
    // untouched.
    if (newCond == null) return;

    if (condition != null) {
      // The user is asked only when a list is already shown; declining keeps the old condition and
      // list.
      if (!MessageDialogs.askConfirm(getShell(), "発注対象商品を変更していいですか？")) return;
    }

    // 条件の構築
    if (log.isTraceEnabled()) log.trace(System.currentTimeMillis() + "");
    // The condition is replaced before the list is built, so condLabel already shows the new spec
    // while the progress dialog runs.
    this.condition = newCond;
    this.condLabel.setText(condition.toString());

    UnderOrderPointCheck underOrderPoint = new UnderOrderPointCheck(session, condition.goodsIds);
    if (log.isTraceEnabled()) log.trace(System.currentTimeMillis() + "");

    // 発注予定リストの作成
    orderModel = new ProgressDialog(getShell(), "発注情報作成")
      .run(new Invoker.Callback<UnderOrderPointList>() {
      // Runs inside the progress dialog, building the list from the under-order-point check and
      // the spec's default order setting while reporting through info.
      public UnderOrderPointList execute(ProgressInfo info) {
        return new UnderOrderPointList(info, session, underOrderPoint, condition.defaultOrder);
      }
    });

    if (log.isTraceEnabled()) log.trace(System.currentTimeMillis() + "");

    // The order kind passed here is later given to createOrders when the order is written.
    goodsPanel.setOrder(orderModel, condition.orderKind);
  }
  @Bound
  public Label2 condLabel;

  private UnderOrderPointList orderModel;

  /**
   * Hook run after an order has been written; empty here, and overridden by NormalOrderWindow to
   * close the window.
   */
  protected void closing() {}

  /**
   * The anonymous subclass forwards the goods panel's onOrdered to this panel's closing().
   */
  private OrderGoodsPanel goodsPanel = new OrderGoodsPanel() {
    @Override
    protected void onOrdered() {
      OrderConditionPanel.this.closing();
    }
  };

  /**
   * 通常発注ウィンドウ
   */
  public static class NormalOrderWindow extends BaseDialog {

    protected OrderConditionPanel orderPanel = new OrderConditionPanel() {
      @Override
      public void closing() {
        // Set before close() so that canClose lets the window go without the cancel prompt.
        confirmed = true;
        NormalOrderWindow.this.close();
      }

    };

    public NormalOrderWindow(Control parentControl) {
      super(parentControl, "通常発注", DialogMode.PRIMARY_MODAL, true);

      Item buttons =
        new Layouts.CompositeItemBuilder(new ButtonItem(null, "ヘルプ", "help"),
          null,
          new ButtonItem(null, "閉じる", "close"));

      (new DialogBuilder()).applyMarginLayout(contentArea, this,
        new MenuBarLayout(
          new Layouts.ColumnLayout(null, orderPanel.getPanelItem(), buttons)));

    }

    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/buying/NormalOrder.html").show();
    }

    protected boolean confirmed;

    /**
     * Must be called after construction: it initializes the panel with the session and shell, then
     * restores the window's saved bounds.
     */
    public Object open(Session session) {
      orderPanel.init(session, getShell());
      restoreBounds(session);
      return null;
    }

    @Override
    protected boolean canClose() {
      // Closing after a completed order is allowed at once; otherwise the user must confirm
      // dropping the order, and declining keeps the window open.
      if (confirmed) return true;
      return MessageDialogs.askConfirm(getShell(), "発注を取りやめますか？");
    }

    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }

    @Override
    protected void onDisposed() {
      orderPanel.dispose2();
      super.onDisposed();
    }

  }
}
