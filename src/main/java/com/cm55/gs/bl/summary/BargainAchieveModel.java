/*
 * Collects sales achievement figures for one bargain. The constructor expands the bargain's goods
 * into one slot per single item, splitting assembly goods into their members, and derives a
 * coverage span and a working span from the bargain's date selections. calculate() fills a daily
 * sales cache and two daily SalesRows over the working span, one for the bargain's items and one
 * for all sales. The result is reused until restrictSpan() clears the cache. Row getters, slot
 * accessors and chart builders call calculate first, so they can be used in any order, and the
 * rate row and charts are derived from those two rows.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.bargain.BargainData.AbstractGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyMember;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.counting.CountingRecord;
import com.cm55.gs.db.counting.SalesGoodsDetailSum;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 特売の達成データを集計。
 * 
 */
public class BargainAchieveModel {

  private static final Logger LOG = LoggerFactory.getLogger(BargainAchieveModel.class);

	public final Bargain bargain;

  private final Session session;
  
	public final BargainData data;
	
	/**
	 * Distinct goods ids of all slots, so an item that appears in several slots is queried only
	 * once by calculate.
	 */
	private Set<Long> goodsIds;
	
	/**
	 * One slot per real goods or per assembly member, in bargain data order; the same goods id can
	 * appear in more than one slot.
	 */
	private GoodsSlot[] goodsSlots;

	/**
	 * Null until calculate runs, and set back to null by restrictSpan; calculate's early return
	 * depends on this field being non-null.
	 */
	private Map<Long, SalesGoodsDetailSum.GoodsSum> salesCache;
	
	/** 特売全体 */
	private SalesRow bargainSumRow;
	
	/** 全体 */
	private SalesRow overallSumRow;

	/** カバーする特売集計期間。特売集計がない場合、start=end=null */
	private DateSpan covSpan;

	/** 実際に集計する期間 */
	private DateSpan span;
	
	/**
	 * Length in days of the span used when one or both ends of the coverage are unknown.
	 */
	private static final int SPAN_DAYS = 10;
	
	/*****************************************************************************
	 *
	 * 構築
	 *
	 *****************************************************************************/
	
  /**
   * 指定特売についての集計。<br>
   * 集計期間は特売期間から求める。
	 * @param bargain
	 */
  public BargainAchieveModel(Bargain bargain) {
    
    if (LOG.isTraceEnabled()) {
      LOG.trace("BargainAchieveModel " + bargain);
    }

    this.bargain = bargain;
    this.session = bargain.getSession();
    
    data = bargain.getBargainData();

    // bargainDataから、単品を集める。集合品は中身を単品としてバラす。
    List<GoodsSlot> goodsSlotList = new ArrayList<>();    
    // Each real goods becomes one slot, while each assembly contributes one slot per member that
    // points back to the whole assembly.
    for (int i = 0; i < data.getGoodsCount(); i++) {
      AbstractGoods abstractGoods = data.getAbstractGoods(i);
      if (abstractGoods instanceof RealGoods) {
        RealGoods realGoods = (RealGoods)abstractGoods;
        
        // 単品であれば、そのまま登録
        goodsSlotList.add(new GoodsSlot(realGoods.goodsId, abstractGoods));
        
      } else if (abstractGoods instanceof AssemblyGoods) {
        
        // 集合品であれば、その中身を登録
        AssemblyGoods assemblyGoods = (AssemblyGoods)abstractGoods;
        // Every member slot keeps the assembly as its abstractGoods, so getDailyValues for these
        // slots reads the assembly's values.
        for (AssemblyMember member: assemblyGoods.getMembers()) {
          goodsSlotList.add(new GoodsSlot(member.goodsId, abstractGoods));          
        }
        
      } else assert false;
    }
    this.goodsSlots = goodsSlotList.toArray(new GoodsSlot[0]);
    
    // 商品IDの一覧
    goodsIds = new HashSet<>();
    for (GoodsSlot slot: goodsSlotList) {
      goodsIds.add(slot.goodsId);      
    }
    
    // With no selections the coverage stays empty and the working span is the ten days ending
    // yesterday; if today is the 20th, the span is the 10th to the 19th.
    DateSelection[] dateSelections = data.dateTimeSelection.dateSelectionArray.copySelections();
    if (dateSelections.length == 0) {
      covSpan = new DateSpan();
      EDate today = new EDate();
      span = new DateSpan(today.plusDays(-SPAN_DAYS), today.plusDays(-1));
      return;
    }
    
    // Only the first selection's start and the last selection's end are read, so any gaps between
    // selections fall inside the coverage.
    DateSpan firstSpan = dateSelections[0].getDateSpan();
    DateSpan lastSpan = dateSelections[dateSelections.length - 1].getDateSpan();
    if (LOG.isTraceEnabled()) {
      LOG.trace("firstSpan:" + firstSpan + ", lastSpan:" +lastSpan);
    }
    
    EDate startDate = firstSpan.getStart(), endDate = lastSpan.getEnd();
    if (LOG.isTraceEnabled()) {
      LOG.trace("startDate:" + startDate + ", lastDate:" + endDate);
    }
    
    // カバー期間を求める
    this.covSpan = new DateSpan(startDate, endDate);

    // 実際に使う期間を両端はカバー内に収めつつ、出来るだけ一定して求める
    if (startDate == null && endDate == null) {
      // Both ends open: the working span is today only.
      span = new DateSpan(new EDate(), new EDate());
    } else if (startDate != null && endDate != null) {
      // Both ends known: the working span is the whole coverage.
      span = new DateSpan(startDate, endDate);
    } else if (startDate == null) {
      // Only the end is known: the span is the ten days ending there; an end on the 31st gives the
      // 22nd to the 31st.
      span = new DateSpan(endDate.plusDays(-SPAN_DAYS+1), endDate);
    } else {
      // Only the start is known: the span is the ten days starting there; a start on the 1st gives
      // the 1st to the 10th.
      span = new DateSpan(startDate, startDate.plusDays(SPAN_DAYS-1));
    }
  }
 
