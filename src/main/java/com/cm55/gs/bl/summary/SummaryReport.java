/*
 * Base for tabular summary reports whose columns are consecutive days, months or years. Callers
 * pick a period through applySpan or one of the span setters, each of which switches the range and
 * clears the cached columns and rows. ensure then lazily computes the column names for the current
 * range and calls the subclass's build, which fills rows and uses indicesFor to map a record date
 * to columns. Once built, the rows feed the table accessors, two chart models and an Excel export,
 * while getStartDate and getEndDate give the inclusive date bounds a subclass should query.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.sum.SumModel;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 集計データを作る
 * 
 */
public abstract class SummaryReport implements SumModel {

  private static final Logger log = LoggerFactory.getLogger(SummaryReport.class);
  
  /** セッション */
  protected Session session;
  
  /** データのタイトル */
  protected String title; 
  
  /** 集計要素 */
  protected ElementList elements;

  /** 集計範囲 */
  protected SumRange sumRange;
  
  /** 集計日付範囲。集計範囲がDAYのときにのみ有効 */  
  protected DateSpan dateSpan;
  
  /** 集計月範囲。集計範囲がMONTHのときにのみ有効 */
  protected MonthSpan monthSpan;
  
  /** 月について移動累計 */
  protected boolean movingTotal;

  /** 集計年範囲。集計範囲がYEARのときにのみ有効 */  
  protected IntSpan yearSpan;
  
  /** カラムを表す文字列。集計範囲に沿う */
  protected String columnNames[];

  /** 行。空のとき初期化無し */
  protected List<SalesRow> rows;
  
  /** 行から編集Storeを開くが、それを表す */
  protected Class<? extends Record> storeClass;
  
  /**
   * Starts in DAY range but with no dateSpan, so a span must be set before ensure or the date
   * getters run, otherwise they dereference the null span.
   */
  protected SummaryReport(Session session, ElementList elements, String title) {
    this.session = session;
    this.elements = elements;
    this.title = title;
    // 特別に日集計に。
    this.sumRange = SumRange.DAY;
  }

  public String getTitle() {
    return title;
  }
  
  /**
   * 集計範囲を今日を基にして設定する
   * @param span
   */
  public void applySpan(SumSpan span) {
    // Each case ends at the current day, month or year and reaches back count-1 units, giving
    // count columns; e.g. DAY with count 7 runs from six days ago through today.
    switch(span.range) {
    case DAY:
      EDate today = new EDate();
      setDateSpan(new DateSpan(today.plusDays(-span.count+1), today));
      break;
    case MONTH:
      YearMonth thisMonth = new YearMonth();
      setMonthSpan(new MonthSpan(thisMonth.plusMonths(-span.count+1), thisMonth), false);
      break;
    case YEAR:
      int thisYear = new EDate().getYear();
      setYearSpan(new IntSpan(thisYear-span.count + 1, thisYear));
      break;
    default:
      assert false;
    }
  }
  
  public SumRange getSumRange() {
    return sumRange;
  }
  
  /**
   * 期間を日付範囲として設定する。
   * @param value
   */
  public void setDateSpan(DateSpan value) {
    // Every setter changes the range and calls reset, so the next ensure rebuilds columns and rows
    // for the new span.
    this.sumRange = SumRange.DAY;
    this.dateSpan = value;
    reset();
  }
  
  /**
   * 期間を月範囲として設定する。
   * @param value
   */
  public void setMonthSpan(MonthSpan value, boolean movingTotal) {
    this.sumRange = SumRange.MONTH;
    this.monthSpan = value;
    // movingTotal only matters in MONTH range; applySpan always passes false.
    this.movingTotal = movingTotal;
    reset();
  }
  
  /**
   * 期間を年範囲として設定する。
   * @param value
   */
  public void setYearSpan(IntSpan value) {
    this.sumRange = SumRange.YEAR;
    this.yearSpan = value;
    reset();
  }

