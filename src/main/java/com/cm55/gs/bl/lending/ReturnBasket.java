/*
 * Collects items that are coming back and closes their lending records. add accepts only
 * individuals whose ldi_lend_hist_id is set, and wraps the open LendHistory for each. validate
 * checks locks on each history and its individual. commitReturn then writes a trace and one
 * LendReturn. Each item stamps that return onto its history and clears the individual's history
 * link, which lets LendingModel.add accept the item again.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.db.lending.LendReturn;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ReturnBasket {
  private static final Logger log = LoggerFactory.getLogger(ReturnBasket.class);
  private Session session;

  private InstoreJan.HeadField janConverter;
  
  /** 返却商品リスト */
  private List<ReturnItem> items;
  
  public ReturnBasket(Session session) {
    this.session = session;
    this.janConverter = InstoreJan.load(session).getLendingHeadAccessor();
    items = new ArrayList<>();
  }
  
  /**
   * 返却商品数。なければ0
   */
  public int size() {
    return items.size();
  }
  
  /**
   * 返却商品を取得
   */
  public ReturnItem getItem(int row) {
    return items.get(row);
  }
  
  /**
   * バスケットへアイテム追加。
   * @param s　商品を特定する文字列。スキャンまたはマニュアル
   * @return了解した場合はnull。errorMessage
   */  
  public String  add(String s) {
    // 商品コード解析
    Integer code = janConverter.parseCode(s);
    // When parseCode does not recognise s, it returns null and the text is parsed as a plain
    // integer; if that parse fails, the item is rejected.
    if (code == null) {
      // 指定のJANコードではない。
      try {
        code = Integer.parseInt(s);
      } catch (Exception ex) {
        return "解釈できません";
      }
    }

    // 商品コードからLendIndiv取得
    LendIndiv.LendIndivMapper indivStore = session.getRelated(LendIndiv.class);
    
    LendIndiv indiv = indivStore.findByCode(code);
    if (indiv == null) return "そのような貸出物品はありません";    
    // A null history link means no lending is open for this individual, so there is nothing to
    // return.
    if (indiv.ldi_lend_hist_id == null) return "貸出中ではありません";
    
    // アイテムがすでにバスケットにないか。
    for (ReturnItem item:items) if (item.getIndiv().ldi_code == code.intValue()) return "既に返却登録されています";
    
    // アイテムを追加する
    items.add(new ReturnItem(indiv.getLendHistory())); 
    return null;
  }
  
  /**
   * アイテムの削除
   */
  public void  removeItem(int row) {
    // An out-of-range row throws IndexOutOfBoundsException from ArrayList.
    items.remove(row);
  }
  
  /**
   * クリア
   */
  public void clear() {
    // Replaces the list, so ReturnItem references already handed out stay valid.
    items = new ArrayList<ReturnItem>();
  }
  
  /**
   * 整合性を確認する。
   * 問題がなければnull、あればエラーメッセージを返す。
   */
  public String  validate() {
 
    for (ReturnItem item: items) {
      // 他端末で操作中
      if (item.lendHist.synchronize(null) != null || item.lendHist.getLendIndiv().synchronize(null) != null) {
        return "他端末で操作中です";
      }
    }
    
    return null;
  }
  
  /**
   * データベースにコミットする
   */
  public void commitReturn(Terminal terminal, Staff staff) {
    
    Transaction savept = session.setSavePoint();
    try {
      
      // 操作記録
      Trace.TraceStore traceStore = session.getRelated(Trace.class);
      // Every return batch gets its own trace, which links the LendReturn to the terminal and
      // staff.
      Trace trace = traceStore.createTrace(terminal,  staff);
          
      // 返却
      LendReturn.LendReturnMapper returnStore = session.getRelated(LendReturn.class);
      LendReturn lendReturn = returnStore.newRecord();
      lendReturn.ldr_trace_id = trace.f_id;
      // Written before the loop because each writeReturn copies lendReturn.f_id into its history.
      lendReturn.write(null);
      
      // 貸し出し中アイテム
      for (ReturnItem item:items) {
        item.writeReturn(lendReturn);
      }

      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  

  public class ReturnItem {
    
    private LendHistory lendHist;
    
    private ReturnItem(LendHistory lendHist) {
      this.lendHist = lendHist;
    }
    
    public LendHistory getLendHist() { return lendHist; }
    
    public LendIndiv getIndiv() {
      return lendHist.getLendIndiv();
    }
    
    public String getJanCode() {
      return janConverter.formatJanOrNull(getIndiv().ldi_code);
    }
    
    public Customer getCustomer() {
      // Follows the history to its Lending and then to that Lending's customer.
      return lendHist.getLending().getCustomer();
    }
    
    /**
     * 返却を記録する
     * @param lendReturn
     */
    private void writeReturn(LendReturn lendReturn) {
      Transaction savept = session.setSavePoint();
      try {      
        // 履歴側に返却を記録する
        lendHist.ldh_return_id = lendReturn.f_id;
        lendHist.write(null);
        
        // インディビジュアルから貸出履歴を削除する
        LendIndiv lendIndiv = lendHist.getLendIndiv();
        assert lendIndiv.ldi_lend_hist_id != null;
        // Clearing the link is what makes the individual count as not lent in both baskets.
        lendIndiv.ldi_lend_hist_id = null;
        lendIndiv.write(null);
        
        savept.commit();
      } finally {
        savept.rollback();
      }     
    }
  }
}
