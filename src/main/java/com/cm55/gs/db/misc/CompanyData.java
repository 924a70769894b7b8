/*
 * Holds the own-company profile (name, phone, fax, address, logo bytes), loaded and saved through
 * DbUtil with the given session; the getters return null instead of blank text.
 */
package com.cm55.gs.db.misc;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 自社情報。
 */
@Persistent
public class CompanyData implements Serializable {

  private static final long serialVersionUID = 1L;

  public String name = null;

  public String phone = null;

  public String fax = null;

  public String address = null;

  public byte[] logoImage = null;

  public String getName() {
    return nonBlank(name);
  }

  public String getPhoneFax() {
    // Phone "03-1" with a blank fax yields "TEL:03-1  ", keeping two trailing spaces; when both
    // are blank the result is null, never an empty string.
    StringBuilder buf = new StringBuilder();
    String s = nonBlank(phone);
    if (s != null) buf.append("TEL:" + s +"  ");
    s = nonBlank(fax);
    if (s != null) buf.append("FAX:" + s);
    if (buf.length() == 0) return null;
    return buf.toString();
  }

  public String getAddress() {
    return nonBlank(address);
  }

  /**
   * Returns the original untrimmed string; only null or whitespace-only input maps to null.
   */
  private String nonBlank(String s) {
    if (s == null || s.trim().length() == 0) return null;
    return s;
  }

  public static CompanyData load(Session session) {
    return DbUtil.getInstance(session, CompanyData.class, true);
  }

  public static void save(Session session, CompanyData data) {
    DbUtil.setInstance(session, data);
  }
}
