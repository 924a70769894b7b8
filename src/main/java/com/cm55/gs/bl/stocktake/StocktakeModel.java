/*
 * Gathers counted goods lines for one depot and turns them into a new stocktake. Each line holds
 * goods, an optional location and a quantity; validate requires quantities and, under
 * LocOptionMode.REQUIRED, locations too. createStocktake then writes in dependency order a Stocktake
 * header, one StocktakeAction, one StocktakeInput tied to the caller's trace, and one
 * StocktakeData row per line, all stamped with the trace's date and time. PartAllMode.PART stores
 * the listed goods as the stocktake's target set, while ALL stores none.
 */
package com.cm55.gs.bl.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeState;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeStore;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeAction.StocktakeActionStore;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeData.StocktakeDataStore;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.stocktake.StocktakeInput.StocktakeInputStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *  棚卸データの登録に関するロジック
 */
public class StocktakeModel {

  private static final Logger log = LoggerFactory.getLogger(StocktakeModel.class);

  /**
   * 数量モード
   * PART - 数量変更無し
   * ALL - 数量ゼロとする
   */
   public static enum PartAllMode {
    PART("数量変更無し"), ALL("数量ゼロとする");

    public final String desc;

    PartAllMode(String desc) {
      this.desc = desc;
    }

    /**
     * Built from values(), holding each mode's desc for selection lists.
     */
    public static final String[] labels = (new Converter<PartAllMode, String>(String.class) {
      @Override
      public String convert(PartAllMode mode) {
        return mode.desc;
      }
    }).toTypedArray(values());
  }

  public static enum LocOptionMode {
    REQUIRED("必須"), OPTION("任意");
   public final String desc;
   LocOptionMode(String desc) {
     this.desc = desc;
   }
   public static final String[] labels = (new Converter<LocOptionMode, String>(String.class) {
     @Override
     public String convert(LocOptionMode lmode) {
       return lmode.desc;
     }
   }).toTypedArray(values());
  }

  /**
   * Defaults to PART, so the stocktake is limited to the listed goods unless ALL is set.
   */
  private PartAllMode partAllMode = PartAllMode.PART;

  /**
   * Defaults to REQUIRED, so validate rejects lines without a location until OPTION is chosen.
   */
  private LocOptionMode locOptionMode = LocOptionMode.REQUIRED;

  protected Depot depot;

  /**
   *  対象デポ
   */
  public Depot getDepot() {
    return depot;
  }

  /**
   * 
   *  商品、ロケ、数量を持つオブジェクト
   * 
   */
  public class Row {

    /**
     *  追加対象の商品
     */
    public final Goods goods;

    /**
     *  追加対象のロケード
     */
    public DepotLocation depotLocation;

    /**
     *  入力された数量
     */
    public GsQuantity quantity;

    /**
     * Goods must be non-null; depotLocation and quantity may be null here and are checked only by validate.
     */
    private Row(Goods goods, DepotLocation depotLocation, GsQuantity quantity) {
      assert (goods != null);
      this.goods = goods;
      this.depotLocation = depotLocation;
      this.quantity = quantity;
    }

  }

  protected List<Row> slots;

  public StocktakeModel(Depot depot) {
    this.depot = depot;
    slots = new ArrayList<>();
  }

  public void setPartAllMode(PartAllMode partAllMode) {
    this.partAllMode = partAllMode;
  }

  public PartAllMode getPartAllMode() {
    return partAllMode;
  }

  public void setLocOptionMode(LocOptionMode locOptionMode) {
    this.locOptionMode = locOptionMode;
  }

  public LocOptionMode getLocOptionMode() {
    return locOptionMode;
  }

  /** 
   * 登録行の追加
   */
  public Row addGoods(Goods goods, DepotLocation depotLocation, GsQuantity quantity) {
    Row slot = new Row(goods, depotLocation, quantity);
    slots.add(slot);
    return slot;
  }

  /**
   * 登録行の削除
   */
  public void delete(int row) {
    slots.remove(row);
  }

  public int getRowCount() {
    return slots.size();
  }

  public Row getRow(int index) {
    return slots.get(index);
  }
  
