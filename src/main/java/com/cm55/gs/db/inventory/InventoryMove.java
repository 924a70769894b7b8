/*
 * Records stock-in, stock-out and depot-to-depot move entries as rows and applies the stock change
 * later as a delayed transaction. Each Operation subclass constructor fills a new InventoryMove,
 * serializes itself into ivm_operation and writes the row. Later, toDelayedTrx deserializes the
 * operation and reattaches the row. execute then reloads the row through the given session,
 * adjusts the depot and goods inventory records, marks the row done and updates the EarliestLimit
 * records. Save and delete failures come back as false rather than exceptions, so execute stops at
 * the first failed step and leaves the later steps undone.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.DelayedTrxRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.OrmException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

/**
 * 入出庫を表す。
 * 入庫(ivm_src_depot_id==null)
 * 出庫(ivm_dst_depot_id==null)
 * と移動(両者とも!=null)、
 * さらに移動のように見えるが、それには理由があってなされる
 * 分割移動(MOVE_PARENT, MOVE_CHILD)がある。
 * ivm_timestampはエントリーの日時。
 * エントリー作成と処理とは切り離されている。すなわち、エントリーを作成しても、
 * まだ処理が終わってるわけではない。処理が終わればivm_doneが立てられる。
 */
@Table2(
  name="gs_inventory_move", storeClass=InventoryMove.InventoryMoveStore.class, comment = "在庫数量の出入り",
  indices= {"0:ivm_timestamp","1:ivm_done"}, prefix="ivm"
)
public class InventoryMove extends DelayedTrxRecord {

  private static final Logger log = LoggerFactory.getLogger(InventoryMove.class);
  //---------------------------------------------------------------------------
  // カラム定義
  //---------------------------------------------------------------------------
  /** 移動種別 */
  public enum MoveType {
    /**
     * ivm_type stores the ordinal of these constants, so reordering them or inserting one in the
     * middle changes the meaning of rows already written.
     */
    STORAGE("入庫"),
    DELIVERY("出庫"),
    MOVE("移動"),
    MOVE_PARENT("分割移動親"),
    MOVE_CHILD("分割移動子");

    public final String desc;
    MoveType(String desc) {this.desc = desc;}

    /**
     * Built by converting values() to their desc strings, so it holds one label per constant.
     */
    public static final String[] descriptions = (new Converter<MoveType, String>(String.class) {
      @Override
      public String convert(MoveType e) {
        return e.desc;
      }
    }).toTypedArray(MoveType.values());
  };

  /** 移動種別 */
  @Column(comment = "タイプ")
  public int ivm_type;

  /** エントリーの日時 */
  @Column(comment="日時")
  public ETimestamp ivm_timestamp = new ETimestamp();

  /** 移動元デポ id, 入庫の場合はnull */
  @Column(foreign=Depot.class, comment = "移動元デポ、入庫の場合はnull", nullable=true)
  public Long ivm_src_depot_id;

  /** 移動先デポ id, 出庫の場合はnull */
  @Column(foreign=Depot.class, comment="移動先デポ、出庫の場合はnull", nullable=true)
  public Long ivm_dst_depot_id;

  /** 商品id */
  @Column(comment="商品ID")
  public Long ivm_goods_id;

  /** 数量 */
  @Column(comment = "数量", type=Double.class)
  public GsQuantity ivm_quantity;

  /** java上での実際の処理オブジェクト */
  @Column(comment = "操作オブジェクト", notNull=true)
  public byte []ivm_operation;

  /** 処理済みフラグ */
  @Column(comment="操作済みフラグ")
  public boolean ivm_done; // 処理済みフラグ

  //-------------------------------------------------------------------
  // レコードアクセス
  //-------------------------------------------------------------------
  public MoveType getMoveType() {return MoveType.values()[ivm_type];}
  // Stores the ordinal. getMoveType maps it back by indexing values(), so a stored value outside
  // 0..4 throws ArrayIndexOutOfBoundsException.
  public void setMoveType(MoveType mt) {ivm_type = mt.ordinal();}

  /**
   * 商品を取得する。
   * @return 商品
   */
  public Goods getGoods() {return getSession().getRecord(ivm_goods_id);}

  /**
   * 移動元デポを取得する。
   * @return デポ、または入庫の場合にはnull
   */
  public Depot getSrcDepot() {return getSession().getRecord(ivm_src_depot_id);}

