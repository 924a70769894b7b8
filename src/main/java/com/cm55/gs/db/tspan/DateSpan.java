/*
 * Represents a range of days as epoch-day integers in half-open form [start, end), with 0 meaning
 * no start and Integer.MAX_VALUE meaning no end; GenericSpan handles comparison, containment and
 * intersection. translate turns the integers back into inclusive EDate ends, so getEnd is the last
 * included day. Closed spans can be walked day by day, singly or through DateSpanArray, which
 * chains each span's dates in array order. toSqlCondition renders a span as a parameterized SQL
 * range.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.util.Iterator;
import java.util.List;

/**
 * {start(null可), end(null可)}指定の日時スパン
 * 
 * 言い換えると、
 * {start, null|end}
 * {null|start, end}
 * {start, end}
 * {null, null}
 *  
 * これらの日時始終端を表す。内部的には[start, end)で管理される。
 * 開始日が値を持たない時（まっさらな時）は0が設定される。
 * 終了日が値を持たない時は、Integer#MAX_VALUEが設定される。
 *   
 */
@Persistent
public class DateSpan extends GenericSpan<EDate, Integer> {
  
  private static final long serialVersionUID = 1L;

  public DateSpan() {
    super(0, Integer.MAX_VALUE);
  }
  
  public DateSpan(EDate date) {
    this(date, date);
  }
  
  /** 開始、終了を指定して初期化。これらはnullで無開始/無終了を示す。双方がnullの時は無限 */
  public DateSpan(EDate start, EDate end) {
    // The end is stored one past the given day: DateSpan(d, d) with d at epoch day 19000 holds
    // [19000, 19001).
    super((start == null) ? 0 : start.toEpochDay(), (end == null) ? Integer.MAX_VALUE : end.toEpochDay()+1); 
  }

  /** 開始と日数を指定して初期化。開始はnullにはなりえない。また日数は正でなくてはいけない */
  public DateSpan(EDate start, int days) {
    // days is added to the start, so 3 days from epoch day 100 gives [100, 103), covering days 100
    // to 102.
    super(start.toEpochDay(), start.toEpochDay()+days);
    assert days > 0;      
  }

  /** 日数を得る。start/endが未設定ならば-1 */
  public int getDays() {
    // For [19000, 19001) this gives 1; any open end gives -1.
    if (startValue == 0 || endValue == Integer.MAX_VALUE) return -1;
    return endValue - startValue;
  }
  
  /** 日付時刻に変換 */
  protected void translate() {
    if (startValue != 0) {
      startTime = new EDate(startValue);
    }
    if (endValue != Integer.MAX_VALUE)  {
      // Subtracting one turns the exclusive stored end back into the last included day.
      endTime = new EDate(endValue - 1);
    }
  }

  public DateSpan intersection(DateSpan limit) {
    return (DateSpan)super.intersection(limit);
  }
  
  /** コピー */
  public DateSpan clone() {
    return (DateSpan)super.clone();
  }
  
  /** DateSpanに含まれる全日付をIterableとして取得 */
  public Iterable<EDate> dates() {
    return new Iterable<EDate>() {
      @Override
      public Iterator<EDate> iterator() {
        return DateSpan.this.iterator();
      }
    };
  }

  /* 日にちのIterator */
  public Iterator<EDate> iterator() {
    // Needs both ends; the walk starts from a clone of the start and stops after the inclusive
    // end.
    assert isClosed();
    return new Iterator<EDate>() {
      EDate date = (EDate)getStart().clone();
      public boolean hasNext() { if (date != null) return true; else return false; }
      public EDate next() {
        EDate result = date;
        date = (EDate)date.clone();
        date = date.plusDays(1);
        // Setting date to null after the last day is what makes hasNext return false.
        if (date.compareTo(getEnd()) > 0) date = null;
        return result;
      }
      public void remove() { assert false; }
    };
  }
  
  /** DateSpanの配列。ただし、交差はなく、開始終了昇順でソートされていること */
  public static class DateSpanArray extends GenericSpan.Array<DateSpan> {
    
    private static final long serialVersionUID = 1L;

    @Override 
    protected Class<DateSpan> elementClass() { return DateSpan.class; }
    
    public DateSpanArray() { super(); }

    public DateSpanArray(DateSpan value) { super(value); }

    public DateSpanArray(DateSpan[] values) { super(values); }
  
    /* 日付のIterableを取得 */
    public Iterable<EDate> dates() {
      return new Iterable<EDate>() {
        public Iterator<EDate> iterator() {
          return DateSpanArray.this.iterator();
        }
      };
    }
    
    /* 日付のIterator */
    public Iterator<EDate> iterator() {
      return new Iterator<EDate>() {
        Iterator<EDate> iterator = null;
        int index = 0;
        // Moves to the next span's iterator only when the current one is spent; a closed span
        // always yields at least its start day, so returning true right after switching holds.
        public boolean hasNext() {
          // 次のDateSpanへのiteratorがある場合
          if (iterator != null && iterator.hasNext()) return true;
          // 配列末尾まで来てしまった場合
          if (index >= spans.length) return false;
          // 次のDateSpanへのiteratorを開始する
          iterator = spans[index++].iterator();
          return true;
        }
        
        @Override
        public EDate next() {
          // Depends on hasNext having been called first, since iterator starts as null and is only
          // set there.
          return iterator.next();
        } 
        
        public void remove() {
          assert false;
        }
      };
    }
  }

  /** DateSpanによる、開始終了セグメント  */
  private static class DateSpanArrayHolder extends GenericSpan.SpanSegments<DateSpanArray, DateSpan, EDate, Integer> {

    private DateSpanArrayHolder(DateSpanArray[] spans) {
      super(DateSpan.class, Integer.class, spans);
    }
  }
  
  public String toSqlCondition(List<Object> params) {
    
    EDate start = getStart();
    EDate end = getEnd();
    
    assert start != null || end != null;
    
    // Both bounds are inclusive days here, matching SQL between.
    if (start != null && end != null) {
      params.add(start);
      params.add(end);
      return " between ? and ? ";
    } else if (start != null) {
        params.add(start);
        return " >= ? ";
    } else if (end != null) {
      params.add(end);
      return " <= ? ";
    } else {
      assert false;
      return null;
    }
  }
  
  // ========================================================================
  // テスト用
  // ==========================================================================
  
  // 日数とEDateの相互変換を試験する
  public static void main(String[] args) {
    EDate date = new EDate(1900, 1, 1);
    // Round-trips about 200 years of days through toEpochDay and the EDate(int) constructor, and
    // prints the first pair that differs.
    for (int i=0; i<73000; i++) {
      int days = date.toEpochDay();
      EDate newDate = new EDate(days);
      if (!date.equals(newDate)) {
        System.out.println(date+","+newDate);
        break;
      }
      date = date.plusDays(1);
    }
    System.out.println(""+date);
    
  }
  
  
  
}
