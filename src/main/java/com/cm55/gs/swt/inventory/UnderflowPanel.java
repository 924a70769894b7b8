/*
 * Lists inventory underflow records from an `InventoryModel` in a table that is filled row by row
 * on demand through `fillItem`. A radio pair switches the model between unchecked-only and all
 * records. The current selection decides which buttons `updateButtons` enables; the buttons mark
 * records checked or unchecked, delete them, print them, copy their goods to the goods clipboard,
 * or correct a quantity by allocating stock from other depots. Each action that changes records
 * ends with `reset`, which resizes the table and selects the last row. The static `show` locks the
 * `InventoryUnderflow` table before opening the panel in a dialog.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.bl.inventory.InventoryModel;
import com.cm55.gs.bl.inventory.StockModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 出庫アンダーフロー
 *
 */
public class UnderflowPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(UnderflowPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/InvUnderflow.html");
  }

  /**
   * Index 0 means unchecked only and index 1 means all, following the order of the option labels
   * below.
   */
  @Bound public RadioGroup checkedRadios;

  /**
   * Replaced with a new instance after a successful quantity correction. The table cells, buttons
   * and actions all index into its slots by table row.
   */
  private InventoryModel inventoryModel;

  @Bound public FillableTablePanel slotTable;

  @Bound public Button checkButton;
  @Bound public Button uncheckButton;

  /**
   * Added as a child in the constructor, and its panel item leads the button row.
   */
  private GoodsInfoButton infoButton;
  @Bound public Button altButton;
  @Bound public Button deleteButton;
  @Bound public Button printButton;
  @Bound public Button toClipButton;

  public UnderflowPanel() {
    addChildren(infoButton = new GoodsInfoButton());
    // The last argument, like the third argument of each `ButtonItem`, matches the name of an
    // `@EventHandler` method on this panel, so the two must be renamed together.
    Item radioItem = new RadioOptions("checkedRadios", new String[] {"未チェックのみ", "すべて"}, "checkedChange");
    Item buttonsItem = new CompositeItemBuilder(infoButton.getPanelItem(), null,
        new ItemGroup(
        new ButtonItem(null, "全選択", "selectAll"),
        new ButtonItem("checkButton", "ﾁｪｯｸ済", "check"),
        new ButtonItem("uncheckButton", "未ﾁｪｯｸ", "uncheck"),
        new ButtonItem("altButton", "数量補正", "alternate"),
        new ButtonItem("deleteButton", "ﾚｺｰﾄﾞ削除", "delete"),
        new ButtonItem("printButton", "印刷", "print"),
        new ButtonItem("toClipButton", "商品ｸﾘｯﾌﾟヘ", "toClip")
        ));

    panelItem = new FormItem(this, new ColumnLayout(null,
        new LabeledItem(null, "", new ColumnLayout(
        radioItem,
        new FieldItem("slotTable", FillableTablePanel.class),
        new SpacerItem(null, "※デポフロー数量：別のデポから出庫したと考えられる数量。"
            + "　　総数フロー数量：在庫の無いはずの商品出庫数量。"
            + "　　補正可能数量：別のデポの在庫数量減により補正可能な数量")
        )),
        new LabeledItem(null, "", buttonsItem)
        ));

  }
  @Override
  protected void initialize() {

    inventoryModel = new InventoryModel(session);

    // The radio starts from the model's current filter instead of a fixed default.
    checkedRadios.select(inventoryModel.isUncheckedOnly() ? 0 : 1);

    slotTable.setHeaderVisible(true);
    // The ten columns added here must stay in the same order as the ten strings that `fillItem`
    // adds for each row.
    slotTable.addColumn("ﾁｪｯｸ", 40, 0);
    slotTable.addColumn("日時", 150, 0);

    slotTable.addColumn("ｺｰﾄﾞ", 80, 2);
    slotTable.addColumn("商品名", 250, 0);
    slotTable.addColumn("メーカー", 100, 0);
    slotTable.addColumn("JAN", 120, 2);

    slotTable.addColumn("デポ", 80, 0);
    slotTable.addColumn("ﾃﾞﾎﾟﾌﾛｰ", 60, 2);
    slotTable.addColumn("総数ﾌﾛｰ", 60, 2);
    slotTable.addColumn("補正可能", 60, 2);

    // Handlers are registered by method name, as with the items in the constructor.
    slotTable.addListener(FillItemEvent.class, this, "fillItem");
    slotTable.addListener(TableSelectionEvent.class, this, "selectionChanged");
    // Fills the table for the first time once the model and columns exist.
    reset();
  }

  private void updateButtons() {

    int selection[] = slotTable.getSelectionIndices();
    int count = selection.length;

    checkButton.setEnabled(count>0);
    uncheckButton.setEnabled(count>0);
    deleteButton.setEnabled(count>0);
    printButton.setEnabled(count>0);
    toClipButton.setEnabled(count>0);

    // 数量補正は、１件に限り可
    if (count != 1) altButton.setEnabled(false);
    else {
      InventoryUnderflow rec = inventoryModel.getSlot(selection[0]).record;
      altButton.setEnabled(rec.getCorrectableQuantity().isPositive());
    }


  }

  @EventHandler
  public void checkedChange(org.eclipse.swt.events.SelectionEvent e) {
    boolean uncheckedOnly = checkedRadios.getSelectionIndex() == 0;
    inventoryModel.setUncheckedOnly(uncheckedOnly);
    reset();
  }

  /**
   * Sizes the table from the model. When there are rows it selects and scrolls to the last one;
   * for example, 5 rows selects index 4. The buttons are then recomputed for that selection, and
   * with 0 rows everything except select-all ends up disabled.
   */
  protected void reset() {
    int count = inventoryModel.size();
    slotTable.setItemCount(count);
    if (count >0) {
      slotTable.setSelection(count-1);
      slotTable.setTopIndex(count-1);
    }
    slotTable.redraw();
    updateButtons();
  }
  /**
   * Builds the cells for row `e.index` in column order. The three quantity cells are formatted
   * with the goods' `gds_frac_quantity` value.
   */
  @EventHandler
  public void fillItem(FillItemEvent e) {

    List<String> data = new ArrayList<String>();
    InventoryModel.Slot slot = inventoryModel.getSlot(e.index);

    Trace trace  = slot.getTrace();
    Goods goods = slot.getGoods();

    data.add(slot.record.iuf_checked ? "○" : "");

    data.add(trace.trc_date + " " + trace.trc_time);

    // Appending an empty string turns the numeric code into text.
    data.add(goods.gds_code + "");
    data.add(goods.getFullName());
    data.add(goods.getMakerName());
    data.add(goods.getJanString());

    data.add(slot.record.getDepot().dpt_name);
    data.add(slot.record.iuf_depot_flow.toString(slot.getGoods().gds_frac_quantity));
    data.add(slot.record.iuf_total_flow.toString(slot.getGoods().gds_frac_quantity));
    data.add(slot.record.getCorrectableQuantity().toString(slot.getGoods().gds_frac_quantity));

    e.item.setText(data.toArray(new String[0]));

  }

  @EventHandler
  public void selectionChanged(TableSelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("selectionChanged " + e);
    updateButtons();
    // Only a single-row selection passes its goods id to the goods store's `select`. Multi-row and
    // empty selections stop after updating the buttons.
    if (e.count != 1) return;

    InventoryUnderflow rec = inventoryModel.getSlot(e.first).record;

    GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.select(this, rec.iuf_goods_id);

  }

  @EventHandler
  public void selectAll(org.eclipse.swt.events.SelectionEvent e) {

    slotTable.selectAll();
    // The buttons are refreshed here directly after selecting every row.
    updateButtons();

  }

  // =================================================================
  // alternate
  // =================================================================
  @EventHandler
  public void alternate(org.eclipse.swt.events.SelectionEvent e) {

    int[] selection = slotTable.getSelectionIndices();

    // 選択されていないか、複数が選択されている場合は、ボタン不可のはずなので、
    // 何もしないリターンする。
    if (selection.length != 1) return;

    int index = selection[0];

    InventoryModel.Slot slot = inventoryModel.getSlot(index);
    InventoryUnderflow rec = slot.record;

    // タブル処理中に在庫数量が切り替わるケースを除き、
    // 必ず可能なはず
    if (rec.getCorrectableQuantity().isZero()) return;

    // 在庫モデルを構築して、補正可能在庫数量計算
    StockModel selectModel = new StockModel(session, rec.iuf_goods_id, rec.getCorrectableQuantity());
    // 万一ゼロの場合はあってはならないが、、
    if (selectModel.getRemaining().isZero()) {
      MessageDialogs.showWarning(getShell(), "他のデポにも在庫がありません");
      return;
    }

    // 在庫結束ダイアログ
    selectModel = new StockSpecifyPanel.StockSpecifyDialog(getShell()).edit(session, selectModel);
    // キャンセル
    if (selectModel == null) return;

    // 再度チェックして補正する
    boolean ok = slot.allocate(selectModel.getAllocatedInventories(), selectModel.getAllocatedQuantities());
    if (!ok) {
      MessageDialogs.showWarning(getShell(), "処理中に在庫数量の変動がありました\nもう一度処理してください");
      return;
    }

    // After the commit the model is rebuilt from the session, so the table shows the corrected
    // data.
    session.commit(null);
    inventoryModel = new InventoryModel(session);
    reset();
  }

  @EventHandler
  public void check(org.eclipse.swt.events.SelectionEvent e) {
    int[] selection = slotTable.getSelectionIndices();
    if (selection.length == 0) return;

    // The confirmation names the number of selected records, for example "3".
    boolean yes = MessageDialogs.askConfirm(getShell(), "選択中の " + selection.length + " 件のレコードをチェック済みにします");
    if (!yes) return;

    // The model updates every selected row at once; `reset` then redraws and re-selects the last
    // row.
    inventoryModel.setChecked(selection, true);
    reset();

  }

  @EventHandler
  public void uncheck(org.eclipse.swt.events.SelectionEvent e) {
    int[] selection = slotTable.getSelectionIndices();
    if (selection.length == 0) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "選択中の " + selection.length + " 件のレコードを未チェックにします");
    if (!yes) return;

    inventoryModel.setChecked(selection, false);
    reset();
  }

  @EventHandler
  public void delete(org.eclipse.swt.events.SelectionEvent e) {
    int[] selection = slotTable.getSelectionIndices();
    if (selection.length == 0) return;

    // 権限チェック
    if (!AccessChecker.lockRecordIds(getShell(), session, inventoryModel.getRecords(selection))) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "選択中の " + selection.length + " 件のレコードを削除します");
    if (!yes) return;
    inventoryModel.delete(selection);
    reset();
  }

  @EventHandler
  public void print(org.eclipse.swt.events.SelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("print");
    int indexes[] = slotTable.getSelectionIndices();
    if (indexes.length == 0) return;

    // Each row adds exactly seven cells, matching the seven columns defined below.
    Table2 table = new Table2();
    table.setTitle("出庫アンダーフロー");

    table.setColumns(new Column[] {
        new Column("ｺｰﾄﾞ", 3, 2),
        new Column("商品名", -100, 0),
        new Column("JAN", 7, 2),
        new Column("ﾃﾞﾎﾟ", 4, 0),
        new Column("ﾛｹ", 5, 0),
        new Column("Dﾌﾛｰ", 3, 2),
        new Column("総ﾌﾛｰ", 3, 2)
    });

    GoodsLocationStore locStore = session.getStore(GoodsLocation.class);
    for (int index: indexes) {
      InventoryModel.Slot slot = inventoryModel.getSlot(index);
      Goods goods = slot.getGoods();
      Depot depot = slot.record.getDepot();
      Row row = table.addRow();

      row.addCell().setObject(goods.gds_code + "");
      row.addCell().setObject(goods.getFullName());
      row.addCell().setObject(goods.getJanString());

      row.addCell().setObject(depot.dpt_name);

      // The location numbers for this depot and goods are joined with a trailing space each; for
      // example, two locations produce "A1 B2 ".
      GoodsLocation[] locs = locStore.findByDepotAndGoods(depot.f_id, goods.f_id);
      StringBuilder buf = new StringBuilder();
      for (GoodsLocation loc: locs) buf.append(loc.getDepotLocation().dpl_number + " ");
      row.addCell().setObject(buf.toString());

      // The flow quantities are passed as objects rather than formatted with the goods' fraction
      // setting as `fillItem` does.
      row.addCell().setObject(slot.record.iuf_depot_flow);
      row.addCell().setObject(slot.record.iuf_total_flow);
    }

    PrintDialogs.printTables(getShell(), "出庫アンダーフロー", new Table2[] {table});

  }

  @EventHandler
  public void toClip(org.eclipse.swt.events.SelectionEvent e) {

    int[] selection = slotTable.getSelectionIndices();
    if (selection.length == 0) return;

    // One goods id is added per selected row in selection order, so rows sharing the same goods
    // produce repeated ids.
    List<Long> goodsIds = new ArrayList<>();
    for (int index:selection) {
      goodsIds.add(inventoryModel.getSlot(index).getGoods().f_id);
    }

    GoodsClipboard.getInstance().addRecords(session, goodsIds.toArray(new Long[0]));


  }

  /**
   * The dialog that hosts a fresh `UnderflowPanel` under the same title.
   */
  static private class UnderflowWindow extends AbstractPanelDialog<UnderflowPanel> {
    public UnderflowWindow(Control parent) {
      super(parent, "出庫アンダーフロー", new UnderflowPanel());
    }
  }

  static public void show(Control parent, Session session) {

    // If the whole-table lock fails, the method returns and no window opens.
    if (!AccessChecker.lockTable(parent, session, InventoryUnderflow.class)) return;
    UnderflowWindow window = new UnderflowWindow(parent);
    window.open(session);
  }

}
