/*
 * Builds read-only display snapshots of customers by batch-querying the database. Each customer
 * resolves either to its person, with address and phones taken from the person's household
 * location, or, when it has no person, to its group and the group's location. find and findArray
 * wrap findMap, which runs up to two queries per batch of at most 100 ids. The PersonView getters
 * and describe turn the fields into text, replacing nulls with empty strings.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.br.PersonView;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 個人（所属群である場合にはその情報を含む）あるいは、グループに関する、ビュー情報。
 */
public class CustomerInfo implements PersonView {

  private static final Logger log = LoggerFactory.getLogger(CustomerInfo.class);
  
  /** 顧客に個人が設定されている場合はfalse、グループのみの設定である場合はtrue */
  public boolean isGroup;

  /** 顧客ID */
  public final Long id;

  /** 顧客コード */
  public final int code;
  
  /** 個人名 or グループ名 */
  public final String name;

  /** 名称のフリガナ */
  public final String yomi;

  /** 電話 */
  public final String phone;

  /** ファックス */
  public final String fax;

  /** 郵便番号 */
  public final String zipCode;

  /** 住所１ */
  public final String address1;

  /** 住所２ */
  public final String address2;

  /**
   * Id of the location row the address and phone numbers were read from; for a person this is the
   * household's location.
   */
  public final Long locationId;

  /** 性別(0:不明,1:男性,2:女性) */
  public final int sex;

  /** 生年月日(nullの場合あり) */
  public final EDate birthDay;

  @Override
  public String toString() {
    return name;
  }

  public String getName2() { return yomi; }
  /**
   * A null phone or fax reads as an empty string, so callers can test the length without a null
   * check.
   */
  public String getPhone() { return phone != null ? phone: ""; }
  public String getFax() { return fax != null ? fax: ""; }
  /**
   * Joins the two address parts with no separator and skips null parts; if both are null the
   * result is an empty string.
   */
  public String getAddress() {
    StringBuilder b = new StringBuilder();
    if (address1 != null)
      b.append(address1);
    if (address2 != null)
      b.append(address2);
    return b.toString();
  }

  /**
   * Joins address, phone, sex and age with full-width spaces, leaving out each part that is empty,
   * unknown (sex 0) or null. Any sex other than 1 prints as 女. Age is
   * birthDay.completeYearsUntil(today), followed by the birth date in parentheses.
   */
  public String describe() {
    StringBuilder buf = new StringBuilder();
    buf.append(getAddress());
    String phone = getPhone();
    if (phone.length() > 0)
      buf.append("　TEL:" + phone);
    if (sex != 0)
      buf.append("　" + (sex == 1 ? "男": "女"));
    if (birthDay != null) {
      EDate today = new EDate();
      buf.append("　" + birthDay.completeYearsUntil(today) + "歳(" + birthDay + ")");
    }
    return buf.toString();
  }

  /**
   * 作成
   */
  private CustomerInfo(
      boolean isGroup,
      Long id,
      int code,
      String name,
      String yomi,
      String phone,
      String fax,
      String zipCode,
      String address1,
      String address2,
      Long location_id,
      int sex,
      EDate birthDay) {
    this.isGroup = isGroup;
    this.id = id;
    this.code = code;            

    this.name = name;
    this.yomi = yomi;
    this.phone = phone;
    this.fax = fax;
    this.zipCode = zipCode;
    this.address1 = address1;
    this.address2 = address2;
    this.locationId=location_id;
    this.sex = sex;
    this.birthDay = birthDay;
  }

  /**
   * 個人だけではなく、グループの場合にはグループ情報で作成される。
   */
  public static CustomerInfo find(Session session, Long id) {
    if (log.isTraceEnabled()) log.trace("get " + id);
    // Returns null when the id matches neither a person-linked nor a group-linked customer.
    Map<Long,CustomerInfo> map = findMap(session,  new Long[] { id });
    return map.get(id);
  }

  /**
   * The result keeps the order and length of ids. Positions whose customer was not found hold
   * null, and a repeated id yields the same instance twice.
   */
  public static CustomerInfo[] findArray(Session session, Long[] ids) {
    if (log.isTraceEnabled()) log.trace("getArray " + ids.length);
    Map<Long,CustomerInfo> map = findMap(session,  ids);
    CustomerInfo[] result = new CustomerInfo[ids.length];
    for (int i=0;i<ids.length; i++) result[i] = map.get(ids[i]);
    return result;
  }
  
