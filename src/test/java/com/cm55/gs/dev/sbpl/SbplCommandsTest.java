/*
 * Checks the SBPL bytes SbplCommands emits and the order it enforces, capturing the output through
 * an overridden Printer2.output so no print service is used.
 */
package com.cm55.gs.dev.sbpl;

import static org.junit.Assert.*;

import com.cm55.gs.report.Printer2;

import java.io.ByteArrayOutputStream;

import javax.print.PrintService;

import org.junit.Test;

/** SBPLラベルのコマンド列と、その順序の検査 */
public class SbplCommandsTest {

  private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  private final SbplCommands sbpl = new SbplCommands(new Printer2((PrintService)null) {
    @Override
    public void output(byte[] bytes) {
      sent.write(bytes, 0, bytes.length);
    }
  });

  @Test
  public void label() throws Exception {
    // Expected mapping: begin gives A, KC1 and P00; copies(3) gives Q3; text9Double puts L0202
    // before its position; the barcode's 050 carries the height 50; end gives Z.
    sbpl.begin().copies(3).text8(10, 20, "ﾃｽﾄ").text9Double(5, 6, "漢").drawBarcode(30, 40, "4901234567894", 50).end();
    String e = "\u001b";
    String expected = e + "A" + e + "KC1" + e + "P00" + e + "Q3"
        + e + "H10" + e + "V20" + e + "K8B" + new String("ﾃｽﾄ".getBytes("Windows-31J"), "ISO8859_1")
        + e + "L0202" + e + "H5" + e + "V6" + e + "K9B" + new String("漢".getBytes("Windows-31J"), "ISO8859_1")
        + e + "H30" + e + "V40" + e + "B3020504901234567894"
        + e + "Z";
    assertEquals(expected, sent.toString("ISO8859_1"));
  }

  @Test
  public void commandOrder() {
    // 開始前の描画、開始後の排紙カットはできない
    try {
      sbpl.text8(0, 0, "A");
      fail();
    } catch (IllegalCommandStateException ex) {
    }
    sbpl.begin();
    try {
      sbpl.ejectCut();
      fail();
    } catch (IllegalCommandStateException ex) {
    }
    // Only begin's three commands were written; the two refused calls added nothing.
    assertEquals("\u001bA\u001bKC1\u001bP00", sent.toString());
  }
}
