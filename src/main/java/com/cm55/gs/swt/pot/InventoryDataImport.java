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
public class InventoryDataImport extends PotDataImport<PotEntry, PotEntry[]> {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(InventoryDataImport.class);

  protected transient Shell shell;

  protected transient Depot depot;

  /** 受け付け済みレコード数 */
  protected transient int acceptedCount;


  public InventoryDataImport(Shell shell, Depot depot) {
    super(depot.getSession(), 2, 40,PotEntry.class,

        new FieldSpec("deleted",         1),
        new FieldSpec("date",     10),
        new FieldSpec("time",     8),
        new FieldSpec("janCode",         13),
        new FieldSpec("quantity",          4),
        new FieldSpec("location", 4)
        );
      this.shell = shell;
      this.depot = depot;
  }

  @Override protected PotEntry createRow() {
    return new PotEntry(this);
  }

  @Override protected String getStatusText() {
    String result = super.getStatusText();
    return result;
  }

  @Override protected ArrayList<Column> getColumns() {
    return new ArrayList<Column>(Arrays.asList(statusColumn, dateTimeColumn,
        new Column("ロケ", "1-111***") {
          @Override
          protected String getText2(int row) {
            PotEntry data = rows.get(row);
            return data.location.toString();
          }
        },
        janCodeColumn,
        new RightTextColumn("数量", "12345678") {
          @Override
          protected String getText2(int row) {
            return rows.get(row).quantity.toString();
          }
        },
        goodsColumn,
        new TextColumn("対象ﾃﾞｰﾀ", "対象ﾃﾞｰﾀ＊") {
          @Override
          protected String getText2(int row) {
            PotEntry data = rows.get(row);
            return isDepotMatched(data) ? "○" : "×";
          }
        }

        ));
  }

  /** このデータが対象デポのものかどうかを判断する */
  public boolean isDepotMatched(PotEntry row) {
    if (depot.dpt_number != row.location.depotNo) {
      if (log.isTraceEnabled()) log.trace("depot not matched");
      return false;
    }
    return true;
  }

  @Override public String getError() {
    return null;
  }

  /** 対象デポの未処理データを処理済みにし、それらの行を返す */
  @Override public PotEntry[] accept() {
    assert acceptedCount == 0;
    if (log.isTraceEnabled()) log.trace("InventoryData.accept");

    PotDataRecord.PotDataStore potDataStore = (PotDataRecord.PotDataStore) session.getStore(PotDataRecord.class);
    StocktakeData.StocktakeDataStore stocktakeStore = (StocktakeData.StocktakeDataStore) session.getStore(StocktakeData.class);

    List<PotEntry> result = new ArrayList<PotEntry>();

    for (PotEntry row: rows) {
      if (row.processed) continue;

      if (!isDepotMatched(row)) continue;
      if (log.isTraceEnabled()) log.trace("target data ...");
      boolean valid = row.isValid();

      potDataStore.markAccepted(dataType, row.line, valid);
      acceptedCount++;

      result.add(row);
    }
    return result.toArray(new PotEntry[0]);
  }

  public int getAcceptedCount() {
    return acceptedCount;
  }

}
