/*
 * Keeps a table of dates that need recounting, one row per request, and the same date may appear
 * many times. mark inserts a row. listDistinctDates reads the dates without removing them and
 * returns them sorted. drainDates deletes every row it reads and returns the dates those rows
 * held.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 再集計を行うべき日付を記録する。
 */
@Table2(
    cacheMode=CacheMode.PRIMARY_ONLY,
    tableName="gs_recount_mark",
    description="再集計を行うべき日付を記録する。",
    store=RecountMark.RecountMarkStore.class,
    prefix="rcm"
  )
public class RecountMark extends Record {

  private static final Log log = LogFactory.getLog(RecountMark.class);
  
  @Column(description=
      "集計対象日。" +
      "同じ日付のレコードが複数存在できなくてはいけない。" +
      "なぜなら、マニュアルで再集計を行っている最中に、" +
      "新たに同じ日付の再集計指示ができなければならないから" 
      )  
  public EDate rcm_date;

  public static class RecountMarkStore extends Store<RecountMark> {

    public RecountMarkStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Each call inserts a new row even if the date is already marked; duplicates collapse when the
     * dates are read.
     */
    public void mark(EDate date) {
      
      RecountMark record = newRecord();
      record.rcm_date = date;
      record.insert(null);
    }
    
    public List<EDate> listDistinctDates() {
      
      // The group by and the HashSet both collapse duplicate dates, so each date appears once in
      // the list.
      QueryResult qr = session.queryResult("select rcm_date from gs_recount_mark group by rcm_date");
      Set<EDate> dateSet = new HashSet<>();
      try {
        
        while (qr.next()) dateSet.add(qr.getDate(0));
        
      } finally {
        qr.close();
      }
      
      java.util.List<EDate> dates = new ArrayList<EDate>(dateSet);
      // Sorted in EDate's natural order, which requires EDate to be Comparable.
      Collections.sort(dates);
      return dates;
    }
    
    /**
     * すべてのレコードを削除し、記録されていた日付を返す。
     */
    public Set<EDate> drainDates() {
      Set<EDate> set = new HashSet<>();
      // Each row's date is collected before the row is deleted, and the set removes duplicate
      // dates.
      for (RecountMark s: getAll(null)) {       
        set.add(s.rcm_date);
        s.delete(null);
      }
      return set;
    }
    
  }
  
  /**
   * 指定された日付を再集計が必要日付としてマークする。
   */
  public static void mark(Session session, EDate date) {
    // The session's store for RecountMark is cast to RecountMarkStore, so that store class must be
    // the one registered.
    RecountMarkStore store = (RecountMarkStore)session.getStore(RecountMark.class);
    store.mark(date);
  }
}