  /**
   * 登録のチェック
   * ロケ必須の時にロケが指定されているか、数量が指定されているかのチェック
   */
  public String validate() {
    // Scans lines in order and returns the first problem; an empty list passes with null.
    for (Row slot : slots) {
      if (locOptionMode == LocOptionMode.REQUIRED) {
        if (slot.depotLocation == null) {
          return "ロケの未指定があります。";
        }
      }
      if (slot.quantity == null) {
        return "数量の未指定があります";
      }
    }

    return null;
  }

  /**
   * 棚卸レコードを作成し、各行の棚卸データを登録する
   */
  public Stocktake createStocktake(ProgressInfo prog, String title, Trace trace) {
    if (prog == null)
      prog = new ProgressInfo();

    //処理の本体
    Session session = depot.getSession();
    Transaction savePoint = session.setSavePoint();
    try {
      // 登録用タイムスタンプの設定
      ETimestamp timestamp = new ETimestamp(trace.trc_date, trace.trc_time);

      // 一部カウントの場合のみ対象商品を設定
      Stocktake.PartData udt = null;
      // Only PART mode records the listed goods ids as the target set; under ALL the header has no
      // part data.
      if (partAllMode == PartAllMode.PART) {
        udt = new Stocktake.PartData();
        for (Row slot : slots) {
          udt.targetGoods.add(slot.goods.f_id);
        }
      }

      // 棚卸レコードを作成
      StocktakeStore stocktakeStore = session.getRelated(Stocktake.class);
      Stocktake stocktake = stocktakeStore.newRecord();

      // 基本項目設定
      stocktake.stt_name = title;

      // Start and end are both the trace date, so the stocktake covers a single day.
      stocktake.stt_start_date = stocktake.stt_end_date = timestamp.getDate();
      stocktake.stt_depot_id = depot.f_id;
      if (udt != null)
        stocktake.setPartData(udt);
      stocktake.setState(StocktakeState.READY);
      // Written first so its f_id exists for the action record.
      stocktake.write(null);
      
      // 棚卸アクションを作成
      StocktakeActionStore stocktakeActionStore = session.getRelated(StocktakeAction.class);
      StocktakeAction stocktakeAction = stocktakeActionStore.newRecord();
      // Number 0 on this single action; every data row below points to it and to the one input
      // record.
      stocktakeAction.sta_number = 0;
      stocktakeAction.sta_stocktake_id = stocktake.f_id;
      stocktakeAction.write(null);

      StocktakeInputStore stocktakeInputStore = session.getRelated(StocktakeInput.class);
      StocktakeInput stocktakeInput = stocktakeInputStore.newRecord();
      stocktakeInput.sti_trace_id = trace.f_id;
      stocktakeInput.sti_action_id = stocktakeAction.f_id;
      // Links the trace to the action; all data rows share this input.
      stocktakeInput.write(null);

      // 進捗
      ProgressInfo dataProg = prog.addChild(null, slots.size());

      // 在庫データストア
      StocktakeDataStore stocktakeDataStore = session.getRelated(StocktakeData.class);

      // 在庫データの登録
      for (Row slot : slots) {
        dataProg.inc();
        StocktakeData data = stocktakeDataStore.newRecord();
        data.std_input_id = stocktakeInput.f_id;
        data.std_action_id = stocktakeAction.f_id;
        data.std_timestamp = timestamp;
        data.std_jan_code = slot.goods.getJanString();
        data.std_goods_id = slot.goods.f_id;
        data.std_depot_no = depot.dpt_number;
        // A line without a location, allowed under OPTION, is stored with location number 0.
        if (slot.depotLocation != null) {
          data.std_loc_no = slot.depotLocation.dpl_number;
        } else {
          data.std_loc_no = 0;
        }

        data.std_quantity = slot.quantity;
        data.std_valid = true; // 削除されていない
        if (log.isTraceEnabled())
          log.trace("data id" + data.f_id);
        data.write(null);
      }

      // ここで書き込み
      savePoint.commit();
      return stocktake;
    } finally {

      // Runs on every exit, whether after the commit or on an exception, and prog.done marks
      // progress finished either way.
      savePoint.rollback();
      prog.done();
    }
  }
}
