/*
 * A sales summary as the summary screens use it: title, period, columns, rows and elements,
 * rebuilding on demand, Excel export and the two charts. SummaryReport is the model.
 */
package com.cm55.gs.bl.sum;

import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.IOException;

/**
 * 集計モデル
 */
public interface SumModel {

  String getTitle();

  String describePeriod();

  boolean isStale();

  void ensure(ProgressInfo progRoot);

  void clearRows();

  int getColumnCount();

  String getColumnName(int index);

  int getRowCount();

  SumRow getRow(int index);

  SumElementSet getElements();

  void setDateSpan(DateSpan value);

  void setMonthSpan(MonthSpan value, boolean movingTotal);

  void setYearSpan(IntSpan value);

  void writeExcel(boolean head, boolean divideElements, File file) throws IOException;

  ValueModel<String, String> getGeneralChartModel();

  RangeChart<String> getChartModel();
}
