/*
 * Sends raw bytes to a named print service. Callers write bytes through output or through the
 * stream from getOutputStream, and the bytes collect in a memory buffer until flush submits them
 * as one print job and empties the buffer. The resolution helpers query the service's supported
 * resolutions once and convert millimetres to dots along each axis. The raw-dump switch prints
 * each job's bytes to standard output before sending.
 */
package com.cm55.gs.report;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Formatter;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

/**
 * 制御文字で制御するタイプのプリンタへ生データを送る。
 */
public class Printer2 {
  
  private static final Logger log = LoggerFactory.getLogger(Printer2.class);
  
  private PrintService service;
  private ByteArrayOutputStream buffer;
  private boolean rawDump;
  private PrinterResolution[] resolutions;
  
  /**
   * Looks for an exact name match among all services and throws if none matches.
   */
  public Printer2(String printerName) {    
    // プリンター群を取得する
    PrintService[] printServices =
      // フレーバ、属性ともにnull（全プリンタ）
      PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService ps: printServices) {
      if (ps.getName().equals(printerName)) {
        service = ps;
        return;
      }
    }
    throw new RuntimeException("Printer "+printerName+" not found");    
  }
  
  public Printer2(PrintService printService) {
    this.service = printService;
  }
  
  public void setRawDump(boolean value) {
    this.rawDump = value;
  }
 
  public PrinterResolution[] getResolutions() {
    // The result is cached after the first query to the service.
    if (resolutions == null) {
      resolutions =
        (PrinterResolution[])service.getSupportedAttributeValues(
        PrinterResolution.class, null, null);
    }
    return resolutions;
  }
  
  public PrinterResolution getResolution() {
    getResolutions();
    // A resolution is returned only when exactly one is supported; with none or several, null is
    // returned and the dot conversions give 0.
    if (resolutions != null && resolutions.length == 1) return resolutions[0];
    return null;
  }
  
  public OutputStream getOutputStream() {
    return new OutputStream() {      
      @Override
      public void write(int c) {
        // Each byte goes to output one at a time, so data reaches the printer only on flush or
        // close.
        output(new byte[] {(byte)c});
      }
      @Override
      public void flush() throws IOException {
        try { Printer2.this.flush();} catch (PrintException ex) {throw new IOException(ex);}
      }
      @Override
      public void close() throws IOException {
        // Closing flushes pending bytes, and a PrintException is wrapped in IOException to fit the
        // OutputStream contract.
        flush();
      }      
    };    
  }
  
  public void output(byte[] bytes) {
    // The buffer is created lazily, so flush can tell whether anything was written.
    if (buffer == null) buffer = new ByteArrayOutputStream();
    try {
      buffer.write(bytes);
    } catch (IOException e) {
      // ByteArrayOutputStream writes only to memory, so this catch is not expected to run.
      throw new InternalError();
    }
  }
 
  /**
   * Does nothing when no bytes were written since the last flush. The buffer is discarded only
   * after job.print returns, so a PrintException leaves the bytes in place for another attempt.
   */
  public void flush() throws PrintException {
    // バッファがなければ、終了
    if (buffer == null) return;
    // バッファの全情報をバイトに変化    
    byte[] bytes = buffer.toByteArray();        
    // バイトのダンプ
    if (rawDump) dumpBytes(bytes);
    // ドキュメントの属性指定
    DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
    // ドキュメントを生成
    Doc doc = new SimpleDoc(bytes, flavor, null); 
    // 印刷リクエスト属性
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();    
    // 印刷ジョブの作成
    DocPrintJob job = service.createPrintJob();
    // ドキュメントの印刷実行
    job.print(doc, aset);
    // バッファをクリア
    buffer = null;
  }    
  
  // 送信するバイト列をESCごとに区切って表示
  private void dumpBytes(byte[] bytes) {
    System.out.println("*** SENDING RAW DATA ***");
    StringBuilder buf = null;
    for (byte b: bytes) {
      // A new line starts at each ESC byte. Printable ASCII 32 to 126 appears quoted and every
      // other byte as two hex digits plus H, so bytes 1B 40 0A print as "1BH,'@',0AH,".
      if (b == 0x1B && buf != null) {          
        System.out.println(buf.toString());
        buf = null;
      }
      if (buf == null) buf = new StringBuilder();
      if (b >= 32 && 127 > b) {
        buf.append("'"+ (char)b + "',");        
      } else {
        Formatter f = new Formatter();
        f.format("%02XH," , b&0xFF);
        buf.append(f.toString());        
      }
    }
    if (buf != null) System.out.println(buf.toString());
  }
  
  private static final float MM_PER_INCH = 25.4f;

  public int toCrossFeedDots(float mm) {
    PrinterResolution res = getResolution();
    if (res == null) return 0;
    // At 300 dpi, 25.4 mm gives round(300 × 25.4 / 25.4) = 300 dots.
    return Math.round(res.getCrossFeedResolution(PrinterResolution.DPI) * mm / MM_PER_INCH);
  }
  
  public int toFeedDots(float mm) {
    PrinterResolution res = getResolution();
    if (res == null) return 0;
    // Same calculation as the cross-feed case, using the feed-direction resolution.
    return Math.round(res.getFeedResolution(PrinterResolution.DPI) * mm / MM_PER_INCH);
  }

}