  /**
   * 移動先デポを取得する。
   * @return デポ
   */
  public Depot getDstDepot() {return getSession().getRecord(ivm_dst_depot_id);}

  @Override
  public String toString() {
    return ivm_timestamp+", src:"+ivm_src_depot_id+", dst:"+ivm_dst_depot_id+", goods:"+ivm_goods_id+", quantity:"+ivm_quantity;
  }

  /**
   * 保存された処理オブジェクトを復元する。
   */
  @Override
  public DelayedTrx toDelayedTrx() {
    // The cast requires ivm_operation to hold one of the Operation subclasses. Because move is
    // transient it is null after deserialization, and it must be set here before getRecordId or
    // execute touches it.
    Operation result = (Operation)ByteCodec.deserialize(ivm_operation);
    result.move = this;
    return (result);
  }

  /** 処理済みにする */
  private boolean markDone() {
    try
    {
      // Only the done flag is written, by a direct update keyed on f_id, and the in-memory flag
      // follows only after that update succeeds. On an ORM or database exception ivm_done keeps
      // its old value and false is returned.
      getSession().executeUpdate("update gs_inventory_move set ivm_done=1 where f_id="+f_id);
      ivm_done = true;
    }
    catch (OrmException |  DatabaseException e)
    {
      return false;
    }
    return (true);
  }

  // Changes only the in-memory field; nothing is written to the table here.
  public void clearDone() {
    this.ivm_done = false;
  }

  @Override
  public boolean isDone() {
    return ivm_done;
  }
  
  // Named as storeClass in @Table2, and it is what session.getStore(InventoryMove.class) is cast
  // to.
  public static class InventoryMoveStore extends Store<InventoryMove> {

    public InventoryMoveStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    public void deleteBefore(EDate d) {
      // Removes every row whose timestamp is earlier than the ETimestamp built from d, whether or
      // not ivm_done is set.
      deleteWhere((Object)null, "ivm_timestamp < ?", new Object[] {new ETimestamp(d)});
    }
    
  }

  //----------------------------------------------------------------------
  // Operations
  //----------------------------------------------------------------------

  /** InventoryMoveのオペレーション */
  @Persistent
  abstract static class Operation extends DelayedTrx {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is left out of the bytes kept in ivm_operation. The constructor or
     * toDelayedTrx supplies it, and reload replaces it.
     */
    protected transient InventoryMove move;

    @Override
    public Long getRecordId() {return move.f_id;}

    /**
     * Builds the record but does not write it. Each subclass constructor must first fill
     * ivm_operation, a notNull column, and then call write. The asserts check only when assertions
     * are enabled.
     */
    protected Operation(Session session, Long goodsId, GsQuantity quantity, Long srcDepotId, Long dstDepotId, MoveType moveType) {
      if (log.isTraceEnabled()) log.trace("Operation "+goodsId+", "+quantity+", "+srcDepotId+", "+dstDepotId);
      assert goodsId != null;

      // 数量は正でなければならない
      assert quantity.isPositive();
      
      // srcDepotIdかdstDepotIdのどちらかはある
      assert srcDepotId != null || dstDepotId != null;

      InventoryMoveStore imStore = (InventoryMoveStore) session.getStore(InventoryMove.class);
      move = imStore.create();

      move.setMoveType(moveType);
      move.ivm_timestamp = new ETimestamp();
      move.ivm_goods_id = goodsId;
      move.ivm_quantity = quantity;
      move.ivm_src_depot_id = srcDepotId;
      move.ivm_dst_depot_id = dstDepotId;
    }

    /**
     * 既存のmoveを読み込む。
     * このとき、moveが存在しないということは、どこかで既に削除されたということであるので、
     * それが途中で割り込んだかどうかを検出する場合に使用する。
     */
    protected void reload(Session session) {
      // A row object that belongs to a different session is refused. move is then replaced by the
      // copy found in this session's store, so execute works on that session's own record.
      if (move != null && move.getSession() != session) throw new IllegalStateException();
      InventoryMoveStore imStore = (InventoryMoveStore)session.getStore(InventoryMove.class);
      move = imStore.findById(move.f_id);
    }