  public EDate getStartDate() {
    switch (sumRange) {
    case DAY:
      return dateSpan.getStart();
    case MONTH:
      if (movingTotal) {
        // In moving-total mode each column sums the twelve months ending at it, so the first
        // column already needs data from eleven months earlier.
        return monthSpan.getStart().plusMonths(-11).getFirstDay();
      }
      return monthSpan.getStart().getFirstDay();
    case YEAR:
      return new EDate(yearSpan.getStart(), 1, 1);
    default:
      assert false;
      return null;
    }    
  }
  
  public EDate getEndDate() {
    switch (sumRange) {
    case DAY:
      return dateSpan.getEnd();
    case MONTH:
      // The end bound is the last day of the end month, keeping the range inclusive.
      return monthSpan.getEnd().getLastDay();
    case YEAR:
      // The first day of the year after the end year minus one day, i.e. the last day of the end
      // year.
      return new EDate(yearSpan.getEnd(), 1, 1).plusYears(1).plusDays(-1);
    default:
      assert false;
      return null;
    }
  }
  
  public String describePeriod() {
    switch (sumRange) {
    case DAY:
      return dateSpan.toString();
    case MONTH:
      return monthSpan.toString();
    case YEAR:
      return yearSpan.toString();
    }
    assert false;
    return null;
  }
  
  /**
   * 日付に対する列インデックスを得る
   */
  public int[] indicesFor(EDate date) {
    // Indices are relative to the first column: in DAY a date three days after the span start maps
    // to 3, in YEAR the start year maps to 0.
    switch (sumRange) {
    case DAY:
      return new int[]{date.daysSince(dateSpan.getStart())};
    case MONTH:
      if (!movingTotal) {
        return new int[]{new YearMonth(date).monthsSince(monthSpan.getStart())};
      } else {
        // 移動累計の場合は、この月の分を含む以降１２ヶ月のインデックスを得る
        int start = new YearMonth(date).monthsSince(monthSpan.getStart());
        // Example: with six columns, a record three months before the span start gives start -3
        // and end 8, clipped to columns 0 through 5, because every column within eleven months
        // after the record includes it. This reads columnNames.length, so it works only after
        // ensure has filled the names.
        int end = start+11;
        // これが実際の表示範囲内のインデックス。上記は妥当でないかもしれない。
        start = Math.max(start, 0);
        end = Math.min(end, columnNames.length-1);
        // Reached when the record's month is past the last column or more than eleven months
        // before the first.
        if (start > end) throw new IllegalStateException();
        int indices[] = new int[end-start+1];
        for (int i = 0; i < indices.length; i++) {
          indices[i] = start++; 
        }
        return indices;
      }
    case YEAR:
      return new int[]{date.getYear() - yearSpan.getStart()};
    default:
      throw new IllegalStateException();
    }
  }
  
  public ElementList getElements() {
    return elements;
  }
  
  public String[] getColumnNames() {
    // The column and row-count accessors call ensure first, so reading them triggers a build when
    // the cache is empty.
    ensure(null);
    return columnNames;
  }
  
  public String getColumnName(int index) {
    ensure(null);
    return columnNames[index];
  }
  
  public int getColumnCount() {
    ensure(null);
    return columnNames.length;
  }
  
  public int getRowCount() {
    ensure(null);
    return rows.size();
  }
  
  public SalesRow getRow(int index) {
    // Unlike the other accessors this does not call ensure, so rows must already be built.
    return rows.get(index);
  }

  /**
   * 行を開く。
   * 行から編集x編集Storeを開くことができる場合には、そのリンク先のStoreを開き、そのレコードを編集する。
   */
  public void openRow(int index) {
    // Does nothing unless a subclass has set storeClass and the row carries an id; otherwise it
    // passes this report and the id to the store's select.
    if (storeClass == null) return;
    Long id =  rows.get(index).id;
    if (id == null) return;
    Store store = (Store)session.getRelated(storeClass);
    store.select(this, id);
  }
  
