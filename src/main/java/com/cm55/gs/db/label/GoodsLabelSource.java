/*
 * Exposes one goods record to label templates as string properties. Each getter fetches the goods
 * again through the session by id, because nothing is cached. Missing links, null dates and prices
 * that are not positive come back as empty strings, so a template prints a blank instead of
 * failing. Prices are looked up through the PriceSlot DAO for the current date on every call. The
 * nonplu head accessor is read once in the constructor and is shared by the nonplu code getter and
 * the nonplu price getter.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品ラベル源
 */
@BeanMarker
public class GoodsLabelSource {
  private static final Logger log = LoggerFactory.getLogger(GoodsLabelSource.class);

  /** セッション */
  private Session session;

  // 商品ID
  private Long goodsId;

  /** ナンプルアクセサ */
  private InstoreJan.NonpluHead nonpluHead;

  /**
   * コンストラクタ
   */
  public GoodsLabelSource(Session session, Long goodsId, Object fmMap) {
    this.session = session;
    this.goodsId = goodsId;

    // ナンプルアクセサ
    this.nonpluHead = InstoreJan.load(session).getNonpluHeadAccessor();
  }

  /**
   * 商品を取得する
   */
  public Goods getGoods() {
    // Every getter below goes through this method, so each property read is a separate session
    // lookup by goodsId.
    return (Goods) session.getById(goodsId);
  }

  /**
   * インストアJAN設定を取得する
   */
  public InstoreJan getInstoreJan() {
    return InstoreJan.load(session);
  }

  /**
   * 商品番号を取得する
   */
  public String getCodeStr() {
    // Concatenating with the empty string turns any code value into text; a null code would print
    // as "null".
    return "" + getGoods().gds_code;
  }

  /**
   * 登録日を取得する.
   */
  public String getRegisteredDateStr() {
    EDate registeredDate = getGoods().gds_registered_date;
    // A goods record without a registered date yields an empty string rather than an exception.
    if (registeredDate == null) return "";
    return registeredDate.toString();
  }

  /**
   * 品名を取得する
   */
  public String getName() {
    return getGoods().gds_name;
  }

  /**
   * 読みを取得する
   */
  public String getYomi() {
    return getGoods().gds_yomi;
  }

  /**
   * 規格を取得する
   */
  public String getSpec() {
    return getGoods().gds_spec;
  }

  /**
   * 品名＋規格を取得する
   */
  public String getNameSpec() {
    return getGoods().getFullName();
  }

  /**
   * メーカー名を取得する
   */
  public String getMakerName() {
    return getGoods().getMakerName();
  }

  /**
   * 主たる供給元を取得する
   */
  public String getMainSupplierName() {
    return getGoods().getMainSupplierName();
  }

  /**
   * 供給元の商品コードを取得する
   */
  public String getMainSupplierCode() {
    Supplier supplier = getGoods().getMainSupplier();
    // Without a main supplier there is no purchase price record to consult, so the result is
    // empty.
    if (supplier == null) return "";
    PurchasePrice.PurchasePriceStore infoStore = (PurchasePrice.PurchasePriceStore) session.getRelated(PurchasePrice.class);
    // The supplier's own code for this goods is found by the pair of supplier id and goods id; if
    // no record exists, the result is empty.
    PurchasePrice info = infoStore.findRecord(supplier.f_id, goodsId);
    if (info == null) return "";
    return info.pcp_goods_code;
  }

  /**
   * JANコードを取得する
   */
  public String getJanCode() {
    return getGoods().getJanString();
  }

  /**
   * JANまたはストアコードを取得する
   */
  public String getJanOrInstore() {
    return getGoods().getJanOrInstoreCode(false);
  }

  /**
   * ストアコードを取得する
   */
  public String getInstoreCode() {
    String jan = getGoods().getInstoreCode();
    // A missing in-store code is shown as the fixed placeholder "----", not as the empty string
    // used elsewhere.
    if (jan == null) jan = "----";
    return jan;
  }