  /*****************************************************************************
   * 
   * span
   * 
   *****************************************************************************/
	
  /** カバー期間を取得する */
	public DateSpan getCoverSpan() {
	  return covSpan;
  }
	
  /** 実際に使う期間を取得する */
	public DateSpan getSpan() {
	  return span;
	}
	
	/** spanをカバー期間内に収めるように調節する */
	public void restrictSpan(DateSpan newSpan) {
    // Each end is clamped only where the matching coverage end is known. For example, a coverage
    // of the 5th to the 20th and a request for the 1st to the 25th gives the 5th to the 20th.
    EDate startDate = newSpan.getStart(), endDate = newSpan.getEnd();
    EDate covStartDate = covSpan.getStart(), covEndDate = covSpan.getEnd();
    if (covStartDate != null) {
      if (startDate.compareTo(covStartDate) < 0) startDate = covStartDate;
    }
    if (covEndDate != null) {
      if (covEndDate.compareTo(endDate) < 0) endDate = covEndDate;
    }
    this.span = new DateSpan(startDate, endDate);
    // Clearing the cache makes the next calculate call re-query for the new span instead of
    // returning the old rows.
    salesCache = null;
	}
	/*****************************************************************************
	 *
	 * 集計行を取得する
	 *
	 *****************************************************************************/
	
  /** 特売全体 */
	public SalesRow getBargainTotalRow() {

	  // 計算する
    calculate(null);
    
    // 返す
	  return bargainSumRow;
	}
	
  /** 全体 */
	public SalesRow getOverallTotalRow() {
	  
	  // 計算する
    calculate(null);
    
    // 返す
	  return overallSumRow;
	}
	
	/** 各種比率。全体レコードに対する、特売全体レコードの比率(%) */
  public SalesRow getRateRow() {
    
    // 特売全体レコードを取得
    ElementSums[] bargainSumCells = getBargainTotalRow().getCells();
    
    // Both rows come from the same calculate pass, so cell i refers to the same day in each.
    ElementSums[] sumCells = this.getOverallTotalRow().getCells();
    
    // 算出対象とする項目
    final SummaryItem[] rateItems = {
        SummaryItem.SALES_INCL_TAX,   // 売上
        SummaryItem.COST_EXCL_TAX,    // 売原
        SummaryItem.GROSS_PROFIT,     // 粗利
        SummaryItem.CUSTOMERS,        // 客数
    };

    // 各項目の比率を作成
    SalesRow salesRow = new SalesRow("比率");
    for (int i = 0; i < bargainSumCells.length; i++) {
      // Cell i of the rate row lines up with day i of the span.
      ElementSums cell = salesRow.getCell(i);
      
      for (SummaryItem item: rateItems) {        
        // Percentage of the overall value; bargain sales of 3000 against overall sales of 12000
        // give 25.0. Quantity is not included in this row.
        if (sumCells[i].getValue(item) == 0) continue;
        double value = bargainSumCells[i].getValue(item) * 100 / sumCells[i].getValue(item); 
        cell.add(item, value);
      }
    }
    return salesRow;
  }
  
