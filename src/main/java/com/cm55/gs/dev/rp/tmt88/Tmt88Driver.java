/*
 * Receipt printer driver that prints through a named system printer using device fonts.
 * Tmt88Layout supplies the base PrinterDevice with the control font, the four text font
 * definitions and the barcode font table, and ReceiptPrinter drives print jobs with them. Reset,
 * feed-cut and drawer operations print one-letter command strings through printLine. The drawer
 * falls back to a raw byte sequence sent straight to the printer when no job is started.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.gs.dev.rp.BarcodeType;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.dev.rp.PrinterDevice;
import com.cm55.gs.dev.rp.PrinterDevice.BarcodeFontDef;
import com.cm55.gs.dev.rp.PrinterDevice.DeviceFontDef;
import com.cm55.gs.dev.rp.ReceiptPrinter;
import com.cm55.gs.dev.rp.DeviceFont;
import com.cm55.gs.report.Printer2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Map;

/**
 * Receipt printer driver for the EPSON TM-T88 series.
 */
public class Tmt88Driver extends ReceiptPrinter<TMT88Config> {

  private static final Logger logger = LoggerFactory.getLogger(Tmt88Driver.class);

  /*========================================================================
   * 定数
   ======================================================================*/

  private static final boolean ENABLED_FLAG = true;

  private static final String CMD_PRINT = "p";
  private static final String CMD_RESET = "r";
  private static final String CMD_OPEN_DRAWER = "A";
  private static final String CMD_FEED_CUT = "P";

  // Implementation depending constants for barcode font family names
  private static final String JAN13_LABEL = "JAN13 (EAN)";
  private static final String JAN8_LABEL = "JAN8 (EAN)";
  private static final String UPC_A_LABEL = "UPC-A";

  public Tmt88Driver() {
    bufferSize = 6;
  }

  /*========================================================================
   * Font設定
   ======================================================================*/

  @Override
  protected PrinterDevice createDevice(String printerName) {
    // Every device this driver uses is a Tmt88Layout, so the font tables below decide how text,
    // control commands and barcodes are set.
    return new Tmt88Layout(printerName);
  }

  /*========================================================================
   * プリンタ動作
   ======================================================================*/

  @Override
  protected void resetPrinter() {
    printLine(CMD_RESET);
  }

  @Override
  public void printBarcode(BarcodeType barcode, String code) {
    // Looks up the font definition for the barcode type and prints the code in it through the
    // shared helper in ReceiptPrinter.
    DeviceFont deviceFont = device.getBarcodeFont(barcode);
    super.printBarcodeWithFont(deviceFont, code);
  }

  /**
   * Opens drawer, by the control font if available, otherwise by an ESC/POS
   * command.
   */
  @Override
  public void openDrawer() {
    if (logger.isTraceEnabled())
      logger.trace("openDrawer");

    // While a device job is started, the drawer command is printed with printLine like the reset
    // and cut commands.
    if (device.isJobStarted()) {
      if (logger.isTraceEnabled())
        logger.trace("  by control font");
      printLine(CMD_OPEN_DRAWER);
      return;
    }

    // ESCコマンドを送信する
    if (logger.isTraceEnabled())
      logger.trace("  by ESC/POS");
    try {
      // With no job started, a Printer2 is opened on the configured printer name, and a five-byte
      // sequence is written and flushed directly; any failure is only logged.
      Printer2 printer = new Printer2(config.printerName);
      byte[] bs = new byte[5];
      bs[0] = 0x1b;
      bs[1] = 0x70;
      bs[3] = 0x19;
      bs[4] = (byte) 0xff;
      printer.output(bs);
      printer.flush();
    } catch (Exception ex) {
      logger.error("Could not send ESC/POS", ex);
    }
  }

  /**
   * Cutting paper.
   */
  @Override
  public void feedCut() {
    if (logger.isTraceEnabled())
      logger.trace("feedCut");

    // Unlike openDrawer, feedCut always uses printLine and has no direct-byte fallback.
    printLine(CMD_FEED_CUT);
  }

  /*========================================================================
   * プリンタデバイス情報
   ======================================================================*/

  /** Control font setting */
  private static final DeviceFontDef CONTROL_FONT = new DeviceFontDef(null, "control", 9.5f, 12, 24);

  /** Device text font for each TextSize. */
  private static final Map<TextSize, DeviceFontDef> FONT_CONFIGS = PrinterDevice.buildFontMap(new DeviceFontDef[] {
    // font,fontFamily,charSize(pt),widthSetting(dots),heightSetting(dots)
    new DeviceFontDef(TextSize.NORMAL, "Japanese11", 9.5f, 12, 24),
    new DeviceFontDef(TextSize.WIDE, "Japanese21", 9.5f, 24, 24),
    new DeviceFontDef(TextSize.TALL, "Japanese12", 19.0f, 12, 48),
    new DeviceFontDef(TextSize.BIG, "Japanese22", 19.0f, 24, 48)
  });

  /**
   * Barcode font for each barcode type.
   */
  private static final Map<BarcodeType, BarcodeFontDef> BARCODE_CONFIGS = PrinterDevice.buildBarcodeMap(new BarcodeFontDef[] {

    // barcode,fontFamily,charSize(pt),width(dots),height(dots)
    new BarcodeFontDef(BarcodeType.SMALL_JAN13, JAN13_LABEL, 20f, 24, 24),
    new BarcodeFontDef(BarcodeType.MEDIUM_JAN13, JAN13_LABEL, 40f, 24, 24),
    new BarcodeFontDef(BarcodeType.BIG_JAN13, JAN13_LABEL, 60f, 24, 24),
    new BarcodeFontDef(BarcodeType.HUGE_JAN13, JAN13_LABEL, 80f, 24, 24),

    new BarcodeFontDef(BarcodeType.SMALL_JAN8, JAN8_LABEL, 20f, 24, 24),
    new BarcodeFontDef(BarcodeType.MEDIUM_JAN8, JAN8_LABEL, 40f, 24, 24),
    new BarcodeFontDef(BarcodeType.BIG_JAN8, JAN8_LABEL, 60f, 24, 24),
    new BarcodeFontDef(BarcodeType.HUGE_JAN8, JAN8_LABEL, 80f, 24, 24),

    new BarcodeFontDef(BarcodeType.SMALL_UPC_A, UPC_A_LABEL, 20f, 24, 24),
    new BarcodeFontDef(BarcodeType.MEDIUM_UPC_A, UPC_A_LABEL, 40f, 24, 24),
    new BarcodeFontDef(BarcodeType.BIG_UPC_A, UPC_A_LABEL, 60f, 24, 24),
    new BarcodeFontDef(BarcodeType.HUGE_UPC_A, UPC_A_LABEL, 80f, 24, 24)

  });

  /*========================================================================
   * プリンタリアライザ
   ======================================================================*/

  private static class Tmt88Layout extends PrinterDevice {

    private Tmt88Layout(String printerName) {
      super(printerName);
    }

    @Override
    protected int getCharUnit() {
      // Matches the 12-dot width setting of NORMAL and of the control font.
      return 12;
    }

    @Override
    protected DeviceFontDef getControlFontDef() {
      return CONTROL_FONT;
    }

    @Override
    protected Map<TextSize, DeviceFontDef> getFontDefs() {
      return FONT_CONFIGS;
    }

    @Override
    protected Map<BarcodeType, BarcodeFontDef> getBarcodeDefs() {
      return BARCODE_CONFIGS;
    }
  }

}
