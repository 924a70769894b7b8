/*
 * Describes the read side of a sales aggregation: its counting setting, a refresh step that
 * reports progress, the sets of group and maker IDs, and a family of lookup views. Each view
 * returns SalesSlot values (amount, commission, accumulated amount, quantity) keyed by a date, a
 * maker ID, a group ID or a combination of these. getMakers and getGroups turn ID sets into
 * objects that carry a name and an ID for display. SalesReportWriter in this package walks these
 * views to build its sheets.
 */
package com.cm55.gs.bl.report;

import com.cm55.gs.db.farmstand.CountingSetting;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.Set;

public interface SalesReportModel {

  CountingSetting getCountingSetting();
  
  public void refresh(ProgressInfo prog);
  
  // このクラスのオブジェクトは、以下のインターフェースを通して商品グループIDだのメーカーIDだのを通して
  // データを提供する。
  
  interface SalesSlot {
    public GsPrice getAmount();
    public GsPrice getCommission();
    public GsPrice getAccumulated();
    public GsQuantity getQuantity();
  }
  
  Set<Long> getGroupIds();
  Set<Long> getMakerIds();
  
  public void exportTo(ProgressInfo prog, File file) throws Exception;
  
  // 1日ごと、メーカーごとの金額
  
  interface DateMakerSales {
    public SalesSlot sales(EDate date, Long makerId);
  }
  public DateMakerSales getDateMakerSales();
  
  // 商品グループごとの金額
  interface DateGroupSales {
    public SalesSlot sales(EDate date, Long groupId);
  }
  DateGroupSales getDateGroupSales();
  
  // メーカーごと、商品グループごとの合計
  interface MakerGroupSales {
    public SalesSlot sales(Long makerId, Long groupId);
  }
  public MakerGroupSales getMakerGroupSales();

  // 1日ごと、メーカーごと、商品グループごとの合計
  interface DateMakerGroupSales {
    public SalesSlot sales(EDate date, Long makerId, Long groupId);
  }
  public DateMakerGroupSales getDateMakerGroupSales();
  
  interface DayTotals {
    public EDate[] getDates();
    public SalesSlot total(EDate date);
  }
  public DayTotals getDayTotals();
  
  interface MakerTotals {
    public SalesSlot totalOf(Long makerId);
    public Set<Long> getIds();
  }
  public MakerTotals getMakerTotals();
  
  interface GrandTotal {
    public SalesSlot total();
  }
  public GrandTotal getGrandTotal();
  
  interface GroupTotals {
    public SalesSlot totalOf(Long groupId);
    public Set<Long> getIds();
  }
  public GroupTotals getGroupTotals();
  
  // メーカーごと、商品グループごとの商品グループIDのセット
  interface MakerGroupMap {
    /**
     * The writer passes this set straight to getGroups to get the group rows listed under a maker.
     */
    Set<Long> groupIdsOf(Long makerId);
  }
  public MakerGroupMap getMakerGroupMap();
  
  // メーカーIDを、メーカー取得のオブジェクトに変換
  public interface Maker {
    public String getName();
    public Long getId();
  }
  /**
   * The writer iterates the returned array in order, so its order becomes the column or row order
   * of the report.
   */
  public Maker[] getMakers(Set<Long> makerIds);
  
  // 商品グループIDを、商品グループ取得のオブジェクトに変換
  public interface ProductGroup {
    public String getName();
    public Long getId();
  }
  public ProductGroup[] getGroups(Set<Long> groupIds);

}