  /** 売上のグラフを生成 */
  public RangeChart<String> getSalesChart() {
    // With showQuantity false, the line series plots customers only.
    return buildSalesChart(span, getBargainTotalRow(), false);
  }
  
  /** 比率のグラフを生成 */
  public RangeChart<String> getRateChart() {    
    // Bars show the overall amounts and lines show the bargain-to-overall percentages from
    // getRateRow.
    return buildRateChart(span, getOverallTotalRow(), getRateRow());
  }
	
	
	/*****************************************************************************
	 *
	 * 商品スロット
	 *
	 *****************************************************************************/
	
	public int getGoodsCount() {
	  calculate(null);
	  return goodsSlots.length;
	}
	
	public GoodsSlot getSlot(int index) {
	  calculate(null);
	  return goodsSlots[index];
	}
	
	/**
	 * Returns the first slot whose goods id matches, or -1 if there is none. When a goods sits in
	 * two assemblies, only its first index is found.
	 */
	public int indexOfGoods(Long goodsId) {
	  
	  calculate(null);
	  
    for (int i = 0; i < goodsSlots.length; i++) {
      if (goodsSlots[i].goodsId.equals(goodsId)) return i;      
    }
    return -1;
	}

	
	/*****************************************************************************
	 * 
	 * 商品スロット
	 * 
	 *****************************************************************************/
	
	public class GoodsSlot {
    public final Long  goodsId;
    public final AbstractGoods abstractGoods;
    /**
     * Taken from the bargain data when the slot is built.
     */
    public final boolean assembled;
    /** 日替・時限（特別期間）の値を持つか */
    public final boolean daily;
    
    private GoodsSlot(Long goodsId, AbstractGoods abstractGoods) {
      this.goodsId = goodsId;
      this.abstractGoods = abstractGoods;
      this.assembled = data.isAssembled(abstractGoods);
      this.daily = abstractGoods.specialValues.stream().anyMatch(v -> v != null);
    }
	  
	  /** 商品を取得する */
	  public Goods getGoods() {
	    return (Goods)session.getById(goodsId);
	  }
	  
	  /** spanの日ごとの値を取得 */
	  public Integer[][] getDailyValues() {
	    // Inclusive day count: a span from the 1st to the 10th gives daysUntil 9, so 10 entries.
	    int count = span.getStart().daysUntil(span.getEnd()) + 1;
	    Integer[][] dailyValues = new Integer[count][];
	    
	    EDate date = span.getStart();
	    for (int i = 0; i < dailyValues.length; i++) {
	      // Reads the bargain data's configured values for this slot's goods on each date, not
	      // sales figures.
	      dailyValues[i] = data.getValuesAt(abstractGoods, date);
	      date = date.plusDays(1);
	    }
	    return dailyValues;
	  }
	  
	  public SalesRow getSumRow() {
	    
	    // 商品の日ごとの集計を取得する
      SalesGoodsDetailSum.SumMaker sumMaker =
          (SalesGoodsDetailSum.SumMaker)session.getRelated(SalesGoodsDetailSum.class);
	  
	    // Runs its own daily query for this one goods on every call instead of reading salesCache;
	    // entry i becomes cell i of the row.
	    SalesGoodsDetailSum.GoodsSum[] sums =  sumMaker.getGoodsSumArrayForRange(goodsId, SumRange.DAY, span);
	  
	    SalesRow sumRow = new SalesRow("集計値");
      for (int i = 0; i < sums.length; i++) {
        
        ElementSums cell = sumRow.getCell(i);
        cell.add(SummaryItem.SALES_INCL_TAX, sums[i].salesPrice);
        cell.add(SummaryItem.COST_EXCL_TAX, sums[i].costPrice);
        cell.add(SummaryItem.CUSTOMERS, sums[i].customers);
        cell.add(SummaryItem.GROSS_PROFIT, sums[i].grossProfit);
        cell.add(SummaryItem.SALES_QUANTITY, sums[i].quantity);
      }
      return sumRow;
	  }
	  
