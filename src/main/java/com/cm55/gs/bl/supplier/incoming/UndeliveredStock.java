/*
 * Collects arrival slots across several suppliers, keeping one undelivered model per supplier that
 * is created lazily on first use. The constructor calls populate, which subclasses override to
 * load data: SuspendedRecordLoader reads suspended incoming records, and BuyingGoodsLoader reads
 * buying goods with quantity still outstanding. addOne spreads each added quantity over the goods'
 * undelivered infos that still have remaining quantity, and any leftover becomes a slot with no
 * info. For suspended records, the quantities map tracks the part not yet allocated, and delete
 * adjusts it when a slot is removed.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.Slot;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.SlotState;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 未出荷在庫の処理を行うためのデータを一括して取得する。
 */
public class UndeliveredStock extends IncomingBase {

  private static final Logger log = LoggerFactory.getLogger(UndeliveredStock.class);

  /**
   * Initialised before the constructor body runs, so it is ready when populate is called.
   */
  protected Map<Supplier, UndeliveredModel> undeliveredModels=new HashMap<>();

  /** コンストラクタ。実際に全レコードを取得して内部処理を行う。 */
  public UndeliveredStock(ProgressInfo progRoot, Session session, Supplier starter) {
    super(session, starter, IncomingSetting.load(session)); 

    // A null progress is replaced so that populate and done always get an object.
    if (progRoot == null) progRoot=new ProgressInfo();
    // populate runs inside this constructor, before any subclass constructor body, so overrides
    // may use only inherited state.
    populate(progRoot);
    progRoot.done();
  }

  public UndeliveredStock(ProgressInfo progRoot, Session session) {
    this(progRoot, session, null);
  }

  /**
   * Does nothing here, so an instance of this class starts empty and is filled through add.
   */
  protected void populate(ProgressInfo progRoot) {};
  

  
  public static class SuspendedRecordLoader extends UndeliveredStock {
    
    public SuspendedRecordLoader(ProgressInfo progRoot, Session session) {
      super(progRoot, session);
    }
    
    protected void populate(ProgressInfo progRoot) {
      if (progRoot == null) progRoot=new ProgressInfo();
      
      // Two units of work: fetching the records and processing them.
      ProgressInfo progArray = progRoot.addChild(null, 2);
      
      /*
       * 入荷レコードのうち、保留のものを取得する。
       */      
      
      SupplierIncoming.SupplierIncomingFinder store=(SupplierIncoming.SupplierIncomingFinder)session.getRelated(SupplierIncoming.class);
      // Loads only records flagged sin_suspended=1.
      SupplierIncoming[] recs = store.queryRecords(progArray.addChild("レコード取得", 1), "sin_suspended=1", null);
      
      /*
       * returnでないもののみを登録する。
       */
      ProgressInfo recProgress = progArray.addChild("データ処理", recs.length);
      for (SupplierIncoming rec: recs) {
        recProgress.inc();
        // Records whose group is a return are skipped.
        if (rec.getGroup().sig_return) continue;
        // The record itself is passed as the suspending source; a null supplier falls back to the
        // default inside addOne.
        addOne(rec.getSupplier(), rec.getGoods(), rec.sin_quantity, false, rec);
      }
      recProgress.done();
      progRoot.done();
    }
  }
  
  /**
   * スロットに在庫を追加する。
   * @param supplier 購買仕入先
   * @param goods 商品
   * @param registered 登録済みであればtrue
   */
  public void add(Supplier supplier, Goods goods, GsQuantity quantity, boolean registered) {
    addOne(supplier, goods, quantity, registered, null);
  }  
  
