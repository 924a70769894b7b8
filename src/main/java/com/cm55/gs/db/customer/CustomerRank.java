/*
 * Defines customer ranks, each with a price class and three flags that block credit sales or card
 * payment or require office confirmation. The Store gives every rank it creates the predefined
 * selling price class. It also finds or writes the system rank for a RankSystem value, keyed by
 * the enum's ordinal in crn_system.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

/**
 * 顧客を分類
 */
@Table2(cacheable = true,
    tableName = "gs_customer_rank", storeClass = CustomerRank.Store.class,
    abbr = "crn")
public class CustomerRank extends Record {

  /**
   * ランクシステム。
   */
  public enum RankSystem {
    NORMAL("通常");
    RankSystem(String desc) {
      this.desc = desc;
    }
    public final String desc;
  }

  /**
   * システム使用
   */
  @Column(optional=true, unique = true,  comment = "システム使用")
  public Integer crn_system;
  
  @Column(size = 80,  comment = "名称")
  public String crn_name;
  
  /**
   * 売掛不可
   */
  @Column(comment = "売掛不可")
  public boolean crn_no_urikake;

  /**
   * クレジット不可
   */
  @Column(comment = "クレジット不可")
  public boolean crn_no_credit;
  
  /**
   * 事務所確認が必要
   */
  @Column(comment = "事務所確認")
  public boolean crn_need_confirmation;
    
  @Column(comment = "価格種類")
  public int crn_price_class_id;

  /**
   * Reloads the price class list through the session on each call, then looks up the stored ID in
   * it.
   */
  public PriceClass getPriceClass() {
    PriceClass.AList classList = PriceClass.loadAList(getSession());
    return classList.findById(crn_price_class_id);
  }
  
  public static class Store extends com.cm55.gs.orm.Store<CustomerRank> {

    public Store(Session session, TableMapping table) {
      super(session, table);
    }

    /**
     * Looks up the row by the enum ordinal. When none matches, it builds the row through create(),
     * so it also gets the selling price class, takes its name from desc, and writes it at once so
     * later calls find it.
     */
    public CustomerRank findOrCreateSystem(RankSystem system) {
      CustomerRank rec = findOne("crn_system="+system.ordinal());
      if (rec == null) {
        rec = create();
        rec.crn_system = system.ordinal();
        rec.crn_name = system.desc;
        rec.write(null);
      }
      return rec;
    }

    /** 価格種類を標準の販売価格にして作成する */
    @Override
    public CustomerRank create() {
      CustomerRank result = super.create();
      PriceClass.AList classList = DbUtil.getInstance(session, PriceClass.AList.class, false);
      result.crn_price_class_id = classList.findByPredef(PriceKind.Selling).id;
      return result;
    }
   
    /**
     * Saves the new rank with insert, whereas findOrCreateSystem saves with write.
     */
    public CustomerRank createRank(String name, boolean noUrikake, boolean noCredit, boolean confirm) {
      CustomerRank rank = create();
      rank.crn_name = name;
      rank.crn_no_urikake = noUrikake;
      rank.crn_no_credit = noCredit;
      rank.crn_need_confirmation = confirm;
      rank.insert(null);
      return rank;
    }
  }
  
  public boolean isWarning() {
    if (crn_no_urikake || crn_no_credit || crn_need_confirmation) return true;
    return false;
  }

  /**
   * Returns only the first flag that is set, in a fixed priority. For example, with both
   * crn_no_credit and crn_need_confirmation true, the credit text is returned. It returns null
   * exactly when isWarning() is false.
   */
  public String getWarningText() {
    if (crn_no_urikake) return "売掛不可";
    if (crn_no_credit) return "クレジット不可";
    if (crn_need_confirmation) return "事務所確認";
    return null;
  }

  /**
   * Casts the store obtained for CustomerRank and delegates, so the system row is created if
   * missing.
   */
  public static CustomerRank findBySystem(Session session, RankSystem system) {
    CustomerRank.Store rankStore = (Store) session.getStore(CustomerRank.class);
    return rankStore.findOrCreateSystem(system);
  }
  
}