  public static Map<Long, CustomerInfo> findMap(Session session, Long[] ids) {
    
    if (log.isTraceEnabled()) {
      log.trace("getMap ... ");
      for (Long id: ids) log.trace("  id:"+id);
    }
    HashMap<Long, CustomerInfo> infoMap = new HashMap<Long, CustomerInfo>(ids.length);
    // 空の場合
    if (ids.length == 0) { 
      return infoMap;
    }
    // Distinct ids for the in list. The set also tracks which customers are still unresolved after
    // the person query.
    HashSet<Long> idSet = new HashSet<Long>(Arrays.asList(ids));

    // もし大量であったら100毎に分割
    if (ids.length > 100) {

      // Each chunk of at most 100 ids is resolved by a recursive call, so 250 ids run as 100, 100
      // and 50. The threshold counts duplicates too, because it tests ids.length.
      for (int i=0; i<ids.length; i += 100) {
        int size = Math.min(ids.length-i, 100);
        Long[] temp = new Long[size];
        System.arraycopy(ids, i, temp, 0, size);
        infoMap.putAll(findMap(session, temp));
      }
      return infoMap;
    }

    // First pass covers customers joined to a person, reaching the location through the person's
    // household. Outer joins keep a row even when the person, household or location is missing, so
    // those columns arrive as nulls.
    QueryResult qr = session.queryResult(
      "select C.f_id,P.f_id,P.psn_name,P1.phn_number,P2.phn_number,L.loc_address1,L.loc_address2,L.f_id,"
        + "P.psn_yomi,P.psn_sex,P.psn_birth_day,L.loc_zip_code,C.cst_code from gs_customer C"
        + " left outer join br_person P on C.cst_person_id=P.f_id"
        + " left outer join br_household H on P.psn_household_id=H.f_id"
        + " left outer join br_location L on H.hsh_location_id=L.f_id" + // 個人の場合、どの家
                                                                         // から電話かは固定
        " left outer join br_phone P1 on L.loc_phone_id=P1.f_id" + " left outer join br_phone P2 on L.loc_fax_id=P2.f_id"
        + " where C.f_id in ([)", new Object[] { idSet.toArray(new Long[0]) });

    try {
      while (qr.next()) {
        Long customer_id = (Long) qr.getObject(0);
        Long person_id = (Long) qr.getObject(1);

        String name = qr.getString(2);
        String phone = qr.getString(3);
        String fax = qr.getString(4);
        String address1 = qr.getString(5);
        String address2 = qr.getString(6);
        
        Long location_id = qr.getLong(7);

        String yomi = qr.getString(8);
        int sex = qr.getInt(9);
        EDate birthDay = qr.getDate(10);

        String zipCode = qr.getString(11);
        int code = qr.getInt(12);
        
        // Rows without a person are skipped here and their ids stay in idSet. Resolved ids are
        // removed, so the group query covers only the rest.
        if (person_id != null) {
          if (log.isTraceEnabled()) log.trace("got person "+customer_id+","+person_id);
          idSet.remove(customer_id);

          infoMap
              .put(
        		  customer_id, 
                  new CustomerInfo(
                      false,
                      customer_id,
                      code,
                      name,
                      yomi,
                      phone,
                      fax,
                      zipCode,
                      address1,
                      address2,
                      location_id,
                      sex, 
                      birthDay));
        }
      }
    } finally {
      // Closed in finally so the result is released even if reading a row throws.
      qr.close();
    }

    // Second pass runs only when some customers had no person. It reads the group's own location
    // and fills in sex 0 and a null birthDay, since groups carry neither.
    if (idSet.size() > 0) {

      qr = session.queryResult(
        "select C.f_id,G.f_id,G.grp_name,P1.phn_number,P2.phn_number,L.loc_address1,L.loc_address2,L.f_id,"
        + "G.grp_yomi,L.loc_zip_code,C.cst_code from gs_customer C"
        + " left outer join br_group G on C.cst_group_id=G.f_id"
        + " left outer join br_location L on G.grp_location_id=L.f_id" 
        +" left outer join br_phone P1 on L.loc_phone_id=P1.f_id"
        + " left outer join br_phone P2 on L.loc_fax_id=P2.f_id" + " where C.f_id in ([)", 
        new Object[] { idSet.toArray(new Long[0]) }
      );

      try {
        while (qr.next()) {
          Long customer_id = (Long) qr.getObject(0);
          Long group_id = (Long) qr.getObject(1);

          String name = qr.getString(2);
          String phone = qr.getString(3);
          String fax = qr.getString(4);
          String address1 = qr.getString(5);
          String address2 = qr.getString(6);
          
          Long location_id = qr.getLong(7);
          String yomi = qr.getString(8);
          String zipCode = qr.getString(9);
          int code = qr.getInt(10);

          // A customer with neither a person nor a group gets no entry, so callers see null for
          // it.
          if (group_id != null) {

            if (log.isTraceEnabled()) log.trace("got group "+customer_id+","+group_id);
            infoMap.put(
                customer_id, 
                new CustomerInfo(true, customer_id, code, name, yomi, phone, fax, zipCode, address1, address2, location_id,0,null));
          }

        }
      } finally {
        qr.close();
      }
    }
    return infoMap;
  }

}
