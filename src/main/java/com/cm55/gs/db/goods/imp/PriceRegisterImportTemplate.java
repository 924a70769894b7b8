/*
 * Import template for bulk price registration that reads price columns and turns them into a
 * PriceSetting, which is checked before use. buildSetting walks every virtual column, keeps the
 * PriceSeq functions in column order, and wraps each one in a PriceDateSlot whose date, tax flag
 * and price classes start empty. Once those are filled in, PriceSetting.getError checks each slot
 * and rejects two slots that set the same price class on the same date. getPriceClasses and
 * getPriceClassTaxes then summarise which price classes the import covers.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.Persistent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 価格一括インポートテンプレート
 *
 */
@Persistent
public class PriceRegisterImportTemplate extends GoodsImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(PriceRegisterImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return GoodsColumnFunc.priceColumns(ctx);
  }

  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new PriceRegisterImportTemplate();
    }
  }
  
  // ====================================================================
  //   価格VirtualColumnの配列に変換する
  // ====================================================================
  
  private ColumnFunc[] collectPriceSeqFuncs() {
    // Scans columns in index order, and within each column its functions in array order, so the
    // result follows the column layout. Columns without a PriceSeq add nothing, and an empty array
    // comes back if there are none at all.
    List<ColumnFunc> list = new ArrayList<>();
    int count = getColumnCount();
    for (int vIndex = 0; vIndex < count; vIndex++) {
      VirtualColumn vColumn = getColumn(vIndex);
      for (ColumnFunc func: vColumn.getFuncArray()) {
        if (func instanceof GoodsColumnFunc.PriceSeq) list.add(func);
      }
    }
    return list.toArray(new ColumnFunc[0]);
  }
  
  // ====================================================================
  //   価格設定を構築する
  // ====================================================================

  public PriceSetting buildSetting() {
    // The common date stays null until setDate is called.
    PriceSetting setting = new PriceSetting();
    // Creates one slot per PriceSeq function, in the same order. The cast holds because
    // collectPriceSeqFuncs returns only PriceSeq instances.
    setting.slots = new Converter<ColumnFunc, PriceDateSlot>(PriceDateSlot.class) {
      @Override
      public PriceDateSlot convert(ColumnFunc s)  {
        return new PriceDateSlot((GoodsColumnFunc.PriceSeq)s);
      }
    }.toTypedArray(collectPriceSeqFuncs());
    return setting;
  }
  
  // ====================================================================
  //   価格スロット
  // ====================================================================
  
  /**
   * 価格スロット
   * 他のカラムとの結合を経たのち使用される、価格カラムの設定情報
   */
  public static class PriceDateSlot {
    
    /** 対応する価格設定 */
    public GoodsColumnFunc.PriceSeq priceSeq;
    
    /** スロットの日付 */
    public EDate date;
    
    /** 税込かどうか */
    public Boolean taxIncluded;
    
    /** スロットが対象とする価格種類 */
    public Set<PriceClass> priceClasses = new HashSet<>();

    /**
     * Only the price column is known at construction. date, taxIncluded and priceClasses must be
     * filled in before getError returns null for this slot.
     */
    public PriceDateSlot(GoodsColumnFunc.PriceSeq price) {
      this.priceSeq = price;
    }
    
    /**
     * Returns the first missing setting, checked in the order date, tax type, price classes, or
     * null when all three are present.
     */
    private String getError() {
      if (date == null) return "日付が設定されていない列があります";
      if (taxIncluded == null) return "税種別が設定されていない列があります";
      if (priceClasses.size() == 0) return "価格種類指定が一つも無い列があります";
      return null;
    }
    
    /**
     * Debug text with the sequence number, date, tax flag and class names. The class order follows
     * the HashSet and is not fixed.
     */
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("priceSeq:"+priceSeq.getNumber()+", date:"+date+", taxIncldued:"+taxIncluded+", classSet:");
      for (PriceClass priceClass: priceClasses) buf.append(priceClass.name+" ");
      return buf.toString();
    }
  }
  
  // ====================================================================
  //    価格スロットリスト
  // ====================================================================

  /**
   * 価格設定
   * <br>インポートカラムにより設定された価格情報。検証されていないので不整合が含まれる可能性がある。
   */
  public static class PriceSetting {
    
    /** 価格関連リスト */
    private PriceDateSlot[] slots;
    
    /** 共通日付 */
    private EDate date;
    
    /**
     * 価格関連リストを返す
     * @return 価格関連リスト
     */
    public PriceDateSlot[] getSlots() {
      // Null unless the setting came from buildSetting, the only place slots is assigned.
      return slots;
    }
    
    public void setDate(EDate date) {
      this.date = date;
    }
    
    public EDate getDate() {
      return date;
    }
    
    /**
     * 含まれている価格種類セットを返す
     * @return 含まれている {@link PriceClass}のSet
     */
    public Set<PriceClass> getPriceClasses() {
      // Union of the price classes of all slots. A class named by several slots appears once.
      Set<PriceClass> set = new HashSet<>();
      for (PriceDateSlot priceDateSlot: slots) {
        set.addAll(priceDateSlot.priceClasses);
      }
      return set;
    }
    
    /**
     * Collects one pair per class and slot. taxIncluded is unboxed to boolean here, so every slot
     * must have it set, which getError returning null ensures.
     */
    public Set<PriceClassTax> getPriceClassTaxes() {
      Set<PriceClassTax> set = new HashSet<>();
      for (PriceDateSlot priceDateSlot: slots) {
        for (PriceClass priceClass: priceDateSlot.priceClasses) {
          PriceClassTax priceClassTax = new PriceClassTax(priceClass, priceDateSlot.taxIncluded);
          set.add(priceClassTax);
        }
      }
      return set;
    }
    
    /**
     * Returns the first problem found in a single slot, then checks for date clashes across slots,
     * and returns null when the setting is consistent.
     */
    public String getError() {
      
      for (PriceDateSlot slot: slots) {
        String error = slot.getError();
        if (error != null) return error;
      }
      
      Set<PriceClass> priceClassSet = getPriceClasses();
      
      // 含まれている価格種類それぞれが、日付が重複していないかどうか
      for (PriceClass priceClass: priceClassSet) {
        // For each class, every slot that names it must have a distinct date. Example: slots A
        // {D1, X} and B {D1, X and Y} fail on X, while A {D1, X} and B {D1, Y} pass because they
        // share no class.
        Set<EDate> dateSet = new HashSet<>();
        for (PriceDateSlot slot: slots) {
          if (!slot.priceClasses.contains(priceClass)) continue;
          if (dateSet.contains(slot.date)) {
            return "日付が重複しています";
          }
          dateSet.add(slot.date);
        }
      }
      
      return null;
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      for (PriceDateSlot slot: slots) {
        buf.append(slot.toString()+"\n");
      }
      return buf.toString();
    }
  }
  
  // ====================================================================
  //   価格種＋税
  // ====================================================================

  public static class PriceClassTax extends Pair<PriceClass, Boolean> {

    /**
     * Pairs a price class with whether its prices include tax.
     */
    public PriceClassTax(PriceClass priceClass, boolean taxIncluded) {
      super(priceClass, taxIncluded);
    }
    
    @Override
    public String toString() {
      return this.first+", "+this.second;
    }
    
  }
  
  
}
