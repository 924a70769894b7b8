/*
 * Maps the purchase price record kept once per goods and supplier pair, enforced by the unique
 * key. That record holds the supplier's own code for the goods and a serialized price list.
 * getPriceList deserializes the byte column on first use and caches the result in a transient
 * field. The store's insert and update call flush first, so edits to that cached list are written
 * back into the byte column before the row is saved. The store also looks records up by supplier
 * and goods or by the supplier's code, and returns a dated price that falls back to GsPrice.ZERO.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.price.PriceList;
import com.cm55.gs.db.price.PriceSlot;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品の仕入れ価格。
 * 商品と仕入先ごとに一件のレコードを持つ。
 */
@Table2(
  name="gs_purchase_price",
  store=PurchasePrice.PurchasePriceStore.class,
  prefix="pcp",
  uniqueKeys="0:pcp_goods_id,pcp_supplier_id" // 商品、仕入れ先で規定されるレコードは唯一
)
public class PurchasePrice extends Record {

  private static final Logger log = LoggerFactory.getLogger(PurchasePrice.class);

  @Column(comment="商品ID", ref=Goods.class)
  public Long pcp_goods_id;

  @Column(comment="仕入先ID", ref=Supplier.class)
  public Long pcp_supplier_id;

  /** 仕入先における商品コード */
  @Column(comment="仕入先で使われる商品コード", size=30)
  public String pcp_goods_code="";

  @Column(comment="仕入価格", nullable=true)
  public byte[] pcp_purchase_price;

  /**
   * Cache filled by getPriceList; it is not a column, and flush copies it back into
   * pcp_purchase_price.
   */
  protected transient PriceList priceList;

  /**
   * 整数型か文字列型かを自動的に判断した、商品コードを返す。
   * つまり、結果はLong, Integerのいずれかかあるいは文字列型になる。
   */
  public Object getGoodsKey() {
    // An empty code yields the empty string, not a number.
    if (pcp_goods_code.length() == 0) return "";
    try {
      int kI = Integer.parseInt(pcp_goods_code);
      // The round-trip check keeps codes whose text differs from the parsed number as strings:
      // "0123" parses to 123, but "123" is not "0123".
      if ((""+kI).equals(pcp_goods_code)) return kI; // コード表記が一緒ならばこれを返す
    } catch (Exception ignored) {
    }

    try {
      // Reached for codes beyond int range, e.g. "5000000000", where Integer.parseInt throws; the
      // Long parse returns 5000000000L.
      long kL = Long.parseLong(pcp_goods_code);
      if ((""+kL).equals(pcp_goods_code)) return kL;
    } catch (Exception ignored) {
    }

    return pcp_goods_code;
  }

  /* 価格テーブルを得る */
  public PriceList getPriceList() {
    // Later calls reuse the same instance, so changes made to it survive until flush.
    if (priceList != null) return priceList;
    if (pcp_purchase_price != null) priceList = (PriceList) ByteCodec.deserialize(pcp_purchase_price);
    // A missing or null-decoding column gives an empty list, so this method never returns null.
    if (priceList == null) priceList = new PriceList();
    return priceList;
  }

  protected void flush() {
    // The byte column is rewritten only if getPriceList was called on this record; otherwise it is
    // left as loaded.
    if (priceList != null) pcp_purchase_price = MapCodec.serializeToBytes(priceList);
  }

  static public class PurchasePriceStore extends Store<PurchasePrice> {

    public PurchasePriceStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public void deleteByGoods(Object sender, Long goodsId) {
      // Deletes this goods' records for every supplier, one record at a time.
      for (PurchasePrice purchasePrice:getWhere(null, "pcp_goods_id="+goodsId)) {
        purchasePrice.delete(sender);
      }
    }

    /** 商品と仕入れ先から商品コードを得る */
    public String getGoodsCode(Long supplierId, Long goodsId){
      PurchasePrice info = findRecord(supplierId, goodsId);
      // A missing record gives the empty string, never null.
      if (info == null) return "";
      return info.pcp_goods_code;
    }

    /** 商品と仕入れ先から商品コードを得る */
    public Object getGoodsValue(Long supplierId, Long goodsId){
      PurchasePrice info = findRecord(supplierId, goodsId);
      // Yields "" when no record exists, otherwise an Integer, Long or String from getGoodsKey.
      if (info == null) return "";
      return info.getGoodsKey();
    }

    public PurchasePrice[] getByGoodsCode(Long supplierId, String suppCode) {
      if (log.isTraceEnabled()) log.trace("getByGoodsCode "+supplierId+" ["+suppCode+"]");
      // The supplier's code is bound as a parameter. Several records can match, because uniqueness
      // covers goods and supplier, not this code.
      PurchasePrice[] recs = queryRecords(null,
        "pcp_supplier_id="+supplierId+" and pcp_goods_code=?",
        new Object[]{suppCode}
      );
      if (log.isTraceEnabled()) log.trace(" ... "+recs.length);
      return recs;
    }

    public PurchasePrice findRecord(Long supplier_id, Long goods_id) {
      return findOne(
        "pcp_supplier_id="+supplier_id+" and pcp_goods_id="+goods_id
      );
    }

    public PurchasePrice findOrCreate(Long supplier_id, Long goods_id) {
      PurchasePrice rec = findOne(
        "pcp_supplier_id="+supplier_id+" and pcp_goods_id="+goods_id
      );
      if (rec != null) return rec;

      // A new record starts with an empty goods code and no price bytes, and it is written at once
      // so that later lookups find it.
      rec = create();
      rec.pcp_supplier_id = supplier_id;
      rec.pcp_goods_id = goods_id;
      rec.write(null);
      return rec;
    }

    @Override
    public int update(Object sender, PurchasePrice record) {
      // Serializes the cached price list into the column before the row is saved.
      record.flush();
      return super.update(sender, record);
    }

    @Override
    public boolean insert(Object sender, PurchasePrice row) {
      row.flush();
      return super.insert(sender, row);
    }

    public GsPrice getPrice(Long supplier_id, EDate date,Long goods_id) {
      PurchasePrice rec = findOne(
        "pcp_goods_id="+goods_id+" and pcp_supplier_id="+supplier_id
      );
      // No record means a zero price, not null.
      if (rec == null) return GsPrice.ZERO;

      PriceList list = rec.getPriceList();
      PriceSlot slot=list.getSlot(date);
      // A date not covered by any slot also yields zero.
      if (slot != null) return slot.price;
      return GsPrice.ZERO;
    }
  }


}
