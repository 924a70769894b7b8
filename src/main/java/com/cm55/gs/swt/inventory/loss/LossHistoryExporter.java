/*
 * Exports the loss totals table to an Excel file. exportExcel splits the caller's progress into
 * two equal steps: first the inner TableBuilder copies every row of the LossCounter model into a
 * Table2, then PrintDialogs writes that table to the file. The table has a reason-name column, a
 * total column and twelve month columns, and each model row becomes one table row: its name
 * followed by its cells in the order the model returns them. A null progress is replaced by a
 * fresh ProgressInfo, so callers may pass null.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.inventory.loss.LossCounter;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;

public class LossHistoryExporter {
  
  private static final Logger log = LoggerFactory.getLogger(LossHistoryExporter.class);

  private Session session;
  
  private LossCounter model;
  
  public LossHistoryExporter(LossCounter model) {
    this.session = model.getSession();
    this.model = model;
  }
  
  /**
   * The two children of the weight-2 progress each take weight 1, so building the table and
   * writing the file each count for half. The root progress is marked done only after the file
   * write returns; an exception from either step skips it.
   */
  public void exportExcel(ProgressInfo progress, File file) throws Exception {
    if (progress == null) progress = new ProgressInfo();
    ProgressInfo progs = progress.addChild(null, 2);
    Table2 table = new TableBuilder().buildTable(progs.addChild("一時データ作成中", 1));
    PrintDialogs.exportExcel(progs.addChild("ファイル作成中", 1), "取引リスト", table, file);
    progress.done();
  }
  
  /**
   * Holds the table being built, so addRow can append to it without passing it around; buildTable
   * creates a fresh table on each call.
   */
  private class TableBuilder {
    
    private Table2 table;
    
    private Row currentRow;

    private Table2 buildTable(ProgressInfo progress) {
      if (progress == null) progress = new ProgressInfo();
      table = new Table2();
      table.setTitle("ロス集計");
      table.setColumns(new Column[] {
        new Column("ロス理由", 1, 0),
        new Column("合計", 1, 2),
        new Column("1月", 1, 2),
        new Column("2月", 1, 2),
        new Column("3月", 1, 2),
        new Column("4月", 1, 2),
        new Column("5月", 1, 2),
        new Column("6月", 1, 2),
        new Column("7月", 1, 2),
        new Column("8月", 1, 2),
        new Column("9月", 1, 2),
        new Column("10月", 1, 2),
        new Column("11月", 1, 2),
        new Column("12月", 1, 2)
      });
      // The child progress has one unit per model row, and each loop pass adds one unit before
      // copying its row.
      ProgressInfo rowInfo = progress.addChild(null, model.getRowCount());
      for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
        rowInfo.inc();
        LossCounter.Row row = model.getRow(rowIndex);
        addRow(row);
      }
      progress.done();
      return table;
    }

    /**
     * Cells are appended in the order getCells returns them, so the columns line up only if the
     * model gives the total first and then the months in order.
     */
    private void addRow(LossCounter.Row row) {
      currentRow = table.addRow();
      currentRow.addCell().setObject(row.getName());
      for (LossCounter.Cell cell: row.getCells()) { 
        // Math.round rounds to the nearest whole amount with halves going up, so 1234.5 becomes
        // 1235 and 1234.4 becomes 1234.
        currentRow.addCell().setObject(new GsMoney(Math.round(cell.getValue())));
      }
    }
    
  }

}
