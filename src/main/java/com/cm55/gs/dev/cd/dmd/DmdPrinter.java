/*
 * Drives a DM-D110 customer display through the SWT printing API. output opens a print job, prints
 * one string and closes the job. The Printer and its three fonts are created on the first job and
 * reused by all later jobs. If the named printer cannot be found, output does nothing. Each job
 * first selects the control font and draws two strings at the origin. It then prints up to 20
 * converted characters in the line-1 font and any remainder in the line-2 font, and every font
 * change starts a new page.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.dev.DeviceException;
import com.cm55.gs.dev.PrinterUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * 直接プリンタドライバを叩いて印字するためのクラス。
 */
public class DmdPrinter implements DmdOutput {

  private static final Log log = LogFactory.getLog(DmdPrinter.class);
  
  /**
   * The font field stays null until openJob creates the font on the printer.
   */
  private static class FontSpec {
    private FontSpec(String name, int width, int height, float point) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.pointSize = point;
    }
    private String name;
    private int width;
    private int height;
    private float pointSize;
    private Font font;
    
  }
  
  /**
   * Indexed by CONTROL, LINE1 and LINE2. Each DmdPrinter instance holds its own array, so its
   * fonts belong to its own printer.
   */
  private final FontSpec[] fontSpecs = new FontSpec[] {
    new FontSpec("Control", 5, 7, 7),
    new FontSpec("DM-D 1st Line", 5, 7, 7),
    new FontSpec("DM-D 2nd Line", 5, 7, 7),
  };
  
  public static final int CONTROL = 0;
  public static final int LINE1 = 1;
  public static final int LINE2 = 2;
  
  private String printerName;
  
  public DmdPrinter(String printerName) {
    this.printerName = printerName;
  }
  
  public void output(String str) {
    PrintJob job = openJob("DM-D110");
    // No printer with this name was found, so the text is dropped.
    if (job == null) return;
    try {
      job.print(str);
    }
    finally {
      // Runs even if print throws, so the job is always ended and its GC disposed.
      job.close();
    }
  }

  public void close() {
    if (printer == null) return;
    for (int i = 0; i < fontSpecs.length; i++) {
      if (fontSpecs[i].font != null) {
        fontSpecs[i].font.dispose();
        fontSpecs[i].font = null;
      }
    }
    printer.dispose();
    printer = null;
  }
    
  private Printer printer;

  //１行の文字数
  private static final int LINE_LENGTH = 20;
  
  //ジョブの開始
  public PrintJob openJob(String docName) {
    assert printerName != null;
 
    if (printer ==  null) {
      PrinterData data = PrinterUtils.findPrinter(printerName);
      if (data == null) return null;
      printer = new Printer(data);
      for (int i = 0; i < fontSpecs.length; i++) {
        FontSpec spec = fontSpecs[i];
        // The point size is truncated to an int; width and height are not used here.
        spec.font = new Font(printer, spec.name, (int)spec.pointSize, SWT.NONE);      
      }
    }
    // Can throw DeviceException if the printer refuses to start the job.
    return new PrintJob(docName);
  }
  
  //プリントジョブ・クラス
  public class PrintJob {

    private GC gc;     
    //現在の位置
    private int x, y;

    private FontSpec currentFont;
    private boolean pageOpen;
    
    private PrintJob(String docName) {

      // A refused job becomes an unchecked DeviceException whose message asks the user to check
      // the printer settings.
      boolean startOK = printer.startJob(docName);
      if (!startOK) throw new DeviceException("カスタマディスプレイの印刷ジョブを開始できません。プリンタ設定を見直してください。");

      gc = new GC(printer);
      printer.startPage();
      setFont(CONTROL);
      gc.drawString("d", 0, 0, true);
      gc.drawString("a", 0, 0, true);
    }

    public void close() {
      // A page is ended only if setFont opened one. The job is ended before the GC is disposed.
      if (pageOpen) printer.endPage();
      pageOpen = false;      
      printer.endJob();
      if (gc != null) gc.dispose();
    }

    //指定番号のフォントへ変更
    protected void setFont(int fontNo) {
      if (log.isTraceEnabled()) log.trace("setFont " + fontNo);
      
      // Each font change ends the current page and starts another, so the text for each font lands
      // on its own page.
      if (pageOpen) printer.endPage();
      pageOpen = true;
      printer.startPage();
      
      currentFont = fontSpecs[fontNo];
      gc.setFont(currentFont.font);
    }
    
    //印字
    public void print(String aStr) {
      if (log.isTraceEnabled()) log.trace("print [" + aStr + "]");

      //変換
      aStr = convert(aStr);

      //１行目と２行目に分ける
      String firstLine = aStr;
      if (firstLine.length() > 0) {
        int size = Math.min(firstLine.length(), LINE_LENGTH);
        firstLine = firstLine.substring(0, size);
      }

      //１行目を印刷
      setFont(LINE1);
      if (log.isTraceEnabled()) log.trace("firstLine[" + firstLine +"]");
      gc.drawString(firstLine, 0, 0, true);
      if (aStr.length() > LINE_LENGTH) {
        //２行目を印刷
        setFont(LINE2);
        gc.drawString(aStr.substring(LINE_LENGTH), 0, 0, true);
      }
    }

    //MS932のバイト列を１バイトずつ文字に置き換える
    protected String convert(String str) {
      byte[] strByte;
      try {
        // Each MS932 byte becomes one character, so a double-byte character counts as two of the
        // 20 positions, while a half-width katakana counts as one.
        strByte = str.getBytes("MS932");
      } catch (Exception ex) {
        ex.printStackTrace();
        // If encoding fails, the stack trace is printed and an empty string is printed in place of
        // the text.
        return "";
      }
      char[] map = new char[strByte.length];
      // Masking with 0xff stops sign extension, so bytes 0x80–0xFF become characters U+0080–U+00FF
      // instead of negative values.
      for (int i = 0; i < strByte.length; i++) map[i] = (char) (strByte[i] & 0xff);
      return new String(map);
    }
  }
}
