/*
 * Exposes company data to label templates. CompanyData is loaded on the first getter call and
 * reused afterwards, and null fields become empty strings.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

@BeanMarker
public class CompanyInfo {

  /** Session  */
  private Session session;

  /** 会社情報 */
  private CompanyData companyData;

  /** コンストラクタ */
  public CompanyInfo(Session session) {
    this.session = session;
  }

  private CompanyData loadCompanyData() {
    // Once loaded, the data is kept for the life of this object, so later changes in the session
    // are not reflected.
    if (companyData != null) return companyData;
    return companyData = CompanyData.load(session);
  }

  /** 会社名取得 */
  public String getName() {
    return orEmpty(loadCompanyData().name);
  }

  /** 電話番号 */
  public String getPhone() {
    return orEmpty(loadCompanyData().phone);
  }

  /** FAX番号 */
  public String getFax() {
    return orEmpty(loadCompanyData().fax);
  }

  /** 住所 */
  public String getAddress() {
    return orEmpty(loadCompanyData().address);
  }

  private String orEmpty(String x) {
    if (x == null) x = "";
    return x;
  }

}
