/*
 * Shows the fill-up move history for one date: the left grid lists the moves held by a
 * MoveHistoryModel, and the right grid lists the goods of whichever move is selected. The model is
 * the shared state. Date changes, manual input and POT import all update or commit through it and
 * then call reset, which reloads the list and selects the last move. Selecting a move runs
 * moveSelection, which refills the moveGoods array that every goods column reads from. Clip and
 * print work on the move grid's current selection.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.MoveHistoryModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.inventory.StockMoveDialog;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.TransferDataImport;
import com.cm55.gs.swt.pot.DataLoadPanel.DataLoadDialog;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.SingleItem;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class FillUpMoveHistory extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(FillUpMoveHistory.class);

  private GoodsInfoButton infoButton;
  private DatePanel datePanel;

  /**
   * These bound fields have the same names as the FieldItem and ButtonItem ids in the constructor
   * layout, and initialize relies on them being set.
   */
  @Bound
  public Grid moveGrid;
  @Bound
  public Grid goodsGrid;
  @Bound
  public Button clipButton;
  @Bound
  public Button printButton;

  /**
   * Holds the chosen date and the moves loaded for it; it is created in initialize, so every
   * column and handler assumes initialize has already run.
   */
  private MoveHistoryModel moveRecords;
  /**
   * The goods of the selected move, indexed by goods grid row; goodsGrid's row count is always set
   * from this array's length.
   */
  private FillUpMoveGoods[] moveGoods;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/FillUpMoveHist.html");
  }
  
  public FillUpMoveHistory() {

    addChildren(infoButton = new GoodsInfoButton());
    addChildren(datePanel = new DatePanel(false));
    // The info button panel comes first, then the action group; the spacer sets the two input
    // actions apart from clip and print, which need a selected move.
    Item buttonsItem = new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), null,
      new ItemGroup(new Item[] {
        new ButtonItem(null, "手入力移動", "manualInput"),
        new ButtonItem(null, "POT移動読込", "potRead"),
        new SpacerItem(null, ""),
        new ButtonItem("clipButton", "商品クリップへ", "toClip"),
        new ButtonItem("printButton", "移動リスト印刷", "print")
        }));
    
    // Date picker on top, then the two grids side by side with weights 1 and 2 so the goods grid
    // gets twice the width, then the buttons.
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new SingleItem(
          new LabeledItem(null, "日付指定", datePanel.getPanelItem())
        ),
        new HorizontalLayout(new Item[] { new FieldItem("moveGrid", Grid.class), new FieldItem("goodsGrid", Grid.class) },
          new int[] { 1, 2 }),
        new LabeledItem(null, "操作", buttonsItem)));
  }

  @Override
  protected void initialize() {
    // 移動履歴
    moveGrid.setRowSelect(true);
    // Each column fetches its move by row index from moveRecords, so the row count set in reset
    // must match moveRecords.getCount().
    moveGrid.setColumns(new Column[] {
      // 日付
      new Column("日付", "1111/11/11*") {
        @Override
        public String getText(int row) {
          return moveRecords.getMove(row).getTrace().trc_date.toString();
        }
      },
      // 時刻
      new Column("時刻", "11:11:11*") {
        @Override
        public String getText(int row) {
          return moveRecords.getMove(row).getTrace().trc_time.toString();
        }
      },
      // 端末
      new Column("端末", null) {
        @Override
        public String getText(int row) {
          return moveRecords.getMove(row).getTrace().getTerminal().trm_name;
        }
      },
      // スタッフ
      new Column("スタッフ", null) {
        @Override
        public String getText(int row) {
          return moveRecords.getMove(row).getTrace().getStaff().getName();
        }
      }
      });
    // The listener is registered by method name, so renaming moveSelection would break the link.
    moveGrid.addListener(GridSelectionEvent.class, this, "moveSelection");

    // 移動商品リスト
    goodsGrid.setRowSelect(true);
    // Every goods column indexes moveGoods directly, which is safe only while the goods grid row
    // count equals moveGoods.length.
    goodsGrid.setColumns(new Column[] {
      // コード
      new RightTextColumn("コード", "1234567890") {
        @Override
        protected String getText(int row) {
          return ""+moveGoods[row].getGoods().gds_code;
        }
      },
      // 商品名
      new Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return moveGoods[row].getGoods().getFullName();
        }
      },
      // メーカー
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getText(int row) {
          return moveGoods[row].getGoods().getMakerName();
        }
      },
      // JAN
      new RightTextColumn("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          return moveGoods[row].getGoods().getJanString();
        }
      },
      // 数量
      new RightTextColumn("数量", "123456") {
        @Override
        protected String getText(int row) {
          return moveGoods[row].fmg_quantity.toString();
        }
      },
      // 移動元
      new Column("移動元", "移動元＊＊＊") {
        @Override
        protected String getText(int row) {
          return moveGoods[row].getSrcDepot().toString();
        }
      },
      // 移動先
      new Column("移動先", "移動先＊＊＊") {
        @Override
        protected String getText(int row) {
          return moveGoods[row].getDstDepot().toString();
        }
      },
      // 自動分割
      new Column("自動分割", "自動分割＊") {
        @Override
        protected String getText(int row) {
          // Shows 実行済 when fmg_breaked_up is set and a blank cell otherwise; the print table uses
          // the same rule.
          return moveGoods[row].fmg_breaked_up ? "実行済" : "";
        }
      } 
    });
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");

    // The date panel starts on the model's date so the picker and the loaded list agree before the
    // first reset.
    moveRecords = new MoveHistoryModel(session);
    datePanel.setDate(moveRecords.getDate());
    datePanel.addListener(DatePanel.DateChangedEvent.class, this, "dateSelection");
    reset();
  }

  /**
   * Reloads the moves for the model's date and selects the newest one. For example, 5 moves select
   * row 4 and scroll it to the top; 0 moves give a selection of -1, meaning none, and no
   * scrolling.
   */
  protected void reset() {
    moveRecords.reset();
    int count = moveRecords.getCount();
    moveGrid.setRowCount(count);
    moveGrid.setSelection(count - 1, -1);
    if (count > 0) moveGrid.showRowAtTop(count - 1);
  }

  private void doNothing() {}

  /** 移動選択 */
  @EventHandler
  public void moveSelection(GridSelectionEvent event) {
    // ボタン制御
    clipButton.setEnabled(event.row >= 0);
    printButton.setEnabled(event.row >= 0);
    
    // 商品リストを更新
    if (event.row < 0) {
      // An empty array, rather than null, sets the goods grid to 0 rows without breaking the
      // length read below.
      moveGoods = new FillUpMoveGoods[0];
    } else {
      FillUpMove move = moveRecords.getMove(event.row);
      moveGoods = move.getMoveGoods();
    }
    goodsGrid.setRowCount(moveGoods.length);
    // Clears the goods selection so no stale row index points into the replaced array.
    goodsGrid.setSelection(-1,-1);
  }

  @EventHandler
  public void goodsSelection(GridSelectionEvent event) {
    // A cleared goods selection has nothing to show.
    if (event.row < 0) return;
    // 商品詳細表示
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // Hands the chosen goods to the goods store's select so its details are shown.
    goodsStore.select(null, moveGoods[event.row].getGoods());
  }

  /** 日付選択 */
  @EventHandler
  public void dateSelection(DatePanel.DateChangedEvent e) {
    // Moves focus to the move grid, switches the model to the new date, then reloads the list.
    moveGrid.setFocus();
    moveRecords.setDate(e.date);
    reset();
  }

  /** 手入力移動 */
  @EventHandler
  public void manualInput(SelectionEvent e) {
    // A null result means the dialog was cancelled, so nothing is committed; otherwise the session
    // is committed and the list is reloaded on the same date.
    Transaction3 transactions = new StockMoveDialog.StockMoveWindow(getShell()).open(session);
    if (transactions == null) return;

    session.commit(null);

    // 画面更新
    reset();
  }

  /** POT移動読込 */
  @EventHandler
  public void potRead(SelectionEvent e) {
    // A null file means nothing was uploaded, so the import stops here.
    PhlFile file = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), "移動", "move.dat");
    if (file == null) return;

    // インポートデータを作成
    TransferDataImport moveData;
    try {
      // The uploaded bytes are parsed in memory; a read failure shows an error and ends the import
      // before any dialog opens.
      moveData = new TransferDataImport(session, getShell(), new ByteArrayInputStream(file.bytes));
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "データが読み込めません");
      return;
    }
    // データ読込ダイアログを表示
    Transaction3 transactions = new DataLoadDialog<Transaction3>(getShell(), "移動データ", moveData).getResult(session);
    // A null result means the load dialog produced nothing to commit.
    if (transactions == null) return;

    session.commit(null);

    // 画面更新
    moveRecords.setDate(new EDate());
    datePanel.setDate(moveRecords.getDate());
    reset();
  }
  
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Uses the grid's current selection; with no selected row the button does nothing.
    int index = moveGrid.getSelectedRow();
    if (index < 0) return;
    FillUpMove move = moveRecords.getMove(index);
    // Maps each of the move's goods rows to its fmg_goods_id and passes the Long array to the
    // shared goods clipboard.
    GoodsClipboard.getInstance().addRecords(session, new Converter<FillUpMoveGoods, Long>(Long.class) {
      @Override
      public Long convert(FillUpMoveGoods rec) {
        return rec.fmg_goods_id;
      } 
    }.toTypedArray(move.getMoveGoods()));
  }

  @EventHandler
  public void print(SelectionEvent event) {
    int index = moveGrid.getSelectedRow();
    if (index < 0) return;
    FillUpMove move = moveRecords.getMove(index);
    Trace trace = move.getTrace();

    // Builds one print table: a header with the move's date, time, terminal and staff, then one
    // row per goods line with the same columns as the goods grid.
    Table2 table = new Table2();
    table.setTitle("補充移動");
    table.addHeader(trace.trc_date.toString() + " " + trace.trc_time.toString()
      + "　端末：" + trace.getTerminal().trm_name
      + "　スタッフ：" + trace.getStaff().getName(), 3.0F, 2);
    table.setColumns(new com.cm55.gs.print.Column[] {
      new com.cm55.gs.print.Column("コード", 5, 2),
      new com.cm55.gs.print.Column("商品名", -100, 0),
      new com.cm55.gs.print.Column("メーカー", 10, 0),
      new com.cm55.gs.print.Column("JAN", 7, 2),
      new com.cm55.gs.print.Column("数量", 4, 2),
      new com.cm55.gs.print.Column("移動元", 4, 0),
      new com.cm55.gs.print.Column("移動先", 4, 0),
      new com.cm55.gs.print.Column("自動分割", 5, 0)
    });
    // The loop variable hides the moveGoods field; rows come from move.getMoveGoods(), not from
    // the grid's array.
    for (FillUpMoveGoods moveGoods: move.getMoveGoods()) {
      Goods goods = moveGoods.getGoods();
      Row row = table.addRow();
      row.addTextCell("" + goods.gds_code);
      row.addTextCell(goods.getFullName());
      row.addTextCell(goods.getMakerName());
      row.addTextCell(goods.getJanString());
      row.addTextCell("" + moveGoods.fmg_quantity);
      row.addTextCell(moveGoods.getSrcDepot().toString());
      row.addTextCell(moveGoods.getDstDepot().toString());
      row.addTextCell(moveGoods.fmg_breaked_up ? "実行済" : "");
    }
    PrintDialogs.printTables(getShell(), "補充移動", new Table2[] {table});
  }  
  
  /**
   * Opens a new history panel inside a dialog titled 補充移動履歴.
   */
  public static class Factory extends BasePanel.AbstractPanelDialog<FillUpMoveHistory> {
    public Factory(Control control) {
      super(control, "補充移動履歴", new FillUpMoveHistory());
    }
  }
}
