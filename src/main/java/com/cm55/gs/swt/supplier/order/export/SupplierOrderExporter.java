/*
 * Writes one XLS or CSV file per supplier order into a destination directory. setDestDir and
 * setFileType configure the exporter before listExistingFiles or export is called; both of those
 * build names through fileName, so the names they check and write match. For each order, export
 * builds a Table2 with createTable: one row per ordered goods line across all of the order's
 * groups, plus an optional remarks row. It then hands the table to the writer chosen by fileType.
 * Progress is tracked in a ProgressInfo tree with one child per order.
 */
package com.cm55.gs.swt.supplier.order.export;

import com.cm55.gs.print.Cell;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.StringUtil;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.File;
import java.io.Serializable;

public class SupplierOrderExporter {

  private static final Logger log = LoggerFactory.getLogger(SupplierOrderExporter.class);

  /**
   * Any fileType other than these two reaches assert false in fileName and export.
   */
  public static final int FILE_TYPE_XLS = 0;
  public static final int FILE_TYPE_CSV = 1;
  private SupplierOrder[] orders;

  private File destDir;
  private int fileType = FILE_TYPE_XLS;

  public SupplierOrderExporter(SupplierOrder[] orders) {
    this.orders = orders;
  }

  /**
   * 出力先ディレクトリを設定。
   */
  public SupplierOrderExporter setDestDir(File destDir) {
    // The assert is checked only when assertions are enabled; a null destDir fails on the
    // isDirectory call.
    assert destDir.isDirectory();
    this.destDir = destDir;
    return this;
  }

  /** ファイルタイプを指定 */
  public SupplierOrderExporter setFileType(int fileType) {
    this.fileType = fileType;
    return this;
  }

  /**
   * Returns the names of target files that already exist, joined by newlines, or null when none
   * exist.
   */
  public String listExistingFiles() {
    StringBuilder buf = new StringBuilder();
    for (SupplierOrder order: orders) {
      String name = fileName(order);
      if (new File(destDir, name).exists()) {
        if (buf.length() > 0) buf.append("\n");
        buf.append(name);
      }
    }
    return buf.length() == 0 ? null : buf.toString();
  }

  /**
   * The name is the supplier name plus "御中 ", then the slip kind, then the serial range. Serials 5
   * to 5 give "5", and 5 to 8 give "5-8"; the extension comes from fileType.
   */
  private String fileName(SupplierOrder order) {
    StringBuilder buf = new StringBuilder();
    buf.append(order.getSupplier().getName() + "御中 ");
    // A null return reason marks a purchase order; any reason marks a return request.
    if (order.sor_return_reason_id == null) {
      buf.append("発注書　");
    } else {
      buf.append("返品申請書　");
    }
    if (order.sor_serial_start == order.sor_serial_end) {
      buf.append("" + order.sor_serial_start);
    } else {
      buf.append(order.sor_serial_start + "-" + order.sor_serial_end);
    }

    // 拡張子
    switch(fileType) {
    case FILE_TYPE_XLS:
      buf.append(".xls");
      break;
    case FILE_TYPE_CSV:
      buf.append(".csv");
      break;
    default: assert false;
    }
    return buf.toString();
  }

  /**
   * エクスポート
   */
  public void export(ProgressInfo progRoot) throws Exception {
    // A null progress root is replaced, so callers may pass null.
    if (progRoot == null) progRoot = new ProgressInfo();

    // The parent is sized to orders.length, and each createTable call receives a child of weight
    // 1.
    ProgressInfo progCounter = progRoot.addChild(null, orders.length);
    for (SupplierOrder order: orders) {
      Table2 table = createTable(progCounter.addChild(null,1), order);
      File destFile = new File(destDir, fileName(order));
      switch(fileType) {
      case FILE_TYPE_XLS: exportXls(order, table, destFile); break;
      case FILE_TYPE_CSV: exportCsv(order, table, destFile); break;
      default: assert false;
      }

    }

    progRoot.done();
  }

