/*
 * Keeps the pay tables for one payment method, and the payment details of whichever table is
 * selected, loading both through the session's stores. loadPayTables must run before the other
 * accessors return anything useful. It replaces the table list and clears the selection, and reset
 * repeats it with the last method used. selectIndex then loads the chosen table's details and
 * sorts them, and the index-based getters read from these two collections.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * 個別仕入れ、支払明細の区切りとなる支払表に対するセレクタ。
 * 支払表、明細を表示し、選択する。
 */
public class PayTableSelector {

  private static final Logger log = LoggerFactory.getLogger(PayTableSelector.class);
  
  /** セッション */
  private Session session;
  
  /** 支払識別 */
  private PayMethod method;
  
  /** 支払表一覧 */
  private ArrayList<PayTable> payTables = new ArrayList<PayTable>();

  /** 選択支払表のインデクス。-1だと選択なし */
  private int selectedIndex = -1;
  
  /** 支払明細 */
  private PaySlot[] details = new PaySlot[0];
    
  /**
   * コンストラクタ。
   * 
   * @param session セッション
   */
  public PayTableSelector(Session session) {
    this.session = session;
  }

  public PayMethod getMethod() {
    return method;
  }
  /**
   * 支払表一覧を読み込む
   */
  public void loadPayTables(PayMethod method) {
    this.method = method;
    PayTable.PayTableStore store = session.getRelated(PayTable.class);
    // The store's array is copied into a new list on every call, so indexes taken before a reload
    // no longer refer to the same tables.
    payTables = new ArrayList<PayTable>(Arrays.asList(store.loadTables(method)));
    
    // 詳細情報はクリア
    selectedIndex = -1;
    // Clearing here keeps selectedIndex and details from pointing at a table from the previous
    // list.
    details = new PaySlot[0];
  }
  
  /**
   * 選択情報を破棄して、DBから再読み込み
   */
  public void reset() {
    // Reuses the method from the last load; before any load that method is still null.
    loadPayTables(method);
  }
  
  /**
   * 支払表の数
   */
  public int getPayTableCount() {
    return payTables.size();
  }
  
  /**
   * 指定のインデクスの支払表を取得
   */
  public PayTable getPayTable(int index) {
    return payTables.get(index);
  }
  
  /**
   * 指定のインデクスの支払表が示す支払表キーを取得する。
   */
  public Set<Long> getPayTableKeys(int index) {
    PayTable payTable = payTables.get(index);
    return payTable.processKeys(null, false);
  }
  
  /**
   * 指定のインデクスの支払表を再構築する。
   * @param index 支払表のインデクス
   */
  public void updatePayTable (int index) {
    PayTable payTable = payTables.get(index);
    // This is the same processKeys call as getPayTableKeys, but with true instead of false, and
    // its result is discarded.
    payTable.processKeys(null, true);
  }

  /**
   * 現在選択されているインデクスを取得
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }
   
  /**
   * インデクスの支払表が選択される。
   */
  public void selectIndex(int index) {
    
    // -1は未選択
    this.selectedIndex = index;
    // Any negative index clears the details, not only -1; after selectIndex(-1), getDetailCount
    // returns 0.
    if (index < 0) {
      details = new PaySlot[0];
      return;
    }
    
    // 支払い明細を構築
    // 支払先の「よみ」で並べる
    PaySlot.PaySlotStore store = session.getRelated(PaySlot.class);
    details = store.findByTable(payTables.get(index));
    Arrays.sort(details, new Comparator<PaySlot>() {
      @Override
      public int compare(PaySlot a, PaySlot b) {
        // Details come out in ascending order of the target's reading, as given by compareTo.
        return a.getCustomer().getYomi().compareTo(b.getCustomer().getYomi());
      }
    });
  }
  
  /**
   * 支払明細数
   */
  public int getDetailCount() {
    return details.length;
  }
  
  /**
   * 指定のインデクスの支払明細を取得する。
   */
  public PaySlot getDetail(int index) {
    return details[index];
  }
  
}