	  public ElementSums getTotalCell() {
	    return getSumRow().getTotal();
	  }
	  
	  public RangeChart<String> getChart() {
	    return buildSalesChart(span, getSumRow(), true);
	  }

    /**
     * Only real goods carry a discount here; slots for assembly members always return null.
     */
    public Integer getDiscountValue() {
      if (abstractGoods instanceof RealGoods) return abstractGoods.discountValue;
      return null;
    }
	}
	
	/*****************************************************************************
	 *
	 * 集計
	 *
	 *****************************************************************************/
	
	/** 集計を実行する */
	public void calculate(ProgressInfo progRoot) {
	  // A null progress tracker is allowed and is replaced by a fresh one that nobody observes.
	  if (progRoot == null) progRoot = new ProgressInfo();
	  
	  // 既に計算済みならば……
	  if (salesCache != null && bargainSumRow != null) {
      progRoot.done();
	    return;
	  }
	  
	  // Three child units: the daily cache, the bargain item sums and the overall sums, each one
	  // unit.
	  ProgressInfo progArray = progRoot.addChild(null, 3);
    SalesGoodsDetailSum.SumMaker sumMaker =
        (SalesGoodsDetailSum.SumMaker)session.getRelated(SalesGoodsDetailSum.class);
	  
    // 指定品目に対する、日ごとの集計
    salesCache = sumMaker.getSumMapForRange(progArray.addChild(null, 1), goodsIds, SumRange.DAY, span);
    
    // 指定品目に対する、期間内集計
	  SalesGoodsDetailSum.GoodsSum[] bargainSums =  sumMaker.getSumArray(progArray.addChild(null, 1), goodsIds, SumRange.DAY, span);
	  
	  // 特売集計合計レコードを取得する
	  bargainSumRow = new SalesRow("集計");
	  // One summed entry per day of the span, stored as cell i.
	  for (int i = 0; i < bargainSums.length; i++) {
	    
      ElementSums cell = bargainSumRow.getCell(i);
      cell.add(SummaryItem.SALES_INCL_TAX, bargainSums[i].salesPrice);
      cell.add(SummaryItem.SALES_QUANTITY, bargainSums[i].quantity);
	    cell.add(SummaryItem.COST_EXCL_TAX, bargainSums[i].costPrice);
	    cell.add(SummaryItem.CUSTOMERS, bargainSums[i].customers);
	    cell.add(SummaryItem.GROSS_PROFIT, bargainSums[i].grossProfit);
	  }
	  
    // 一般売上に対する集計合計
    SalesGoodsDetailSum.GoodsSum[] overallSums =  sumMaker.getSumArray(progArray.addChild(null, 1), null, SumRange.DAY, span);
    
    // 全体集計合計レコードを取得する
    overallSumRow = new SalesRow("集計");
    // This query passes null instead of goodsIds; its row serves as the denominator of getRateRow.
    for (int i = 0; i < overallSums.length; i++) {
      
      ElementSums cell = overallSumRow.getCell(i);
      cell.add(SummaryItem.SALES_INCL_TAX, overallSums[i].salesPrice);
      cell.add(SummaryItem.SALES_QUANTITY, overallSums[i].quantity);
      cell.add(SummaryItem.COST_EXCL_TAX, overallSums[i].costPrice);
      cell.add(SummaryItem.CUSTOMERS, overallSums[i].customers);
      cell.add(SummaryItem.GROSS_PROFIT, overallSums[i].grossProfit);
    }
	  progRoot.done();
	}
	
	/**
	 * Adds up each slot's total; every slot runs its own query through getSumRow.
	 */
	public ElementSums getTotalCell() {
	  ElementSums cell = new ElementSums();
	  for (GoodsSlot slot: goodsSlots) {
	    cell.merge(slot.getTotalCell());
	  }
	  return cell;
	}
	
