/*
 * Builds per-goods sales totals for one supplier over an inclusive date range and renders them as
 * a titled CSV or Excel sheet. The constructor runs one grouped query over daily sales sums for
 * goods whose main supplier is this supplier, joining in the supplier's own goods code. It binds
 * each result row back to the supplier and sorts the rows. getCsv and getExcel only read that
 * sorted array, loading each goods record through the supplier's session to get its full name.
 */
package com.cm55.gs.bl.supplier.notify;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 指定期間中の卸からの販売状況情報を作成。
 */
public class SupplierSalesSummary {

  private final static Logger log = LoggerFactory.getLogger(SupplierSalesSummary.class);
  
  private Supplier supplier;
  private EDate startDate, endDate;
  private SummaryRow[] slots;

  public SupplierSalesSummary(Supplier supplier, EDate startDate, EDate endDate) {
    // The start date must not be after the end date; the query's between makes both ends
    // inclusive.
    assert supplier != null && startDate.compareTo(endDate) <= 0;
    this.supplier = supplier;
    this.startDate = startDate;
    this.endDate = endDate;
    Session session = supplier.getSession();

    // 日付の範囲内で、グッズ別にまとめる
    if (log.isTraceEnabled()) log.trace("SuppNotify "+supplier.getName()+", "+startDate+", "+endDate);

    HashMap<Long, SummaryRow> goodsMap = new HashMap<Long, SummaryRow>();

    // 指定の日付間にあるもので、指定の卸の商品で販売のあった商品について集計する
    String sum =
      "select :goodsId=sgs_goods_id,:janCode=gds_jan_code,:suppCode=pcp_goods_code,:quantity=sum(sgs_quantity)"
        + " from gs_sales_goods_sum SGS"
        + " left outer join gs_goods GDS on GDS.f_id=SGS.sgs_goods_id"
        + " left outer join gs_purchase_price PCP on pcp_goods_id=sgs_goods_id and pcp_supplier_id="
        + supplier.f_id 
      + " where sgs_range=" + SumRange.DAY.ordinal()   // 1日の日単位のみ
        + " and gds_main_supplier_id=" + supplier.f_id
        + " and sgs_date between ? and ?" + " group by sgs_goods_id, gds_jan_code, pcp_goods_code";

    slots = session.createQuery(SummaryRow.class, sum, startDate, endDate).toArray();
    if (log.isTraceEnabled()) log.trace("got "+slots.length+" slots");
    for (SummaryRow slot:slots) {
      // Each row needs the supplier so that getGoods can reach the session.
      slot.supplier = supplier;
      goodsMap.put(slot.goodsId, slot);
    }
    if (log.isTraceEnabled()) log.trace("start sorting");
    // Sorts by supplier code, then by JAN code. Null values compare as empty strings, so rows
    // without a code come first.
    Arrays.sort(slots, new Comparator<SummaryRow>() {
      public int compare(SummaryRow row0, SummaryRow row1) {
        int r = row0.getSuppCode().compareTo(row1.getSuppCode());
        if (r != 0) return r;
        return row0.getJanCode().compareTo(row1.getJanCode());
      }
    });
    if (log.isTraceEnabled()) log.trace("end sorting");
  }

  public String getTitle() {
    StringBuilder sb = new StringBuilder();
    sb.append(supplier.getName() + "様 ");
    // A single day gives "<name>様 <date>分"; a range gives "<name>様 <start>～<end>分".
    if (startDate.equals(endDate))
      sb.append(startDate+"分");
    else sb.append(startDate+"～"+endDate+"分");
    return sb.toString();
  }

  /**
   * CSVファイルを得る
   */
  public byte[] getCsv(String encoding, String lineSep) {
    if (log.isTraceEnabled()) log.trace("getCSV "+encoding);
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The writer encodes in the caller's encoding. Closing it flushes the buffered text before
      // the bytes are read.
      Writer w = new OutputStreamWriter(bout, encoding);
      w.write(CsvUtil.join(new Object[] { "貴社品番", "商品名", "JANコード", "販売数量" })+lineSep);
      for (SummaryRow slot:slots) {
        // The CSV gets the unformatted quantity string, while the Excel sheet gets the numeric
        // value.
        w.write(CsvUtil.join(new Object[] { slot.getSuppCode(), slot.getGoods().getFullName(), slot.getJanCode(), slot.quantity.toUnformattedString() })+lineSep);
      }
      w.close();
      return bout.toByteArray();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  public byte[] getExcel() {
    ExcelWriter xlw = new ExcelWriter(null);
    xlw.createSheet("商品リスト");
    int row=0, col=0;

    HSSFCellStyle headerCS = xlw.createStyle(1); 
    for (String c: new String[]{"貴社品番","商品名","JANコード","販売数量"})
      xlw.putValue(row, col++, headerCS, c);
    row++;
    
    HSSFCellStyle leftCS = xlw.createStyle(0);
    HSSFCellStyle rightCS = xlw.createStyle(2);
    
    for (SummaryRow slot:slots) {
      xlw.putValue(row, 0, leftCS,  slot.getSuppCode());
      xlw.putValue(row, 1, leftCS, slot.getGoods().getFullName());
      xlw.putValue(row, 2, leftCS,  slot.getJanCode());
      xlw.putValue(row, 3, rightCS, slot.quantity.getNumber());
      row++;
    }
    
    // The workbook is serialized in memory, and an IOException is rethrown unchecked.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      xlw.write(bout);
      bout.close();
      return bout.toByteArray();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @BeanMarker
  public static class SummaryRow {

    private Supplier supplier;
    
    // 商品ID
    public Long goodsId;
    
    // JANコード
    public String janCode;
    
    // 貴社品番
    public String suppCode;
    
    // 数量
    public GsQuantity quantity;
    
    public Goods getGoods() {
      // Loads the goods record through the supplier's session, so supplier must be set first, as
      // the constructor does.
      return supplier.getSession().getRecord(goodsId);
    }
    
    // 先頭の1桁を除いて保持する
    public void setJanCode(Long janCode) {
      // Drops the first decimal digit, so 1234 becomes "234". A value of 0 leaves janCode null,
      // and getJanCode then yields "".
      if (janCode!=0) this.janCode = (janCode+"").substring(1); 
    }

    public void setSuppCode(String skin) {
      this.suppCode = skin;
    }
    
    public void setQuantity(Double quantity) {
      // Wraps the summed quantity, which arrives as a Double, in a GsQuantity.
      this.quantity = new GsQuantity(quantity);
    }
    
    /**
     * JANコードを得る。
     * 
     * @return JANコード。0の場合は""とする。
     */
    public String getJanCode() {
      if (janCode == null) return "";
      return janCode;
    }

    public String getSuppCode() {
      if (suppCode == null) return "";
      return suppCode;
    }
  }

}