    /**
     * 在庫レコードを検索する。存在しなければ新規作成する。
     */
    protected DepotInventory findDepotInv(Session session, Long goodsId, Long depotId) {
      // The filter is built by string concatenation of the two ids. A match returns the stored
      // row. Otherwise a new record with quantity 0 is returned unsaved, and the caller's save
      // inserts it.
      DepotInventory.DepotInventoryStore divStore = (DepotInventory.DepotInventoryStore)session.getStore(DepotInventory.class);
      DepotInventory depotInv = divStore.findOne("div_goods_id="+goodsId+" and div_depot_id="+depotId);
      if (depotInv != null) return (depotInv);

      // なければ生成する。
      depotInv = divStore.create();
      depotInv.div_goods_id = goodsId;
      depotInv.div_depot_id = depotId;
      depotInv.div_quantity = new GsQuantity(0);
      // 保存自体はしないのだ。
      return (depotInv);
    }

    /**
     * 商品の在庫レコードを検索する。存在しなければ新規作成する。
     */
    protected GoodsInventory findGoodsInv(Session session, Long goodsId) {
      GoodsInventory.GoodsInventoryStore givStore = (GoodsInventory.GoodsInventoryStore)session
        .getStore(GoodsInventory.class);
      // A new record gets only its goods id here, so its quantity is whatever GoodsInventory
      // starts with.
      GoodsInventory goodsInv = givStore.findOne("giv_goods_id="+goodsId);
      if (goodsInv != null) return (goodsInv);

      // なければ生成する。
      goodsInv = givStore.create();
      goodsInv.giv_goods_id = goodsId;

      // 保存自体はしないのだ。
      return (goodsInv);
    }

    /** レコード保存する。失敗するかもしれない */
    protected boolean save(Record rec) {
      // write(null) failures of either kind become false so callers can stop early. Any other
      // runtime exception still propagates.
      try {
        rec.write(null);
      } catch (DatabaseException e) {
        return (false);
      } catch (OrmException e) {
        return (false);
      }
      return (true);
    }

    /**
     * Only DatabaseException is turned into false here.
     */
    protected boolean delete(Record rec) {
      try {
        rec.delete(null);
      } catch (DatabaseException e) {
        return (false);
      }
      return (true);
    }

    /**
     * 商品制限期間。
     * ・商品制限期間タイプがNONEならば永遠に不要。
     * ・isDepotNoneならば引き渡された期間のみでよい。
     * ・isDepotNoneでなく、すでに制限レコードがあるならばマージする。
     */
    protected boolean mergeLimitDate(Session session, boolean isDepotNone, EDate limitDate) {
      // Always works on the destination depot of move. The order of checks matters. First, a goods
      // without a limit type needs nothing. Next, a null date deletes any existing record. Then,
      // if the destination was empty before, the record is created or overwritten with limitDate.
      // Otherwise an existing record is merged through keepEarlierDate and saved, and a missing
      // one is left absent.
      if (log.isTraceEnabled()) log.trace("mergeLimitDate "+session+","+isDepotNone+", "+limitDate);

      // 商品制限期間が不要
      if (move.getGoods().getLimitType() == Goods.LimitType.NONE) {
        if (log.isTraceEnabled()) log.trace("LimitType.NONE "+this.move.getGoods().gds_code);
        return (true);
      }

      EarliestLimit.EarliestLimitStore invLimitStore = (EarliestLimit.EarliestLimitStore)session.getStore(EarliestLimit.class);
      EarliestLimit il = invLimitStore.findByGoodsAndDepot(move.ivm_goods_id, move.ivm_dst_depot_id);

      // 追加後の在庫が空っぽ扱いなら
      if (limitDate == null) {
        if (log.isTraceEnabled()) log.trace("limitDate null, deleting");
        // 最初から制限期間制約が無ければ良し
        if (il == null) return (true);
        // 最初の制約を削除
        if (!delete(il)) return (false);
        return (true);
      }

      // 最初の在庫が無ければ、引き渡された制限期間を設定
      if (isDepotNone) {
        if (log.isTraceEnabled()) log.trace("No previous inv, setting limitDate");
        if (il == null) {
          il = invLimitStore.create();
          il.etl_goods_id = move.ivm_goods_id;
          il.etl_depot_id = move.ivm_dst_depot_id;
        }
        il.etl_date = limitDate;
        if (!save(il)) return (false);
        return (true);
      }

      if (log.isTraceEnabled()) log.trace("Previous inv exists");

      // ここから先は、すでに出発点の在庫がある
      if (il == null) {
        if (log.isTraceEnabled()) log.trace("Previous limit-record not exists");
        return (true);
      }
      // 既存の制約と引き渡された制限期間をマージする
      limitDate = il.keepEarlierDate(limitDate);
      if (log.isTraceEnabled()) log.trace("Merged limitDate "+limitDate);
      if (!save(il)) return (false);

      return (true);
    }
  }

