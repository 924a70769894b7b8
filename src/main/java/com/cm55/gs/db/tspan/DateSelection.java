/*
 * Describes which days inside a date span are selected: every day, chosen weekdays, or chosen days
 * of the month, the last two given as a bit mask. contains and intersects first clip against the
 * span, then test single days through containsDateByDetail, and getDatesWithin lists the matching
 * days of a range. The nested Array holds several selections sorted by span start and answers the
 * same questions as the union of its members. The type is stored as an enum ordinal, so
 * SelectionType's order is part of the stored form.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日にちごとの選択。
 *
 */
@Persistent
public class DateSelection implements Serializable, Comparable<DateSelection> {

  private static final long serialVersionUID = 1L;
  
  private static final Log log = LogFactory.getLog(DateSelection.class);

  
  /**
   * 曜日を格納列挙値
   */
  public final String WEEK_DAYS[] = new String[] {
    "日", "月", "火", "水", "木", "金", "土"
  };
  
  /**
   * Only span starts are compared, so two selections with the same start compare equal whatever
   * their type or detail.
   */
  public int compareTo(DateSelection that) {
    return dateSpan.compareStart(that.dateSpan);
  }
  
  /** 選択対象の日間 */
  protected final DateSpan dateSpan;

  /** 選択タイプのordinal */
  protected final int type;
  /** 曜日による選択。日曜から始まる順にオフセットビット */
  protected final int dateDetail;

  public DateSelection(DateSpan dateSpan, SelectionType type, int dateDetail) {
    this.dateSpan = dateSpan;
    this.type = type.ordinal();
    this.dateDetail = dateDetail;
  }
 
  public DateSpan getDateSpan() {
    return dateSpan;
  }
  
  /**
   * Decoding by ordinal means that reordering SelectionType would change the meaning of stored
   * values.
   */
  public SelectionType getType() { return SelectionType.values()[type]; }
  
