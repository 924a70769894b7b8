/*
 * Exposes one customer to label templates, fetching the customer again on each call. A customer
 * links to a person or a group. The person is preferred for the name and reading, and the person's
 * branch is preferred as the location, with the group's location used otherwise. Phone and fax
 * numbers are read from records looked up by the location's ids, and any missing link yields an
 * empty string.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 得意先源
 */
@BeanMarker
public class CustomerLabelSource {
  private static final Logger log = LoggerFactory.getLogger(CustomerLabelSource.class);

  /** セッション */
  private Session session;

  // 得意先ID
  private Long customerId;

  /**
   * コンストラクタ
   */
  public CustomerLabelSource(Session session, Long customerId) {
    this.session = session;
    this.customerId = customerId;
  }

  private Customer getCustomer() {
    return (Customer) session.getById(customerId);
  }

  private Person findPerson() {
    Customer customer = getCustomer();
    // A null person id means the customer is not a person, so the group is tried next.
    if (customer.cst_person_id == null) return null;
    return (Person) session.getById(customer.cst_person_id);
  }

  private Group2 findGroup() {
    Customer customer = getCustomer();
    if (customer.cst_group_id == null) return null;
    return (Group2) session.getById(customer.cst_group_id);
  }

  private Location findLocation() {
    Person person = findPerson();
    // The group's location is used only when no person is linked.
    if (person != null) return person.getBranch();
    Group2 group = findGroup();
    if (group != null) return group.getLocation();
    return null;
  }

  /**
   * 得意先コードを取得する
   */
  public String getCodeStr() {
    return "" + getCustomer().cst_code;
  }



  /**
   * 名前を取得する
   */
  public String getName() {
    // 対象が個人
    Person person = findPerson();
    // When both a person and a group are set, the person's name wins.
    if (person != null) return person.psn_name;

    // 対象がグループ
    Group2 group = findGroup();
    if (group != null) return group.grp_name;

    return "";
  }

  /**
   * 読みを取得する
   */
  public String getYomi() {
    // 対象が個人
    Person person = findPerson();
    if (person != null) return person.psn_yomi;

    // 対象がグループ
    Group2 group = findGroup();
    if (group != null) return group.grp_yomi;

    return "";
  }

  /**
   * 電話番号を取得する
   */
  public String getPhone() {
    Location loc = findLocation();
    if (loc != null) {
      // The phone record is fetched by the location's phone id; if none is found, the result is
      // empty.
      Phone phone = (Phone) session.getById(loc.loc_phone_id);
      if (phone != null) return phone.phn_number;
    }
    return "";
  }

  /**
   * FAX番号を取得する
   */
  public String getFax() {
    Location loc = findLocation();
    if (loc != null) {
      // The fax number comes from a separate record, fetched by the location's fax id.
      Phone fax = (Phone) session.getById(loc.loc_fax_id);
      if (fax != null) return fax.phn_number;
    }
    return "";
  }

  /**
   * 得意先ストアコードを取得する
   */
  public String getInstoreCode() {
    InstoreJan instoreJan = InstoreJan.load(session);
    // The customer code is turned into an in-store code by the customer head accessor of a freshly
    // loaded InstoreJan.
    return instoreJan.getCustomerHeadAccessor().formatJanOrNull(getCustomer().cst_code);
  }
}
