/*
 * Builds a JasperReports order sheet for one supplier order. The constructor fills report
 * parameters from the order, its supplier, its trace record and the company data. It chooses the
 * title by whether the order has a return reason. It then builds a bean data source of OrderLine
 * objects, one per ordered goods row, which the report reads through their getters.
 * printOrderSheet and printOrderSheetQuick each print one order and differ only in the flag passed
 * to PrintBinder.print. createMasterBinder bundles several orders into one binder.
 */
package com.cm55.gs.swt.supplier.order.print;

import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Printable;

import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * 発注書です。仕入先に渡す発注書。
 */
@Printable
public class OrderSheet extends ReportPanel {

  private static final Logger logger = LoggerFactory.getLogger(OrderSheet.class);


  /**
   * Supplies the order date and time for the header; getUedai also uses its date as the day for
   * the maker price lookup.
   */
  private Trace tradeRecord;

  public OrderSheet(Session session, SupplierOrder suppOrder, boolean copy) throws Exception {
    super("orderSheet.jrxml", session);
    if (logger.isTraceEnabled()) {
      logger.trace("OrderSheet");
    }

    tradeRecord = suppOrder.getTrace();

    // 仕入先
    Supplier supplier = suppOrder.getSupplier();
    parameters.put("\u4ed5\u5165\u5148\u540d", supplier.getName() + "\u3000\u5fa1\u4e2d");

    // 注文日
    parameters.put("\u6ce8\u6587\u65e5", "\u6ce8\u6587\u65e5\u6642\uff1a" + tradeRecord.trc_date + " " + tradeRecord.trc_time);

    // 総合計
    parameters.put("\u7dcf\u5408\u8a08", "\u7a0e\u5225\u7dcf\u5408\u8a08\uff1a" + suppOrder.sor_total_price.toString());

    // 自社名
    CompanyData companyData = CompanyData.load(session);
    // A missing company name becomes an empty string, so that parameter is never null.
    if (companyData.name == null) {
      parameters.put("\u81ea\u793e\u540d", "");
    } else {
      parameters.put("\u81ea\u793e\u540d", companyData.name);
    }

    // タイトル(返品理由があれば返品申請書)
    if (suppOrder.sor_return_reason_id == null) {
      parameters.put("\u30bf\u30a4\u30c8\u30eb", "\u6ce8\u3000\u6587\u3000\u66f8");
    } else {
      parameters.put("\u30bf\u30a4\u30c8\u30eb", "\u8fd4 \u54c1 \u7533 \u8acb \u66f8");
    }

    //
    // 送り先を設定
    //

    parameters.put("\u5099\u8003", suppOrder.getDestinationText());
    // States that an order never has both a direct customer and a return reason. It uses the
    // non-short-circuit &, and it is checked only when assertions are enabled.
    assert ((suppOrder.sor_direct_cust_id != null) & (suppOrder.sor_return_reason_id != null)) == false;

    createDataSource(suppOrder);
  }

  /**
   * groupIndex restarts at 0 whenever a row's group ID differs from the previous row's. Group IDs
   * A, A, B number as 0, 1, 0, so the numbering assumes rows of one group are adjacent. Each row
   * needs a non-null sog_order_group_id because equals is called on it.
   */
  private final void createDataSource(SupplierOrder suppOrder) {
    if (logger.isTraceEnabled()) {
      logger.trace("createDataSource");
    }
    Long currentGroupId = null;
    int groupIndex = 0;
    SuppOrderGoods.Store goodsStore = session.getStore(SuppOrderGoods.class);
    SuppOrderGoods[] recs = goodsStore.findBySuppOrderId(suppOrder.f_id);

    Object[] beans = new Object[recs.length];
    for (int index = 0; index < beans.length; index++) {
      SuppOrderGoods rec = recs[index];

      if (!rec.sog_order_group_id.equals(currentGroupId)) {
        currentGroupId = rec.sog_order_group_id;
        groupIndex = 0;
      }

      beans[index] = new OrderLine(suppOrder.sor_supplier_id, rec, groupIndex);
      groupIndex++;
    }

    dataSource = new JRBeanArrayDataSource(beans);
    if (logger.isTraceEnabled()) {
      logger.trace("end of createDataSource");
    }
  }

  /**
   * 注文一行分のデータ。
   */
  @BeanMarker
  public class OrderLine {

    private SuppOrderGoods orderGoods;

    private Goods goods;

    /** 伝票グループ内の何番目か */
    private int groupIndex;

    private String suppCode = "";

    /**
     * suppCode stays empty when the supplier has no PurchasePrice record for this goods.
     */
    private OrderLine(Long supplier_id, SuppOrderGoods orderGoods, int groupIndex) {
      this.orderGoods = orderGoods;
      goods = orderGoods.getGoods();
      this.groupIndex = groupIndex;

      // この仕入先の商品仕入コード
      PurchasePrice.PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
      PurchasePrice goodsInfo = priceStore.findRecord(supplier_id, orderGoods.sog_goods_id);
      if (goodsInfo != null)
        suppCode = goodsInfo.pcp_goods_code;
    }

