/*
 * Models one stocktake record and the work around it: starting a run with its first action,
 * finding the executing run, and summarizing its counts. It also copies a run together with its
 * actions, traces, inputs and counted data, and deletes or purges a run with everything beneath
 * it. Child rows hang off the stocktake through gs_stocktake_action, so copying walks action →
 * input → data top-down and deletion works bottom-up. Subset settings travel as a serialized
 * PartData blob in stt_part_data, and the apply-to-stock state is stored as an enum ordinal.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.StocktakeAction.StocktakeActionStore;
import com.cm55.gs.db.stocktake.StocktakeData.StocktakeDataStore;
import com.cm55.gs.db.stocktake.StocktakeInput.StocktakeInputStore;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 棚卸
 */
@Table2(tableName = "gs_stocktake", sequence = "stt", cascade = true, entityType = Stocktake.StocktakeStore.class)
public class Stocktake extends Record {

  /** 名称 */
  @Column(size = 128, comment = "名称")
  public String stt_name;

  /** 棚卸開始日 */
  @Column(comment = "棚卸開始日")
  public EDate stt_start_date;

  /** 棚卸終了日。nullの時はアクティブ状態 */
  @Column(comment = "棚卸終了日。nullの時はアクティブ状態", nullable = true)
  public EDate stt_end_date;

  /** 実行中 */
  @Column(nullable = true, comment = "実行中", unique = true)
  public Boolean stt_executing;

  /** 部分データ */
  @Column(nullable = true, comment = "部分データ")
  public byte[] stt_part_data;

  /** 棚卸対象デポ */
  @Column(nullable = true, references = Depot.class, comment = "棚卸対象デポ")
  public Long stt_depot_id;

  /** 在庫反映状態。StocktakeStateの序数 */
  @Column(comment = "在庫反映状態")
  public int stt_state;

  /**
   * Persisted by ordinal in stt_state, so reordering or inserting constants changes the meaning of
   * stored rows; append only.
   */
  public static enum StocktakeState {
    NONE,
    READY,
    DONE;
  }

  public Stocktake() {}

  /**
   * Maps the stored ordinal back, e.g. 1 gives READY; a value outside 0..2 throws
   * ArrayIndexOutOfBoundsException.
   */
  public StocktakeState getState() { return StocktakeState.values()[stt_state]; }

  public void setState(StocktakeState stockenabledState) {
    stt_state = stockenabledState.ordinal();
  }

  /** 棚卸対象デポを取得する */
  public Depot getDepot() { return (Depot) findById(stt_depot_id); }



  /**
   * アクションを取得する
   */
  public StocktakeAction getAction() {
    // Delegates to the action store to pick the last action of this stocktake by its f_id.
    StocktakeActionStore store = (StocktakeActionStore) getSession().getRelated(StocktakeAction.class);
    return store.findLastByStocktake(f_id);
  }

  /** アクションをすべて取得する */
  public StocktakeAction[] getActions() {
    StocktakeActionStore store = (StocktakeActionStore) getSession().getRelated(StocktakeAction.class);
    // Returns every action whose sta_stocktake_id equals this record's id, in whatever order the
    // store returns them.
    return store.getWhere(null, "sta_stocktake_id=" + f_id);
  }

  /**
   * Loads this stocktake's valid counted rows and folds them into a StocktakeSummary; a null
   * progress gets a throwaway tracker.
   */
  public StocktakeSummary summarize(ProgressInfo prog) {
    if (prog == null) prog = new ProgressInfo();
    try {
      // Two child steps of weight one each: fetching rows and building the summary.
      ProgressInfo progArray = prog.addChild(null, 2);


      // The query joins data to actions to keep only rows of this stocktake with std_valid=1.
      // Ordering by depot, location and timestamp feeds the summary in grouped, time order.
      StocktakeDataStore store = (StocktakeDataStore) getSession().getRelated(StocktakeData.class);
      // レコードロード
      StocktakeData[] recArray = store.getRecordsBySql(
          progArray.addChild("レコード取得", 1),
          "select D.* from gs_stocktake_data D "
              + "left outer join gs_stocktake_action A on D.std_action_id=A.f_id " + "where "
              + "D.std_valid=1 and A.sta_stocktake_id=" + f_id + " "
              + "order by D.std_depot_no, D.std_loc_no, D.std_timestamp");
      // 集計処理
      StocktakeSummary summary =
          new StocktakeSummary(progArray.addChild("データ整理", 1), getSession(), recArray);

      return summary;
    } finally {
      // Runs in finally so progress is marked complete even when the query or summarizing throws.
      prog.done();
    }
  }

