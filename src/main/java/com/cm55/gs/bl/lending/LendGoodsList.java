/*
 * Holds the editable list of goods that can be lent, together with the individual copies of each
 * goods. The constructor loads one slot for every goods id that has at least one gs_lend_indiv
 * row. Each slot loads its individuals on first use and then keeps that list in step with inserts
 * and deletes. The slot and item classes store only ids and fetch their records from the session
 * on every call.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

public class LendGoodsList {
  private static final Logger log = LoggerFactory.getLogger(LendGoodsList.class);
  private Session session;
  /** 中身 */
  private List<LendGoodsEntry> goodsSlots;

  public LendGoodsList(Session session) {
    this.session = session;
    // Grouping by ldi_goods_id yields each goods id once, in whatever order the database returns.
    goodsSlots = new Converter<Long, LendGoodsEntry>(LendGoodsEntry.class) {
      @Override
      public LendGoodsEntry convert(Long id) {
        return new LendGoodsEntry(id);
      }
    }.toArrayList(session.queryArray(Long.class, 
      "select ldi_goods_id from gs_lend_indiv group by ldi_goods_id"));    
  }

  /**
   * 指定のGoodsが何行目にあるかを返す
   * @param goodsId
   * @return 0オリジン。なければ-1
   */
  public int findRow(Long goodsId) {
    int index = 0;
    for (LendGoodsEntry slot: goodsSlots) {
      // The comparison runs on the slot's id, so a null argument gives -1 rather than an
      // exception.
      if (slot.goodsId.equals(goodsId)) return index;
      index++;
    }
    return -1;
  }
  
  /**
   * 貸出品を追加する
   */
  public void add(Goods record) {
    // Nothing is written here; until addIndivs inserts a row for this goods, a newly built list
    // will not show it again.
    goodsSlots.add(new LendGoodsEntry(record.f_id));    
  }

  /**
   * 指定の行を削除する
   * @param row 行番号
   */
  public void removeAt(int row) {
    // The slot's own remove runs first, while the row index still points at it.
    goodsSlots.get(row).remove();
    goodsSlots.remove(row);
  }

  public int size() {
    return goodsSlots.size();
  }
  
  public LendGoodsEntry getEntry(int row) {
    return goodsSlots.get(row);
  }

  /**
   * 貸出可能商品のスロット。
   */
  public class LendGoodsEntry {
    /**
     * GoodsId
     */
    private Long goodsId;

    /**
     * Indivのリスト。個別商品全体（貸出済、未貸出を含む。）
     * 遅延ロード。
     */
    private List<LendGoodsSlot> indivs;

    private LendGoodsEntry(Long goodsId) {
      this.goodsId = goodsId;
    }

    public Goods getGoods() {
      return session.getById(goodsId);
    }

    public int getCount() {
      ensureLoaded();
      return indivs.size();
    }

    public LendGoodsSlot getSlot(int row) {
      ensureLoaded();
      return indivs.get(row);
    }

    public int findIndivRow(Long indivId) {
      ensureLoaded();
      for (int row = 0; row < indivs.size(); row++) {
        if (indivs.get(row).individualId.equals(indivId)) return row;
      }
      return -1;
    }
    
    public Long[] indivIds() {
      ensureLoaded();
      return new Converter<LendGoodsSlot, Long>(Long.class) {
        @Override
        public Long convert(LendGoodsSlot slot) {
          return slot.individualId;
        }
      }.convertArray(indivs);
    }

    /**
     * これを削除する。Goods、Indivsは削除しない
     */
    public void remove() {
      ensureLoaded();
      Transaction savept = session.setSavePoint();
      try {
        savept.commit();
      } finally {
        savept.rollback();
      }
    }

    public void addIndivs(int count) {
      ensureLoaded();
      LendIndiv.LendIndivMapper store = session.getRelated(LendIndiv.class);
      // Each new record is inserted before its f_id is read for the slot; a count of zero or less
      // adds nothing.
      for (int i=0; i<count; i++) {
        LendIndiv rec = store.create();
        rec.ldi_goods_id = goodsId;
        rec.ldi_registered_date = new EDate();
        rec.insert(null);
        indivs.add(new LendGoodsSlot(rec.f_id));
      }
    }

    public void removeIndiv(int row) {
      ensureLoaded();
      LendIndiv rec = getSlot(row).getLendIndiv();
      // The database row is deleted before the list entry is removed, so the row index still
      // refers to the same item.
      rec.delete(null);
      indivs.remove(row);
    }

    public void dispose(int row) {
      ensureLoaded();
      // Disposal only stamps ldi_disposed_date, so the item keeps its row here, while
      // LendHistoryList leaves out histories of disposed items.
      getSlot(row).dispose();
    }


    private void ensureLoaded() {
      if (indivs != null) return;
      // Loads every individual of this goods, including lent and disposed ones, in the order the
      // query returns them.
      indivs = new Converter<Long, LendGoodsSlot>(LendGoodsSlot.class) {
        @Override
        public LendGoodsSlot convert(Long id) {
          return new LendGoodsSlot(id);
        }
      }.toArrayList(
        session.queryArray(Long.class, "select f_id from gs_lend_indiv where ldi_goods_id=" + goodsId));
    }

  }

  public class LendGoodsSlot {
    private Long individualId;

    private LendGoodsSlot(Long individualId) {
      this.individualId = individualId;
    }

    private void dispose() {
      LendIndiv rec = getLendIndiv();
      rec.ldi_disposed_date = new EDate();
      rec.write(null);
    }
    
    public LendIndiv getLendIndiv() {
      // Fetched on every call, so callers see the session's current record rather than a copy held
      // by this item.
      return session.getById(individualId);
    }

    public Goods getGoods() {
      return getLendIndiv().getGoods();
    }
  }

}
