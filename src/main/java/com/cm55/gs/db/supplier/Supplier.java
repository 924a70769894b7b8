/*
 * A supplier row whose name and reading come from the linked Group2 record, reached through
 * sup_group_id. Goods-list templates are decoded lazily into a transient cache. The store's insert
 * and update encode that cache back into the byte column before writing. Close/pay dates and order
 * and notify mail settings are also kept as serialized byte columns behind typed getters and
 * setters. The nested store looks suppliers up by code or group, takes new codes from a counter,
 * lists suppliers by group reading and builds the supplier group tree.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.bl.supplier.xls.Templates;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.util.CounterHandler;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.Persistent;
import com.cm55.util.ByteCodec;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(name="gs_supplier", storeClass=Supplier.SupplierStore.class, recVar="sup")
public class Supplier extends Record {

  private static final Log log = LogFactory.getLog(Supplier.class);

  @Column(remarks="現在使用していません")
  public int sup_tax_flags = 0;

  @Column(remarks="現在使用していません")
  public boolean sup_direct_shipment;

  @Column(remarks="現在使用していません")
  public int sup_min_order_price = 0;

  @Column(remarks="現在使用していません")
  public int sup_min_order_cases = 0;

  @Column(size=0, nullable=true, remarks="現在使用していません")
  public String sup_remarks;

  @Column(size=10, remarks="現在使用していません")
  public String sup_representative = "";

  //// ここからは有効

  @Column(remarks="仕入先コード", unique=true)
  public int sup_code;

  /**
   * 仕入先名とフリガナは、Groupで定義される。
   */
  @Column(references=Group2.class, remarks="グループ")
  public Long sup_group_id;

  // 商品リストテンプレート
  @Column(remarks="商品リストテンプレート", nullable=true)
  public byte[] sup_goods_list_templ;
  /**
   * Decoded form of sup_goods_list_templ, filled by getTemplates and written back only by
   * syncTemplates; being transient, it is not part of the record's own serialization.
   */
  protected transient Templates templates;
  public Templates getTemplates() {
    // After the first call the cached object is returned, so a later direct change to
    // sup_goods_list_templ is not seen here.
    if (templates != null) return templates;
    if (sup_goods_list_templ != null) templates = (Templates)ByteCodec.deserialize(sup_goods_list_templ);
    // When the column is null or decodes to null a new Templates is used, so callers always get an
    // object.
    if (templates == null) templates = new Templates();
    // The back link to this supplier is set whenever the templates are built.
    templates.setSupplier(this);
    return templates;
  }
  private void syncTemplates() {
    // If getTemplates was never called the column keeps its stored bytes unchanged.
    if (templates != null) {
      sup_goods_list_templ = MapCodec.serializeToBytes(templates);
    }
  }

  @Column(remarks="発注伝票行数。デフォルトは「ターンアラウンド１型」の６行")
  public int sup_order_sheet_lines = 6;

  @Column(remarks="現在使用していません")
  public int sup_tax_rounding_type = RoundingType.ROUND.ordinal();

  // ClosePayDateの複数Serializable
  @Column(remarks="締日と支払日", nullable=true)
  public byte[] sup_close_pay_dates;

  // 仕入先のグループ
  public Group2 getGroup() {
    // Each call asks the Group2 store again by sup_group_id; nothing is cached on the supplier.
    Group2.GroupStore groupStore = getSession().getStore(Group2.class);
    return groupStore.findById(sup_group_id);
  }

  // IMPLEMENTATION ////////////////////////////////////////////////////////////////
  public static class SupplierStore extends Store<Supplier> {

    public SupplierStore(Session s, TableMapping tm) {
      super(s, tm);
    }

    public boolean insert(Object sender, Supplier supplier) {
      // Encoding the cached templates first makes edits done through getTemplates part of the
      // inserted row; update does the same.
      supplier.syncTemplates();
      return super.insert(sender, supplier);
    }

    public int update(Object sender, Supplier supplier) {
      supplier.syncTemplates();
      return super.update(sender, supplier);
    }

    /**
     * 仕入先ツリーを構築する。
     */
    public TreeNodeWrapper buildGroupTree() {
      Group2.GroupStore groupStore = (Group2.GroupStore)getSession().getStore(Group2.class);

      // The left outer join yields one row per supplier carrying its group's columns; each row is
      // read as a Group2 and the instance returned by addToCache is kept.
      QueryResult qr = getSession().queryResult("select br_group.* from gs_supplier left outer join br_group on gs_supplier.sup_group_id=br_group.f_id");
      ArrayList<Group2> list = new ArrayList<Group2>();
      while (qr.next()) {
        Group2 group = groupStore.readRecord(qr);
        list.add(groupStore.addToCache(group));
      }
      // The collected groups and the root label "仕入先" are passed to KanaCharacters.buildTree.
      return KanaCharacters.buildTree(list.toArray(new Group2[0]), "仕入先");
    }

    /**
     * Returns an empty string, not null, when either the supplier or its group cannot be found.
     */
    public String getGroupName(Long supplier_id) {
      Supplier supplier = findById(supplier_id);
      if (supplier == null) return "";
      Group2.GroupStore groupStore = session.getStore(Group2.class);
      Group2 group = groupStore.findById(supplier.sup_group_id);
      if (group == null) return "";
      return group.grp_name;
    }

    /**
     * 指定したグループIDに対応する最初の仕入先を取得する
     * @param group_id グループID
     * @return 仕入先。該当しない場合はnull
     */
    public Supplier findFirstByGroupId(Long group_id) {
      // Several suppliers may share a group; only the first row getWhere returns is used.
      Supplier[] supps = getWhere(null, "sup_group_id=" + group_id);
      if (supps.length < 1) return null;
      return supps[0];
    }

    public String[] supplierNames(Long[] suppIds) {
      // The result is parallel to suppIds; a null id gets the label "（不明）" and any other id is
      // resolved to its group name.
      String[] suppNames = new String[suppIds.length];
      for (int i = 0; i < suppIds.length; ++i) {
        if (suppIds[i] == null) {
          suppNames[i] = "（不明）";
          continue;
        }
        Supplier supplier = findById(suppIds[i]);
        suppNames[i] = supplier.getName();
      }
      return suppNames;
    }

    public Supplier findByCode(int code) {
      Supplier[] recs = getWhere(null, "sup_code=" + code);
      if (recs.length == 0) return null;
      // sup_code is declared unique, so at most one row is expected; with assertions disabled the
      // first row is returned.
      assert (recs.length == 1);
      return recs[0];
    }

    public Supplier createWithGroup(Long groupId) {
      // The new code is taken from the counter and the record is written at once, so the returned
      // supplier is already stored.
      Supplier supplier = newRecord();
      supplier.sup_code = nextCode();
      supplier.sup_group_id = groupId;
      supplier.write(null);
      return supplier;
    }

    public int nextCode() {
      CounterHandler counterHandler = InjectorHolder.get(CounterHandler.class);
      // The counter is keyed by this store's table name, and every call consumes one value even if
      // the code is never saved.
      return counterHandler.nextValue(getTableName());
    }

    public Supplier[] findAllSortedByYomi() {
      // Only supplier ids are selected, ordered by the group's grp_yomi; getRecordsBySql then
      // loads the records for those ids without progress reporting.
      return getRecordsBySql((ProgressInfo)null, "select SUP.f_id from gs_supplier SUP left outer join br_group GRP on GRP.f_id=sup_group_id order by grp_yomi");
    }

    /**
     * グループＩＤに対応する仕入先を取得
     * @param groupId グループＩＤ
     * @return 仕入先。該当しない場合はnull
     */
    public Supplier findOneByGroupId(Long groupId) {
      return findOne("sup_group_id=" + groupId);
    }
  }

  @Persistent
  public static class ClosePayDate implements Serializable {
    private static final long serialVersionUID = 1L;
    public int closeDate;
    public int payDate;
    public ClosePayDate(int closeDate, int payDate) {
      this.closeDate = closeDate;
      this.payDate = payDate;
    }
  }

  public ClosePayDate[] getClosePayDates() {
    // A null column yields an empty array, so callers never receive null.
    if (sup_close_pay_dates == null) return new ClosePayDate[0];
    return (ClosePayDate[])ByteCodec.deserialize(sup_close_pay_dates);
  }

  public void setClosePayDates(ClosePayDate[] value) {
    // An empty array is stored as null, and getClosePayDates turns null back into an empty array.
    if (value != null && value.length==0) value = null;
    if (value == null) sup_close_pay_dates = null;
    else sup_close_pay_dates = ByteCodec.serialize(value);
  }

  @Persistent
  public static class MailFormat implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mailAddress;
    public boolean attachCSV;
    public boolean attachXLS;
  }

  @Persistent
  public static class OrderMailFormat extends MailFormat {
    private static final long serialVersionUID = 1L;
  }

  @Column(nullable=true, remarks="発注メール形式")
  public byte[] sup_order_mail_format;
  public void setOrderMailFormat(OrderMailFormat format) {
    sup_order_mail_format = new MapCodec().serialize(format);
  }
  public OrderMailFormat getOrderMailFormat() {
    return (OrderMailFormat)ByteCodec.deserialize(sup_order_mail_format);
  }

  @Column(remarks = "発注メール有効")
  public boolean sup_order_mail_enabled;

  public static enum NotifyRate {
    DAILY("日毎"), SUNDAY("日曜まで"), MONDAY("月曜まで"), TUESDAY("火曜まで"),
    WEDNESDAY("水曜まで"), THURSDAY("木曜まで"), FRIDAY("金曜まで"), SATURDAY("土曜まで"),
    MONTHLY("月毎"), ;
    public final String desc;
    NotifyRate(String desc) {this.desc=desc;}
    /**
     * Built once from values() in declaration order, so descriptions[i] belongs to the constant
     * with ordinal i.
     */
    public static String[] descriptions = new Converter<NotifyRate, String>(String.class){
      public String convert(NotifyRate rate) {
        return rate.desc;
      }
    }.toTypedArray(values());
  }

  @Persistent
  public static class NotifyMailFormat extends MailFormat {
    private static final long serialVersionUID = 1L;
    /**
     * The rate is stored as the enum ordinal, so reordering or inserting NotifyRate constants
     * changes what already stored formats mean.
     */
    private int notifyRate;
    public NotifyRate getRate() {
      return NotifyRate.values()[notifyRate];
    }
    public void setRate(NotifyRate value) {
      this.notifyRate = value.ordinal();
    }
  }

  @Column(nullable=true, remarks="通知メール形式")
  public byte[] sup_notify_mail_format;
  public void setNotifyMailFormat(NotifyMailFormat format) {
    sup_notify_mail_format = new MapCodec().serialize(format);
  }
  public NotifyMailFormat getNotifyMailFormat() {
    return (NotifyMailFormat)ByteCodec.deserialize(sup_notify_mail_format);
  }

  @Column(remarks = "通知メール有効")
  public boolean sup_notify_mail_enabled;


  // DERIVATION ////////////////////////////////////////////////////////////////

  // Nameの導出
  public String getName() {
    // Name and reading both come from the group and fall back to an empty string when there is
    // none.
    Group2 group = getGroup();
    if (group != null) return group.grp_name;
    return "";
  }

  // Yomiの導出
  public String getYomi() {
    Group2 group = getGroup();
    if (group != null) return group.grp_yomi;
    return "";
  }

  /**
   * 名前を取得する。
   */
  public String toString() {
    return getName();
  }

  // 仕入先に対する得意先を得る
  public Customer getCustomer() {
    Group2 group = getGroup();
    // The customer is looked up with the same group id as this supplier, and the assert expects
    // such a customer to exist.
    Customer.CustomerStore store = getSession().getStore(Customer.class);
    Customer customer = store.findByGroupId(group.f_id);
    assert (customer != null);
    return customer;
  }

  public String getGoodsCode(Long goodsId) {
    PurchasePrice.PurchasePriceStore store = getSession().getStore(PurchasePrice.class);
    // Looks up the purchase price row for this supplier and the goods; an empty string is returned
    // when there is none.
    PurchasePrice info = store.findRecord(this.f_id, goodsId);
    if (info == null) return "";
    return info.pcp_goods_code;
  }

}
