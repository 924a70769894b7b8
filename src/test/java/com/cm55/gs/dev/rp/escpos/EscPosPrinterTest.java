package com.cm55.gs.dev.rp.escpos;

import static org.junit.Assert.*;

import com.cm55.gs.dev.rp.BarcodeType;
import com.cm55.gs.dev.rp.TextSize;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.BeforeClass;
import org.junit.Test;

/** レシートがESC/POSのバイト列としてプリンタに送られること */
public class EscPosPrinterTest {

  static final String NAME = "escpos-test-printer";
  static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

  /** 送られたジョブのバイト列を記録する印刷サービスを登録する */
  @BeforeClass
  public static void registerPrinter() {
    DocPrintJob job = (DocPrintJob)Proxy.newProxyInstance(DocPrintJob.class.getClassLoader(),
        new Class<?>[] { DocPrintJob.class }, (p, m, a) -> {
          if (m.getName().equals("print")) sent.write((byte[])((Doc)a[0]).getPrintData());
          return null;
        });
    PrintService service = (PrintService)Proxy.newProxyInstance(PrintService.class.getClassLoader(),
        new Class<?>[] { PrintService.class }, (p, m, a) -> {
          switch (m.getName()) {
          case "getName": return NAME;
          case "createPrintJob": return job;
          case "hashCode": return 1;
          case "equals": return p == a[0];
          default: return null;
          }
        });
    assertTrue(PrintServiceLookup.registerService(service));
  }

  @Test
  public void receipt() throws Exception {
    EscPosConfig config = new EscPosConfig();
    config.printerName = NAME;
    EscPosPrinter printer = new EscPosPrinter();
    printer.setConfig(config);
    printer.start();
    printer.setSize(TextSize.NORMAL);
    printer.println("ｱｲ漢");
    printer.printPair("合計", "100");
    printer.setSize(TextSize.WIDE);
    printer.printTitle("AB");
    printer.printBarcode(BarcodeType.SMALL_JAN13, "4901234567894");
    printer.finish();
    assertEquals("nothing is sent before close", 0, sent.size());
    printer.close();

    String s = new String(sent.toByteArray(), Charset.forName("ISO8859_1"));
    String sjisAndFeed = new String("ｱｲ漢".getBytes("Windows-31J"), "ISO8859_1") + "\u001bJ\u001e";
    // 引き出しのパルスが初期化より先
    assertTrue(s.startsWith("\u001bp\u0000\u0019\u00ff\u001b@\u001bS\u001b2"));
    // 標準サイズ48桁、行ごとに24+6ドット送り
    assertTrue(s.contains("\u001d!\u0000" + sjisAndFeed));
    String total = new String("合計".getBytes("Windows-31J"), "ISO8859_1");
    assertTrue(s.contains(total + " ".repeat(48 - 4 - 3) + "100\u001bJ\u001e"));
    // 横倍角は24桁、中央寄せ
    assertTrue(s.contains("\u001d!\u0010" + " ".repeat(11) + "AB\u001bJ\u001e"));
    // JAN13 幅2 高さ50、最後にフィード付きパーシャルカット
    assertTrue(s.endsWith("\u001dw\u0002\u001dh\u0032\u001dk\u00024901234567894\u0000\u001dV\u0042\u0000"));
  }
}
