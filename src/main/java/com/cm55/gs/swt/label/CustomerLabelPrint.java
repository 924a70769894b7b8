/*
 * Prints customer labels. Each CustomerInfo looks up the customer and its contact data when it is
 * built. printLabel lays out the customer number, an optional name and phone, an in-store JAN
 * barcode and its text at fixed positions down one column. printAll refuses to print when the
 * customer in-store JAN setting is not valid.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.design.CustomerLabelModelSource;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

/**
 * 顧客ラベルを印刷する。
 */
public class CustomerLabelPrint extends LabelPrinter<CustomerLabelPrint.CustomerInfo> {

  private static final Logger logger = LoggerFactory.getLogger(CustomerLabelPrint.class);

  public CustomerLabelPrint(Session session) {
    super(session, LabelOutput.Customer.class);
    this.beanSource = new CustomerLabelModelSource(session);
  }

  /**
   * Read from the inherited instoreJan at construction; CustomerInfo uses it to format each
   * customer's JAN code.
   */
  private InstoreJan.HeadField instoreJanConfig = instoreJan.getCustomerHeadAccessor();

  @Override
  public String printAll(List<CustomerInfo> list) {
    // Returns a message instead of printing when the setting is not valid; null is returned after
    // super.printAll has run.
    if (!instoreJanConfig.isValid()) return "顧客用インストアJAN設定がありません";
    super.printAll(list);
    return null;
  }

  @Override
  protected String getTitle() {
    return "顧客";
  }

  @Override
  public CustomerInfo findInfo(Long id) {
    return new CustomerInfo(id);
  }

  @Override
  protected void printLabel(CustomerInfo info) {

    String customerName = null;
    String phoneNumber = null;
    // Name and phone stay null unless the setting allows showing customer info, and in that case
    // the whole name block below is skipped.
    if (instoreJan.isShowCustomerInfo()) {
      customerName = info.getName();
      phoneNumber = info.getPhone() ;
    }
    int customerId = info.customer.cst_code;
    String instoreJanString = info.janCode;

    // Vertical positions below: number at 0, name at 3, phone at 7, barcode from 11 with height
    // 8.5, barcode text at 20, all within the same 33-wide column.
    float columnWidth = 33f; // 欄の幅
    setFont("ＭＳ ゴシック", 2.5f);
    drawWrappedText(customerId + "", 0, 0, columnWidth, 2.7f);

    if (customerName != null && customerName.length() > 0) {
      setFont("ＭＳ ゴシック", 3.1f);
      drawWrappedText(customerName + "様", 0, 3, columnWidth, 4);
      // A missing phone prints as an empty line.
      if (phoneNumber == null) phoneNumber = "";
      drawWrappedText(phoneNumber, 0, 7, columnWidth, 4);
    }

    String checked = drawBarcode(instoreJanString, 0, 11, columnWidth, 8.5f);
    // drawBarcode returns the text to print under the barcode, or null, which is replaced by an
    // error message.
    if (checked == null) checked = "JANコード不正";

    setFont("ＭＳ ゴシック", 2.4f);
    drawWrappedText(checked, 0, 20, columnWidth, 2.5f);

  }

  public class CustomerInfo extends LabelPrinter.LabelInfo {
    private CustomerInfo(Long id) {
      super(id);
      // The Location comes from the person's branch, or from the group's location when the
      // customer has no person. The phone is then taken from that Location.
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
      this.customer = customerStore.findById(id);
      this.primaryRecord = this.customer.getPerson();
      this.fallbackRecord = this.customer.getGroup();
      if (this.primaryRecord != null) {
        this.organization = this.primaryRecord.getBranch();
      } else {
        this.organization = this.fallbackRecord.getLocation();
      }
      this.contact = this.organization.getPhone();
      this.janCode = instoreJanConfig.formatJan(this.customer.cst_code);
    }

    public String getName() {
      return this.customer.getName();
    }

    public String getPhone() {
      // With no phone record, an empty string is returned.
      if (this.contact == null) {
        return "";
      }

      return this.contact.phn_number;
    }

    @Override
    public String[] getExtraLines() {
      // Four lines for the table: name, location address, phone and JAN code.
      return new String[] { this.customer.getName(), organization.getFullAddress(), getPhone(), this.janCode };
    }

    private Customer customer;
    private Person primaryRecord;
    private Group2 fallbackRecord;
    private Location organization;
    private Phone contact;
    private String janCode;
  }

}
