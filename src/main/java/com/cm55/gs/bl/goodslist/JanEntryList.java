/*
 * Collects JAN codes together with caller-supplied maker and goods names, and looks up display
 * names for each code when it is added. The maker display name comes from the maker barcode table
 * and the maker store, and the goods display name comes from the goods store; all three are taken
 * from the session in the constructor. Entries stay in an unsorted list until the first size or
 * get call, which sorts them once by JAN code into an array. After that call the list is dropped,
 * so add must not be called again.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 商品JANコード用リストを編集のため用意する
 */
public class JanEntryList {
  private static final Logger log = LoggerFactory.getLogger(JanEntryList.class);
  
  /**
   * An inner class, so that each entry can use the enclosing list's stores while it is being
   * built.
   */
  public class JanEntry implements Comparable<JanEntry> {
    public final String janCode;
    public final String makerName;
    public final String goodsName;
    public final String makerDisplayName;
    public final String goodsDisplayName;
    
    public JanEntry(String janCode, String makerName, String goodsName) {
      this.janCode = janCode;
      this.makerName = makerName;
      this.goodsName = goodsName;
      
      // このJANコードから、メーカー名を取得する
      String tempMakerName = "";
      Long makerId = makerBarcodes.findMakerId(janCode);
      // If no maker id matches the code, a fixed placeholder is shown and findById is never
      // called.
      if (makerId == null) {
        tempMakerName = "（認識できません）";
      } else {
        Maker maker = makerStore.findById(makerId);
        tempMakerName = maker.getName();
      }
      
      // このJANコードから商品名を取得する
      String tempGoodsName = "";
      Goods [] gb = goodsStore.findByJan(janCode);
      // One match gives that goods' full name and no match keeps the empty string. Two or more
      // matches give a placeholder saying the code is ambiguous.
      switch(gb.length) {
        case 1:tempGoodsName = gb[0].getFullName(); break;
        case 0:break;
        default:tempGoodsName="（複数の商品が該当します）";break;
      }
      this.makerDisplayName = tempMakerName;
      this.goodsDisplayName = tempGoodsName;
    }
    
    @Override
    public int compareTo(JanEntry that) {
      // The order is plain String order of janCode, so "0123" sorts before "123".
      return janCode.compareTo(that.janCode);
    }
  }
  
  protected Session session;
  
  protected ArrayList<JanEntry> entries = new ArrayList<>();
  
  protected JanEntry [] sortedEntries;
  
  public GsMakerBarcodes makerBarcodes;
  
  protected MakerStore makerStore;
  
  protected GoodsStore goodsStore;
  
  public JanEntryList(Session s) {
    this.session = s;
    makerBarcodes = GsMakerBarcodes.load(s);
    makerStore = (MakerStore) s.getRelated(Maker.class);
    goodsStore = (GoodsStore) s.getRelated(Goods.class);
  }

  /**
   * エントリを追加する
   * @param janCode JANコード
   */
  public void add(String janCode, String makerName, String goodsName) {
    entries.add(new JanEntry(janCode, makerName, goodsName));
  }
  
  public int size() {
    ensureSorted();
    return sortedEntries.length;
  }
  
  public JanEntry get(int index) {
    ensureSorted();
    return sortedEntries[index];
  }
  
  protected void ensureSorted() {
    // The sort runs only once. After this, entries is null, so a later add would fail; add every
    // entry before calling size or get.
    if (sortedEntries != null) return;  
    sortedEntries = entries.toArray(new JanEntry[0]);
    Arrays.sort(sortedEntries);
    entries = null;
  }
}