  protected void addOne(
    Supplier supplier, Goods goods, GsQuantity quantity, boolean registered, SupplierIncoming suspending
  ) {
    
    if (log.isTraceEnabled()) {
      log.trace("addOne "+(supplier==null?"null":supplier.getName())+","+goods.getFullName()+","+quantity+","+registered+","+suspending);
    }
    
    // A null supplier becomes defaultSupplier, which must then be non-null because getName is
    // called below.
    if (supplier == null) supplier = defaultSupplier;
    
    // Seeds the record's tracked quantity with its full sin_quantity; the loop then subtracts each
    // allocated piece. A repeated record overwrites the earlier entry.
    if (suspending != null) quantities.put(suspending, suspending.sin_quantity);
    
    if (log.isTraceEnabled()) {
      log.trace("add "+supplier.getName()+", "+goods.getFullName()+", "+quantity+", "+registered+", "+suspending);
    }
    
    /*
     * 仕入先の未出荷情報を取得する。
     */
    UndeliveredModel undeliveredModel = getUndeliveredModel(supplier);
    UndeliveredModel.UndeliveredInfo[] infos = undeliveredModel.getGoodsUndelivered(goods.f_id).infos;
    
    if (log.isTraceEnabled()) log.trace("UndeliveredInfo count ... "+infos.length);
    // Each pass takes the first info with a positive remaining quantity and allocates
    // min(quantity, remaining). For example, 10 against a remaining of 4 makes a slot of 4 and
    // leaves 6 for the next pass. The loop ends because quantity falls by a positive amount on
    // every pass.
    while (quantity.isPositive()) {
      
      /* 残のある最初の未出荷情報を探す。
       */
      UndeliveredModel.UndeliveredInfo undInfo = null;
      for(UndeliveredModel.UndeliveredInfo currUndInfo: infos) {
        if (currUndInfo.getRemaining().isPositive()) {
          undInfo = currUndInfo;
          break;
        }
      }    
      // With no info left that has remaining quantity, the leftover is handled after the loop.
      if (undInfo == null) break;
      
      /*
       * 入荷数量と未出荷infoの残の小さい方を取り出す。
       */
      GsQuantity infoQuantity = quantity.min(undInfo.getRemaining());
      
      // The earliest limit comes from the suspended record, or is null when there is none.
      Slot slot = addArrival(undeliveredModel, undInfo, goods, false, infoQuantity,
        suspending != null ? suspending.sin_earliest_limit : null);
      slot.setSuspending(suspending);
      
      if (suspending != null) {
        // Safe to get because the entry was seeded above whenever suspending is non-null.
        quantities.put(suspending, quantities.get(suspending).subtract(infoQuantity));
      }
      quantity = quantity.subtract(infoQuantity);
    }
    
    /*
     * 残余の数量がある場合には、未出荷情報なしでスロットを作成する。
     */
    if (quantity.isPositive()) {
      // Covers any quantity beyond all remaining quantities, for example the 2 left when 10 arrive
      // against infos totalling 8.
      Slot slot = addArrival(undeliveredModel, null, goods, false, quantity,
        suspending != null ? suspending.sin_earliest_limit : null);
      slot.setSuspending(suspending);
    }
  }

  /**
   * 同一（仕入先、商品）の着荷可能数。未出荷項目がちょうどひとつの場合のみ、その残を返す。
   * @param supplier 購買仕入先
   * @param goods 商品
   * @return 着荷可能数
   */
  public GsQuantity properQuantity(Supplier supplier, Goods goods) {
    if (supplier == null) supplier = defaultSupplier;
    assert supplier != null;
    assert goods != null;
    if (log.isTraceEnabled()) log.trace("properQuantity "+supplier.getName()+", "+goods.getFullName());
    
    UndeliveredModel undeliveredModel = getUndeliveredModel(supplier);
    UndeliveredModel.UndeliveredInfo[] undeliveredInfos = undeliveredModel.getGoodsUndelivered(goods.f_id).infos;
    // With no info, or several, the choice is ambiguous, so ZERO is returned.
    if (undeliveredInfos.length != 1) return GsQuantity.ZERO;
    return undeliveredInfos[0].getRemaining();
  }


  @Override
  public void delete(int row) {
    
    Slot slot = arrivals.get(row);
    // Only suspend-state slots tied to an existing record change the tracked quantity. This must
    // happen before super.delete, since the slot is read by its row index.
    if (slot.getState() == SlotState.SUSPEND && slot.getSuspending() != null) {
      GsQuantity temp = quantities.get(slot.getSuspending());
      if (log.isTraceEnabled()) log.trace(temp+", "+slot.getQuantity());
      temp = temp.subtract(slot.getQuantity());
      assert temp.isNotNegative();
      quantities.put(slot.getSuspending(), temp);
    }
    super.delete(row);
  }
  