  //----------------------------------------------------------------------
  // デポから削除する
  //----------------------------------------------------------------------

  @Persistent
  public static class SubFromDepot extends Operation {
    private static final long serialVersionUID = 1L;

    /**
     * Passed on to InventoryUnderflowStore.add when stock runs short. Null disables that
     * recording.
     */
    protected Long traceId;

    public SubFromDepot(Session admin, Long invUnderId, Long goodsId, GsQuantity quantity, Long depotId, MoveType moveType) {
      super(admin, goodsId, quantity, depotId, null, moveType);
      traceId = invUnderId;

      // Serialization must come after traceId is set, because the bytes capture the fields at this
      // moment. The write that follows stores the entry before it is executed.
      move.ivm_operation = MapCodec.serializeToBytes(this);
      move.write(null);
      if (log.isTraceEnabled()) log.trace("SubFromDepot "+goodsId+","+quantity+","+depotId);
    }

    //----------------------------------------------------------------------------
    // 商品の出庫
    //-----------------------------------------------------------------------------

    @Override
    public boolean execute(Session session) {
      if (log.isTraceEnabled()) log.trace("SubFromDepot:#execute");
      // 挿入後について既存のレコードを読み込む
      // 当然レコードがない可能性もある
      reload(session);
      DepotInventory depotInv = findDepotInv(session, move.ivm_goods_id, move.ivm_src_depot_id);
      GoodsInventory goodsInv = findGoodsInv(session, move.ivm_goods_id);

      // 問題ないはずだが一応防御しておく
      GsQuantity outQuantity = move.ivm_quantity;
      // Clamps the amount taken to the stock on hand and to at least zero. Example: depot 3, out 5
      // gives min 3, max 3, so the depot drops to 0 and 2 remains short. A depot at -1 gives
      // max(-1,0)=0, so nothing is taken and all 5 are short.
      GsQuantity subable = depotInv.div_quantity.min(outQuantity).max(GsQuantity.ZERO);
      depotInv.div_quantity = depotInv.div_quantity.subtract(subable);

      outQuantity = outQuantity.subtract(subable);

      if (!save(depotInv)) return (false);

      // ud is the depot-level shortage. The goods-level shortage is then computed separately from
      // the full quantity.
      GsQuantity ud = outQuantity;

      // 在庫総数についても同様に修正
      outQuantity = move.ivm_quantity;
      subable = goodsInv.giv_quantity.min(outQuantity).max(GsQuantity.ZERO);
      if (log.isTraceEnabled()) log.trace("goodsInv "+goodsInv.giv_quantity+", subtractable:"+subable);
      goodsInv.giv_quantity = goodsInv.giv_quantity.subtract(subable);

      outQuantity = outQuantity.subtract(subable);
      if (!save(goodsInv)) return (false);

      GsQuantity gu = outQuantity;

      // 出庫済みにする
      if (!move.markDone()) {
        if (log.isTraceEnabled()) log.trace("cant set done flag");
        return (false);
      }

      // アンダーフローがあれば記録
      if ((ud.isNonZero() || gu.isNonZero()) && traceId != null && session.isTracking()) {
        InventoryUnderflow.InventoryUnderflowStore iuStore = (InventoryUnderflow.InventoryUnderflowStore)session.getStore(InventoryUnderflow.class);
        iuStore.add(traceId, move.ivm_goods_id, move.ivm_src_depot_id, ud, gu);
      }

      // 移動によってこのデポでの在庫がゼロとなった場合は、商品in期間制限レコードを削除する
      if (depotInv.div_quantity.isZero()) {
        EarliestLimit.EarliestLimitStore ilStore = (EarliestLimit.EarliestLimitStore)session.getStore(EarliestLimit.class);
        EarliestLimit il = ilStore.findByGoodsAndDepot(move.ivm_goods_id, depotInv.div_depot_id);
        if (il != null && !delete(il)) return (false);
      }
      if (log.isTraceEnabled()) log.trace("end of SubFromDepot#execute");
      return (true);
    }
  }