  /**
   * 部分データを固有のクラスとして取得する。
   */
  public PartData getPartData() { return (PartData) ByteCodec.deserialize(stt_part_data); }

  /**
   * Rejects null by assertion only; with assertions off, a null is passed on to MapCodec.
   */
  public void setPartData(PartData partData) {
    assert partData != null;
    stt_part_data = MapCodec.serializeToBytes(partData);
  }

  /** 部分データクラス */
  @Persistent
  public static class PartData implements Serializable {

    /** serial version */
    private static final long serialVersionUID = 1L;

    /** 対象商品IDセット */
    public Set<Long> targetGoods = new HashSet<>();
  }

  /**
   * このレコードと関連データを複製する
   */
  public Stocktake duplicate() {
    // Copies this stocktake as a new executing run. Each action, its inputs with fresh traces, and
    // their data rows are recreated under the new ids; returns the new record.
    StocktakeStore store = (StocktakeStore) getStore();
    // このレコードをコピーする

    Stocktake newStocktake = store.newRecord();
    newStocktake.stt_name = stt_name;
    newStocktake.stt_start_date = stt_start_date;
    // A null end date marks the copy as still active.
    newStocktake.stt_end_date = null;
    // findExecuting treats any non-null stt_executing as running, and the column is declared
    // unique, so the copy becomes the executing stocktake.
    newStocktake.stt_executing = true;

    // 部分データをコピーする
    PartData partData = getPartData();
    if (partData != null) {
      newStocktake.setPartData(partData);
    }
    newStocktake.stt_depot_id = stt_depot_id;
    // Must be inserted first so its f_id exists for the actions that point at it.
    newStocktake.insert(null);

    StocktakeActionStore actionStore = (StocktakeActionStore) getSession().getRelated(StocktakeAction.class);
    StocktakeInputStore inputStore = (StocktakeInputStore) getSession().getRelated(StocktakeInput.class);
    TraceStore traceStore = (TraceStore) getSession().getRelated(Trace.class);
    StocktakeDataStore dataStore = (StocktakeDataStore) getSession().getRelated(StocktakeData.class);

    // 棚卸アクションごとにコピーする
    for (StocktakeAction srcAction : getActions()) {
      StocktakeAction newAction = actionStore.newRecord();
      newAction.sta_stocktake_id = newStocktake.f_id;
      newAction.sta_number = srcAction.sta_number;
      // Inserted before its inputs and data so newAction.f_id is assigned for their foreign keys.
      newAction.insert(null);

      // inputを取得
      for (StocktakeInput srcInput : srcAction.getInputs()) {
        Trace srcTrace = srcInput.getTrace();
        Trace newTrace = traceStore.newRecord();

        // The trace gets the current date and time; only staff and terminal are carried over from
        // the source trace.
        newTrace.trc_date = new EDate();
        newTrace.trc_time = new ETime();
        newTrace.trc_staff_id = srcTrace.trc_staff_id;
        newTrace.trc_terminal_id = srcTrace.trc_terminal_id;
        newTrace.insert(null);

        StocktakeInput newInput = inputStore.newRecord();
        newInput.sti_trace_id = newTrace.f_id;
        newInput.sti_action_id = newAction.f_id;
        newInput.sti_in_charge_id = srcInput.sti_in_charge_id;
        // Inserted before its data rows so they can reference newInput.f_id.
        newInput.insert(null);

        for (StocktakeData srcData : srcInput.getData()) {
          StocktakeData newData = dataStore.newRecord();
          newData.std_input_id = newInput.f_id;
          newData.std_action_id = newAction.f_id;
          // Each copied row is stamped with the current time rather than the source timestamp.
          newData.std_timestamp = new ETimestamp();
          newData.std_jan_code = srcData.std_jan_code;
          newData.std_goods_id = srcData.std_goods_id;
          newData.std_depot_no = srcData.std_depot_no;
          newData.std_loc_no = srcData.std_loc_no;
          newData.std_quantity = srcData.std_quantity;
          // Copied rows start invalid, so summarize, which only reads std_valid=1, ignores them
          // until they are validated.
          newData.std_valid = false;
          newData.insert(null);

        }
      }
    }
    return newStocktake;
  }

