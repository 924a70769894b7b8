/*
 * Fills the customer block of the customer.jrxml report for one customer id; the invoice and
 * repair trust reports use it as a subreport.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.orm.Session;
import com.cm55.util.Printable;

/**
 * 顧客帳票
 */
@Printable public class CustomerReport extends com.cm55.gs.swt.report.ReportPanel {

  public CustomerReport(Session session,Long customer_id) throws Exception  {

    super("customer.jrxml", session);
    CustomerInfo custInfo = CustomerInfo.find(session, customer_id);

    // When no CustomerInfo is found, every parameter is set to an empty string, so the template
    // always receives all five keys.
    if(custInfo == null) {
      parameters.put("顧客郵便番号", "");
      parameters.put("顧客住所", "");
      parameters.put("顧客名", "");      
      parameters.put("タイトル_顧客コード", "");            
      parameters.put("タイトル_顧客電話番号", "");                        
    } else {
      parameters.put("顧客郵便番号", custInfo.zipCode);
      parameters.put("顧客住所", custInfo.getAddress());
      parameters.put("顧客名", custInfo.name); 
      parameters.put("タイトル_顧客コード",  "お客様ｺｰﾄﾞ " + custInfo.code);      
      parameters.put("タイトル_顧客電話番号",  "TEL " + custInfo.getPhone());                        
    }
  }
}
