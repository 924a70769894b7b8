/*
 * Holds an editable, date-sorted table of one goods' price slots. The constructor groups every
 * PriceSlot of the goods by valid date into PriceRow objects, each with one PriceCell slot per
 * PriceKind. Callers use an outer index that skips the first pastCount rows when includePast is
 * true. Price lookups fall back to earlier rows for any kind a row leaves at zero. Edits stay in
 * memory until write(), which deletes the slots of removed rows and then saves every visible row's
 * cells inside one transaction. Tax-inclusive values come from GsConsumptionTax and the trade
 * setting's rounding.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PriceModel {

  //------------------------------------------------------------------------

  public class PriceRow implements Comparable<PriceRow> {

    private EDate date;

    private PriceCell [] cells;
  
    private PriceRow(EDate ptrDate) {
      this.date = ptrDate;
      // One cell position per PriceKind, indexed by ordinal. A position stays null until a slot is
      // loaded or getCell is asked for that kind.
      cells = new PriceCell[PriceKind.length()];
    }
  
    private void addSlot(PriceSlot slot) {
      // Each row accepts at most one slot per kind, and only slots with the row's own date. The
      // asserts check both rules when assertions are enabled.
      int i = slot.getKind().ordinal();
      assert slot.prs_valid_date.equals(date);
      assert cells[i] == null;
      cells[i] = new PriceCell(this, slot);
    }
  
    public EDate getDate() {
      return date;
    }
  
    public boolean hasPrice(PriceKind k) {
      PriceCell c = cells[k.ordinal()];
      if (c == null) return false;
      // An existing cell that holds a zero price counts as having no price.
      return c.price.isNonZero();
    }
  
    public PriceCell getCell(PriceKind k) {
      PriceCell c = cells[k.ordinal()];
      // The cell is created on demand with a zero price. A lookup can therefore add cells that
      // write() later skips, because saveTo ignores zero prices that have no slot.
      if (c == null) c = cells[k.ordinal()] = new PriceCell(this, k);
      return c;
    }
    
    /**
     * 日付を比較する
     */
    @Override
    public int compareTo(PriceRow that) {
      return date.compareTo(that.date);
    }
    
    /**
     * この行に関するレコードを削除する。
     */
    protected void remove() {
      // Only cells that exist are visited. Cells without a slot do nothing in PriceCell.remove.
      for (PriceCell c: cells) {
        if (c != null) c.remove();
      }
    }
  
    /**
     * 関連するレコードに書き込む。
     * すでに同じ価格がDBに登録されていれば、書き込みは行わない。
     */
    protected void write() {
      for (PriceCell c: cells) {
        if (c != null) c.saveTo(date);
      }
    }  
  }
  
  //------------------------------------------------------------------------
 
  private static final Logger log = LoggerFactory.getLogger(PriceModel.class);

  private Session session;

  private Goods goods;
  
  /**
   * Rows in ascending date order. addRow keeps this order when inserting, and the index math in
   * the outer/inner conversions depends on it.
   */
  private ArrayList<PriceRow> visibleRows;

  /**
   * 削除された行
   */
  private ArrayList<PriceRow> removedRows;

  /**
   * 価格スロットアクセスラッパ
   */
  private PriceSlotDao slotStore;
  
  /** 取引設定 */
  private GsCustTradeSetting tradeSetting;
  
  /** 消費税情報 */
  private GsConsumptionTax consumptionTax;
  
  /** 過去の項目数 */
  private int pastCount;
 
  /** 未来のみを表示するかどうか */
  private boolean includePast;
  
  /** 本日の日付 */
  private EDate today;
  
  /**
   * コンストラクタ
   * @param goods 商品
   */
  public PriceModel(Goods goods) {
    
    includePast = true;
    today = new EDate();

    if (log.isTraceEnabled()) log.trace("PriceEditModel " + goods.f_id +"," + goods.getFullName());
    this.goods = goods;

    session = goods.getSession();
    tradeSetting = GsCustTradeSetting.load(session);
    slotStore = (PriceSlotDao) session.getRelated(PriceSlot.class);
   
    // 商品の全プライススロットを読み込み、日付をキーとしたマップとする。
    Map<EDate, PriceRow> dateToRow = new HashMap<EDate, PriceRow>();   
    // A goods id with no slots yields an empty table. Rows are then sorted by date through
    // PriceRow.compareTo.
    PriceSlot [] recs = slotStore.getWhere(null, "prs_goods_id=" + goods.f_id);
    if (log.isTraceEnabled()) log.trace("GsPriceSlot " + recs.length);
    for (PriceSlot slot: recs) {
      PriceRow row = dateToRow.get(slot.prs_valid_date);
      if (row == null) {
        row = new PriceRow(slot.prs_valid_date);
        dateToRow.put(slot.prs_valid_date, row);
      }
      row.addSlot(slot);
    }
    PriceRow[] rows = dateToRow.values().toArray(new PriceRow[0]);
    Arrays.sort(rows);
    visibleRows = new ArrayList<PriceRow>(Arrays.asList(rows));
    removedRows = new ArrayList<PriceRow>();

    // 税金設定を読み込む
    consumptionTax = GsConsumptionTax.loadFromSession(session);
   
    // pastCountを作成
    pastCount = 0;
    for (PriceRow row: rows) {
      if (today.compareTo(row.date) <= 0) break;
      pastCount++;
    }
    if (pastCount>0) pastCount--;
    if (log.isTraceEnabled()) log.trace("rowList:" + visibleRows.size() + ", pastCount:" + pastCount);
  }
  
  /**
   * 過去の項目を表示しないかどうかを設定する。trueの場合、直近のものを除く過去の項目は表示されない。
   * @param value 表示しないかどうか
   */
  public void setIncludePast(boolean value) {
    // Only the offset used when converting indexes changes. No rows are reloaded.
    if  (includePast == value) return;
    includePast = value;
  }
  
  public boolean isIncludePast() {
    return includePast;
  }
  
  public int getRowCount() {
    int count = visibleRows.size();
    // With includePast true, the first pastCount rows are hidden from the count. For example, 3
    // rows with pastCount 1 report 2.
    if (includePast) count -= pastCount;
    if (log.isTraceEnabled()) log.trace("rowCount:" + count);
    return count;
  }
  
  public PriceRow getRow(int outerInd) {
    // Outer-to-inner conversion: add pastCount when includePast is true.
    int innerInd = outerInd + (includePast ? pastCount : 0);
    return visibleRows.get(innerInd);
  }
  
  /**
   * この商品の価格に行を追加する。同じ日付があれば追加しない。
   * @param date　行を追加する日付
   * @return 追加した行の(ユーザー側)インデックス。同じ日付があれば-1
   */
  public int addRow(EDate date) {
    if (log.isTraceEnabled()) log.trace("addRow " + date);
    // Finds the first row dated later than date and inserts before it, or at the end. An equal
    // date returns -1 and nothing is added.
    int ip = 0;
    for (; ip < visibleRows.size(); ip++) {
      PriceRow row = visibleRows.get(ip);
      int r = row.date.compareTo(date);
      if (r == 0) return -1;
      if (r >=0) break;
    }
    PriceRow row = new PriceRow(date);
    visibleRows.add(ip, row);
    // The returned outer index can be negative when the new row lands among the hidden past rows.
    return ip - (includePast ? pastCount : 0);
  }
  
  /**
   * インデックスを指定して行を削除する。これはデータ上の行に過ぎず、実際にDBに登録されるわけではない。
   * また、removedRowsに行を保持する。
   */
  public void removeRow(int index) {
    int ip = index + (includePast ? pastCount : 0);
    PriceRow row = visibleRows.get(ip);
    // The assert checks, with assertions enabled, that only rows dated today or later are removed.
    assert row.getDate().compareTo(new EDate()) >= 0;
    
    // The row is kept in removedRows so that write() can delete its stored slots.
    removedRows.add(visibleRows.remove(ip));
  }
  
 
  /**
   * インデックス(外部)と価格種類指定による値価格を取得する。
   * @param outerIndex インデックス(外部)
   * @param kind 価格種類
   * @return Value値
   */
  public Price getPriceValue(int outerIndex, PriceKind kind) {

    // 外部、内部インデックスの相互変換
    int i = outerIndex + (includePast ? pastCount : 0);

    // 指定行から逆順にさかのぼり、指定した種類の価格があればそれを返す。
    for (; i >=0; i--) {
      PriceCell cell = visibleRows.get(i).getCell(kind);
      if (cell.price.isNonZero()) {
        return cell.toValue();
      }
    }
    
    // なかったら0円
    return new Price();
  }
  
  /**
   * 指定したインデックス(外部)における商品の「粗利」率を取得する。
   * 販売価格が0なら0とする
   */
  public float getGrossProfitRate(int outerIndex) {
    // Cost is the body of StdPurchase plus Carfare, each found through the backward lookup. The
    // rate is (selling − cost) × 100 / selling. For example, selling 1000, purchase 700 and
    // carfare 50 give (1000 − 750) × 100 / 1000 = 25.0. A zero selling price returns 0 before
    // dividing.
    GsPrice cost = getPriceValue(outerIndex, PriceKind.StdPurchase).getBody().add(getPriceValue(outerIndex, PriceKind.Carfare).getBody());
    GsPrice value = getPriceValue(outerIndex, PriceKind.Selling).getBody();
    if (value.isZero()) return 0.0f;
    float result = value.subtract(cost).mulDiv(100.0f,value).toFloat();
    if (log.isTraceEnabled()) log.trace(
        "getGrossprofitRate " + outerIndex + "," + value + "," + cost + "," + result);
    return result;
  }
  
  public float getGrossProfitRateAt(EDate date) {
    // A date before every row yields 0. Otherwise the row in effect on that date is converted to
    // an outer index.
    int ranumInner = findRowIndex(date);
    if (ranumInner < 0) return 0;
    int ranumOuter = ranumInner - (includePast ? pastCount : 0);
    return getGrossProfitRate(ranumOuter);
  }

  /**
   * 指定した日付におけるPriceValueを取得する。該当日付に値がなければ、それより過去をさかのぼり、
   * その種類の値を持つ最新の値を返す。
   * @param date 日付
   * @param kind 種類
   * @return 値
   */
  public Price getPriceAt(EDate date, PriceKind kind) {
    
    // 該当する行が無ければ、Valueは0
    int ranumInner = findRowIndex(date);
    if (ranumInner < 0) return new Price();

    // 外部、内部インデックスの相互変換
    int ranumOuter = ranumInner - (includePast ? pastCount : 0);

    // その種類の値を取得
    return getPriceValue(ranumOuter, kind);
  }
  
  /**
   * 指定した日付にもっとも近い過去のインデックスを取得する。なければ-1
   * @param date 日付
   * @return インデックス
   */
  private int findRowIndex(EDate date) {
    // Scans from the newest row down, returning the last row whose date is on or before the given
    // date. For example, with rows on the 1st and 10th, the 5th gives index 0 and the 10th gives
    // index 1. An empty list or an earlier date gives -1.
    for (int i = visibleRows.size()-1; i >= 0; i--) {
      PriceRow row = visibleRows.get(i);
      if (date.compareTo(row.date) >= 0) return i;
    }
    return -1;
  }

  /**
   * DBに書き出す。
   */
  public void write() {
    
    // トランザクションを取得
    Transaction savePt = session.setSavePoint();
    
    // Removed rows are cleared before visible rows are written. The finally block calls rollback
    // on every exit, so an exception from remove or write reaches rollback without commit.
    try {
      
      // 既に消された行のレコードを消す。
      for (PriceRow row: removedRows) {
        row.remove();
      }
      
      // 全行に関し書き込む。
      for (PriceRow row: visibleRows) {
        row.write();
      }
      
      savePt.commit();
      
    } finally {
      
      savePt.rollback();
    }
  }
  
  //------------------------------------------------------------------------

  /**
   * セルに関するモデル。価格一つを意味する。対応する価格スロットがまだ無い場合、slotはnullとなる。
   * 書き込み時に価格が0であれば、スロットは作成されないか、削除される。
   */
  public class PriceCell {
    
    /** 行 */
    protected PriceRow row;
    
    /** セル種類 */
    protected PriceKind kind;
    
    /** 対応する価格スロット。まだ無い場合にはnull */
    protected PriceSlot slot;
    
    /** スロットに含まれる価格 */
    protected GsPrice price = GsPrice.ZERO;
    
    private PriceCell(PriceRow row, PriceKind kind) {
      this.row = row;
      this.kind = kind;
    }
    
    private PriceCell(PriceRow row, PriceSlot rec) { 
      this.row = row;
      this.slot = rec;
      this.kind = rec.getKind();
      this.price = rec.prs_price;
    }
    
    /**
     * 価格を取得する。これは、Valueオブジェクトであり、単純な価格ではなく、
     * 対応する税込み価格も取得することができる。
     * @return 税込み価格と価格
     */
    public Price toValue() {
      
      // 税込み価格を取得
      GsPrice total;
      // Goods flagged gds_frac_selling use priceWithTax. All others use getTaxed with the trade
      // setting's tax rounding. In both cases the tax rate comes from the row's date, and the
      // pre-tax price is kept as the second part of the Price.
      if (goods.gds_frac_selling) {
        total = consumptionTax.priceWithTax(row.date, price);
      } else {
        total = consumptionTax.getTaxed(row.date, price, tradeSetting.getTaxRound()).toPrice();
      }
      return new Price(total, price);
    }
    
    /**
     * 価格を設定する。taxedがtrueの場合、新しい価格は税込みとみなし、行の日付の消費税を差し引く。
     * @param taxed 新しい価格が税込みか否か
     * @param newPrice 新しい価格
     */
    public void setPrice(boolean taxed, GsPrice newPrice) {

      // A tax-inclusive input has the tax for the row's date extracted and subtracted, so price
      // always holds the pre-tax amount.
      price = newPrice;
      if (!taxed) return;
      
      // 税込みの場合、消費税を引く
      price = price.subtract(GsConsumptionTax.extractTaxOf(session, row.date, newPrice));
    }

    /**
     * この価格セルに対応する価格スロットを削除する。
     */
    protected void remove() {
      if (slot == null) return;
      // The slot is cleared through the same setPriceClass(null) call that saveTo uses for a zero
      // price.
      slot.setPriceClass((PriceClass) null);
    }
    
    /**
     * 対応する価格スロットに書き込む。価格が0であればスロットを作成しないか削除し、
     * 既に同じ価格であれば何もしない。
     */
    protected void saveTo(EDate newDate) {
      // A cell without a slot gets a new slot only when its price is nonzero. An existing slot is
      // cleared on zero, and is left untouched when its stored price has the same significant
      // value. Only then is the price stored and the slot written.
      if (slot == null) {
        if (price.isZero()) return;
        
        slot = slotStore.create();
        slot.prs_goods_id = goods.f_id;
        slot.prs_valid_date = newDate;
        slot.setKind(kind);
      } else {
        assert slot.prs_valid_date.equals(newDate);
        if (price.isZero()) {
          slot.setPriceClass((PriceClass) null);
          return;
        }
        if (slot.prs_price.hasSameSignificant(price)) return;
      }
      slot.prs_price = price;
      
      slot.write(null);
    }
  }
  

}
