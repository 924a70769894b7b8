/*
 * Renders an SBPL label design with a model and checks the bytes sent to the printer; setXml takes
 * a control part and a template, render fills the ${} paths from nested maps, realize turns the
 * rendered elements into commands, and draw sends them with an offset and a copy count.
 */
package com.cm55.gs.dev.sbpl;

import static org.junit.Assert.*;

import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelStatus;
import com.cm55.gs.report.Printer2;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;

import org.junit.Test;

/** SBPLの商品ラベル設計から、モデルを流し込んでプリンタへ送るバイト列を作る */
public class SbplLabelDesignTest {

  @Test
  public void goodsLabel() throws Exception {
    LabelDesign design = new LabelDesign();
    design.setXml(
      "!control sbpl\n" +
      "useCopies=true\n" +
      "!template\n" +
      "<report>\n" +
      " <freeLayout>\n" +
      "  <text position=\"10,20\" string=\"${goods.name}\"/>\n" +
      "  <text position=\"0,40\" width=\"48\" align=\"right\" string=\"${goods.spec}\"/>\n" +
      "  <janCode position=\"30,80\" code=\"${goods.jan}\" height=\"50\"/>\n" +
      " </freeLayout>\n" +
      "</report>\n");
    Map<String, Object> goods = new HashMap<>();
    goods.put("name", "りんご");
    goods.put("spec", "ABCDEFGH");
    goods.put("jan", "4901234567894");
    Map<String, Object> model = new HashMap<>();
    model.put("goods", goods);

    LabelStatus status = design.getPrintContext().render(model);
    assertNull(status.getErrorString());

    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // The printer must be set on the realizer before realize and draw, since draw writes through
    // it.
    RawPrinterLabel realizer = design.createDeviceFor();
    realizer.setPrinter(new Printer2((PrintService)null) {
      @Override
      public void output(byte[] bytes) {
        sent.write(bytes, 0, bytes.length);
      }
    });
    // With draw(1, 2, 2), every x is shifted by 1 and every y by 2 (10,20 becomes H11 V22), and
    // useCopies=true makes Q2 come just before Z.
    realizer.realize(status.getRootElement()).draw(1, 2, 2);

    // 幅指定の文字列は右寄せで折り返す（1行目6バイト、2行目は32ドット右へ）
    String e = "\u001b";
    // Within 48 dots, K8 fits 6 bytes per line; "GH" takes 16 dots, so right alignment puts it at
    // 1+32=H33, 16 dots below (42 becomes 58); the janCode at 30,80 becomes H31 V82.
    String expected = e + "A" + e + "KC1" + e + "P00"
      + e + "H11" + e + "V22" + e + "K8B" + new String("りんご".getBytes("Windows-31J"), "ISO8859_1")
      + e + "H1" + e + "V42" + e + "K8BABCDEF"
      + e + "H33" + e + "V58" + e + "K8BGH"
      + e + "H31" + e + "V82" + e + "B3020504901234567894"
      + e + "Q2" + e + "Z";
    assertEquals(expected, sent.toString("ISO8859_1"));
  }

  @Test
  public void wrapsTwentyFourDotTextByItsWidth() throws Exception {
    LabelDesign design = new LabelDesign();
    design.setXml(
      "!control sbpl\n" +
      "!template\n" +
      "<report>\n" +
      " <freeLayout>\n" +
      "  <text position=\"0,40\" width=\"48\" fontSize=\"24\" string=\"${spec}\"/>\n" +
      " </freeLayout>\n" +
      "</report>\n");
    Map<String, Object> model = new HashMap<>();
    model.put("spec", "ABCDEFGH");
    LabelStatus status = design.getPrintContext().render(model);
    assertNull(status.getErrorString());

    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    RawPrinterLabel realizer = design.createDeviceFor();
    realizer.setPrinter(new Printer2((PrintService)null) {
      @Override
      public void output(byte[] bytes) {
        sent.write(bytes, 0, bytes.length);
      }
    });
    // No align is given, so both lines start at H1, and the second is 32 dots lower (42 becomes
    // 74).
    realizer.realize(status.getRootElement()).draw(1, 2, 1);

    // K9は24ドット幅なので、48ドットに半角4文字ずつ
    String e = "\u001b";
    assertTrue(sent.toString("ISO8859_1").contains(
      e + "H1" + e + "V42" + e + "K9BABCD" + e + "H1" + e + "V74" + e + "K9BEFGH"));
  }
}
