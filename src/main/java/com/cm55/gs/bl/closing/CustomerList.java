/*
 * Builds a list of customers and exports it as CSV or an Excel sheet. Each row holds the
 * customer's kind, code, name, phone and address details. Rows are added through addCustomer or
 * addCustomers and resolved once at that point. getObjects gives the per-row values in the same
 * order as getColumnNames, which both writers rely on to line up headers and cells.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class CustomerList {

  private static final Logger logger = LoggerFactory.getLogger(CustomerList.class);

  /** セッション */
  protected Session session;

  protected ArrayList<CustomerRow>slotList = new ArrayList<CustomerRow>();
/**
 * コンストラクタ
 */

  public CustomerList(Session session) {
    this.session = session;
  }

  public boolean addCustomer(Customer customer) {
    if (addCustomers(new Customer[]{customer}) > 0) return true;
    return false;
  }

  /**
   * Counts only customers actually appended. A customer already held as the same object is
   * skipped, while a separately loaded object for the same customer is not detected.
   */
  public int addCustomers(Customer customers[]) {
    int count = 0;
    for (Customer customer:customers) {
      if (containsCustomer(customer)) continue;
      slotList.add(new CustomerRow(customer));
      count++;
    }
    return count;
  }

  private boolean containsCustomer(Customer customer) {
    for (CustomerRow eachSlot:slotList) if (eachSlot.customer == customer) return true;
    return false;
  }

  public int size() {
    return slotList.size();
  }

  public CustomerRow get(int row) {
    return slotList.get(row);
  }

  public class CustomerRow {
    Customer customer;
    boolean isGroup;

    Location addressInfo;
    Phone phoneInfo;

    /**
     * A customer with a person uses the person's area. Otherwise it is treated as a group and the
     * group's area is used, so a customer must have one or the other. The phone is read only when
     * an area exists.
     */
    private CustomerRow(Customer customer) {
      this.customer = customer;
      if (customer.getPerson() != null) {
        this.addressInfo = customer.getPerson().getBranch();
      } else {
        isGroup = true;
        this.addressInfo = customer.getGroup().getLocation();
      }
      if (addressInfo != null) 	this.phoneInfo = addressInfo.getPhone();
    }

    public String getKindLabel() {
      return isGroup ? "ｸﾞﾙｰﾌﾟ" : "個人";
    }

    public int getCode() {
      return  customer.cst_code;
    }

    public String getName() {
      return customer.getName();
    }

    /**
     * This and the address getters return an empty string instead of failing when no area or phone
     * was found.
     */
    public String getPhone() {
      return phoneInfo == null ? "" : phoneInfo.phn_number;
    }

    /**
     * Despite its name this returns the zip code, matching the 〒 column, and getAddress2 and
     * getAddress3 return the area's first and second address lines.
     */
    public String getAddress1() {
      return addressInfo == null ? "" : addressInfo.getZipCode();
    }

    public String getAddress2() {
      return addressInfo == null ? "" : addressInfo.getAddress1();
    }

    public String getAddress3() {
      return addressInfo == null ? "" : addressInfo.getAddress2();
    }

    /**
     * Returns seven values in fixed order. The code is a boxed int, so the Excel writer aligns it
     * right while the text columns align left.
     */
    public Object[]getObjects() {
      return new Object[] {
          getKindLabel(),
          getCode(),
          getName(),
          getPhone(),
          getAddress1(),
          getAddress2(),
          getAddress3()
      };
    }
  }

  /**
   * Opens the file through PrintStream, which replaces any existing content, and closes it even if
   * a row fails.
   */
  public void writeCsv(boolean title, File output) throws IOException {
    PrintStream out = new PrintStream(output);
    try {
      if (title) out.println(CsvUtil.join(getColumnNames()));
      for (int i = 0; i < size(); i++) {
        CustomerRow gr = get(i);
        out.println(CsvUtil.join(get(i).getObjects()));
      }
    } finally {
      out.close();
    }
  }

  /**
   * Uses the same layout as the GoodsListReport writer: an optional bordered title row, then one
   * row per customer.
   */
  public void writeExcel(boolean title, File output) throws IOException {
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.Converter() {
      public Object convert(Object object) {
        if (object instanceof GsValue) return ((GsValue)object).toDouble();
        return null;
      }
    });

    wb.createSheet("商品リスト");
    int row = 0;
    int col = 0;
    HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
    if (title) {
      col = 0;
      for (String name:getColumnNames()) {
        wb.putText(row, col++, titleStyle, name);
      }
      row++;
    }

    HSSFCellStyle leftStyle = wb.createBorderedStyle(0);
    HSSFCellStyle rightStyle = wb.createBorderedStyle(2);

    for (int i = 0; i < size(); i++) {
      Object []objects = get(i).getObjects();
      col = 0;
      for (Object object:objects) {
        if (object instanceof Number) wb.putValue(row, col, rightStyle, object);
        else wb.putValue(row, col, leftStyle, object);
        col++;
      }
      row++;
    }
    wb.write(output);
  }

  protected String[]getColumnNames() {
    ArrayList<String> columnNames = new ArrayList<String>();
    columnNames.add("種類");
    columnNames.add("コード");
    columnNames.add("名前");
    columnNames.add("電話");
    columnNames.add("〒");
    columnNames.add("住所１");
    columnNames.add("住所２");
    return columnNames.toArray(new String[0]);
  }

}