  /**
   * ナンプルコードを取得する
   */
  public String getNonpluCode() {
    if (log.isTraceEnabled()) log.trace("getNonpluCode");
    // This returns empty when the accessor is absent or invalid. Otherwise it builds a JAN string
    // from the accessor's maximum code and maximum price.
    if (nonpluHead == null || (!nonpluHead.isValid())) return "";
    return nonpluHead.codePriceToJan(nonpluHead.getMaxCode(), nonpluHead.getMaxPrice());
  }

  /**
   * 商品グループ名を取得する.
   */
  public String getGroupName() {
    GoodsGroup group = getGoods().getGoodsGroup();
    if (group == null) return "";
    return group.ggr_name;
  }

  /**
   * メーカー希望価格
   */
  public String getMakerPriceTaxedStr() {
    PriceSlot.PriceSlotDao priceDao = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    // The maker price valid today is read; a zero or negative value prints as empty.
    GsPrice price = priceDao.valueOfKind(getGoods(), PriceKind.Maker, new EDate()).getTotal();
    if (price.isPositive()) return price.toString();
    else return "";
  }

  /**
   * 本体価格税込
   */
  public String getDisplayPriceTaxedStr() {
    PriceSlot.PriceSlotDao priceDao = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    GsPrice price = priceDao.valueOfKind(getGoods(), PriceKind.Display, new EDate()).getTotal();
    if (price.isPositive()) return price.toString();
    else return "";
  }

  /**
   * 売価税込
   */
  public String getSellingPriceTaxedStr() {
    PriceSlot.PriceSlotDao priceDao = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    GsPrice price = priceDao.valueOfKind(getGoods(), PriceKind.Selling, new EDate()).getTotal();
    if (price.isPositive()) return price.toString();
    else return "";
  }

  /**
   * 値下げ価格（符号化したもの）
   */
  public String getDiscountPriceTaxedEncodedStr() {
    PriceSlot.PriceSlotDao priceDao = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    GsPrice discount = priceDao.valueOfKind(getGoods(), PriceKind.Discount, new EDate()).getTotal();
    // Only a positive discount is encoded, using the price-letter accessor of a freshly loaded
    // InstoreJan.
    if (discount.isPositive()) {
      InstoreJan instoreJan = getInstoreJan();
      return instoreJan.getPriceLettersAccessor().mapPrice(discount);
    }
    return "";
  }

  /**
   * ナンプル価格.ナンプルを使っているときのみ.
   */
  public String getNonpluPriceStr() {
    if (nonpluHead == null || (!nonpluHead.isValid())) return "";
    // This is shown only when the nonplu accessor is valid; the maximum price is wrapped in
    // GsMoney for formatting.
    return new GsMoney(nonpluHead.getMaxPrice()).toString();
  }


  /**
   * Looks up the definition of user column number 1 to 5 for the Goods table and returns this
   * goods' value as a string. A missing definition or a null value gives an empty string.
   */
  private String getUserColumn(int number) {
    UserColDefTable.UserColumnDefStore store = (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
    UserColDefTable colDef = store.findByTableAndNumber(Goods.class, number);
    if (colDef == null) return "";

    Object v = colDef.getValueForTarget(goodsId);
    if (v == null) return "";
    return "" + v;
  }

  /**
   * ユーザ列1
   */
  public String getUser1() {
    return getUserColumn(1);
  }

  /**
   * ユーザ列2
   */
  public String getUser2() {
    return getUserColumn(2);
  }

  /**
   * ユーザ列3
   */
  public String getUser3() {
    return getUserColumn(3);
  }

  /**
   * ユーザ列4
   */
  public String getUser4() {
    return getUserColumn(4);
  }

  /**
   * ユーザ列5
   */
  public String getUser5() {
    return getUserColumn(5);
  }

  /**
   * ナンプル残個数。常に空文字列を返す。
   */
  public String getNonpluQuantityStr() {
    return "";
  }
}
