/*
 * Builds a new loss record. The user picks a reason and adds goods lines, either by selecting
 * goods or by loading a POT data file. Each line's unit prices, quantity and depot are edited in
 * the grid, then remarks are added and the record is saved. A LossEditor created in initialize
 * owns the lines (slots). Every grid column reads and writes through it by row index, and most
 * edits are followed by a row redraw and a refresh of the totals label. New lines go through
 * addLoss, which grows the grid and selects the new last row. getOutput validates, asks for
 * confirmation and a staff member, saves through a Transaction3 and commits, and LossEditDialog
 * returns its result.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.inventory.loss.LossEditor;
import com.cm55.gs.bl.inventory.SlotList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.dialog2.PriceInputDialog2;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.DepotPotList;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.server.DepotSelectDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.TextItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bind;
import com.cm55.util.EventHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ロス編集パネル
 */
public class LossEditPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(LossEditPanel.class);

  /**
   * ロス編集ダイアログ
   */
  public static class LossEditDialog extends BasePanel.AbstractOutputDialog<LossEditPanel, Loss> {

    public LossEditDialog(Control parentControl) {
      super(parentControl, "ロス編集", new LossEditPanel());
    }

    @Override
    protected Loss getOutput() {
      // Returns the saved Loss, or null when getOutput stopped at a validation error or a declined
      // confirmation.
      return panel.getOutput();
    }

  }

  /** 理由選択パネル */
  protected ReasonPanel reasonPanel;

  /** グリッド */
  @Bind
  public Grid goodsGrid;

  /** 合計表示ラベル */
  @Bind
  public Label2 totalLabel;

  /**
   * Goods entry panel: its GoodsSelectEvent drives goodsEntry, and focus returns to it after each
   * edit so the next goods can be entered at once.
   */
  private GoodsSelectPanel selectPanel;

  private GoodsInfoButton infoButton;

  /** 行削除ボタン */
  @Bind
  public Button deleteButton;

  /** 編集中のロスデータ */
  private LossEditor lossEditor;

  /** デポを選ぶ */
  private DepotSelectDialog depotDialog;

  @Bind
  public TextItem remarksText;

  public LossEditPanel() {
    addChildren(reasonPanel = new ReasonPanel());
    addChildren(selectPanel = new GoodsSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());
    Item subItem = new Layouts.ColumnLayout(
        null,
        new Layouts.ColumnLayout(
            null,
            new FieldItem("goodsGrid", Grid.class), // グリッド
            new LabelItem("totalLabel", "") // 合計ラベル
        ), 
        new Layouts.CompositeItemBuilder(
            infoButton.getPanelItem(),
            selectPanel.getPanelItem(), 
            new ItemGroup(new Item[] {
                new ButtonItem(null, "POT読込", "potRead"),
                new ButtonItem("deleteButton", "行削除", "deleteRow")
            })));

    // 備考
    Item remarksItem = new FieldItem("remarksText", TextItem.class);

    // セットする
    panelItem = 
      new FormItem(
        this, 
        new Layouts.ColumnLayout(
           new LabeledItem(null, "ロス理由", reasonPanel.getPanelItem()),
           new LabeledItem(null, "ロス商品", subItem),
           new LabeledItem(null, "備考", remarksItem)));

  }

  @Override
  protected void initialize() {

    // Created here rather than in the constructor because both take the session.
    depotDialog = new DepotSelectDialog(getShell(), session);

    lossEditor = new LossEditor(session);

    // 理由選択
    reasonPanel.addListener(ReasonPanel.ReasonAccessor.class, this, "reasonSelection");

    // グリッド
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getGoods().gds_code;
        }
      },
      new TextColumn("商品名", null) {
        @Override
        protected String getText(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getGoods().getFullName();
        }
      },
      new RightTextColumn("JAN", "123456789012345") {
        @Override
        protected String getText(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getGoods().getJanString();
        }
      },
      new RightTextColumn("本体単価(別)", "1234567890123") {
        @Override
        protected String getText(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getUnitCost().bodyPrice.toString();
        }
        @Override
        protected void onClick(final int rowIndex) {
          GsPrice price = new PriceInputDialog2(getShell(), "本体単価(別)").setValue(true).open();
          // Cancel (null) and negative prices leave the slot untouched, while zero is accepted.
          if (price == null || price.isNegative()) return;
          // The price is written straight into the slot's unit cost. Then the row is redrawn,
          // focus goes back to goods entry and the totals are recomputed.
          lossEditor.getSlot(rowIndex).getUnitCost().bodyPrice = price;
          invalidateRow(rowIndex);
          selectPanel.setFocus();
          showTotal();
        }
        @Override
        protected boolean isEditable(int rowIndex) { return true; }
      },
      new RightTextColumn("単価税額", "1234567890123") {
        @Override
        protected String getText(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getUnitCost().taxPrice.toString();
        }
        @Override
        protected void onClick(final int rowIndex) {
          GsPrice price = new PriceInputDialog2(getShell(), "単価税額").setValue(true).open();
          // Same rules as the body price: null or negative input is ignored.
          if (price == null || price.isNegative()) return;
          lossEditor.getSlot(rowIndex).getUnitCost().taxPrice = price;
          invalidateRow(rowIndex);
          selectPanel.setFocus();
          showTotal();
        }
        @Override
        protected boolean isEditable(int rowIndex) { return true; }
      },
      new RightTextColumn("運賃(単品)", "1234567890123") {
        @Override
        protected String getText(int rowIndex) {
          return lossEditor.getSlot(rowIndex).getUnitCost().carfare.toString();
        }
        @Override
        protected void onClick(final int rowIndex) {
          GsPrice price = new PriceInputDialog2(getShell(), "運賃(単品)").setValue(true).open();
          // Same rules as the other prices: null or negative input is ignored.
          if (price == null || price.isNegative()) return;
          lossEditor.getSlot(rowIndex).getUnitCost().carfare = price;
          invalidateRow(rowIndex);
          selectPanel.setFocus();
          showTotal();
        }
        @Override
        protected boolean isEditable(int rowIndex) { return true; }
      },
      new RightTextColumn("ロス数", "1234567890") {
        @Override
        protected String getText(int rowIndex) {
          return ""+lossEditor.getSlot(rowIndex).getQuantity();
        }
        @Override
        protected void onClick(final int rowIndex) {
          QuantityDialog dialog = new QuantityDialog(getShell(), "ロス数量");
          GsQuantity qty = dialog.open();
          // Unlike the prices, zero is rejected here as well as cancel, so this dialog never sets
          // a quantity of zero.
          if (qty == null || qty.isZero()) return;
          lossEditor.getSlot(rowIndex).setQuantity(qty);
          invalidateRow(rowIndex);
          selectPanel.setFocus();
          showTotal();
        }
        @Override
        protected boolean isEditable(int rowIndex) { return true; }
      },
      new TextColumn("デポ指定", "123456789012345") {
        @Override
        protected String getText(int rowIndex) {
          Depot depot = lossEditor.getSlot(rowIndex).getDepot();
          // Lines added without a depot, such as goods with no stock location in goodsEntry, show
          // (未設定).
          if (depot==null) return "(未設定)";
          return depot.dpt_name;
        }
        @Override
        protected boolean isEditable(int rowIndex) {
          return true;
        }
        @Override
        protected void onClick(final int rowIndex) {
          // The depot list opens just below the clicked cell, left-aligned with it: for a cell at
          // y 40 with height 20, it appears at y 60.
          Rectangle rect = getCellRect(rowIndex);
          Point loc = new Point(rect.x, rect.y+rect.height);
          depotDialog.showAt(getGrid(), loc, new SelectionDialog.SelectionCallback<Depot>() {
      
            public void accept(Depot depot) {
              // Runs only when a depot is picked; the slot's depot is replaced and the row is
              // redrawn.
              lossEditor.getSlot(rowIndex).setDepot(depot);
              invalidateRow(rowIndex);
              selectPanel.setFocus();
            }
            
          });
        }
      },
      new RightTextColumn("ﾃﾞﾎﾟ在庫", "1234567890") {
        @Override
        protected String getText(int rowIndex) {
          // Read-only column; the text comes from the slot's own formatting of its depot stock.
          return lossEditor.getSlot(rowIndex).formatDepotStock();
        }
      },
    });
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // 合計表示
    totalLabel.setAlignment(SWT.RIGHT);

    // 商品選択
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");

    // The grid starts with the editor's current line count and no selection, so the delete button
    // starts disabled.
    goodsGrid.setRowCount(lossEditor.size());
    goodsGrid.setSelection(-1, -1);
    deleteButton.setEnabled(false);

    selectPanel.setFocus();
  }

  /** 合計表示を行う */
  private void showTotal() {
    // The editor recomputes the totals on every call; the label shows the body, tax and carfare
    // totals side by side.
    LossEditor.Total total = lossEditor.getTotal();
    totalLabel.setText("本体価格合計：" + total.bodyTotal + "　本体税額合計：" + total.taxTotal + "　税込運賃合計：" + total.carfare);
  }

  // 以下、各コントロールのイベント

  /** 理由選択時 */
  @EventHandler
  protected void reasonSelection(ReasonPanel.ReasonAccessor e) {
    // 理由選択
    lossEditor.setReason(e.getReason());
  }

  /**
   * 商品情報が選択されたとき
   * @param e
   */
  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    if (log.isTraceEnabled()) log.trace("goodsEntry " + e);
    
    // デポとロス数量を決める
    Depot depot = null;
    GsQuantity quantity;
    
    // 当商品のロス可能な場所を得る
    SlotList.DepotStock[] locations = lossEditor.findDepotStock(e.goods.f_id);
    // The number of depots holding this goods picks the path. With none, a quantity is asked for
    // and the line is added with no depot. With one, that depot and its quantity are taken without
    // asking. With several, the user chooses one from a list of summaries.
    if (locations.length == 0) { // ロス可能な場所がない

      // ロス数量を聞く
      quantity = new QuantityDialog(getShell(), "ロス数量").setValue(e.goods.gds_frac_quantity).open();
      if (quantity == null) return;
      // カウントなし
      if (quantity.isZero()) return;
    } else if (locations.length == 1) { // 当商品は一箇所のロス可能

      // 一箇所だけ選択する
      depot = locations[0].getDepot();
      // The line takes the quantity that location reports: a single depot reporting 5 gives a line
      // of 5.
      quantity = locations[0].getQuantity();
    } else {
      
      // 複数箇所ある場合、どの箇所からロス出庫するかを選択する
      String[] candidates = new ArrayConverter<SlotList.DepotStock, String>(String.class) {
        @Override
        public String convert(SlotList.DepotStock input) {
          return input.getSummary();
        }
      }.convertArray(locations);
      StringChoiceDialog dialog = new StringChoiceDialog(getShell(), "デポ・数量選択", candidates);
      int result = dialog.showAndGetIndex();
      // A negative index means the choice was cancelled.
      if (result < 0) return;
      if (log.isTraceEnabled()) log.trace("StringChoiceDialog result " + result);
      
      // 選択された場所の商品を採用する
      depot = locations[result].getDepot();
      quantity = locations[result].getQuantity();
    }
    // ロスを追加する
    addLoss(e.goods, quantity, depot);

    selectPanel.setFocus();
    showTotal();
  }

  @EventHandler
  public void potRead(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("potRead");

    // POTファイルオープンダイアログ
    PhlFile phlFile = FileDialogs.uploadData(getShell(), "ロス", "loss.dat");
    // A null file means the upload dialog was cancelled.
    if (phlFile == null) return;

    // The file bytes are parsed by LossData; an IOException shows an error, and nothing is loaded.
    DepotPotList lossData;
    try {
      // POTからデータを読み込む
      lossData = (DepotPotList)new LossData(session).readStream(new ByteArrayInputStream(phlFile.bytes));
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "データが読み込めません");
      return;
    }

    // 受け入れダイアログ
    new DataLoadPanel.DataLoadDialog<>(getShell(), "ロスデータ", lossData).getResult(session);

    // The load dialog can add lines through LossData, so focus and totals are refreshed once it
    // returns.
    selectPanel.setFocus();
    showTotal();
  }

  /**
   * DepotPotList for loss files: it has no header, and its footer step turns each valid parsed row
   * into a loss line through addLoss.
   */
  private class LossData extends DepotPotList {

    LossData(Session session) {
      super(session);
    }

    @Override
    public String getHeader() { return null; }

    @Override
    public Object getFooter() {
      if (log.isTraceEnabled()) log.trace("MyLossData.accept");
      
      // 数量を調整したかフラグ
      boolean adjusted = false;
      // A wait cursor is shown while rows are added and is disposed in the finally block, so it
      // goes away even if adding a row throws.
      WaitCursor cursor = new WaitCursor(getShell());
      try {
        // 全ての商品について繰り返し
        for (DepotPotRecord row: rows) {
          // Rows failing isValid are skipped. Each other row is added with its goods, its quantity
          // and the depot it resolves against the session, and the grid selection ends on the last
          // row added.
          if (log.isTraceEnabled()) log.trace("row ... " + row.toString());
          // 不正なら処理せず
          if (!row.isValid()) continue;
          // ロス追加
          addLoss(row.goods, row.quantity, row.getDepot(session));
        }
        storeUnprocessed();
      } finally {
        cursor.dispose();
      }
      
      if (adjusted) {
        MessageDialogs.showInfo(getShell(), "数量を調整しました");
      }
      
      return null;
    }
  }

  /**
   * ロスを追加する
   * @param goods
   * @param quantity
   * @param depot
   */
  protected void addLoss(Goods goods, GsQuantity quantity, Depot depot) {

    // The editor appends the line. The grid is then resized to match, and the new line, taken to
    // be the last one, is selected in column 0.
    lossEditor.addItem(goods, quantity, depot);

    // グリッド行数を設定し、追加された行を表示状態にする
    goodsGrid.setRowCount(lossEditor.size());
    // With two lines before the call, size becomes 3 and row 2 is selected.
    goodsGrid.setSelection(lossEditor.size() - 1, 0);

  }

  @EventHandler
  public void deleteRow(SelectionEvent e) {
    int selectedRow = goodsGrid.getSelectedRow();
    // With no selected row this returns before the try, so focus and totals are not touched.
    if (selectedRow < 0) return;
    // After removal the selection keeps its index, or moves up one when the last row was removed.
    // With 3 rows, deleting row 2 leaves 2 rows and selects row 1. Deleting the only row selects
    // -1, which clears the selection.
    try {
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除しますか？");
      if (yes == false) return;
  
      // データの行を削除する
      lossEditor.removeSlot(selectedRow);
  
      // グリッドの行を再設定する
      goodsGrid.setRowCount(lossEditor.size());
  
      // 次の選択行を計算する
      if (selectedRow >= lossEditor.size()) selectedRow--;
  
      // 次の行を選択状態にする
      goodsGrid.setSelection(selectedRow, 0);
      
    } finally {
      // Also runs when the user declines the confirmation, so focus and totals are refreshed
      // either way.
      selectPanel.setFocus();
      showTotal();
    }
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // Delete is enabled only while a row is selected.
    deleteButton.setEnabled(e.row>=0);
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
    // The chosen line's goods is passed to the Goods store's select.
    goodsStore.select(null, lossEditor.getSlot(e.row).getGoods());
  }

  /**
   * ロスを確定する
   */
  public Loss getOutput() {

    // 検証エラーがあればメッセージを表示して終了
    String result = lossEditor.validate();
    // validate returns an error message, or null when the lines are acceptable; with a message
    // nothing is saved and null is returned.
    if (result != null) {
      MessageDialogs.showError(getShell(), result);
      return null;
    }
    // 在庫数不足があれば警告
    if (!lossEditor.isEmpty()) {
      // This confirmation is asked whenever the editor holds any line; declining returns null
      // without saving.
      boolean ok = MessageDialogs.askConfirm(getShell(), 
          "ロス数よりデポ在庫数が少ない商品があります。\n" +
          "実行するとアンダーフローが発生します。\n" +
          "よろしいですか？");
      if (!ok) return null;
    }

    // 備考をセットする
    lossEditor.setRemarks(remarksText.getText());

    // ロス登録する
    Terminal terminal = Terminal.getCurrent();
    Staff staff;
    // The staff member is chosen only after every check and confirmation has passed.
    staff = StaffManager.chooseStaff(getShell(), session);
    Transaction3 txs = new Transaction3();
    
    // save records the loss into txs and returns it. tryExecute then runs the queued work on the
    // session, and commit finishes it before the Loss is returned.
    Loss data = lossEditor.save(terminal, staff, txs);
    
    txs.tryExecute(session);
    session.commit(null);
    
    return data;
  }

}