  public void show() {
    ensure(null);
    // Only this first message checks isTraceEnabled; the loops below call trace directly for every
    // column, row and cell.
    if (log.isTraceEnabled()) log.trace("show");
    for (String column: columnNames) {
      log.trace("column:" + column);
    }
    for (SalesRow row: rows) {
      log.trace("row:" + row);
      for (ElementSums cell:row.cells) {
        log.trace("  cell:" + cell);
      }
    }
  }
  
  /** 再集計の必要性を残す */
  protected void reset() {
    // Nulling rows is what marks the report stale: ensure and isStale both test rows against null.
    columnNames = null;
    rows = null;
  }
  
  public void clearRows() {
    // An empty but non-null list makes ensure treat the report as built, so build is skipped and
    // the existing columnNames are kept until reset runs again.
    rows = new ArrayList<SalesRow>();
  }
  
  public boolean isStale() {
    if (rows == null) return true;
    return false;
  }
  
  /**
   * 必要であれば再集計を行う
   */
  public void ensure(ProgressInfo progRoot) {
    if (rows != null) {
      // Already built: only completes the caller's progress tracker so it does not stay open.
      if (progRoot != null) progRoot.done();
      return;
    }
    if (progRoot==null) progRoot = new ProgressInfo();

    if (log.isTraceEnabled()) log.trace("ensure");
    
    int colCount = 0;
    switch (sumRange) {
    case DAY:
      // Columns are counted inclusively, so a span whose start and end are the same day gives one
      // column.
      colCount = dateSpan.getEnd().daysSince(dateSpan.getStart())+1;
      break;
    case MONTH:
      colCount = monthSpan.getEnd().monthsSince(monthSpan.getStart())+1;
      break;
    case YEAR:
      colCount = yearSpan.getEnd() - yearSpan.getStart() + 1;
      break;
    default:
      throw new IllegalStateException();
    }

    // 列名を得る
    columnNames = new String[colCount];
    switch (sumRange) {
    case DAY:
      EDate date = dateSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = date.toString();
        date = date.plusDays(1);
      }
      break;
    case MONTH:
      YearMonth month = monthSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = month.toString();
        month = month.plusMonths(1);
      }
      break;
    case YEAR:
      int year = yearSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = year++ + "";
      }
      break;
    }
    
    build(progRoot);
    assert(rows != null);
    // Finishing the progress here covers subclasses that do not complete it themselves.
    progRoot.done();
  }

  protected abstract void build(ProgressInfo progRoot);
  
  /**
   * レベル1集計行を返す。無ければレベル0
   */
  protected SalesRow[] getLevelOneRows() {
    // Collects level-1 rows in order; when there are none it falls back to the first row only if
    // that row is level 0, otherwise it returns an empty array.
    if (log.isTraceEnabled()) log.trace("levelOneOrZero");
    List<SalesRow> result = new ArrayList<SalesRow>();
    for (SalesRow row: rows) {
      if (log.isTraceEnabled()) log.trace("row:" + row);
      if (row.getLevel() == 1) result.add(row);
    }
    if (result.size() == 0 && rows.size() > 0 && rows.get(0).getLevel() == 0) {
      result.add(rows.get(0));
    }
    SalesRow[] rows = result.toArray(new SalesRow[0]);
    if (log.isTraceEnabled()) log.trace(" result " + rows.length);
    return rows;
  }
  
  /**
   * 総計をかなり直接的に示す。
   */
  public ValueModel<String, String> getGeneralChartModel() {
    // Reads columnNames and rows without calling ensure, so the report must be built first.
    if (log.isTraceEnabled()) log.trace("getGenralChartModel");
    
    // タイトルの作成
    StringBuilder s = new StringBuilder();
    s.append(title + "　");
    switch (sumRange) {
    case DAY:
      s.append(dateSpan.toString());
      break;
    case MONTH:
      s.append(monthSpan.toString());
      break;
    case YEAR:
      s.append(yearSpan.toString());
      break;
    }
    
    // valueDef
    SummaryItem elementArray[] = elements.toArray();
    ValueDefSet defs = new ValueDefSet(new Converter<SummaryItem, ValueDef>(ValueDef.class) {
      @Override
      public ValueDef convert(SummaryItem e) {
        return new ValueDef(e.title, e.title);
      }
    }.toTypedArray(elementArray));
    
    // domain
    Domain<String> domain = new Domain<String>("", columnNames);
    ValueModel<String, String> model = new ValueModel<String, String>(s.toString(), domain, defs);
    
    SalesRow sumRows[] = getLevelOneRows();
    
    try {
      for (int row = 0; row < sumRows.length; row++) {
        SalesRow sumRow = sumRows[row];
        model.setSample(row, sumRow.getIndentedName());
        for (int i = 0; i < elementArray.length; i++) {
          // Each row's totals fill its value slots, one per element, and the per-column cell
          // values fill the cell slots below.
          model.setValueAt(row, i, sumRow.getTotal().getValue(elementArray[i]));
        }
        for (int col = 0; col < domain.count(); col++) {
          Double values[] = new Double[elementArray.length];
          for (int kindIndex = 0; kindIndex < elementArray.length; kindIndex++) {
            model.setCellValueAt(row, col, kindIndex, sumRow.getCell(col).getValue(elementArray[kindIndex]));            
          }
        }
      }
    } catch (ValueModel.TooManyRowsException e) {
    }
    return model;
  }
  
  public RangeChart<String> getChartModel() {
    
    // タイトルの作成
    StringBuilder chartTitle = new StringBuilder();
    String domainTitle = "";
    chartTitle.append(this.title + "　");
    switch (sumRange) {
    case DAY:
      chartTitle.append(dateSpan.toString());
      domainTitle = "日付";
      break;
    case MONTH:
      chartTitle.append(monthSpan.toString());
      domainTitle = "年月";
      break;
    case YEAR:
      chartTitle.append(yearSpan.toString());
      domainTitle = "年";
      break;
    }

    // 横軸はそのまま
    Domain<String> domain = new Domain<String>(domainTitle, columnNames);

    RangeChart<String> model = new RangeChart<String>(chartTitle.toString(), domain);

    // レベル0の行を得る
    SalesRow targetRow = null;
    // The chart shows only the first level-0 row in list order; with none the method returns null.
    for (SalesRow row: rows) {
      if (row.level == 0) {
        targetRow = row;
        break;
      }
    }
    if (targetRow == null) return null;
    
    // 金額関係を集計する
    ElementList moneySet = new ElementList(
      SummaryItem.SALES_INCL_TAX,
      SummaryItem.COST_EXCL_TAX,
      SummaryItem.GROSS_PROFIT,
      SummaryItem.PURCHASE_EXCL_TAX
    );
    
    ValueModel<String, String> rangeModel = null;
    ValueDef valueDef = new ValueDef("金額");
    int sampleRow = 0;
    // Only money items present in this report's elements become bar samples, numbered in moneySet
    // order; the bar model is created lazily, so no bar series is added when none is present. For
    // SalesSummaryReport that means a single tax-included sales bar plus the customers line.
    for (SummaryItem e: moneySet) {
      if (!elements.contains(e)) continue;
      if (rangeModel == null) {
        rangeModel = new ValueModel<String, String>(null, domain, new ValueDefSet(valueDef));
      }
      // サンプル名はその要素のタイトル
      rangeModel.setSample(sampleRow, e.title);
      for (int col = 0; col < domain.count(); col++) {
        rangeModel.setCellValue(sampleRow, col, valueDef, targetRow.getCell(col).getValue(e));
      }
      sampleRow++;
    }
    if (rangeModel != null) model.add(rangeModel, ChartKind.BAR);
        
    // 粗利率
    if (elements.contains(SummaryItem.GROSS_MARGIN)) {
      ValueDef rateDef = new ValueDef("率(%)");
      ValueModel<String, String> profitModel = new ValueModel<String, String>(null, domain,
        new ValueDefSet(rateDef));
      profitModel.setSample(0, "粗利率");
      for (int col = 0; col < domain.count(); col++) {
        profitModel.setCellValue(0, col, rateDef, targetRow.getCell(col).getValue(SummaryItem.GROSS_MARGIN));
      }
      model.add(profitModel, ChartKind.LINE);
    }
    
    // 客数
    if (elements.contains(SummaryItem.CUSTOMERS)) {
      ValueDef customerDef = new ValueDef("人数");
      ValueModel<String, String> custModel = new ValueModel<String, String>(null, domain,
        new ValueDefSet(customerDef));
      custModel.setSample(0, "客数");
      for (int col = 0; col < domain.count(); col++) {
        custModel.setCellValue(0, col, customerDef, targetRow.getCell(col).getValue(SummaryItem.CUSTOMERS));
      }
      model.add(custModel, ChartKind.LINE);
    }
    return model;
  }
  
  public void writeExcel(boolean head, boolean divideElements, File file) throws IOException {
    ensure(null);
    
    // The converter turns a GsValue into a double and anything else into null.
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.Converter() {
      @Override
      public Object convert(Object o) {
        if (o instanceof GsValue) return ((GsValue)o).toDouble();
        return null;
      }
    }); 
    HSSFCellStyle titleStyle = wb.createBorderedStyle(HSSFCellStyle.ALIGN_LEFT);
    HSSFCellStyle leftStyle = wb.createBorderedStyle(0);
    HSSFCellStyle rightStyle = wb.createBorderedStyle(2);
    int row=0, col=0;
    
    // Single-sheet layout: each row takes one line per element, with the row name in column 0 on
    // its first line only, the element title in column 1 and values from column 2.
    if (!divideElements) {
      // 全要素を１つのワークシートに出力する場合
      wb.createSheet("データ");
      row = 0;
      col = 0;
      
      // タイトル行 : ヘッダを出力する場合のみ
      if (head) {
        // The header writes an empty cell at column 0, skips column 1 and puts the column names
        // from column 2 to line up with the values.
        wb.putText(row, 0, titleStyle, "");
        col = 2;
        for (String columnName: columnNames) {
          wb.putText(row, col++, titleStyle, columnName);
        }
        row++;
      }
      
      // 各行
      for (SalesRow sumRow: rows) {
        boolean firstLine = true;
        // 各要素を順番に出力
        for(SummaryItem e: elements) {
          // 最初の行は名称を出力するが、繰り返し行などは出力しない
          if (firstLine) {
            wb.putText(row, 0, leftStyle, sumRow.getIndentedName());
            firstLine = false;
          }
          // どの要素についての行か
          wb.putText(row, 1, leftStyle, e.title);
          col=2;
          // 後続のカラム項目を逐次出力
          for (ElementSums cell: sumRow.cells) {
            wb.putNumber(row, col++, rightStyle, cell.getValue(e));
          }
          row++;
        }
      }
    } else {
      // 各要素別のワークシートに出力する
      
      // 各要素を順番に
      for (SummaryItem e: elements) {
        // 要素名のタイトルのワークシートを作成
        wb.createSheet(e.title);
        row = 0;
        col = 0;
        
        // ヘッダを出力する場合のみ
        if (head) {
          col = 0;
          wb.putText(row, col++, titleStyle, "");
          for (String columnName: columnNames) {
            wb.putText(row, col++, titleStyle, columnName);
          }
          row++;
        }
        
        for (SalesRow sumRow: rows) {
          wb.putText(row, 0, leftStyle, sumRow.getIndentedName());
          col=1;
          for (ElementSums cell: sumRow.cells) {
            wb.putNumber(row, col++, rightStyle, cell.getValue(e));
          }
          row++;
        }
      }
    }
    
    // Nothing reaches the file until this write; an IOException here propagates to the caller.
    wb.write(file);
  }
}
