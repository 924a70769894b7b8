/*
 * Prints a yearly purchase, sales, gross profit, margin and stock summary for one or more
 * suppliers as a Jasper report. For each supplier in the target array, a SupplierAggregator built
 * on the shared session yields monthly slots. fillDataSource turns these slots into a flat list of
 * AmountLine beans, one per supplier, item and month, and stores them as the report's bean data
 * source. printSheet is the entry point: it builds the sheet, binds its single print into a
 * PrintBinder and shows any failure in an error box.
 */
package com.cm55.gs.swt.supplier.counting.print;

import com.cm55.gs.bl.supplier.SupplierAggregator;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.grid.WaitCursor;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Printable;

import java.util.ArrayList;
import java.util.Formatter;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Report panel whose constructor sets the year and creation-timestamp parameters, then fills the
 * data source before the caller asks for createPrint.
 */
@Printable
public class AmountSheet extends ReportPanel {

  private static final Log log = LogFactory.getLog(AmountSheet.class);

  private static final int slotCount = 5;

  public AmountSheet(Session session, int year, Supplier[] target, String description, boolean view) throws Exception {
    super("amountSheet.jrxml", session);

    parameters.put("対象年", "対象：" + year + "年");

    parameters.put("印刷日時","作成日時：" + new EDate().toString() + " " + new ETime().toString());

    fillDataSource(year, target);
  }
  
  /**
   * One cell of the report. A supplier, item and month together locate the cell, and value is the
   * already formatted text shown in it.
   */
  @BeanMarker
  public class AmountLine {
    String supplierName;
    String itemName;
    String monthName;
    String value;
    
    AmountLine(String supplierName, String itemName, String monthName, String value) {
      this.supplierName = supplierName;
      this.itemName = itemName;
      this.monthName = monthName;
      this.value = value;
    }
    
    public String getSupplierName() {return supplierName;}
    public String getItemName() {return itemName;}
    public String getMonthName() {return monthName;}
    public String getValue() {return value;}
  }

  /**
   * Builds five item blocks per supplier (purchase, sales, gross profit, margin rate, stock), each
   * with one line per slot. slots.length must not exceed the 13 month names or monthNames[s]
   * throws.
   */
  protected void fillDataSource(int year, Supplier[] suppliers) {

    ArrayList<Object> list = new ArrayList<>();
 
    for (int i = 0; i < suppliers.length; i++) {
      Supplier supplier = suppliers[i];
      // A null entry in the array stands for all suppliers together and is labelled "全体".
      String supplierName = supplier != null ? supplier.getName() : "全体";
      // Prefixing the array index keeps each target distinct and ordered by position, even when
      // two suppliers share a name.
      supplierName = padNumber(i)+supplierName;
      
      // A fresh aggregator per supplier, so the year and supplier settings never carry over
      // between iterations.
      SupplierAggregator model = new SupplierAggregator(session);
      model.setYear(year);
      model.setSupplier(supplier);
      SupplierAggregator.Slot[] slots = model.getSlots();

      for (int s = 0; s < slots.length; s++) {
        list.add(new AmountLine(supplierName, padNumber(0)+"仕入額(別)", monthNames[s], slots[s].getPurchase().toMoney().toString()));
      }
      for (int s = 0; s < slots.length; s++) {
        list.add(new AmountLine(supplierName, padNumber(1)+"売上額(別)", monthNames[s], slots[s].getSales().toMoney().toString()));
      }
      for (int s = 0; s < slots.length; s++) {
        list.add(new AmountLine(supplierName, padNumber(2)+"粗利額", monthNames[s], slots[s].getGrossProfit().toMoney().toString()));
      }
      for (int s = 0; s < slots.length; s++) {
        // A rate of exactly zero leaves the cell blank. Any other rate is shown with one decimal,
        // e.g. 23.456 becomes "23.5%".
        double rate = slots[s].getMarginRate();
        String value = "";
        if (rate != 0) {
          Formatter f = new Formatter();
          f.format("%.1f%%", rate);
          value = f.toString();
        }
        list.add(new AmountLine(supplierName, padNumber(3)+"粗利率", monthNames[s], value));
      }
      for (int s = 0; s < slots.length; s++) {
        list.add(new AmountLine(supplierName,  padNumber(4)+"在庫金額", monthNames[s], slots[s].getStock().toMoney().toString()));
      }
    }
    // Replaces the data source field that ReportPanel reads when the print is created.
    dataSource = new JRBeanArrayDataSource(list.toArray(new Object[0]));
  }

  /**
   * Twelve month labels followed by a total label at index 12, each with a padded index prefix.
   */
  private static final String[] monthNames = new String[13];
  static {
    for (int i = 0; i < 12; i++) {
      monthNames[i] = padNumber(i)+(i + 1) + "月";
    }
    monthNames[12] = padNumber(12)+"合計";
  }

  /**
   * Formats the number as five zero-padded digits, e.g. 2 becomes "00002" and 12 becomes "00012".
   * Text comparison of these prefixes therefore matches numeric order, whereas unpadded "12" would
   * compare before "2".
   */
  private static  String padNumber(int number) {
    Formatter f = new Formatter();
    f.format("%05d", number);
    return f.toString();
  }

  public static void printSheet(Control owner, Session session, int year, Supplier[] target, String description) {

    // The wait cursor is disposed in the finally block, so it is removed whether printing succeeds
    // or throws.
    WaitCursor waitCursor = new WaitCursor(owner);
    try {

      PrintBinder printBinder = new PrintBinder(true);
      printBinder.addPrint(
          new AmountSheet(session, year, target, description, false).createPrint());
      printBinder.print(true);
    } catch (Exception ex) {
      // Every exception, including failures while filling the data, ends here and is shown to the
      // user with its toString text.
      ex.printStackTrace();
      MessageBox box = new MessageBox(owner.getShell(), SWT.ICON_ERROR | SWT.OK);
      box.setMessage("印刷できませんでした: " + ex.toString());
      box.open();
    } finally {
      waitCursor.dispose();
    }
  }
}
