/*
 * Reads a fixed-width stocktake file and registers the rows that apply to the current stocktake
 * action. The constructor takes the stocktake, its partial target data and, when a previous action
 * exists, that action's summary. readStream then fills the rows. The grid marks each row ○ or ×
 * according to isTargetRow. getFooter goes through every unprocessed target row: it records the
 * row in the PotDataRecord store, creates one StocktakeInput when the first row is accepted, and
 * inserts a StocktakeData for each row.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.GridControl;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.ETimestamp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * 棚卸ファイルのインポート
 */
public class StockTakeImport extends RecordFile<StockRow, Object> {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(StockTakeImport.class);

  /**
   * These fields are transient, so they are left out when this object is serialized.
   */
  protected transient Shell shell;

  protected transient Stocktake stockTake;

  protected transient StocktakeAction action;

  protected transient Staff inCharge;

  /**  棚卸対象データ */
  protected transient Stocktake.PartData partData;

  /** 既に不整合と指摘されたデータのサマリ */
  protected transient StocktakeSummary invalidSummary;

  /**
   * Counts every row getFooter accepted, including rows stored with valid set to false.
   */
  protected transient int acceptedCount;

  private GridControl.Column locationColumn = new GridControl.Column("ロケ", "1-111***") {

    @Override
    public String getText(int row) {
      StockRow data = rows.get(row);
      return data.location.toString();
    }
  };

  private GridControl.Column quantityColumn = new GridControl.Column("数量", "12345678") {

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getText(int row) {
      StockRow data = rows.get(row);
      // A quantity that was never set is shown as the text "null".
      return "" + data.quantity;
    }
  };

  private GridControl.Column targetColumn = new GridControl.TextColumn("対象ﾃﾞｰﾀ", "対象ﾃﾞｰﾀ＊") {
    @Override
    public String getText(int row) {
      StockRow data = rows.get(row);
      return isTargetRow(data) ? "○" : "×";
    }
  };

  /**
   * The field widths add up to 40 (1+10+8+13+4+4), the same as the second number passed.
   */
  private StockTakeImport(Shell shell, StocktakeAction action, Staff inCharge) {
    super(action.getSession(),
      2, 40,
      StockRow.class,
      new FieldDef[] {
        new FieldDef("deleted", 1),
        new FieldDef("date", 10),
        new FieldDef("time", 8),
        new FieldDef("janCode", 13),
        new FieldDef("quantity", 4),
        new FieldDef("location", 4),
      });
    this.shell = shell;
    this.action = action;
    this.inCharge = inCharge;
    this.stockTake = action.getAction();
    this.partData = stockTake.getPartData();
    this.invalidSummary = null;

    // When a previous action exists, its summary limits the target rows to the depot and goods
    // pairs listed in it.
    StocktakeAction previous = action.getPrevious();
    // 不整合がある場合
    if (previous != null) {
      invalidSummary = previous.getSummary();
      if (log.isTraceEnabled()) log.trace("invalidSummary " + invalidSummary);
    }
  }

  public StockTakeImport(Shell shell, StocktakeAction action, Staff inCharge, InputStream in) throws IOException {
    this(shell, action, inCharge);
    // The stream is read only after the private constructor has set every field.
    readStream(in);
  }

  @Override
  protected StockRow createRow() {
    return new StockRow(this);
  }

  @Override
  protected String summarize() {
    return super.summarize();
  }

  @Override
  protected ArrayList<GridControl.Column> createColumns() {
    return new ArrayList<>(
      Arrays.asList(processedColumn, dateTimeColumn, locationColumn, janColumn, quantityColumn, goodsNameColumn, targetColumn));
  }

  /**
   * 行が取扱対象かどうか。
   */
  public boolean isTargetRow(StockRow row) {

    // Rows pass through three filters in order. For example, with a depot numbered 1, a row whose
    // location is in depot 2 returns false at once.
    Depot depot = stockTake.getDepot();
    // 倉庫が設定されていて、倉庫が異なる場合は対象外
    if (depot != null) {
      if (depot.dpt_number != row.location.depotNo) {
        if (log.isTraceEnabled()) log.trace("depot not matched");
        return false;
      }
    }

    // 対象商品指定があって、対象商品でない場合は、対象外
    if (partData != null && row.goods != null) {
      if (!partData.targetGoods.contains(row.goods.f_id)) {
        if (log.isTraceEnabled()) log.trace("not target goods");
        return false;
      }
    }

    // 不整合がある場合
    if (invalidSummary == null) {
      return true;
    }
    if (log.isTraceEnabled()) log.trace("invalid data exists ...");
    // Only the depot number is compared, not the location number. A row with no goods never
    // matches, so it ends up false here.
    for (StocktakeSummary.LocSummary locSummary : invalidSummary.iterateLocSummaries()) {
      if (locSummary.getDepotNo() != row.location.depotNo)
        continue;
      StocktakeSummary.LocGoodsSummary goodsSummary = null;
      if (row.goods != null) {
        goodsSummary = locSummary.getGoodsSummary(row.goods.f_id);
      }
      // 倉庫、商品の指定がある場合、その組が一致する。
      if (goodsSummary != null)
        return true;
    }
    return false;
  }

  @Override
  public String getHeader() {
    return null;
  }

  /**
   * 対象データを受け入れ、棚卸データとして登録する。
   *
   * @return 常にnull
   */
  @Override
  public Object getFooter() {

    // Expects a single call per instance; the check runs only when assertions are enabled.
    assert acceptedCount == 0;

    if (log.isTraceEnabled()) log.trace("StockData.accept");

    PotDataRecord.PotDataStore potDataStore = (PotDataRecord.PotDataStore)session.getStore(PotDataRecord.class);
    StocktakeData.StocktakeDataStore actionDataStore = (StocktakeData.StocktakeDataStore)session.getStore(StocktakeData.class);

    StocktakeInput input = null;

    for (StockRow row : rows) {

      // 処理済の場合
      if (row.processed)
        continue;
      // 対象でない行をスキップ
      if (!isTargetRow(row))
        continue;

      if (log.isTraceEnabled()) log.trace("target data ...");

      // マーキングする。
      boolean valid = row.isValid();
      potDataStore.insert(fileNo, row.line, valid);
      acceptedCount++;

      // トレースを作成する。
      if (input == null) {
        StocktakeInput.StocktakeInputStore store = (StocktakeInput.StocktakeInputStore)session.getStore(StocktakeInput.class);
        input = store.create();
        Trace trace = TraceFactory.getWriteTraceStore(shell, session);
        input.sti_trace_id = trace.f_id;
        input.sti_action_id = action.f_id;
        if (inCharge != null) {
          input.sti_in_charge_id = inCharge.f_id;
        }
        input.insert(null);
      }

      // 行データを作成する
      StocktakeData newData = actionDataStore.create();
      newData.std_input_id = input.f_id;
      newData.std_action_id = action.f_id;
      newData.std_jan_code = row.janCode;
      newData.std_depot_no = row.location.depotNo;
      // The timestamp is built from the row's separate date and time strings.
      newData.std_timestamp = new ETimestamp(row.date, row.time);
      newData.std_loc_no = row.location.location;
      newData.std_quantity = row.quantity;
      if (row.goods != null) {
        newData.std_goods_id = row.goods.f_id;
      }
      newData.insert(null);
    }
    // Always returns null, because the results go to the stores and to acceptedCount.
    return null;
  }

  public int getAcceptedCount() {
    return acceptedCount;
  }
}