	/**
	 * The domain has one label per day of countingSpan, and day i reads cell i of sumRow. Money
	 * series are drawn as bars, and customer and quantity series as lines.
	 */
	private static RangeChart<String> buildSalesChart(DateSpan countingSpan, SalesRow sumRow, boolean showQuantity) {
    Domain<String> domain = new Domain<String>("日付", CountingRecord.periodTitles(SumRange.DAY, countingSpan));
    RangeChart<String> model = new RangeChart<String>("特売分合計推移", domain);
    
    {
      ValueDef valueDef = new ValueDef("金額");
      ValueModel<String, String> rangeModel = new ValueModel<String, String>(null, domain, new ValueDefSet(valueDef));
      rangeModel.setSample(0, "売上(込)");      
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(0, i, valueDef, sumRow.getCell(i).getValue(SummaryItem.SALES_INCL_TAX));
      }
      rangeModel.setSample(1, "原価(別)");      
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(1, i, valueDef, sumRow.getCell(i).getValue(SummaryItem.COST_EXCL_TAX));
      }
      rangeModel.setSample(2, "粗利");      
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(2, i, valueDef, sumRow.getCell(i).getValue(SummaryItem.GROSS_PROFIT));
      }
      model.add(rangeModel, ChartKind.BAR);
    }
    
    {
      // The axis label and the second series depend on showQuantity; per-slot charts show quantity
      // and the bargain-wide chart does not.
      ValueDef valueDef = showQuantity ? new ValueDef("客数・数量") : new ValueDef("客数");
      ValueModel<String, String> rangeModel = new ValueModel<String, String>(null, domain, new ValueDefSet(valueDef));      
      rangeModel.setSample(0, "客数");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(0, i, valueDef, sumRow.getCell(i).getValue(SummaryItem.CUSTOMERS));
      }

      if (showQuantity) {
            
        rangeModel.setSample(1, "売上数量");
        for (int i = 0; i < domain.count(); i++) {
          rangeModel.setCellValue(1, i, valueDef, sumRow.getCell(i).getValue(SummaryItem.SALES_QUANTITY));
        }
      }
      model.add(rangeModel, ChartKind.LINE);
      
    } 
    
      return model;
	}

  /**
   * Plots overall amounts from totalRow as bars and the percentages from rateRow as lines, over
   * the same daily domain as the sales chart.
   */
  private static RangeChart<String> buildRateChart(DateSpan countingSpan, SalesRow totalRow, SalesRow rateRow) {

    Domain<String> domain = new Domain<String>("日付", CountingRecord.periodTitles(SumRange.DAY, countingSpan));
    RangeChart<String> model = new RangeChart<String>("特売分比率推移", domain);

    {
      ValueDef valueDef = new ValueDef("金額");
      ValueModel<String, String> rangeModel = new ValueModel<String, String>(null, domain, new ValueDefSet(valueDef));
    
      rangeModel.setSample(0, "全体売上(込)");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(0, i, valueDef, totalRow.getCell(i).getValue(SummaryItem.SALES_INCL_TAX));
      }

      rangeModel.setSample(1, "全体原価(別)");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(1, i, valueDef, totalRow.getCell(i).getValue(SummaryItem.COST_EXCL_TAX));
      }

      rangeModel.setSample(2, "全体粗利");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(2, i, valueDef, totalRow.getCell(i).getValue(SummaryItem.GROSS_PROFIT));
      }
      model.add(rangeModel, ChartKind.BAR);
    }

    {
      ValueDef valueDef = new ValueDef("比率(%)");
      ValueModel<String, String> rangeModel = new ValueModel<String, String>(null, domain, new ValueDefSet(valueDef));
    
      rangeModel.setSample(0, "売上(込)比率");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(0, i, valueDef, rateRow.getCell(i).getValue(SummaryItem.SALES_INCL_TAX));
      }

      rangeModel.setSample(1, "原価(別)比率");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(1, i, valueDef, rateRow.getCell(i).getValue(SummaryItem.COST_EXCL_TAX));
      }

      rangeModel.setSample(2, "粗利比率");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(2, i, valueDef, rateRow.getCell(i).getValue(SummaryItem.GROSS_PROFIT));
      }

      rangeModel.setSample(3, "客数比率");
      for (int i = 0; i < domain.count(); i++) {
        rangeModel.setCellValue(3, i, valueDef, rateRow.getCell(i).getValue(SummaryItem.CUSTOMERS));
      }
      model.add(rangeModel, ChartKind.LINE);
    }
    
    return model;
  }
}
