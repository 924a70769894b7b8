/*
 * Lists return buying groups, filtered by a chosen supplier and an undone-only flag held in
 * ReturnShippingListModel, and drives viewing, shipping and slip printing from the current
 * selection. The table is virtual: reset reloads the model and sets the item count, and fillTable
 * builds each row's text on demand from the model's Slot for that index. Every selection change
 * runs updateButtons, so the button states always reflect the rows now selected. returnShipping
 * locks each selected group that is not fully completed, together with its order group if it has
 * one, runs ReturnShippingDialog on it, and prints a slip through showSlip, which loads the
 * group's incoming records. ListHost hosts the window as a dialog.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.bl.supplier.returns.ReturnShippingListModel;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 返品伝票を一覧し、発送処理、発送伝票印刷を行う。
 */
public class ReturnShippingListWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ReturnShippingListWindow.class);
  
  // モデル
  private ReturnShippingListModel model;
  
  // 仕入先選択メニュー
  private SupplierSelectPanel supplierSelector;

  // 未了伝票のみ表示チェック
  @Bound public Button undoneOnlyButton;

  // 返品申請表示ボタン
  @Bound public Button orderButton;
  // 返品仕入表示ボタン
  @Bound public Button buyingButton;
  // 発送処理ボタン
  @Bound public Button shippingButton;
  // 再印刷ボタン
  @Bound public Button printButton;
  
  // 返品伝票一覧
  @Bound public FillableTablePanel historyTable;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnShipping.html");
  }
  
  /**
   * コンストラクタ
   */
  public ReturnShippingListWindow() {
    // The supplier picker is a child panel, and its selection event reaches supplierSelection
    // through the listener added in initialize.
    addChildren(supplierSelector = new SupplierSelectPanel());
    
    // The ids "undoneOnlyButton" and "undoneCheck" are the same as the @Bound field name and the
    // handler method name.
    Item upperItem = new ItemGroup(new Item[] {
      new LabeledItem(null, "仕入先指定", supplierSelector.getPanelItem()),
      new LabeledItem(null, "設定",
        new ButtonItem2("undoneOnlyButton", "未発送のみ表示", "undoneCheck"))
    });
    
    Item buttonsItem = new ItemList(new Item[] {
      new LabeledItem(null, "要請・仕入",
        new ItemList(new Item[] {
          new ButtonItem("orderButton", "返品申請表示", "viewOrder"),
          new ButtonItem("buyingButton", "返品仕入表示", "viewBuying")
        })
      ),
      new LabeledItem(null, "発送処理",
        new ButtonItem("shippingButton", "返品発送処理", "returnShipping")
      ),
      new LabeledItem(null, "発送伝票",
        new ButtonItem("printButton", "発送伝票印刷", "printSlip")
      )
    });
    
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        upperItem,
        new Layouts.CompositeItemBuilder(
          null,
          new Layouts.ColumnLayout(
            null,
            new FieldItem("historyTable", FillableTablePanel.class),
            new SpacerItem(null, "")
          ),
          new ButtonRowItem(buttonsItem)
        ),
        null
      )
    );
  }

  @Override
  protected void initialize() {
    // The model needs the session, so it is created here; its undone-only default then seeds the
    // checkbox, keeping the two in step.
    model = new ReturnShippingListModel(session);
    
    supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
    
    undoneOnlyButton.setSelection(model.isUndoneOnly());
    
    // Multi-select lets one shipping run cover several return groups.
    historyTable.setMultiSelect(true);
    // Nine columns are declared here, and fillTable adds exactly nine values in this same order,
    // so adding or moving a column means changing both.
    historyTable
        .addColumn("仕入先", 100, 0)
        .addColumn("返品申請No.", 80, 2)
        .addColumn("了承日", 80, 0)
        .addColumn("仕入先番号", 100, 2)
        .addColumn("返品伝票No.", 80, 2)
        .addColumn("計上日", 80, 0)
        .addColumn("総額", 100, 2)
        .addColumn("備考", 100, 0)
        .addColumn("発送完了", 60, 1)
        ;
    historyTable.addListener(FillItemEvent.class, this, "fillTable");
    historyTable.addListener(TableSelectionEvent.class, this, "tableSelection");
    // Loads the first list, which also leaves every button disabled because nothing is selected
    // yet.
    reset();
  }

  @EventHandler
  public void fillTable(FillItemEvent ev) {
    List<String> row = new ArrayList<>();
    
    // ev.index is the table row, and it indexes the model's slots directly.
    ReturnShippingListModel.Slot slot = model.getSlot(ev.index);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    OrderGroup orderGroup = slot.getOrderGroup();

    row.add(buyingGroup.getSupplier().getName());
    // Groups without a return request show "----" in the request number column.
    row.add(orderGroup == null ? "----" : ("" + orderGroup.sgr_serial));

    row.add(buyingGroup.sbp_delivery_date.toString());
    row.add(buyingGroup.sbp_delivery_number);
    row.add("" + buyingGroup.sbp_serial);

    row.add(buyingGroup.sbp_charged_date.toString());
    
    // Without the COST permission, the total is masked instead of hidden, so the column layout
    // stays the same.
    row.add(AccessControl.hasPermission(AccessControl.COST) ? buyingGroup.sbp_total_price.toString()
        : "◆◆◆");
    // A null remark shows as an empty cell, not as the text "null".
    row.add(buyingGroup.sbp_remarks == null ? "" : (buyingGroup.sbp_remarks));
    row.add(buyingGroup.getIncomingCompleted().desc);
    
    ev.item.setText(row.toArray(new String[0]));
  }
  
  private BuyingGroup getBuyingGroup(int row) {
    return model.getSlot(row).getBuyingGroup();
  }
  
  /**
   * データを更新して再表示
   */
  protected void reset() {
    // After the reload, old selection indices could point at different groups, so the selection is
    // cleared and the buttons are recomputed from that empty state.
    model.reset();
    historyTable.setItemCount(model.getRowCount());
    historyTable.clearSelection();
    historyTable.redraw();

    updateButtons();
  }
  
  @EventHandler
  public void tableSelection(TableSelectionEvent ev) {
    updateButtons();
  }
   
  private void updateButtons() {
    // Every button starts disabled and is switched on only by the checks below, so an empty
    // selection leaves all four off.
    orderButton.setEnabled(false);
    buyingButton.setEnabled(false);
    shippingButton.setEnabled(false);
    printButton.setEnabled(false);
    
    int[] indices = historyTable.getSelectionIndices();
    if (indices.length == 0) return;
    
    // 単数選択の場合
    if (indices.length == 1) {
      // The view and reprint actions work on one group, so they are offered only for a single
      // selected row; viewing the request also needs an order group.
      BuyingGroup buyingGroup = getBuyingGroup(indices[0]);
      orderButton.setEnabled(buyingGroup.getOrderGroup() != null);
      buyingButton.setEnabled(true);
      // A slip can be reprinted only once the group's incoming state is FULL.
      printButton.setEnabled(buyingGroup.getIncomingCompleted() == CompletionMark.FULL);
    }
    
    // Shipping is enabled when at least one selected group is not FULL; for example, if two rows
    // are selected and one is FULL, the other still turns the button on.
    boolean notCompleted = false;
    for (int i = 0; i < indices.length; i++) {
      BuyingGroup buyingGroup = getBuyingGroup(indices[i]);
      if (buyingGroup.getIncomingCompleted() != CompletionMark.FULL) {
        notCompleted = true;
        break;
      }
    }
    shippingButton.setEnabled(notCompleted);
  }

  @EventHandler
  public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder sh) {
    model.setSupplier(sh.supplier);
    reset();
  }

  @EventHandler
  public void undoneCheck(SelectionEvent ev) {
    model.setUndoneOnly(undoneOnlyButton.getSelection());
    reset();
  }
  
  @EventHandler
  public void viewOrder(SelectionEvent ev) {
    // A negative index means there is not exactly one selected row, so nothing opens.
    int row = historyTable.getSingleSelectionIndex();
    if (row < 0) return;
    
    OrderGroup orderGroup = model.getSlot(row).getOrderGroup();
    
    // The request opens read-only, for viewing only.
    new SupplierOrderPanel2.SupplierOrderDialog(getShell())
    .withEditable(false)
    .showGroup(session, orderGroup);
  }

  @EventHandler
  public void viewBuying(SelectionEvent ev) {
    int row = historyTable.getSingleSelectionIndex();
    if (row < 0) return;
    
    ReturnShippingListModel.Slot slot = model.getSlot(row);
    BuyingGroup returnGroup = slot.getBuyingGroup(); 

    // The group is wrapped as an existing group and opened in a view dialog.
    new BuyingGoodsTable.ViewDialog(getShell())
        .open(session, new AbstractBuyingGroup.ExistingBuyingGroup(returnGroup));
  }

  /**
   * {@link ReturnShippingDialog}を呼び出して一連の「返品発送」処理を行わせ、結果として発送伝票をプリントアウトする。
   * 選択した行のうち一行でも「完了」でない伝票が選択されていれば可能である。
   */
  @EventHandler
  public void returnShipping(SelectionEvent ev) {
    
    List<Integer> targetRows = new ArrayList<>();
    
    // Only the selected groups that are not FULL become targets; for example, if rows 2, 5 and 7
    // are selected and row 5 is FULL, rows 2 and 7 are shipped.
    int indices[] = historyTable.getSelectionIndices();
    if (indices.length == 0) return;

    // 完了フラグがたっていない伝票を捜す
    for (int i = 0; i < indices.length; i++) {
      BuyingGroup buyingGroup = getBuyingGroup(indices[i]);
      if (buyingGroup.getIncomingCompleted() != CompletionMark.FULL) {
        targetRows.add(indices[i]);
      }
    }
    if (targetRows.size() == 0) return;

    for (Integer row: targetRows) {
      ReturnShippingListModel.Slot slot = model.getSlot(row);
      BuyingGroup buyingGroup = slot.getBuyingGroup();

      // 排他ロック
      {
        // A non-null result from synchronize is treated as a lock held elsewhere and is shown in
        // the message. This return stops the whole loop without calling reset.
        Object lockObject = buyingGroup.synchronize(this);
        if (lockObject != null) {
          MessageDialogs.showError(getShell(), "他端末で編集中です\n" + lockObject);
          return;
        }
        OrderGroup orderGroup = slot.getOrderGroup();
        // When the group came from a return request, that request is locked too, because shipping
        // releases its allocations.
        if (orderGroup != null) {
          lockObject = orderGroup.synchronize(this);
          if (lockObject != null) {
            MessageDialogs.showError(getShell(), "他端末で編集中です\n" + lockObject);
            return;
          }
        }
      }

      // A null result means the dialog did not save, so the remaining rows are skipped and the
      // list is not reset.
      Boolean result = new ReturnShippingDialog.DialogHost(getShell()).executeWith(session, buyingGroup);
      if (result == null) return;
      
      // 発送伝票印刷
      showSlip(buyingGroup);
    }
    
    // Runs only after every target row has been shipped and printed, so the list then shows their
    // new completion state.
    reset();
  }

  @EventHandler
  public void printSlip(SelectionEvent ev) {
    // The trace check avoids building the log message when trace logging is off.
    if (log.isTraceEnabled()) log.trace("printSlip");
    int row = historyTable.getSingleSelectionIndex();
    if (row < 0) return;

    BuyingGroup buyingGroup = getBuyingGroup(row);
    showSlip(buyingGroup);
  }

  private void showSlip(BuyingGroup buyingGroup) {
    SupplierIncoming.SupplierIncomingFinder store =
        (SupplierIncoming.SupplierIncomingFinder) session.getStore(SupplierIncoming.class);
    // The query collects the incoming record ids for every goods line of this buying group, and
    // the finder loads the records for those ids.
    SupplierIncoming[] incomings = store.getRecordsBySql((ProgressInfo) null,
        "select SIN.f_id from gs_supp_buying_goods SBG"
        + " left outer join gs_supp_incoming SIN on SBG.f_id=sin_buying_goods_id"
        + " where sbg_buying_group_id=" + buyingGroup.f_id);
    if (log.isTraceEnabled()) {
      for (SupplierIncoming incoming: incomings)
        log.trace(incoming.getGoodsDisplayName() + "," +incoming.sin_quantity);
    }
    
    // 商品情報を得る必要がある
    PurchasePrice.PurchasePriceStore infoStore =
        (PurchasePrice.PurchasePriceStore) session.getStore(PurchasePrice.class);

    // Company name, phone and fax fill the slip header.
    CompanyData companyData = CompanyData.load(session);

    Supplier supplier = buyingGroup.getSupplier();
    Table2 table = new Table2();
    String title = "返品発送票　" + supplier.getName() + " 御中";
    table.setTitle(title);
    StringBuilder buf = new StringBuilder();
    // The request number is added only for groups that came from a return request.
    if (buyingGroup.getOrderGroup() != null) {
      buf.append("弊社返品要請No."+buyingGroup.getOrderGroup().sgr_serial+"　　");      
    }
    buf.append("御社伝票No."+buyingGroup.sbp_delivery_number+"　日付："+buyingGroup.sbp_delivery_date.toString());
    
    table.addHeader(buf.toString(), 3F, 0);
    table.addHeader(companyData.name, 3F, 2);
    table.addHeader("PHONE:" + companyData.phone + ", FAX:" +
        companyData.fax, 3F, 2);
    
    // The five columns here must match the five cells added in the same order for each row below.
    table.setColumns(
        new Column[]{
          new Column("貴社品番", 6, 2), 
          new Column("商品名", -55, 0),
          new Column("メーカー", -15, 0),
          new Column("JANｺｰﾄﾞ", 8, 0),
          new Column("数量", 4, 2)
        }
    );
    for (SupplierIncoming incoming: incomings) {
      Row row = table.addRow();
      Goods goods = incoming.getGoods();
      // Looks up this supplier's code for the goods by supplier id and goods id.
      row.addCell().setObject(infoStore.getGoodsCode(supplier.f_id, goods.f_id));
      row.addCell().setObject(incoming.getGoodsDisplayName());
      row.addCell().setObject(goods.getMakerName());
      row.addCell().setObject(goods.getJanString());
      // The quantity is formatted using the goods' fractional-quantity setting.
      row.addCell().setObject(incoming.sin_quantity.toString(goods.gds_frac_quantity));
    }
    // The slip goes out as a single table under the same title.
    PrintDialogs.printTables(getShell(), title, new Table2[] {table});
  }
  
  /**
   * 自分自身をコンポーネントとしてホストするダイアログ
   */
  public static class ListHost extends BasePanel.AbstractPanelDialog<ReturnShippingListWindow> {
    /**
     * Places a fresh list window inside a dialog, so the list can also be opened as a dialog.
     */
    public ListHost(Control parent) {
      super(parent, "返品発送リスト", new ReturnShippingListWindow());
    }
  }
}