  public int getDateDetail() { return dateDetail; }
  
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append(dateSpan.toString());
    switch (getType()) {
      case ALL_DAY:
        break; // 指定なし
      case WEEK_DAY: {
        s.append(" 毎週 ");
        // Example: a dateDetail of 0x22 has bits 1 and 5 set and prints 月 and 金.
        for (int i=0; i<7; i++) {
          if ((dateDetail & (1<<i)) != 0) {
            s.append(WEEK_DAYS[i]+" ");
          }
        }
      } break;
      case MONTH_DAY: {
        s.append(" 毎月 ");
        // Bit i stands for day i+1 of the month, so bit 30 is day 31 and the mask still fits in an
        // int.
        for (int i=0; i<31; i++) {
          if ((dateDetail & (1<<i)) != 0) {
            s.append((i+1)+" ");
          }
        }
      } break;
    }
    return s.toString();
  }
  
  /** 当該選択について指定の日を含むかどうかを返す。 */
  public boolean contains(EDate date) {
    if (log.isTraceEnabled()) log.trace("contains "+date);
    
    // 日付が範囲内にあるかどうか
    DateSpan checkSpan = new DateSpan(date);
    // Days outside the span are rejected before the detail bits are consulted.
    if (!dateSpan.contains(checkSpan)) return false;

    return containsDateByDetail(date);
  }

  /** 当該選択について指定の日間のうち1日以上が選択に含まれていればtrueを返す */
  public boolean intersects(DateSpan checkSpan) {
    if (log.isTraceEnabled()) log.trace("intersects "+checkSpan);

    // checkSpanと選択されている日間を交差させる
    DateSpan intersection = dateSpan.intersection(checkSpan);
    if (log.isTraceEnabled()) log.trace("intersection "+intersection);
    // ブランクなら交差しない。いかなる日も含まないからだ
    if (intersection.isEmpty()) return false;
    
    // 交差日間について処理
    EDate startDate = intersection.getStart();
    // A clipped range with an open end is counted as intersecting without checking individual
    // days.
    if (startDate == null) return true;
    EDate endDate = intersection.getEnd();
    if (endDate == null) return true;

    // Walks each day of the clipped range and stops at the first one the detail accepts.
    for (EDate date = startDate; date.compareTo(endDate) <= 0; date = date.plusDays(1)) {
      if (containsDateByDetail(date)) return true;
    }
    return false;
  }
  
  /* 指定の日間について、当該選択に含まれる日付のSetを取得する */
  public Set<EDate> getDatesWithin(DateSpan limitSpan) {

    // Clips to this selection's span; the loop below clones the clipped start, so the clipped
    // range must have both ends.
    limitSpan = dateSpan.intersection(limitSpan);
    EDate startDate = limitSpan.getStart();
    EDate endDate = limitSpan.getEnd();
    if (log.isTraceEnabled()) log.trace("getDateSetLimited intersection "+startDate+","+endDate);
    
    Set<EDate> datSet = new HashSet<>();
    for (EDate varDate = (EDate)startDate.clone(); varDate.compareTo(endDate) <= 0; varDate = varDate.plusDays(1)) {
      if (containsDateByDetail(varDate)) {
        datSet.add((EDate)varDate.clone());
      }
    }
    return datSet;
  }
  
  protected boolean containsDateByDetail(EDate varDate) {
    if (log.isTraceEnabled()) log.trace("containsDateByDetail "+varDate);

    boolean result = false;
    
    // タイプ別。
    switch (getType()) {
      // ALL_DAY sets true and falls through into the WEEK_DAY case, which can only set it true
      // again, so the result stays true.
      case ALL_DAY:
        result = true;
      case WEEK_DAY: {
        // The value of getDayOfWeek is used directly as the bit position, the same positions
        // toString maps to WEEK_DAYS.
        if ((dateDetail & (1<<varDate.getDayOfWeek())) != 0) {
          result = true;

        }
      } break;
      
      case MONTH_DAY: {
        // 1日は零番目にカウント 
        int index = varDate.getDay()-1;
        // Example: the 15th gives index 14 and bit 0x4000.
        int bit = (1<<index); 
        if ((dateDetail & bit) != 0) {
          result = true;
        }
        if (log.isTraceEnabled()) 
          log.trace("index:"+index+", bit:"+Integer.toHexString(bit)+", dateDetail:"+Integer.toHexString(dateDetail)+", result:"+result);
        
      } break;
    }
    if (log.isTraceEnabled()) log.trace("containsDateByDetail "+Integer.toHexString(dateDetail)+","+result);
    return result;
  }

  @Persistent
  public static final class Array implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /** 交差しないDateSelectionの配列 */
    protected final DateSelection[] selections;

    public Array() {
      this.selections = new DateSelection[0];
    }

    public Array(DateSelection ... array) {
      this.selections = new DateSelection[array.length];
      System.arraycopy(array, 0, selections, 0, selections.length);
      // Sorting uses compareTo, so members end up in order of span start.
      Arrays.sort(selections);
      
      /* 交差チェックのために作成する */
      DateSpan[] dateSpans = new DateSpan[selections.length];
      for (int i=0; i<dateSpans.length; i++) dateSpans[i] = selections[i].dateSpan;
      // The DateSpanArray is built only for its check of the member spans, and is then dropped.
      new DateSpan.DateSpanArray(dateSpans);
    }

    public int size() { return selections.length; }
    
    /** 個々のDateSelectionをコピーした配列を得る */
    public DateSelection[] copySelections() {
      DateSelection[] result = new DateSelection[selections.length];
      System.arraycopy(selections, 0, result, 0, selections.length);
      return result;
    }

    /** 変更可能なArrayListを取得する */
    public ArrayList<DateSelection> getArrayList() {
      return new ArrayList<>(Arrays.asList(copySelections()));
    }
    
    /** 当該SelectionArrayは、指定日を含むかどうかを返す */
    public boolean contains(EDate date) {
      
      // そのうちどれか一つが含んでいればtrue
      for (DateSelection selection: selections) {
        if (selection.contains(date)) return true;
      }
      return false; // いずれにも含まれない
    }

    /** 当該SelectionArrayは、指定日間のうち1日以上を含むかどうかを返す */
    public boolean intersects(DateSpan dateSpan) {
      
      // そのうちどれか一つが含んでいればtrue
      for (DateSelection selection: selections) {
        if (selection.intersects(dateSpan)) return true;
      }

      return false; // いずれにも含まれない
    }

    /**
     * Union of each member's matching days; a day selected by several members appears once because
     * a set is used.
     */
    public Set<EDate> getDatesWithin(DateSpan limitSpan) {
      
      Set<EDate> daySet = new HashSet<>();
      for (DateSelection selection: selections) {
        Set<EDate> selectionDays = selection.getDatesWithin(limitSpan);
        daySet.addAll(selectionDays);
      }
      return daySet;
    }
  }

  /**
   * 選択タイプ。
   * enumの順番を変えないこと
   */
  public enum SelectionType {
    ALL_DAY("指定なし"),
    WEEK_DAY("曜日指定"),
    MONTH_DAY("日にち指定");
    
    public final String desc;

    SelectionType(String dictum) {
      this.desc = dictum;
    }
    
    /**
     * Built once at class load in declaration order, so descriptions[i] matches values()[i].
     */
    public static final String[] descriptions = 
      new Converter<SelectionType, String>(String.class) {
      public String convert(SelectionType selection) { return selection.desc; }
    }.toTypedArray(values());
    
  }
  
}
