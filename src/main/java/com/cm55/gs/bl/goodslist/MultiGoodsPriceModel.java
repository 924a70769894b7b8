/*
 * Edits one price kind for a batch of goods and writes the changes as dated price history. The
 * constructor loads the latest PriceSlot for each goods id in one query. It wraps each id in an
 * EditSlot that holds the current price, or zero when no slot exists. Callers change prices
 * through EditSlot.setPrice and may move the shared date. write() then runs each slot's write
 * inside one Transaction, and every slot reads the outer session, kind, priceSlotStore and date.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class MultiGoodsPriceModel {

  private static final Logger logger = LoggerFactory.getLogger(MultiGoodsPriceModel.class);
  
  protected Session session;
  protected PriceSlot.PriceSlotDao priceSlotStore;
  protected PriceKind kind;
  protected EditSlot[] slots;
  protected EDate date;

  public MultiGoodsPriceModel(Session session, Long[] goodsIds, PriceKind kind) {
    if (logger.isTraceEnabled()) logger.trace("MultiGoodsPriceModel "+goodsIds.length+","+kind);
    this.session = session;
    this.kind = kind;
    priceSlotStore = session.getRelated(PriceSlot.class);

    // 商品IDとpriceSlotを対応させるマップを作成しておく
    Map<Long, PriceSlot> slotMap = priceSlotStore.findLatest(new HashSet(Arrays.asList(goodsIds)), kind);    

    // EditSlot[]を作成
    slots = new Converter<Long, EditSlot>(EditSlot.class) {
      @Override
      public EditSlot convert(Long goodsId) {
        // An id with no latest slot maps to null, so its EditSlot starts with price ZERO and no
        // record.
        return new EditSlot(goodsId, slotMap.get(goodsId));
      }
    }.toTypedArray(goodsIds);
    
    // This is the effective date used by every slot's write; setDate replaces it for all slots at
    // once.
    date = new EDate();
  }

  public EDate getDate() {
    return date;
  }

  public void setDate(EDate date) {
    this.date = date;
  }

  public int size() {
    return slots.length;
  }
  
  public EditSlot getSlot(int index) {
    return slots[index];
  }

  public String getTitle() {
    return null;
  }
  
  /**
   * writeが指定日付以降の履歴を消す商品があれば、その確認文を返す。なければnull。
   */
  public String getConfirmMessage() {
    int count = 0;
    for (EditSlot slot: slots) {
      if (slot.modified && slot.priceRecord != null && slot.priceRecord.prs_valid_date.compareTo(date) >= 0) count++;
    }
    if (count == 0) return null;
    return date + " 以降の価格履歴がある商品が " + count + " 件あります。\nそれらの履歴は削除されます。よろしいですか？";
  }

  public void write() {
    if (logger.isTraceEnabled()) logger.trace("write");
    Transaction savePt = session.setSavePoint();
    try {
      for (EditSlot slot: slots) {
        slot.write();
      }
      if (logger.isTraceEnabled()) logger.trace("before commit");
      savePt.commit();
    } finally {
      // rollback() in finally runs on every exit, so an exception from any slot write skips
      // commit() and still reaches rollback().
      savePt.rollback();
    }
    if (logger.isTraceEnabled()) logger.trace("end write");
  }

  /**
   * One goods id's price under edit. priceRecord is the latest stored slot, or the row this slot
   * last inserted, and modified is set only by setPrice.
   */
  public class EditSlot {
    
    Long goodsId;
    PriceSlot priceRecord;
    GsPrice price = GsPrice.ZERO;
    boolean modified;
    
    private EditSlot(Long goodsId, PriceSlot priceSlot) {
      this.goodsId = goodsId;
      this.priceRecord = priceSlot;
      if (priceSlot != null) this.price = priceSlot.prs_price;
    }
    
    public Goods getGoods() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      return goodsStore.findById(goodsId);
    }
    
    public String getValidDateText() {
      // A goods with no record gets empty text, and MIN_DATE marks the initial price that was
      // written without a chosen date.
      if (priceRecord == null) return "";
      if (priceRecord.prs_valid_date.equals(DefaultValues.MIN_DATE)) 
          return "初期値";
      return priceRecord.prs_valid_date.toString();
    }

    public GsPrice getPrice() {
      return price;
    }
    public void setPrice(GsPrice value) {
      price = value;
      modified = true;
    }

    public void write() {
      if (!modified) return;
      if (logger.isTraceEnabled()) logger.trace("EditSlot#write "+priceRecord);
      // The class id of kind limits the history deletion below to this price kind. For example,
      // stored rows valid from D1 and D2 with D1 < date <= D2 lose the D2 row and keep D1, so
      // older history survives and a row exactly at date is replaced.
      PriceClass priceClass = PriceClass.loadAList(session).findByPredef(kind);
      try {
        // Without an existing record, a zero price writes nothing; any other price becomes an
        // initial row at MIN_DATE rather than at the chosen date.
        if (priceRecord == null) {
          if (price.isZero()) {
            if (logger.isTraceEnabled()) logger.trace("do nothing");
            return;
          }
          
          priceRecord = priceSlotStore.newRecord();
          priceRecord.prs_goods_id = goodsId;
          priceRecord.prs_price = price;
          priceRecord.setKind(kind);
          priceRecord.prs_valid_date = DefaultValues.MIN_DATE;  // 初期値
          priceRecord.insert(null);
          if (logger.isTraceEnabled()) logger.trace("replace init");
          return;
        }
        
        // いまレコードが存在する
        
        // 指定日付以降の日付を持つ履歴をすべてdeleteする
        for (PriceSlot rec: priceSlotStore.getRecordsByQuery(null, 
            "select PRS.f_id from gs_price_slot PRS where prs_goods_id="+goodsId+
            " and prs_class_id="+priceClass.id+" and prs_valid_date>=?", new Object[] { date })) {
          if (logger.isTraceEnabled()) logger.trace("deleting after "+date+" ... "+rec.prs_valid_date);
          rec.delete((Object)null);
        }
        

        // priceRecord now points at the inserted row, so a later write of this slot takes the
        // existing-record path again.
        priceRecord = priceSlotStore.newRecord();
        priceRecord.prs_goods_id = goodsId;
        priceRecord.prs_price = price;
        priceRecord.setKind(kind);
        priceRecord.prs_valid_date = date;  // 指定日付
        priceRecord.insert(null);
        if (logger.isTraceEnabled()) logger.trace("record created");
        
      } catch (RuntimeException ex) {
        // Both catches only print to standard error and rethrow, so the outer write() still sees
        // the failure and skips commit.
        System.err.println("exception "+ex);
        throw ex;
      } catch (Error err) {
        System.err.println("error "+err);
        throw err;
      } finally {
        if (logger.isTraceEnabled()) logger.trace("end EditSlot#write");
      }
    }
  }
  
}
