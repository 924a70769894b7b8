/*
 * Merges one customer into another: references to the source are moved to the destination, and the
 * source is then deleted. Callers set both customers and check getError, which returns null only
 * when the pair passes every rule. They then call mergeCustomer, which asserts that check. The
 * merge runs in a transaction from the session's entity cache. Supplier, maker and staff links are
 * moved first, each in its own transaction, then the remaining references are replaced. Trades
 * handled by the source person are cleared, and the source is deleted before commit.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 顧客削除モデル
 * 削除対象顧客への参照を移動先顧客に付け替えてから、削除対象顧客を削除する。
 */
public class CustomerDeleteModel {

  private static final Logger log = LoggerFactory.getLogger(CustomerDeleteModel.class);
  
  /** セッション */
  private Session session;
  
  /** 削除対象 */
  private Customer sourceCustomer;
  
  /** 移動先 */
  private Customer destinationCustomer;
  
  /**
   * コンストラクタ。初期設定。
   */
  public CustomerDeleteModel(Session session) {
    this.session = session;
  }
  
  /**
   * 削除対象顧客を設定
   */
  public void setSourceCustomer(Customer customer) {
    this.sourceCustomer = customer;
  }
  
  /**
   * 移動先を設定
   */
  public void setDestinationCustomer(Customer customer) {
    this.destinationCustomer = customer;
  }
  
  /**
   * 削除対照顧客を取得
   */
  public Customer getSourceCustomer() {
    return sourceCustomer;
  }
  
  /**
   * 移動先顧客を取得
   */
  public Customer getDestinationCustomer() {
    return destinationCustomer;
  }
  
  /**
   * 現在のエラーを取得
   * 
   * @return エラーメッセージ。エラーがなければnull
   */
  public String getError() {
    
    // Checks run in this order and the first failing message is returned; both customers must be
    // set before their ids are compared.
    if (sourceCustomer == null || destinationCustomer == null) return "両方の顧客を指定してください";
    
    if (sourceCustomer.f_id.equals(destinationCustomer.f_id)) return "同じ顧客が指定されています";
    
    // 両者とも請求書発行を行っていたら付け替えできない
    boolean a = 0 < session.executeUpdate(
      "select count(*) from gs_cust_debit_note"
      + " where cdn_customer_id=" + sourceCustomer.f_id
   );
   boolean b = 0 < session.executeUpdate(
      "select count(*) from gs_cust_debit_note"
      + " where cdn_customer_id=" + destinationCustomer.f_id
    );
   if (a&&b) return "両者とも請求書発行履歴があります。このような場合の付け替えはできません";
      
    // 仕入先かメーカーの場合、仕入先でもメーカーでもないグループへのみ付け替えできる
    {
      // When the source's group is a supplier or a maker, the destination must have a group that
      // is neither. This is what lets moveSupplier and moveMaker assume a non-null group with an
      // empty slot.
      Group2 group = sourceCustomer.getGroup();
      if (group != null) {
        Maker maker = group.getMaker();
        Supplier supplier = group.getSupplier();
        Group2 anotherGroup = destinationCustomer.getGroup();
        if (supplier != null || maker != null) {
          if (anotherGroup == null) {
            return "削除対象は仕入先かめーかーです。個人顧客への付け替えはできません。";
          } else if (anotherGroup.getSupplier() != null || anotherGroup.getMaker() != null) {
            return "現在、仕入先あるいはメーカーから仕入先あるいはメーカーへの付け替えはできません。";
          }
        }
      }
    }
    
    // スタッフの場合、一応、付け替え&削除ができるとする
    {
      // A staff source needs a destination person who is not staff, which matches the precondition
      // of moveStaff.
      Person person = sourceCustomer.getPerson();
      if (person != null && person.findStaff() != null) {
        Person anotherPerson = destinationCustomer.getPerson();
        if (anotherPerson == null) {
          return "削除対象はスタッフです。グループ顧客への付け替えはできません。";
        } else if (anotherPerson.findStaff() != null) {
          return "削除対象はスタッフです。付け替え先にスタッフは選択できません。";
        }
      }
    }
    
    return null;
  }
  
  /**
   * 削除対象顧客への参照を移動先顧客に付け替えて、
   * 削除対象顧客を削除する。
   * 
   * @param progRoot 進捗。nullでもよい
   */
  public void mergeCustomer(ProgressInfo progRoot) {
    
    // The assertion runs only when assertions are enabled; otherwise callers must call getError
    // themselves before merging.
    assert getError() == null;
    
    // 進捗途中何もなければnull
    if (progRoot == null) progRoot = new ProgressInfo();

    // トランザクション開始
    Transaction savept = session.setSavePoint();
    // The finally block runs rollback on every exit; an exception thrown before commit skips the
    // commit.
    try {

      if (log.isTraceEnabled()) log.trace("replacingReferers");
      
      {
        Group2 srcGroup  = sourceCustomer.getGroup();
        if (srcGroup != null) {
          Supplier src = srcGroup.getSupplier();
          Maker maker = srcGroup.getMaker();

          // 仕入先であれば、仕入先を移動
          if (src != null) moveSupplier(src,  destinationCustomer.getGroup());
          if (maker != null) moveMaker(maker,  destinationCustomer.getGroup());
        }
      }

      {
        Person srcPerson = sourceCustomer.getPerson();
        if (srcPerson != null) {
          Staff staff = srcPerson.findStaff();
          if (staff != null) moveStaff(staff, destinationCustomer.getPerson());          
        }
      }
      
      // その他への参照を移動
      Customer.CustomerStore customerStore = session.getRelated(Customer.class);
      // Replaces the remaining references from the source id to the destination id, reporting
      // progress to progRoot.
      customerStore.replaceReferers(progRoot, sourceCustomer.f_id, destinationCustomer.f_id);

      // 削除対象顧客の人が担当者となっている取引の担当者をクリア
      if (sourceCustomer.cst_person_id != null) {
        CustomerTrade.TradeStore tradeStore = session.getRelated(CustomerTrade.class);
        CustomerTrade [] ds= tradeStore.getWhere(null, "ctd_in_charge_id=" + sourceCustomer.cst_person_id);
        for (CustomerTrade d: ds) {
          d.ctd_in_charge_id = null;
          d.write(this);
        }
      }
      
      if (log.isTraceEnabled()) log.trace("deleting srcCustomer");
      // Deletion comes last, after every reference has been moved or cleared.
      sourceCustomer.deleteWith(null);
    
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Re-points the supplier to group g in its own transaction. g is non-null and has no supplier,
   * because getError requires both.
   */
  private void moveSupplier(Supplier src, Group2 g) {
    assert g.getSupplier() == null;
    Transaction tran = session.setSavePoint();
    try {
      src.sup_group_id = g.f_id;
      src.write(null);
      tran.commit();
    } finally {
      tran.rollback();
    }
    
  }
  
  /**
   * Same pattern for a maker: the group g passed in must have no maker, as getError ensures.
   */
  private void moveMaker(Maker src, Group2 g) {
    assert g.getMaker() == null;
    Transaction tran = session.setSavePoint();
    try {
      src.mkr_group_id = g.f_id;
      src.write(null);
      tran.commit();
    } finally {
      tran.rollback();
    }
  }
  
  /**
   * Moves the staff record to person p, who is non-null and not already staff, as getError
   * ensures.
   */
  private void moveStaff(Staff s, Person p) {
    assert p.findStaff() == null;
    Transaction tran = session.setSavePoint();
    try {
      s.stf_person_id = p.f_id;
      s.write(null);
      tran.commit();
    } finally {
      tran.rollback();
    }
  }

}