    public Long getGroupId() {
      if (logger.isTraceEnabled()) {
        logger.trace("getGroupId");
      }
      return orderGoods.sog_order_group_id;
    }

    /** 伝票通し番号 */
    public String getSerialNo() {
      if (logger.isTraceEnabled()) {
        logger.trace("getSerialNo");
      }
      // Only the first row of a group shows the group serial. With serial 120 and three rows, the
      // rows read 120-1, -2 and -3.
      if (groupIndex == 0) {
        return (orderGoods.getOrderGroup().sgr_serial + "-1");
      }
      return "-" + (groupIndex + 1);
    }

    public Integer getGoodsCode() {
      if (logger.isTraceEnabled()) {
        logger.trace("getGoodsCode");
      }
      // A row without goods shows code 0; the text getters below show "----" in the same case.
      if (goods == null)
        return 0;
      return goods.gds_code;
    }

    public String getJanCode() {
      if (logger.isTraceEnabled()) {
        logger.trace("getJanCode");
      }
      if (goods == null)
        return "----";
      return goods.getJanString();
    }

    public String getMakerName() {
      if (logger.isTraceEnabled()) {
        logger.trace("getMakerName");
      }
      if (goods == null)
        return "----";
      return goods.getMakerName();
    }

    public String getGoodsName() {
      if (logger.isTraceEnabled()) {
        logger.trace("getGoodsName");
      }
      if (goods == null)
        return "----";
      return orderGoods.getGoodsDisplayName();
    }

    public String getNontaxable() {
      return orderGoods.sog_nontaxable ? "\u975e" : "";
    }

    public Double getUedai() {
      PriceSlot.PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
      // Looks up the maker price kind for this goods as of the trade date and returns its total as
      // a Double.
      Price taxedPrice = priceSlotStore.valueOfKind(goods, PriceKind.Maker, tradeRecord.trc_date);
      return taxedPrice.getTotal().toDouble();
    }

    /**
     * 仕入単価
     */
    public Double getUnitPrice() {
      return orderGoods.sog_unit_price.toDouble();
    }

    public Double getQuantity() {
      return orderGoods.sog_quantity.toDouble();
    }

    public String getUnit() {
      return orderGoods.getGoods().getUnit();
    }

    public Double getTotalPrice() {
      return orderGoods.getUnitPriceTotal().toDouble();
    }

    public String getSuppCode() {
      return suppCode;
    }

    public String getRemarks() {
      return "";
    }
  }

  /**
   * 発注書印刷メイン
   */
  public static void printOrderSheet(Control parentControl, Session session, SupplierOrder suppOrder, String title) {

    if (logger.isTraceEnabled()) {
      logger.trace("print " + suppOrder);
    }

    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PrintBinder master = new PrintBinder(true);

      master.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      if (logger.isTraceEnabled()) {
        logger.trace("orderSheet created, added to printBinder");
      }

      master.print(true);
      if (logger.isTraceEnabled()) {
        logger.trace("end of print");
      }
    } catch (Exception e) {
      e.printStackTrace();
      showPrintError(parentControl, e);
      return;
    } finally {
      wait.dispose();
    }
  }

  /**
   * 発注書印刷メイン
   */
  public static void printOrderSheetQuick(Control parentControl, Session session, SupplierOrder suppOrder, String title) {

    if (logger.isTraceEnabled()) {
      logger.trace("print " + suppOrder);
    }

    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PrintBinder master = new PrintBinder(true);

      master.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      if (logger.isTraceEnabled()) {
        logger.trace("orderSheet created, added to printBinder");
      }

      master.print(false);
      if (logger.isTraceEnabled()) {
        logger.trace("end of print");
      }
    } catch (Exception e) {
      e.printStackTrace();
      showPrintError(parentControl, e);
      return;
    } finally {
      wait.dispose();
    }
  }

  private static void showPrintError(Control parentControl, Exception e) {
    MessageBox box = new MessageBox(parentControl.getShell(), SWT.ICON_ERROR | SWT.OK);
    // The message is a fixed text followed by the exception's message.
    box.setMessage("\u5370\u5237\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n" + e.getMessage());
    box.open();
  }

  /**
   * Each order gets its own binder created with true, and that binder's result is added to a
   * master binder created with false. The first exception stops the loop and propagates; an empty
   * list returns a master binder with nothing added.
   */
  public static PrintBinder createMasterBinder(Session session, List<SupplierOrder> suppOrders) throws Exception {

    PrintBinder masterBinder = new PrintBinder(false);

    for (SupplierOrder suppOrder: suppOrders) {
      PrintBinder binder = new PrintBinder(true);
      binder.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      masterBinder.addPrint(binder.getResult());
    }

    return masterBinder;
  }

}
