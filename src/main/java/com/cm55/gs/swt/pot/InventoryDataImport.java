/*
 * Reads fixed-width inventory count records (deleted flag, date, time, JAN code, quantity and
 * location) into PotEntry rows and lists them for one depot. A row is a target only when its
 * location's depot number equals the depot passed in. When the data are accepted, getFooter stores
 * each unprocessed target row in the pot data store with its validity and returns those rows.
 * getHeader always returns null, so this class never blocks acceptance, and acceptedCount counts
 * the inserted rows.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * ＰＯＴのインベントリ計数データのインポートをコントロールする
 */
public class InventoryDataImport extends RecordFile<PotEntry, PotEntry[]> {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(InventoryDataImport.class);

  protected transient Shell shell;

  protected transient Depot depot;

  /** 受け付け済みレコード数 */
  protected transient int acceptedCount;


  public InventoryDataImport(Shell shell, Depot depot) {
    // The field widths add up to 1+10+8+13+4+4 = 40, the same as the second numeric argument.
    super(depot.getSession(), 2, 40,PotEntry.class, new FieldDef[] {

        new FieldDef("deleted",         1),
        new FieldDef("date",     10),
        new FieldDef("time",     8),
        new FieldDef("janCode",         13),
        new FieldDef("quantity",          4),
        new FieldDef("location", 4)
        });
      this.shell = shell;
      this.depot = depot;
  }

  @Override protected PotEntry createRow() {
    return new PotEntry(this);
  }

  @Override protected String summarize() {
    return super.summarize();
  }

  /**
   * Shows the shared processed, date/time, JAN and goods name columns, plus location, quantity and
   * target-depot columns defined here.
   */
  @Override protected ArrayList<Column> createColumns() {
    return new ArrayList<Column>(Arrays.asList(processedColumn, dateTimeColumn,
        new Column("ロケ", "1-111***") {
          @Override
          protected String getText(int row) {
            PotEntry data = rows.get(row);
            return data.location.toString();
          }
        },
        janColumn,
        new RightTextColumn("数量", "12345678") {
          @Override
          protected String getText(int row) {
            PotEntry data = rows.get(row);
            // A quantity that is null shows as a blank cell.
            return data.quantity == null ? "" : data.quantity.toString();
          }
        },
        goodsNameColumn,
        new TextColumn("対象ﾃﾞｰﾀ", "対象ﾃﾞｰﾀ＊") {
          @Override
          protected String getText(int row) {
            PotEntry data = rows.get(row);
            // ○ marks rows that getFooter will consider, provided they are not already processed.
            return isDepotMatched(data) ? "○" : "×";
          }
        }

        ));
  }

  /** このデータが対象デポのものかどうかを判断する */
  public boolean isDepotMatched(PotEntry row) {
    // Only the depot number is compared; the location number within the depot is ignored.
    if (depot.dpt_number != row.location.depotNo) {
      if (log.isTraceEnabled()) log.trace("depot not matched");
      return false;
    }
    return true;
  }

  @Override public String getHeader() {
    return null;
  }

  /** 対象デポの未処理データを処理済みにし、それらの行を返す */
  @Override public PotEntry[] getFooter() {
    // getFooter is meant to run once per instance; DataLoadPanel clears its data source after a
    // successful accept, so it does not call this again.
    assert acceptedCount == 0;
    if (log.isTraceEnabled()) log.trace("InventoryData.accept");

    PotDataRecord.PotDataStore potDataStore = (PotDataRecord.PotDataStore) session.getStore(PotDataRecord.class);
    StocktakeData.StocktakeDataStore stocktakeStore = (StocktakeData.StocktakeDataStore) session.getStore(StocktakeData.class);

    List<PotEntry> result = new ArrayList<PotEntry>();

    for (PotEntry row: rows) {
      // Rows already flagged as processed are skipped.
      if (row.processed) continue;

      if (!isDepotMatched(row)) continue;
      if (log.isTraceEnabled()) log.trace("target data ...");
      boolean valid = row.isValid();

      // Matched rows are inserted whether or not they are valid; the flag records which case
      // applies. These rows are also returned.
      potDataStore.insert(fileNo, row.line, valid);
      acceptedCount++;

      result.add(row);
    }
    return result.toArray(new PotEntry[0]);
  }

  public int getAcceptedCount() {
    return acceptedCount;
  }

}
