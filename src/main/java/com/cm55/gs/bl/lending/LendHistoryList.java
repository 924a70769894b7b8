/*
 * Builds the list of lending histories that backs a history view, narrowed by a filter. reset runs
 * one query that joins each history to its individual and its lending, and it always leaves out
 * disposed individuals. The query keeps only history ids, and each LendHistoryEntry looks up its
 * related records through the session whenever asked. Changing the filter runs the query again.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.db.lending.LendReturn;
import com.cm55.gs.db.lending.Lending;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

/**
 * 貸出履歴リスト
 */
public class LendHistoryList {

  private static final Logger log = LoggerFactory.getLogger(LendHistoryList.class);

  private Session session;

  /** 貸出コードからJANコードへの変換オブジェクト */
  private InstoreJan.HeadField janConverter;
  
  /** 履歴のフィルタ */
  private HistoryFilter filter = HistoryFilter.UNRETURNED;
  
  /** 対象となる履歴リスト */
  private List<LendHistoryEntry> entries;
  
  /**
   * Captured at construction, so EXCEEDED compares against that day even after setFilter reruns
   * the query later.
   */
  private EDate today = new EDate();
  
  public LendHistoryList(Session session) {
    this.session = session;
    this.janConverter = InstoreJan.load(session).getLendingHeadAccessor();
    reset();
  }
  
  /**
   * フィルタに応じ、履歴リストの再作成を行う。
   */
  private void reset() {

    String sql = "select LDH.f_id"
        + " from gs_lend_hist LDH" +
        " left outer join gs_lend_indiv LDI on LDI.f_id=ldh_lend_indiv_id" +
        " left outer join gs_lending LEN on LEN.f_id=ldh_lending_id";
    
    Session.Where where = new Session.Where();
    // 廃棄済みを除く
    where.andWhere("ldi_disposed_date is null");
    
    switch (filter) {
    case ALL:
      break;
      
    case UNRETURNED:
      where.andWhere("ldh_return_id is null");
      break;
      
    case EXCEEDED:
      where.andWhere("ldh_return_id is null");
      where.andWhere("ldh_expected_date < ?");
      break;
      
    default:
      assert false;
    }
    // The assembled where clause is appended, and the rows are ordered by len_number, the
    // lending's number, so histories of the same lending stay adjacent.
    sql += where + " order by len_number";    
    if (log.isTraceEnabled()) log.trace(sql);        
    // today is passed as the bind value for the placeholder that the EXCEEDED filter adds.
    Long[] histIds = session.queryArray(Long.class, sql, today);
    entries = new Converter<Long, LendHistoryEntry>(LendHistoryEntry.class) {
      @Override
      public LendHistoryEntry convert(Long id) {
        return new LendHistoryEntry(id);
      }
    }.toArrayList(histIds);
  }

  public HistoryFilter getFilter() {
    return filter;
  }
  
  public void setFilter(HistoryFilter filter) {
    this.filter = filter;
    // The entries list is rebuilt at once, so rows obtained before this call refer to the old
    // list.
    reset();
  }
  
  public int size() {
    return entries.size();
  }
    
  public LendHistoryEntry getEntry(int row) {
    return entries.get(row);
  }
  
  public class LendHistoryEntry {
    
    /** 貸し出し履歴ＩＤ */
    private Long histId;
    
    private LendHistoryEntry(Long histId) {
      this.histId = histId;
    }
    
    /**
     * Looked up by id on every call; the getters below all build on this lookup.
     */
    public LendHistory getHistory() {
      // 履歴を取得要求
      return session.getById(histId);
    }
    
    public Lending getLending() {
      return getHistory().getLending();
    }
    
    public LendIndiv getLendIndiv() {
      return getHistory().getLendIndiv();
    }
    
    public Goods getGoods() {
      return getLendIndiv().getGoods();
    }
    
    public Customer getCustomer() {
      return getLending().getCustomer();
    }
    
    public Trace getTrace() {
      return getLending().getTrace();
    }
    
    public LendReturn getLendReturn() {
      return getHistory().getLendReturn();
    }
    
    public String getJanCode() {
      return janConverter.formatJanOrNull(getLendIndiv().ldi_code);
    }
  }
  
  /**
   * フィルタ種別
   */
  public enum HistoryFilter {
    ALL("すべて"), UNRETURNED("未返却のみ"), EXCEEDED("予定超過のみ");
    
    public final String desc;
    
    HistoryFilter(String desc) {
      this.desc = desc;
    }
    
    /**
     * Filled in declaration order, so descriptions[i] belongs to values()[i]; for example,
     * descriptions[1] is UNRETURNED's "未返却のみ".
     */
    public static final String[] descriptions = new Converter<HistoryFilter, String>(String.class) {
      @Override
      public String convert(HistoryFilter state) {
        return state.desc;
      }
    }.toTypedArray(values());
  };  
}