  /**
   * 仕入先の未出荷情報をロードする。
   * @param supplier 購買仕入先
   * @return 未出荷情報
   */
  private UndeliveredModel getUndeliveredModel(Supplier supplier) {
    if (log.isTraceEnabled()) log.trace("getSuppUndelivered "+supplier.getName());
    // Keyed by Supplier through HashMap, so one model is created per supplier and then reused.
    UndeliveredModel undeliveredModel = undeliveredModels.get(supplier);
    if (undeliveredModel == null) {
      undeliveredModel = createModel(supplier);
      undeliveredModels.put(supplier, undeliveredModel);
    }
    return undeliveredModel;
  }

  /**
   * 処理の報告を行う。
   */
  public String getProgressMessage() {
    
    StringBuilder buf = new StringBuilder();
    
    int countFilling = countFilling();
    if (countFilling > 0) {
      buf.append(countFilling+" 件の受け入れを行います。\n");
    }
    
    int newSuspendCount = countNewSuspended();
    if (newSuspendCount > 0) {
      buf.append(newSuspendCount+" 件の新規保留行を作成します。\n");
    }
    // Returns null rather than an empty string when there is nothing to report.
    if (buf.length() == 0) return null;
    return buf.toString();
  }
  
  /** 
   * 受け入れを行う行（保留以外の行）の数を数える。
   */
  private int countFilling() {
    int count = 0;
    for (Slot slot: arrivals) {
      // NORMAL, PARENT and CHILD count as accepted rows; any other state trips the assertion.
      switch(slot.getState()) {
        case NORMAL:
        case PARENT:
        case CHILD:
          count++;
          break;
        case SUSPEND:
          break;
        default:
          assert false;
          break;
      }
    }
    return count;
  }
  
  /** 
   * 新規保留行。
   */
  private int countNewSuspended() {
    int count = 0;
    for (Slot slot: arrivals) {
      // A suspend-state slot with no record behind it counts as newly suspended.
      if (slot.getSuspending() == null && slot.getState() == SlotState.SUSPEND) count++;
    }
    return count;
  }
  
  public static class BuyingGoodsLoader extends UndeliveredStock {
    public BuyingGoodsLoader(ProgressInfo progRoot, Session session) {
      super(progRoot, session);
    }
    
    protected void populate(ProgressInfo progRoot) {
      
      /*
       * 商品購買のうち、返品・都度控除以外で、未入荷分が残るもののレコードを取得する。
       */
      Session.Where cond = new Session.Where();
      // Compares against enum ordinals, so reordering GroupKind changes which rows match.
      cond.andWhere("sbp_buying_type<>"+BuyingGroup.GroupKind.RETURN.ordinal());  // 返品以外
      cond.andWhere("sbp_buying_type<>"+BuyingGroup.GroupKind.EACH_DEDUCTION.ordinal());
      // Keeps only lines where the done quantity is below the ordered quantity.
      cond.andWhere("sbg_done < sbg_quantity");
      // Also requires the goods' gds_is_service flag to be 1.
      cond.andWhere("gds_is_service=1");

      // The outer joins bring goods and group columns into scope for the conditions above.
      Long[] ids = session.queryArray(Long.class,
        "select SBG.f_id from gs_supp_buying_goods SBG left outer join gs_goods GDS on GDS.f_id=sbg_goods_id left outer join gs_supp_buying_group SBP on SBP.f_id=sbg_buying_group_id"+
          cond
      );
      
      /*
       * 商品購買の残数量を登録する。
       */
      for (Long id: ids) {
        // Each id is loaded as its own record.
        SupplierBuyingGoods sbg = (SupplierBuyingGoods)session.getRecord(id);
        // Adds the remaining quantity under the group's supplier as unregistered, with no
        // suspended record.
        add(
          sbg.getBuyingGroup().getSupplier(), 
          sbg.getGoods(), 
          sbg.getRemainingQuantity(), 
          false
        );
      }      
    }
  }
  
}
