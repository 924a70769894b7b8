/*
 * Builds a printable sales summary sheet from a sum model. The report template receives the title,
 * the period and the creation date and time as parameters. The model is flattened into one bean
 * per row, element and column, plus a total bean per row and element. printSheet creates the
 * sheet, sends it to a print binder and shows a message box if anything fails.
 */
package com.cm55.gs.swt.sum.print;

import com.cm55.grid.WaitCursor;
import com.cm55.gs.bl.sum.SumCell;
import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.bl.sum.SumElementSet;
import com.cm55.gs.bl.sum.SumModel;
import com.cm55.gs.bl.sum.SumRow;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Printable;

import java.util.ArrayList;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

@Printable
public class SalesSumSheet extends ReportPanel {

  private static final Log log = LogFactory.getLog(SalesSumSheet.class);

  /**
   * Its length of five sets the width of the numbers padIndex writes.
   */
  private static final String ZERO_PAD = "00000";

  public SalesSumSheet(Session session, SumModel sum) throws Exception {
    super("salesSumSheet.jrxml", session);

    if(log.isTraceEnabled()) log.trace("SalesSumSheet " + sum.getTitle() + "," + sum.describePeriod());

    parameters.put("表題", sum.getTitle());
    parameters.put("集計範囲", "集計範囲：" + sum.describePeriod());
    parameters.put("印刷日時", "作成日時：" + new EDate().toString() + " " + new ETime().toString());

    buildDataSource(sum);
  }

  protected void buildDataSource(SumModel sum) {

    ArrayList<Object> lines = new ArrayList<>();

    // For example, 2 rows, 3 elements and 4 columns give 2 × 3 × (4 + 1) = 30 lines, the extra one
    // per row and element being the total.
    final int profileCount = sum.getColumnCount();
    for (int rowIndex = 0; rowIndex < sum.getRowCount(); rowIndex++) {
      SumRow row = sum.getRow(rowIndex);
      // Each name is prefixed with its zero-padded index, so comparing names as text follows the
      // model's order; row 3 gets the prefix "00003".
      String rowName = padIndex(rowIndex) + row.getName();

      SumElementSet elements = sum.getElements();

      int elementOrder = 0;
      for (SumElement element : elements) {

        String elementName = padIndex(elementOrder) + element.title;
        elementOrder++;

        for (int profileIndex = 0; profileIndex < profileCount; profileIndex++) {
          String profileName = padIndex(profileIndex) + sum.getColumnName(profileIndex);
          SumCell cell = row.getCell(profileIndex);
          lines.add(new SumLine(rowName, elementName, profileName, cell.getText(element)));
        }

        // 行の合計を最後の列として追加
        String bottomName = padIndex(profileCount) + "合計";
        SumCell bottom = row.getTotal();
        lines.add(new SumLine(rowName, elementName, bottomName, bottom.getText(element)));
      }
    }

    dataSource = new JRBeanArrayDataSource(lines.toArray());
  }

  @BeanMarker
  public class SumLine {
    String rowName;
    String elementName;
    String columnName;
    String value;

    SumLine(String rowName, String elementName, String columnName, String value) {
      this.rowName = rowName;
      this.elementName = elementName;
      this.columnName = columnName;
      this.value = value;
    }

    public String getRowName() {
      return rowName;
    }

    public String getElementName() {
      return elementName;
    }

    public String getColumnName() {
      return columnName;
    }

    public String getValue() {
      return value;
    }
  }

  private static String padIndex(int index) {
    String iStr = "" + index;
    // For 7, the string "7" has length 1, so substring(1) gives four zeros and the result is
    // "00007". An index of more than five digits makes substring throw.
    return ZERO_PAD.substring(iStr.length()) + iStr;
  }

  public static void printSheet(Control parentControl, Session session, SumModel sum) {

    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PrintBinder printBinder = new PrintBinder(true);
      printBinder.addPrint(new SalesSumSheet(session, sum).createPrint());
      printBinder.print(true);
    } catch (Exception ex) {
      log.error("printSheet", ex);
      MessageBox box = new MessageBox(parentControl.getShell(), SWT.ICON_ERROR | SWT.OK);
      box.setMessage("印刷できませんでした：" + ex.getMessage());
      box.open();
    } finally {
      // Disposed in finally so the wait cursor is released whether printing succeeds or fails.
      wait.dispose();
    }
  }

}
