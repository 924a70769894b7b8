/*
 * Shows a yearly loss summary table, one row per loss reason with a total and twelve monthly
 * columns, and exports it to an Excel file. A LossCounter built from the session holds the
 * selected year and the row data. initialize must run first, because it creates the counter,
 * defines the columns and fills the table. Changing the year spinner pushes the new year into the
 * counter and rebuilds the table. The export button hands the same counter to LossHistoryExporter,
 * which runs behind a progress dialog.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.inventory.loss.LossCounter;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.SingleItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bind;
import com.cm55.util.EventHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.cm55.util.Numbers;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class LossCountPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(LossCountPanel.class);

  /**
   * 年指定スピンナ
   */
  @Bind
  public Spinner yearSpinner;

  /**
   * ロス集計表
   */
  @Bind
  public SimpleTablePanel countTable;

  /**
   * ロス履歴集計
   */
  private LossCounter counter;

  public LossCountPanel() {

    panelItem =
        new FormItem(
            this,
            new Layouts.ColumnLayout(
                // 上:年指定
                new LabeledItem(null, "年指定",
                    new SingleItem(new SpinnerItem("yearSpinner", "yearSelection"))),
                // 中央:集計表
                new FieldItem("countTable", SimpleTablePanel.class),
                // 下:エクスポートボタン
                new LabeledItem(null, "", new SingleItem(
                    new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export"))))
                    );
  }
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/LossCount.html");
  }

  @Override
  protected void initialize() {

    // 年最大値設定
    yearSpinner.setMaximum(10000);

    // テーブルへの列設定
    int priceWidth = 60;
    // The table gets fourteen columns: the reason name, the total, then one for each month from 1月
    // to 12月, all numeric columns sharing priceWidth.
    ArrayList<SimpleTablePanel.ColumnDefinition> columns = new ArrayList<SimpleTablePanel.ColumnDefinition>();
    columns.add(new SimpleTablePanel.ColumnDefinition("ロス理由", 100, 0));
    columns.add(new SimpleTablePanel.ColumnDefinition("合計", priceWidth, 2));

    for (int i = 1; i <= 12; i++) {
      columns.add(new SimpleTablePanel.ColumnDefinition("" + i + "月", priceWidth, 2));
    }
    countTable.setColumns(columns.toArray(new SimpleTablePanel.ColumnDefinition[0]));

    // カウントモデルを用意する
    counter = new LossCounter(session);

    // 年設定
    yearSpinner.setSelection(counter.getYear());
    // The first fill comes after the spinner is set from the counter's year, so the shown year and
    // the table agree from the start.
    reset();
  }

  /**
   * リセットする
   */
  protected void reset() {

    // データ配列を作成
    ArrayList<String> data = new ArrayList<String>();

    // Flattens the counter rows into one array, row after row: the reason name, then each cell
    // value rounded to a whole number, so a row's cells must follow the column order set in
    // initialize. Math.round rounds halves upward, e.g. 12.5 becomes 13 and -2.5 becomes -2.
    for (LossCounter.Row row : counter.getRows()) {
      data.add(row.getName());

      for (LossCounter.Cell cell : row.getCells()) {
        data.add(Numbers.toString(Math.round(cell.getValue())));
      }
    }

    countTable.setFlatData(data.toArray(new String[0]));
  }

  /**
   * 年が変更されたとき
   * 
   * @param e
   */
  @EventHandler
  public void yearSelection(SelectionEvent e) {
    // The year goes into the counter before reset, because reset reads its rows from the counter
    // and would otherwise redraw the previous year.
    counter.setYear(yearSpinner.getSelection());
    reset();
  }

  @EventHandler
  public void export(SelectionEvent e) {

    // The exporter reads from the counter, so it exports whatever year is currently selected.
    final LossHistoryExporter exporter = new LossHistoryExporter(counter);
    
    // ファイル名を問い合わせる
    final File file = FileDialogs.saveFileInDir(getShell(), "EXCELエクスポートファイル", "xls", null, true);
    // A null file means the save dialog was cancelled, so nothing is exported.
    if (file == null) return;

    try {
      ProgressDialog dialog = 
          new ProgressDialog(getShell(), "ロスエクスポート中");
      dialog.run(new Callback<Object>() {
        public Object execute(ProgressInfo info) {
          try {
            exporter.exportExcel(info, file);
          } catch (Exception ex) {
            // Checked exceptions from exportExcel are wrapped so they can leave the callback,
            // whose execute declares none; the catch below expects them as a RuntimeException.
            throw new RuntimeException(ex);
          }
          return null;
        }
      });
    } catch (RuntimeException ex) {
      // Unwraps one level so the message shown is the original exception's rather than the
      // wrapper's; a RuntimeException with no cause is shown as it is.
      Throwable down = ex;
      if (down.getCause() != null) down = down.getCause();
      MessageDialogs.showError(getShell(), 
          "エクスポートできません\n"+down.getMessage());
    }
  }

  /**
   * Dialog that hosts a new LossCountPanel under the title ロス集計.
   */
  public static class LossCountDialog extends BasePanel.AbstractPanelDialog<LossCountPanel> {
    /**
     * コンストラクタ
     */
    public LossCountDialog(Control parentControl) {
      super(parentControl, "ロス集計", new LossCountPanel());
    }
  }


}