  //----------------------------------------------------------------------
  // デポへの追加
  //----------------------------------------------------------------------

  @Persistent
  public static class AddToDepot extends Operation {
    private static final long serialVersionUID = 1L;

    /**
     * Selects addWithCosts with the stored unit prices, or appendQuantity with none.
     */
    protected boolean priceSpec;

    protected GsPrice bodyPrice, taxPrice, carfare;
    /**
     * 0 stands for no limit date: a null limitDate leaves it 0, and execute turns a stored 0 back
     * into null.
     */
    protected int limitDateFromEpoch;

    @Override
    public String toString() {
      return super.toString()+", priceSpec:"+priceSpec+", bodyPrice:"+bodyPrice+", taxPrice:"+taxPrice+", limitDate:"+limitDateFromEpoch;
    }

    /**
     * 単価指定のないコンストラクタ。
     */
    public AddToDepot(Session session, Long goodsId, GsQuantity quantity,
      EDate limitDate, Long depotId,
      MoveType moveType
      ) {
      super(session, goodsId, quantity, null, depotId, moveType);
      priceSpec = false;
      if (limitDate != null) limitDateFromEpoch = limitDate.toEpochDay();

      move.ivm_operation = MapCodec.serializeToBytes(this);
      move.write(null);

      if (log.isTraceEnabled()) log.trace("AddToDepot goodsId:"+goodsId+", quantity:"+quantity+", limitDate:"+limitDate+", depotId:"+depotId+", moveType:"+moveType);
    }

    /** 単価ありのコンストラクタ1 */
    public AddToDepot(Session session, Long goodsId, GsQuantity quantity,
      EDate limitDate, Long depotId, PriceSet uc,
      MoveType moveType
      ) {
      // Unpacks the three prices from uc, so uc must not be null.
      this(session, goodsId, quantity, limitDate, depotId, uc.bodyPrice, uc.taxPrice, uc.carfare, moveType);
    }

    /** 単価ありのコンストラクタ2 */
    private AddToDepot(Session session, Long goodsId, GsQuantity quantity,
      EDate limitDate, Long depotId,
      GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare,
      MoveType moveType
      ) {
      // Same steps as the constructor without prices, except that priceSpec is true and the three
      // prices are kept for execute.
      super(session, goodsId, quantity, null, depotId, moveType);
      priceSpec = true;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
      if (limitDate != null) limitDateFromEpoch = limitDate.toEpochDay();

      move.ivm_operation = MapCodec.serializeToBytes(this);
      move.write(null);

      if (log.isTraceEnabled()) log.trace("AppendOperation "+"goodsId:"+goodsId+", quantity:"+quantity+", limitDate:"+limitDate+", depotId:"+depotId+", bodyPrice:"+bodyPrice+", taxPrice:"+taxPrice+", carfare:"+carfare);
    }

    /**
     * 登録を実行する。
     */
    @Override
    public boolean execute(Session session) {
      if (log.isTraceEnabled()) log.trace("AddToDepot.execute");

      // 値を先に読み込む。このレコードはまだインサートされていないのかもしれない
      reload(session);

      // 現商品在庫レコードを検索する
      GoodsInventory goodsInv = findGoodsInv(session, move.ivm_goods_id);

      // 現デポ商品在庫数量を検索する。
      DepotInventory depotInv = findDepotInv(session, move.ivm_goods_id, move.ivm_dst_depot_id);

      if (priceSpec) {
        // 単価ベースの在庫金額更新
        goodsInv.addWithCosts(move.ivm_quantity, bodyPrice, taxPrice, carfare);
      } else {
        // 即値ベースの在庫金額更新
        goodsInv.appendQuantity(move.ivm_quantity);
      }

      if (!save(goodsInv)) return (false);

      // 移動しようとするデポの在庫数量が既に0である場合(以前の商品在庫が移動し尽くされたか、
      // あるいは以前から無かった)、商品の追加期限を更新する。
      boolean madeEmpty = depotInv.div_quantity.isZero();

      // レコードが新規に作られた場合にもあり得るので、デポIDを設定しなければならない。
      // ここでデポ商品在庫数量を更新する
      depotInv.div_depot_id = move.ivm_dst_depot_id;
      depotInv.div_quantity = depotInv.div_quantity.add(move.ivm_quantity);
      if (!save(depotInv)) return (false);

      // このエントリーが処理済みであることをマーク
      if (!move.markDone()) return (false);

      EDate limitDate = null;
      // Rebuilds the date from its epoch day. The default 0 passes null, which makes
      // mergeLimitDate delete the destination's limit record.
      if (limitDateFromEpoch != 0) {
        limitDate = new EDate(limitDateFromEpoch);
      }
      if (!mergeLimitDate(session, madeEmpty, limitDate)) return (false);

      return (true);
    }
  }

