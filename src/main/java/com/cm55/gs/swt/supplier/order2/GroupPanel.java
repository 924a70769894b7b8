/*
 * Shows one order group: a SupplierOrderPanel listing the group's goods, a label with the group
 * number and a right-aligned label with the group's order (or return-request) total and adjusted
 * total. Setting a record through the AbstractEditor base runs showRecord, which refreshes the
 * goods panel and both labels and records whether the owning order is a return. When the goods
 * panel fires its ChangedEvent, goodsListAction rebuilds the totals label and dispatches
 * GroupChanged so owning panels can react. GroupDetailPanel stacks an OrderSummaryPanel above a
 * GroupPanel for one OrderGroup, and GroupPanelWindow puts that pair into an editor dialog.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 伝票詳細画面左下のグループパネル
 */
public class GroupPanel extends AbstractEditor<OrderGroup> {

  private static final Logger log = LoggerFactory.getLogger(GroupPanel.class);

  //////////////////////////////////////////////////////////////////////
  //
  // インスタンス
  //
  //////////////////////////////////////////////////////////////////////

  /** グループ内商品リスト */
  private SupplierOrderPanel goodsPanel;
  
  /** グループ番号の表示 */
  @Bound  
  public Label2         serialLabel;

  /** グループの合計金額表示 */
  @Bound  
  public Label2         totalLabel;

  /** 返品行だったらtrue */
  private boolean          isReturn;

  //////////////////////////////////////////////////////////////////////
  //
  // コンストラクタ
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * コンストラクタ
   */
  public GroupPanel() {
    super(OrderGroup.class, false);
    // The goods panel is added as a child before the layout is built, because its panel item is
    // embedded in the column layout below.
    addChildren(goodsPanel = new SupplierOrderPanel());

    /**
     * パネル配置
     */
    panelItem = new FormItem(this,//
        new Layouts.ColumnLayout(null, goodsPanel.getPanelItem(),  
            new LabeledItem(null, "",  new Layouts.CompositeItemBuilder(
                    new ItemGroup(new LabelItem("serialLabel", "　　　　　　　　　　")),
                    new LabelItem("totalLabel", ""), null))));
  }

  /**
   * Only the goods list follows the editable flag; the two labels stay display-only. Returns this
   * so the call can be chained.
   */
  public GroupPanel setEditable(boolean value) {
    goodsPanel.setEditable(value);
    return this;
  }

  /** 初期化編集部初期化 */
  @Override
  protected void initialize() {
    // The handler is named by string, so renaming goodsListAction means changing this string too.
    goodsPanel.addListener(SupplierOrderPanel.ChangedEvent.class, this, "goodsListAction");

    totalLabel.setAlignment(SWT.RIGHT);
  }

  /**
   * グループ内の商品情報をセット
   */
  @Override
  protected void showRecord() {
    if (log.isTraceEnabled())
      log.trace("setupControls " + record);
    // nullだったら、非表示にする
    if (record == null) {
      // A null record empties the goods list and both labels and resets isReturn, so the next
      // group does not inherit the return wording.
      goodsPanel.showOrderGoods(null, false);
      serialLabel.setText("");
      totalLabel.setText("");
      isReturn = false;
      return;
    }

    // A group counts as a return when its order has any return reason id; any non-null id switches
    // the total caption to 返品申請合計.
    isReturn = record.getSuppOrder().sor_return_reason_id != null;

    // The goods panel gets the same return flag so its rows can be shown in return form.
    goodsPanel.showOrderGoods(record.getOrderGoodsList(), record.getSuppOrder().sor_return_reason_id != null);

    serialLabel.setText("番号：" + record.sgr_serial);
    StringBuilder s = new StringBuilder();
    
    s.append(isReturn ? "返品申請合計：" : "発注合計：");

    s.append(record.sgr_total_price.toString() + "　　");

    s.append("修正合計：");
    s.append(record.sgr_adjust_price.toString());

    totalLabel.setText(s.toString());
  }

  //////////////////////////////////////////////////////////////////////
  //
  // SuppOrderGoods関連
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * 指定されたSuppOrderGoodsを選択状態にする
   */
  public void setGoods(SuppOrderGoods orderGoods) {
    // Selection is delegated to the goods list; this panel keeps no selection of its own.
    goodsPanel.selectOrderGoods(orderGoods);
  }


  @EventHandler
  protected void goodsListAction() {
    // Builds the same totals text as showRecord from the current record's totals, then dispatches
    // GroupChanged so listeners such as SerialListPanel and SerialSelectPage can refresh.
    StringBuilder s = new StringBuilder();
    
    s.append(isReturn ? "返品申請合計：" : "発注合計：");
    s.append(record.sgr_total_price.toString() + "　　");

    s.append("修正合計：");
    s.append(record.sgr_adjust_price.toString());

    totalLabel.setText(s.toString());
    dispatch(new GroupChanged());
  }

  /**
   * Writes the editor's state back into the record through record.update(this) and announces the
   * change; it does nothing while no group is shown.
   */
  public void onSelection(SelectionEvent e) {
    if (record == null)
      return;
    record.update(this);
    dispatch(new GroupChanged());
  }

  /**
   * A payload-free event; listeners register on this class and are notified through dispatch.
   */
  public class GroupChanged {}

  /**
   * SuppOrderとGroupの表示を行う
   */
  public static class GroupDetailPanel extends AbstractEditor<OrderGroup> {

    protected OrderSummaryPanel orderPanel;

    protected GroupPanel        groupPanel;

    GroupDetailPanel() {
      super(OrderGroup.class,false);
      addChildren(orderPanel = new OrderSummaryPanel());
      addChildren(groupPanel = new GroupPanel());
      panelItem=new FormItem(this,new Layouts.ColumnLayout(orderPanel.getPanelItem(), groupPanel.getPanelItem(), null));
    }

    /** 初期化 */
    @Override
    protected void initialize() {}

    /** レコードセット */
    @Override
    protected void showRecord() {
      // The summary shows the group's owning order, or is cleared when there is no group; the
      // group panel receives the same record either way.
      if (record == null)
        orderPanel.setRecord(null);
      else
        orderPanel.setRecord(record.getSuppOrder());
      groupPanel.setRecord(record);
    }
  }

  public static class GroupPanelWindow extends AbstractEditor.EditorDialog<OrderGroup> {

    public GroupPanelWindow(Control control) {
      // The dialog is titled 発注伝票 and edits an OrderGroup through a fresh GroupDetailPanel.
      super(control, "発注伝票", new GroupDetailPanel());
    }
  }
}
