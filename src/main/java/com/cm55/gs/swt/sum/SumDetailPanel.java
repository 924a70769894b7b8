/*
 * Shows a SummaryReport as a flat table in which each report row expands into one line per summary
 * element. Only the first line of each group shows the row name. setReport builds the columns, the
 * row coloring and all the texts in one pass. Selecting any line opens the report row it belongs
 * to, found by dividing the line index by the element count.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ColorProvider;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.RowColorProvider;
import com.cm55.gs.bl.summary.ElementList;
import com.cm55.gs.bl.summary.ElementSums;
import com.cm55.gs.bl.summary.SalesRow;
import com.cm55.gs.bl.summary.SummaryItem;
import com.cm55.gs.bl.summary.SummaryReport;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.gs.swt.viewer.SimpleTablePanel.TableSelectionNotice;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;

public class SumDetailPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SumDetailPanel.class);

  @Bound
  public SimpleTablePanel sumTable;
  
  public SumDetailPanel() {
    panelItem = new FormItem(this, new FieldItem("sumTable", SimpleTablePanel.class));
  }
  
  private SummaryReport report;

  @Override
  protected void initialize() {
    sumTable.addListener(TableSelectionNotice.class, new Object() {
      @EventHandler
      public void processEvent(TableSelectionNotice e) {
        // Selections that arrive before setReport has been called are ignored.
        if (report == null) return;
        if (log.isTraceEnabled()) log.trace("selectionChanged "+sumTable.getSelectionIndex());
        int rowIndex = sumTable.getSelectionIndex();
        rowIndex = rowIndex / report.getElements().size();
        report.openRow(rowIndex);
      }
    });

  }

  /**
   * The columns are name, item, total, and then one per report column name. Texts are appended row
   * by row and element by element, so each report row adds elements.size() lines.
   */
  public void setReport(SummaryReport report) {
    this.report = report;
    int dataWidth = 80;
    ArrayList<ColumnDefinition> columns = new ArrayList<>();
    columns.add(new ColumnDefinition("名称", 200, 0));
    columns.add(new ColumnDefinition("項目", 100, 1));
    columns.add(new ColumnDefinition("合計", dataWidth, 2));
    
    for (String columnName: report.getColumnNames()) {      
      columns.add(new ColumnDefinition(columnName, dataWidth, 2));
    }
    sumTable.setColumns(columns.toArray(new ColumnDefinition[0]));
    
    final ElementList elements = report.getElements();
    sumTable.setRowColoring(new ColorProvider() {
      // The element count is captured once, when setReport runs, so the coloring uses the same
      // grouping as the selection handler.
      final int elementSize;
      {
        elementSize = elements.size();
      }
      @Override
      public Color colorAt(int rowIndex) {
        rowIndex = rowIndex / elementSize;        
        return RowColorProvider.rowColors[rowIndex % RowColorProvider.rowColors.length];
      }
    });

    ArrayList<String> texts = new ArrayList<>();
    for (int rowIndex = 0; rowIndex < report.getRowCount(); rowIndex++) {
      SalesRow row = report.getRow(rowIndex);
      // Only the first element line of each group gets the indented name; the following lines get
      // an empty string in that column.
      boolean nameProcessed = false;
      for (SummaryItem element: elements) {
        if (!nameProcessed) {
          texts.add(row.getIndentedName());
          nameProcessed = true;
        } else {
          texts.add("");
        }
        texts.add(element.title);
        texts.add(row.getTotal().formatElement(element));
        // One formatted cell per report column follows the total, each formatted for the current
        // element.
        for (ElementSums elementSums: row.padCells(report.getColumnCount())) {
          texts.add(elementSums.formatElement(element));
        }
      }
    }
    sumTable.setFlatData(texts.toArray(new String[0]));
  }  
}