  //----------------------------------------------------------------------
  // 移動
  //----------------------------------------------------------------------

  @Persistent
  public static class MoveOperation extends Operation {
    private static final long serialVersionUID = 1L;

    Long traceId;

    public MoveOperation(Session admin, Long invUnderId, Long goodsId, GsQuantity quantity, Long srcDepotId, Long dstDepotId ) {

      super(admin, goodsId, quantity, srcDepotId, dstDepotId, MoveType.MOVE);

      if (log.isTraceEnabled()) {
        log.trace("MoveOperation "+goodsId+","+quantity+","+srcDepotId+","+dstDepotId);
        log.trace(" "+admin.getRecord(srcDepotId));
        log.trace(" "+admin.getRecord(dstDepotId));
      }

      traceId = invUnderId;
      move.ivm_operation = MapCodec.serializeToBytes(this);
      move.write(null);
    }

    @Override
    public boolean execute(Session admin) {
      reload(admin);
      // 現デポ商品在庫数量を検索する。
      DepotInventory srcInv = findDepotInv(admin, move.ivm_goods_id, move.ivm_src_depot_id);
      DepotInventory dstInv = findDepotInv(admin, move.ivm_goods_id, move.ivm_dst_depot_id);
      // Taken before the destination is increased, for the same reason as madeEmpty in AddToDepot.
      boolean dstMadeEmpty = dstInv.div_quantity.isZero();

      // 変化量
      GsQuantity deps = move.ivm_quantity;

      // 移動元 商品在庫数量減少させる。足りない分は最大ゼロになる
      GsQuantity subable = srcInv.div_quantity.min(deps).max(GsQuantity.ZERO);
      // The source is saved only when something was taken. A non-positive source stays untouched
      // and unsaved.
      if (subable.isPositive()) {
        srcInv.div_quantity = srcInv.div_quantity.subtract(subable);
        if (!save(srcInv)) return (false);
      }
      // アンダーフローがあれば記録
      if (admin.isTracking()) {
        // Example: source 2, move 5 gives subable 2 and d2 3. The goods-level shortage is always
        // ZERO here because a move leaves the goods total unchanged.
        GsQuantity d2 = move.ivm_quantity.subtract(subable);
        if (d2.isPositive() && traceId != null) {
          InventoryUnderflow.InventoryUnderflowStore iuStore = (InventoryUnderflow.InventoryUnderflowStore)admin.getStore(InventoryUnderflow.class);
          iuStore.add(traceId, move.ivm_goods_id, move.ivm_src_depot_id, d2, GsQuantity.ZERO);
        }
      }

      // 移動先 商品在庫数量を増加させる
      dstInv.div_quantity = dstInv.div_quantity.add(move.ivm_quantity);
      if (!save(dstInv)) return (false);

      // 移動実行済みにマーク
      if (!move.markDone()) return (false);

      // 元の商品期限レコード
      EarliestLimit.EarliestLimitStore ilStore = (EarliestLimit.EarliestLimitStore)admin.getStore(EarliestLimit.class);
      // The source's earliest date is carried to the destination through mergeLimitDate. The
      // source's own limit record is not deleted here, even if the source reaches zero.
      EarliestLimit il = ilStore.findByGoodsAndDepot(move.ivm_goods_id, move.ivm_src_depot_id);

      EDate limitDate = null;
      if (il != null) {
        limitDate = il.etl_date;
      }

      // マージ
      if (!mergeLimitDate(admin, dstMadeEmpty, limitDate)) return (false);
      return (true);
    }
  }

}
