/*
 * Manages one lending transaction at the counter: scanned or typed codes become lendable
 * individual items, and a customer and a number of days are collected. Items are checked against
 * the database as they are added, and check is meant to run before save. save
 * writes a trace, one Lending record, and one LendHistory per item. Each history is linked back
 * onto its individual, and that link is what marks the item as lent for ReturnBasket and for later
 * calls to add here.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.db.lending.Lending;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 貸し出しバスケット
 * 
 */
public class LendingModel {

  private static final Logger log = LoggerFactory.getLogger(LendingModel.class);

  private Session session;
  
  // ============================================================
  // 貸し出しバスケット機能を提供する
  // ============================================================
  
  
  /**
   * 貸し出し品目リスト 
   */
  private List<Line> items = new ArrayList<>();

  /** 貸し出し品を特定するコード変換、解析処理 */
  private InstoreJan.HeadField janConverter;
  
  /** 顧客。null、または未登録状態では貸し出しができない。 */
  private Customer customer;

  /** 今日 */
  private EDate today = new EDate();
  
  /** 貸し出し日数。デフォルトは１週間 */
  private int lendDays = 7;

  /** 貸し出し。[１]登録済、[２]貸し出しデータのコミット済 */
  private Lending lending; 
  
  public LendingModel(Session session) {
    this.session = session;
    this.janConverter = InstoreJan.load(session).getLendingHeadAccessor();
  }
  
  /**
   * 顧客の設定、取得。
   * @param customer ない場合はnull。
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }
  
  public Customer getCustomer() {
    return customer;
  }
  
  /**
   * 貸し出し日数の設定
   */
  public void setDays(int value) {
    lendDays = value;
  }
  
  /**
   * 貸し出し日数の取得
   */
  public int getDays() {
    return lendDays;
  }
  
  /**
   * 貸し出し予定日の取得
   */
  public EDate getReturnDate() {
    // Computed from today on each call, so changing lendDays moves the result; for example,
    // lendDays 7 gives today.plusDays(7), the same value save stores as
    // len_expected_date.
    return today.plusDays(lendDays);
  }
  
  /**
   * 予定日を主に設定し、貸し出し日数を計算する
   * @param expected 貸し出し予定日
   */
  public void updateLendDays(EDate expected) {
    // A date earlier than today is ignored and lendDays keeps its previous value; today itself
    // passes the check.
    if (expected.compareTo(today) < 0) return;
    lendDays = today.daysUntil(expected);
  }
  
  /**
   * バスケットへアイテム追加。
   * @param s　商品を特定する文字列。スキャンまたはマニュアル
   * @return了解した場合はnull。errorMessage
   */  
  public String  add(String s) {
    // 商品コード解析
    Integer code = janConverter.parseCode(s);
    // When parseCode does not recognise s, it returns null and the raw text is tried as a plain
    // integer, so "123" becomes code 123 and text such as "abc" ends at the error message.
    if (code == null) {
      // 指定のJANコードではない。
      try {
        code = Integer.parseInt(s);
      } catch (Exception ex) {
        return "コードを解釈できません";
      }
    }

    // 商品コードからLendIndiv取得
    LendIndiv.LendIndivMapper indivStore = session.getRelated(LendIndiv.class);
    
    LendIndiv indiv = indivStore.findByCode(code);
    if (indiv == null) return "そのような貸出物品はありません";    
    // A non-null ldi_lend_hist_id means writeHistory has linked an open history to this individual
    // and ReturnBasket has not yet cleared it, so the item is still out.
    if (indiv.ldi_lend_hist_id != null) return "既に貸出中のはずです";
    
    // アイテムがすでにバスケットにないか。
    for (Line item:items) if (item.indiv.f_id.equals(indiv.f_id)) return "既に登録されています";
    
    // アイテムを追加する
    items.add(new Line(indiv)); 
    // A null return means the item was accepted; each rejection above leaves the basket unchanged.
    return null;
  }
  
  /**
   * アイテムの削除
   */
  public void  removeLine(int row) {
    // An out-of-range row throws IndexOutOfBoundsException from ArrayList.
    items.remove(row);
  }
  
  /**
   * クリア
   */
  public void removeAll() {
    // Replaces the list instead of emptying it, so Line references already handed out by
    // getLine stay valid.
    items = new ArrayList<Line>();
  }
  
  /**
   * 貸し出しバスケットの内容を示すテーブルモデル
   */
    
  public int getLineCount() {
    return items.size();
  }
  
  public Line getLine(int row) {
    return items.get(row);
  }
  
  /**
   * Inner class, so it reads the enclosing basket's session and janConverter.
   */
  public class Line {
    
    private LendIndiv indiv;
    
    private Line(LendIndiv indiv) {
      this.indiv = indiv;
    }
    
    public LendIndiv getLendingItem() { return indiv; }
    
    public String getJanCode() {
      return janConverter.formatJanOrNull(indiv.ldi_code);
    }
    
    /**
     * 履歴の書き込みとインディビジュアルの状態変更をする
     */
    private void writeHistory(Lending lending) {
      
      // commit is reached only after both writes succeed; the rollback in finally runs on every
      // path and discards the pending writes when an exception escapes first.
      Transaction savept = session.setSavePoint();
      try {
        
        LendHistory.LendHistoryMapper histStore = session.getRelated(LendHistory.class);
        
        // 商品を貸し出し完了とする
        LendHistory hist = histStore.newRecord();
        hist.ldh_expected_date = lending.len_expected_date;
        hist.ldh_lend_indiv_id = indiv.f_id;
        hist.ldh_lending_id = lending.f_id;
        hist.insert(null);
        
        // hist.f_id is read only after insert, so the history must be inserted before the
        // individual is pointed at it.
        indiv.ldi_lend_hist_id = hist.f_id;
        indiv.write(null);
        
        savept.commit();
      } finally {
        savept.rollback();
      }     
    }
  }
  
  /**
   * 整合性を確認する。
   * 問題がなければnull、あればエラーメッセージを返す。
   */
  public String check() {
    
    // 顧客の存在・状態
    if (customer == null) return "顧客が指定されていません";
        
    // 貸し出し物品の指定がない　弾く必要がある。
    if (items.size() == 0) return "貸出品登録がありません";
    
    // 各商品に他端末による操作がないかの確認。
    for (Line item: items) {
      // 操作中がある
      if (item.indiv.synchronize(null) != null) {
        // Returns the first locked item found; items after it are not checked.
        return "コード " + item.indiv.ldi_code +" は他端末で操作中です";
      }
    }
    
    return null;
  }
  
  
  /**
   * データベースにコミットする
   */
  public void save(Terminal terminal, Staff staff) {
    // Expects customer to be set and the items checked, which check covers; a null customer
    // throws at customer.f_id below.
    Transaction savept = session.setSavePoint();
    try {
      
      // 操作記録
      Trace.TraceStore traceStore = session.getRelated(Trace.class);
      Trace trace = traceStore.createTrace(terminal,  staff);
          
      // 貸し出し。
      Lending.LendingMapper lendingStore = session.getRelated(Lending.class);
      lending = lendingStore.create();
      lending.len_trace_id = trace.f_id;
      lending.len_customer_id = customer.f_id;
      lending.len_expected_date = today.plusDays(lendDays);
      // The Lending must be written before the loop because writeHistory copies lending.f_id and
      // len_expected_date into each history.
      lending.write(null);
      
      // 貸し出し中アイテム
      for (Line item:items) {
        item.writeHistory(lending);
      }

      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  public Lending getLending() {
    return lending;
  }
}