  /**
   * 表形式作成。
   */
  private Table2 createTable(ProgressInfo progRoot, SupplierOrder suppOrder) {
    if (log.isTraceEnabled()) log.trace("createTable");

    //発注書か返品申請書か
    boolean isOrderSlip = (suppOrder.sor_return_reason_id == null);

    // The order's own session supplies the price and purchase-price stores used below.
    Session session = suppOrder.getSession();

    //プログレス準備
    if (progRoot == null) progRoot = new ProgressInfo();

    // 表と列の作成
    Table2 table = new Table2();
    // Sixteen columns are added; every goods row below adds exactly sixteen cells in this same
    // order.
    table.addColumns(
        //ヘッダ行
        new Column("伝票番号", 100, 2),
        new Column("行番号", 100, 2),
        new Column("商品連番", 100, 2),
        new Column("JANコード", 100, 2),
        new Column("メーカー名", 100, 0),
        new Column("商品名", 100, 0),
        new Column("税", 100, 1),
        new Column("上代", 100, 0),
        new Column("数量", 100, 2),
        new Column("単位", 100, 0),
        new Column("単価", 100, 2),
        new Column("金額", 100, 2),
        new Column("貴社品番", 100, 2),
        new Column("備考", 100, 2),
        new Column("伝票計", 100, 2),
        new Column("税別総合計", 100, 2));

    PurchasePrice.PurchasePriceStore suppInfoStore = session.getStore(PurchasePrice.class);
    PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    // The maker price is looked up as of today's date.
    EDate today = new EDate();

    Supplier supp = suppOrder.getSupplier();
    OrderGroup[] orderGroups = suppOrder.getOrderGroups();

    ProgressInfo progCounter = progRoot.addChild(null, orderGroups.length);
    for (int iOrderGroup = 0; iOrderGroup < orderGroups.length; iOrderGroup++) {
      // The counter advances once at the start of each order group.
      progCounter.inc();

      OrderGroup orderGroup = orderGroups[iOrderGroup];
      SuppOrderGoods[] suppOrderGoods = orderGroup.getOrderGoodsList();
      for (int iGoods = 0; iGoods < suppOrderGoods.length; iGoods++) {
        SuppOrderGoods sog = suppOrderGoods[iGoods];

        //商品
        Goods goods = sog.getGoods();

        //メーカー上代
        GsPrice makerPrice = priceStore.valueOfKind(goods, PriceKind.Maker, today).getTotal();

        //仕入情報
        PurchasePrice suppInfo = suppInfoStore.findRecord(supp.f_id, goods.f_id);

        Row row = table.addRow();
        row.addCell().setObject(orderGroup.sgr_serial);
        // The line number restarts at 1 inside each group.
        row.addCell().setObject(iGoods+1);

        row.addCell().setObject(goods.gds_code); //商品連番;
        row.addCell().setObject(goods.getJanString()); //JANコード
        row.addCell().setObject(goods.getMakerName()); //メーカー名
        row.addCell().setObject(goods.getFullName()); //商品名
        row.addCell().setObject(goods.gds_nontaxable ? "非課税" : ""); //税
        row.addCell().setObject(makerPrice); //上代

        row.addCell().setObject(sog.sog_quantity); //数量
        row.addCell().setObject(goods.getUnit());
        row.addCell().setObject(sog.sog_unit_price); //単価
        GsMoney linePrice = sog.getUnitPriceTotal();
        row.addCell().setObject(linePrice); //金額
        // The supplier's goods code is blank when no purchase price record exists for this
        // supplier and goods.
        row.addCell().setObject(suppInfo != null ? suppInfo.pcp_goods_code : ""); //貴社品番
        row.addCell().setObject(""); //備考
        // Both total cells are always added to keep sixteen cells per row. With groups of 3 and 2
        // items, rows 3 and 5 get group totals, and row 5 also gets the order total.
        final Cell groupTotalCell = row.addCell();
        final Cell orderTotalCell = row.addCell();
        if (iGoods == suppOrderGoods.length - 1) { //グループの最後の項目だったら
          groupTotalCell.setObject(orderGroup.sgr_total_price); //伝票計
          if (iOrderGroup == orderGroups.length -1) { //伝票の最後の項目だったら
            orderTotalCell.setObject(suppOrder.sor_total_price); //税別総合計
          }
        }
      }
    }

    //備考
    String remarks = suppOrder.sor_remarks;
    // Blank remarks add no row; otherwise the remarks go alone in the first cell of an extra row.
    if (StringUtil.blankToNull(remarks) != null) {
      final Row row = table.addRow();
      row.addCell().setObject(remarks);
    }

    progRoot.done();
    return table;
  }

  /** Excel形式にエクスポート */
  public void exportXls(SupplierOrder order, Table2 table, File file) throws Exception  {
    // The XLS output is labelled by slip kind, using the same null return-reason test as fileName.
    new Exporter.ExportWriter<>(new Exporter.ExcelTableWriter())
      .output(null, (order.sor_return_reason_id == null) ? "発注書" : "返品申請書", table, file);
  }

  /** CSV形式にエクスポート */
  public void exportCsv(SupplierOrder order, Table2 table, File file) throws Exception  {
    // CSV output gets an empty label.
    new Exporter.ExportWriter<>(new Exporter.CsvTableWriter()).output(null, "", table, file);
  }

  /**
   * 設定値のPersistable
   */
  @Persistent
  public static class Preference implements Serializable {
    /**
     * Holds the destination directory as a string for persisting between uses.
     */
    private static final long serialVersionUID = 1L;
    public String destDir;
  }

}
