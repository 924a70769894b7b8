/*
 * Shows the raw stocktake records of one registration. A left grid lists every stocktake input
 * that owns at least one data row, and selecting one loads its rows into a right grid, with counts
 * of invalid and identified rows. traceIds maps trace-grid rows to input IDs, which are resolved
 * through the session each time a cell is drawn. selectedData holds the loaded rows that the
 * data-grid columns and both print handlers read. Loading runs under a progress dialog, after
 * which the status label and the print buttons are updated. Printing builds a ten-column Table2
 * with a header and hands it to the print dialog.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.grid.Invoker;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class StocktakeRawDataPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(StocktakeRawDataPanel.class);

  @Bound public Grid traceGrid;
  @Bound public Grid dataGrid;
  @Bound public Label2 statusLabel;
  @Bound public Button printInvalidButton;
  @Bound public Button printAllButton;

  /**
   * Input IDs in ascending order, where the array index equals the trace-grid row; filled once in
   * initialize.
   */
  private Long traceIds[];

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/StocktakeRawData.html");
  }

  @SuppressWarnings("unchecked")
  public StocktakeRawDataPanel() {

    Item traceItem = new LabeledItem(null, "登録データ選択",
      new FieldItem("traceGrid", Grid.class)
    );

    Item dataItem = new LabeledItem(null, "データ",
      new Layouts.ColumnLayout(null,
        new FieldItem("dataGrid", Grid.class),
        new Layouts.CompositeItemBuilder(null,
          new LabelItem("statusLabel", ""),
          new ItemGroup(new Item[] {
            new ButtonItem("printInvalidButton", "無効データ印刷", "printInvalid"),
            new ButtonItem("printAllButton", "全データ印刷", "printAll")
          })
        )
      )
    );

    // The trace list and the data area share the form with weights 30 and 70; the FieldItem and
    // ButtonItem names match the @Bound fields and the handler methods printInvalid and printAll.
    this.panelItem = new FormItem(this,
      new GridItem(new Item[] {
          traceItem, dataItem
      }, new int[] {30, 70})
    );
  }

  @Override
  protected void initialize() {

    // トレースデータストア
    Trace.TraceStore traceStore = (Trace.TraceStore)session.getRelated(Trace.class);

    // 棚卸データを持つ入力のID一覧
    List<Long> list = new ArrayList<Long>();
    // The left join with count(STD.f_id) > 0 keeps only inputs that have data rows; an input with
    // none joins to a null STD.f_id, counts as zero and is dropped.
    QueryResult qr = session.queryResult(
      "select STI.f_id" +
      " from gs_stocktake_input STI left outer join gs_stocktake_data STD on STD.std_input_id=STI.f_id" +
      " group by STI.f_id" +
      " having count(STD.f_id) > 0" +
      " order by STI.f_id"
    );
    // The result is closed in finally even when reading a row throws.
    try {
      while (qr.next()) list.add((Long)qr.getObject(0));
    } finally {
      qr.close();
    }
    traceIds = list.toArray(new Long[0]);

    traceGrid.setRowSelect(true);
    // Only the row count is set here; each cell looks its input up through getTrace when drawn.
    traceGrid.setRowCount(traceIds.length);
    traceGrid.addListener(GridEvents.GridSelectionEvent.class, this, "traceSelection");

    // コラムの設定
    traceGrid.setColumns(new Column[] {
      // 日時
      new Column("登録日時", "1111/11/11 11:11:11*") {
        @Override protected String getText(int row) {
          Trace trace = getTrace(row).getTrace();
          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },
      // 端末
      new Column("端末", null) {
        @Override protected String getText(int row) {
          return getTrace(row).getTrace().getTerminal().trm_name;
        }
      },
      // スタッフ
      new Column("スタッフ", null) {
        @Override protected String getText(int row) {
          return getTrace(row).getTrace().getStaff().getName();
        }
      },
      new Column("作業担当", null) {
        @Override protected String getText(int row) {
          return getTrace(row).getInChargeName();
        }
      }
    });

    // Selects the last row, which holds the highest input ID, after the current event processing;
    // that selection fires traceSelection, which loads its data.
    if (traceIds.length > 0) MessageDialogs.invokeLater(new Runnable() {
      @Override
      public void run() {
        traceGrid.selectRow(traceIds.length - 1);
      }
    });
    // Every data-grid column reads selectedData.dataRows[row], so the row count must match
    // selectedData; traceSelection always sets both together.
    dataGrid.setRowSelect(true);
    dataGrid.setColumns(new Column[] {
      // 調査日時
      new Column("調査日時", "1111/11/11 11:11:11*") {
        @Override protected String getText(int row) { return selectedData.dataRows[row].std_timestamp.toString(); }
      },
      new NumberColumn("デポ", "デポ＊") {
        @Override protected Number getNumber(int row) { return selectedData.dataRows[row].std_depot_no; }
      },
      new RightTextColumn("ロケ", "ロケ＊＊") {
        @Override protected String getText(int row) {
          int locNo = selectedData.dataRows[row].std_loc_no;
          // Location number 0 is shown as "---".
          if (locNo == 0) return "---";
          return String.valueOf(locNo);
        }
      },
      new RightTextColumn("JANコード", "1234567890123456") {
        @Override protected String getText(int row) { return selectedData.dataRows[row].std_jan_code; }
      },
      new RightTextColumn("数量", "1234567890") {
        @Override protected String getText(int row) { return selectedData.dataRows[row].std_quantity.toString(); }
      },
      new TextColumn("無効", "無効*") {
        @Override protected String getText(int row) {
          // While the stocktake has no end date, validity is not final, so every row shows "----"
          // instead of a mark.
          if (selectedData.input.getAction().getAction().stt_end_date == null) return "----"; // 進行中
          return selectedData.dataRows[row].std_valid ? "" : "×";
        }
      },
      new TextColumn("特定", "特定*") {
        @Override protected String getText(int row) {
          // Only invalid rows whose goods lookup succeeded get "○"; valid rows are always blank.
          if (selectedData.dataRows[row].std_valid) return "";
          return selectedData.dataRows[row].getGoods() != null ? "○" : "";
        }
      },
      new RightTextColumn("コード", "1234567890") {
        @Override protected String getText(int row) {
          Goods goods = selectedData.dataRows[row].getGoods();
          if (goods == null) return "不明";
          return String.valueOf(goods.gds_code);
        }
      },
      new Column("商品", null) {
        @Override protected String getText(int row) {
          Goods goods = selectedData.dataRows[row].getGoods();
          if (goods == null) return "不明";
          return goods.getFullName();
        }
      },
      new Column("メーカー", null) {
        @Override protected String getText(int row) {
          Goods goods = selectedData.dataRows[row].getGoods();
          if (goods == null) return "不明";
          return goods.getMakerName();
        }
      }
    });

    // Both buttons stay disabled until traceSelection has loaded an input.
    printInvalidButton.setEnabled(false);
    printAllButton.setEnabled(false);
  }

  /**
   * Fetches the input by the ID stored for that grid row; row must lie in 0 to traceIds.length -
   * 1.
   */
  public StocktakeInput getTrace(int row) {
    return (StocktakeInput)session.getById(traceIds[row]);
  }

  @EventHandler
  public void traceSelection(GridEvents.GridSelectionEvent event) {

    printInvalidButton.setEnabled(false);
    printAllButton.setEnabled(false);
    // A negative row means nothing is selected, so the data is cleared and both print buttons stay
    // disabled.
    if (event.row < 0) {
      selectedData = null;
      statusLabel.setText("");
      dataGrid.setRowCount(0);
      return;
    }

    // The progress dialog repaints the data grid while the new input loads, so the previous
    // input's rows are dropped first.
    dataGrid.setRowCount(0);
    ProgressDialog pd = new ProgressDialog(getShell(), "データ取得中");
    // The callback assigns selectedData, and the lines below read it as soon as execute returns.
    pd.run(new Invoker.Callback<Object>() {
      @Override public Object execute(ProgressInfo prog) {
        selectedData = new TraceDataSet(prog, getTrace(event.row));
        return null;
      }
    });

    String statusString = selectedData.getStatusText();
    if (selectedData.input.getAction().getAction().stt_end_date == null) {
      statusString += "　　　※進行中の棚卸データです。すべてのデータは仮の無効状態です。";
    }
    statusLabel.setText(statusString);

    dataGrid.setRowCount(selectedData.dataRows.length);
    // Invalid-row printing is enabled only when at least one invalid row exists; full printing is
    // enabled whenever an input is loaded.
    if (selectedData.invalidCount > 0) printInvalidButton.setEnabled(true);
    printAllButton.setEnabled(true);
  }

  @EventHandler
  public void printInvalid(SelectionEvent event) {
    // Returns silently when no input is selected.
    int gridRow = traceGrid.getSelectedRow();
    if (gridRow < 0) return;
    // Before the stocktake ends, every row is provisionally invalid, so printing is refused with a
    // warning.
    if (selectedData.input.getAction().getAction().stt_end_date == null) {
      MessageDialogs.showWarning(getShell(),
        "現在進行中の棚卸データです。すべてのデータが仮の無効状態です。\n" +
        "棚卸を終了しないと有効・無効の確定ができません。"
      );
      return;
    }
    StocktakeInput trace = getTrace(gridRow);
    Table2 table = createTable(trace);

    // 無効データとその前後の行に印を付ける
    boolean stackRow[] = new boolean[selectedData.dataRows.length];
    // Example: with six rows and only row 3 invalid, rows 2, 3 and 4 are marked; if row 0 is
    // invalid, only rows 0 and 1 are marked, because the bound checks keep the neighbour indexes
    // inside the array.
    for (int i = 0; i < selectedData.dataRows.length; i++) {
      StocktakeData data = selectedData.dataRows[i];
      if (data.std_valid) continue;
      stackRow[i] = true;
      if (i > 0) stackRow[i - 1] = true;
      if (i + 1 < selectedData.dataRows.length) stackRow[i + 1] = true;
    }

    // 印の付いた行を出力し、途切れる箇所には空行を入れる
    boolean on = false;
    // Continuing the example, rows 2, 3 and 4 are printed, then row 5 adds one blank row; a blank
    // follows each marked run, unmarked rows before the first run add nothing because on starts
    // false, and a run ending at the last row gets no trailing blank.
    for (int i = 0; i < selectedData.dataRows.length; i++) {
      StocktakeData data = selectedData.dataRows[i];
      if (stackRow[i]) {
        addDataRow(table, data);
        on = true;
      } else {
        if (on) addDataRow(table, null);
        on = false;
      }
    }
    PrintDialogs.printTables(getShell(), "棚卸データ",  new Table2[] { table });
  }

  @EventHandler
  public void printAll(SelectionEvent event) {
    int gridRow = traceGrid.getSelectedRow();
    if (gridRow < 0) return;
    StocktakeInput trace = getTrace(gridRow);
    Table2 table = createTable(trace);
    // Prints every row in f_id order with no separators and no check of the stocktake end date.
    for (int i = 0; i < selectedData.dataRows.length; i++) {
      addDataRow(table, selectedData.dataRows[i]);
    }
    PrintDialogs.printTables(getShell(), "棚卸データ",  new Table2[] { table });
  }

  protected Table2 createTable(StocktakeInput input) {
    Table2 table = new Table2();
    table.setTitle("棚卸生データ ");
    Trace trace = input.getTrace();
    table.addHeader("登録日時：" + trace.trc_date.toString() + " " + trace.trc_time, 3.0F, 2); 
    table.addHeader(
      "登録スタッフ：" + trace.getStaff().getName() +
      "　作業担当：" + input.getInChargeName(),
      3.0F, 2
    );

    // The ten columns must match, in count and order, the ten cells addDataRow adds to each row.
    table.setColumns(new com.cm55.gs.print.Column[] {
      new com.cm55.gs.print.Column("調査日時", 10, 0), // time
      new com.cm55.gs.print.Column("デポ", 2, 2),
      new com.cm55.gs.print.Column("ロケ", 2, 2),
      new com.cm55.gs.print.Column("JAN", 8, 2),
      new com.cm55.gs.print.Column("数量", 3, 2),
      new com.cm55.gs.print.Column("無効", 3, 1),
      new com.cm55.gs.print.Column("特定", 3, 1),
      new com.cm55.gs.print.Column("コード", 5, 2),
      new com.cm55.gs.print.Column("商品", -70, 0),
      new com.cm55.gs.print.Column("メーカー", -30, 0)
    });
    return table;
  }

  /** データ行を追加する。dataがnullなら空行 */
  protected void addDataRow(Table2 table, StocktakeData data) {
    Row row = table.addRow();
    // A null row becomes a separator of ten empty cells, one per column.
    if (data == null) {
      for (int i = 0; i < 10; i++) {
        row.addTextCell("");
      }
      return;
    }
    row.addTextCell(""+data.std_timestamp);
    row.addTextCell(""+data.std_depot_no);
    // Unlike the grid, location 0 is printed as "0".
    row.addTextCell(""+data.std_loc_no);
    row.addTextCell(""+data.std_jan_code);
    row.addTextCell(""+data.std_quantity);

    Goods goods = data.getGoods();
    // Valid rows leave both mark cells blank; invalid rows get "×", plus "○" when the goods were
    // identified.
    if (data.std_valid) {
      row.addTextCell("");
      row.addTextCell("");
    } else {
      row.addTextCell("×");
      if (goods == null) row.addTextCell("");
      else row.addTextCell("○");
    }
    // When no goods were found, the code, name and maker cells all read "不明".
    if (goods == null) {
      row.addTextCell("不明");
      row.addTextCell("不明");
      row.addTextCell("不明");
    } else {
      row.addTextCell("" + goods.gds_code);
      row.addTextCell(goods.getFullName());
      row.addTextCell(goods.getMakerName());
    }
  }

  /**
   * Set by traceSelection and null when no input is selected; the print handlers read it whenever
   * a trace row is selected.
   */
  private TraceDataSet selectedData;

  /**
   * The rows of one input, loaded in the constructor, with counts computed once at load time.
   */
  private class TraceDataSet {

    protected StocktakeInput input;
    protected StocktakeData dataRows[];
    protected int dataCount;
    protected int invalidCount;
    protected int specifiedCount;
    protected boolean[] checkedRows;

    private TraceDataSet(ProgressInfo progRoot, StocktakeInput input) {
      this.input = input;
      if (progRoot == null) progRoot = new ProgressInfo();
      // Progress is split into two child steps: the select, then the counting loop with one tick
      // per row.
      ProgressInfo progArray = progRoot.addChild(null, 2);
      // トレース毎の行データ
      StocktakeData.StocktakeDataStore dataStore = (StocktakeData.StocktakeDataStore)session.getRelated(StocktakeData.class);
      // The rows are selected by input ID in f_id order, so row neighbours in printInvalid follow
      // this order.
      dataRows = dataStore.getRecordsBySql(progArray.addChild(null, 1), 
        "select f_id from gs_stocktake_data where std_input_id=" + input.f_id + " order by f_id"
      );
      dataCount = dataRows.length;
      invalidCount = 0;
      specifiedCount = 0;
      ProgressInfo counter = progArray.addChild(null, dataRows.length);
      // Example: 10 rows, 3 of them invalid, 1 of those with goods, give invalidCount 3 and
      // specifiedCount 1; a valid row with goods is not counted.
      for (StocktakeData data : dataRows) {
        counter.inc();
        if (!data.std_valid) {
          invalidCount++;
          if (data.getGoods() != null) specifiedCount++;
        }
      }
      progRoot.done();
    }

    public String getStatusText() {
      return "総データ数：" + dataCount + "　うち無効数：" + invalidCount + "　うち特定：" + specifiedCount;
    }
  }

  /** スタンドアロン用ラッパ */
  public static class StocktakeRawDataWindow extends BasePanel.AbstractPanelDialog<StocktakeRawDataPanel> {
    public StocktakeRawDataWindow(Control parentControl) {
      super(parentControl, "棚卸生データ", new StocktakeRawDataPanel());
    }
  }


}
