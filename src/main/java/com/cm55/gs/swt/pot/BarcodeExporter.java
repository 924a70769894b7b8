/*
 * Writes a barcode file for a set of goods ids: one fixed-width line per distinct barcode, holding
 * the barcode, the name and the selling price. exportTo queries the ids, loads each goods record
 * and works out its barcode. It collects one BarcodeEntry per barcode in a map and marks the entry
 * when a second goods record yields the same barcode. The entries are then sorted by barcode and
 * written one by one through writeRecord. export wraps this around a file stream that is always
 * closed.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.third.sjis.SymbolName;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;
import com.cm55.util.furigana.HalfwidthConverter;
import com.cm55.util.furigana.HankakuConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バーコードファイル生成処理
 */
public class BarcodeExporter {

  /**
   * Entries are ordered by the padded barcode string, so the output is sorted lexicographically.
   */
  private static class BarcodeEntry implements Comparable<BarcodeEntry> {
    String barcode;
    String name;
    GsPrice price;
    boolean duplicate;
    private BarcodeEntry(String barcodeIn, String nameIn, GsPrice priceIn) {

      // バーコードは8桁だった場合は5桁パディングする
      if (barcodeIn.length() == 8) {
        // An 8-digit code is padded with 5 spaces to 13 characters, the same width as a 13-digit
        // JAN.
        this.barcode = barcodeIn + "     ";
      }
      else {
        this.barcode = barcodeIn;
      }

      // The name is converted to half-width characters, and then every ASCII space is dropped. For
      // example, "ABC DEF" becomes "ABCDEF".
      nameIn = HankakuConverter.convert(HalfwidthConverter.convert(nameIn));
      StringBuilder buf = new StringBuilder();
      for (char c : nameIn.toCharArray()) {
        if (c == ' ') continue; // スペースは取り除く
        buf.append(c);
      }
      this.name = buf.toString();
      this.price = priceIn;
    }

    @Override
    public int compareTo(BarcodeEntry that) {
      return barcode.compareTo(that.barcode);
    }
  }

  private static final Log log = LogFactory.getLog(BarcodeExporter.class);

  protected Session session;

  protected InstoreJan instoreJan;

  public BarcodeExporter(Session sessionIn) {
    this.session = sessionIn;
    this.instoreJan = InstoreJan.load(session);
  }

  /** 指定内容で処理してファイルに出力する */
  public void export(ProgressInfo progRoot, Set<Long> ids, File file) throws IOException {
    if (progRoot == null) progRoot = new ProgressInfo();
    OutputStream out = new FileOutputStream(file);
    try {
      exportTo(progRoot, ids, out);
      progRoot.done();
    } finally {
      out.close();
    }
  }

  private static final String ENCODING = "Windows-31J";

  /** 指定内容で処理して出力ストリームに出力する */
  public void exportTo(ProgressInfo progRoot, final Set<Long> ids, OutputStream fout) throws IOException {
    if (progRoot == null) progRoot = new ProgressInfo();
    // Two child steps: fetching the goods records and writing the entries.
    ProgressInfo progArray = progRoot.addChild(null, 2);

    if (log.isTraceEnabled()) log.trace("create " + ids.size());
    Map<String, BarcodeEntry> map = new HashMap<>(ids.size());

    // **********************************************************
    // 商品・単価情報を取得
    // **********************************************************
    //
    ProgressInfo recProgress = progArray.addChild("商品レコード取得", ids.size());
    final PriceSlot.PriceSlotDao priceSlotStore = (PriceSlot.PriceSlotDao) this.session.getStore(PriceSlot.class);
    final EDate today = new EDate();
    // Only ids that exist in gs_goods come back as rows, and each row is then loaded in full with
    // getById.
    session.queryAsync(null, "select f_id from gs_goods where f_id in ([)",
        new Object[] { ids.toArray(new Long[0]) }, new QueryResult.RowCallback() {
      public void onRow(QueryResult qr) {
        recProgress.inc();
        Goods goods = (Goods) session.getById((Long) qr.getObject(0));

        String janCode = goods.getJanString();
        // A code that is neither 13 nor 8 characters long is replaced by one built from the goods
        // code through the in-store JAN settings.
        if (janCode.length() != 13 && janCode.length() != 8) {
          int goodsCode = goods.gds_code;
          janCode = instoreJan.getGoodsHeadAccessor().formatJan(goodsCode);
        }
        BarcodeEntry info = map.get(janCode);
        // On a repeated barcode the first entry stays in the map and is only flagged. The later
        // goods record is dropped.
        if (info != null) {
          info.duplicate = true;
          return;
        }

        // The selling price is the one in effect today.
        map.put(janCode, new BarcodeEntry(janCode, goods.getFullName(), priceSlotStore.valueOfKind(goods,
          PriceKind.Selling, today).getBody()));
      }
    });
    recProgress.done();
    if (log.isTraceEnabled()) log.trace("end query");

    // **********************************************************
    // バーコード情報書き出し
    // **********************************************************
    //
    BarcodeEntry[] array = map.values().toArray(new BarcodeEntry[0]);
    Arrays.sort(array);
    ProgressInfo infoProgress = progArray.addChild("情報作成", array.length);
    for (BarcodeEntry info : array) {
      infoProgress.inc();
      String barcode = info.barcode;
      String name;
      GsPrice price;
      // A duplicated barcode is written with the marker name and a price of -1. Because -1 is not
      // positive, writeRecord outputs it as 0.
      if (info.duplicate) {
        name = "[重複]";
        price = new GsPrice(Integer.valueOf(-1));
      }
      else {
        name = info.name;
        price = info.price;
      }
      writeRecord(fout, barcode, name, price);
    }
    progRoot.done();
  }

  protected void writeRecord(OutputStream out, String barcode, String name, GsPrice price)
      throws IOException {
    if (log.isTraceEnabled()) log.trace("writeRecord " + barcode + "," + name + "," + price);

    // Each line is the barcode padded to 13, the name padded to 10, the price padded to 7, and
    // then CRLF.
    SymbolName barcodeSJIS = new SymbolName(barcode).padRight(13);
    SymbolName nameSJIS = new SymbolName(name).padRight(10);
    SymbolName priceSJIS;
    // Zero and negative prices are both written as 0.
    if (price.isPositive()) {
      String priceString = price.toString();
      priceSJIS = new SymbolName(priceString);
    }
    else {
      priceSJIS = new SymbolName(0);
    }
    priceSJIS = priceSJIS.padRight(7);

    SymbolName result = new SymbolName(barcodeSJIS, nameSJIS, priceSJIS,
        new SymbolName("\r\n"));
    out.write(result.getBytes());
  }
}