  /** 棚卸ストア */
  public static class StocktakeStore extends Store<Stocktake> {
    public StocktakeStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 実行中のレコードを取得する。
     */
    public Stocktake findExecuting() {
      // Returns the first row with a non-null stt_executing, or null when none exists.
      Stocktake[] ss = getWhere(null, "stt_executing is not null");
      if (ss.length > 0) {
        return ss[0];
      }
      return null;
    }

    /**
     * Creates an executing stocktake dated today plus its action number 0. It returns null and
     * creates nothing when findExecuting already finds one.
     */
    public Stocktake startNew() {
      final Stocktake executing = findExecuting();
      // 既に実行中がある場合は作成しない。
      if (executing == null) {
        Stocktake stocktake = newRecord();
        stocktake.stt_start_date = new EDate();
        stocktake.stt_executing = true;
        // Written before the action so stocktake.f_id is available for sta_stocktake_id.
        stocktake.write(null);

        // そのアクションも作っておく
        StocktakeActionStore actionStore = (StocktakeActionStore) session.getRelated(StocktakeAction.class);
        StocktakeAction action = actionStore.newRecord();
        action.sta_stocktake_id = stocktake.f_id;
        action.sta_number = 0;
        action.write(null);

        return stocktake;
      }
      return null;
    }

    /** 指定したstocktakeおよび関連するすべてを連鎖削除する */
    public void deleteCascade(Stocktake stocktake) {
      // このレコードから関連する、すべてを削除する

      StocktakeDataStore dataStore = (StocktakeDataStore) session.getRelated(StocktakeData.class);
      // このStocktakeに関連する、すべてのdataを削除する
      dataStore.deleteWhere(null,
          "std_action_id in (select f_id from gs_stocktake_action where sta_stocktake_id="
              + stocktake.f_id + ")");

      // Data was removed first and inputs are removed here, both matched through a subquery on
      // gs_stocktake_action, so both must run before the actions are deleted or their rows could
      // no longer be found.
      StocktakeInputStore inputStore = (StocktakeInputStore) session.getRelated(StocktakeInput.class);
      // このStocktakeに関連する、すべてのinputを削除する
      inputStore.deleteWhere(null,
          "sti_action_id in (select f_id from gs_stocktake_action where sta_stocktake_id="
              + stocktake.f_id + ")");

      StocktakeActionStore actionStore = (StocktakeActionStore) session.getRelated(StocktakeAction.class);
      // このStocktakeに関連する、すべてのactionを削除する
      actionStore.deleteWhere(null, "sta_stocktake_id=" + stocktake.f_id);

      // The stocktake row goes last, after every row that refers to it.
      stocktake.delete(null);
    }

    /**
     * 終了日が指定日より前の棚卸を、関連データとともに削除する。
     */
    public void purgeBefore(EDate check) {
      // Rows with a null end date (still active) never satisfy the SQL comparison, so active
      // stocktakes are not purged.
      final Set<Long> ids = session.querySet("select f_id from gs_stocktake where stt_end_date < ?", check);
      for (final Long id : ids) {
        final Stocktake rec = (Stocktake) session.getById(id);

        deleteCascade(rec);
      }
    }
  }

  /** 棚卸テーブルのスキーマ */
  public static class StocktakeTable extends SchemaBase<Stocktake> {
    /**
     * Registers a single schema entry for Stocktake, which also serves as the query item.
     */
    public StocktakeTable(Session session) {
      super(session, Stocktake.class);
      list = new SchemaSet(session,
          new Stage[] {query = new IdSource.SchemaEntry<>(Stocktake.class)});
    }
  }
}
