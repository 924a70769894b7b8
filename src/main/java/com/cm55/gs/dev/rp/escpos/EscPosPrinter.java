/*
 * Drives an ESC/POS printer by writing command objects to the named printer's output stream.
 * setConfig builds the device stream, the command builder and an EscPosLineOutput sized to the
 * paper. Text calls go to that line output, which calls back into send, while images, barcodes,
 * cuts and the drawer send commands directly. The reset sequence in initialize goes out lazily the
 * first time selectFont runs. Write and parse errors are printed and swallowed, and close only
 * flushes.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.escpos.BarcodeType;
import com.cm55.escpos.CommandWriter;
import com.cm55.escpos.CutMode;
import com.cm55.escpos.EscPos;
import com.cm55.escpos.FontSelect;
import com.cm55.escpos.PrinterModel;
import com.cm55.escpos.RasterImage;
import com.cm55.gs.dev.rp.DevicePrinter;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.dev.rp.TextPrinter;
import com.cm55.gs.report.Printer2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.IOException;

public class EscPosPrinter extends DevicePrinter<EscPosConfig> {

  final static Logger LOG = LoggerFactory.getLogger(EscPosPrinter.class);

  /** モデル */
  PrinterModel model;

  /** プリンタ出力ストリーム */
  private Printer2 device;

  /** コマンド組み立てクラス */
  EscPos commands;

  /** コマンド送信ストリーム */
  private CommandWriter stream;

  /** フォント */
  TextSize font;

  /** フォントの幅 */
  Integer fontWidth;

  /** フォントの高さ */
  Integer fontHeight;

  /** 行出力 */
  TextPrinter lineOutput;

  /** 左マージン */
  private int leftMargin;

  /**
   * Set only once and never cleared, so the reset sequence goes out at most once per instance.
   */
  private boolean initialized;


  @Override
  public void setConfig(EscPosConfig config) {
    if (LOG.isTraceEnabled()) LOG.trace("setConfig:"+config);
    super.setConfig(config);

    // 左マージン
    leftMargin = config.leftMargin;

    // プリンタ出力ストリーム
    device = new Printer2(config.printerName);

    // コマンド組み立てクラス
    commands = new EscPos();

    // コマンド送信ストリームを開く
    stream = new CommandWriter(device.getOutputStream());

    // プリン種類
    model = PrinterModel.TMT88;

    // 行出力インスタンス
    lineOutput = new EscPosLineOutput(this);

    // The model is fixed to TMT88 whatever config.model holds, and the paper index 0 or 1 picks
    // that model's paper width as the line width.
    switch (config.getPaper()) {
      case Paper80:
        lineOutput.setLineWidth(model.getPaperWidth(0)); break;
      case Paper58:
        lineOutput.setLineWidth(model.getPaperWidth(1)); break;
      default: break;
    }

    // 最初の文字幅設定
    lineOutput.setCharWidth(model.getCharWidth(FontSelect.FONT_A_0));
  }

  @Override
  public void selectFont(TextSize font) {
    // initialize must run before the comparison because it resets font to NORMAL, which would
    // otherwise overwrite the font just requested.
    initialize();

    if (this.font == font) return;

    this.font = font;

    // フォントサイズ、幅とも使用時に指定する
    fontHeight = null;
    // Clearing both metrics makes selectFont recompute them and resend the character size on its
    // next call.
    fontWidth = null;
  }

  // ----------------------------------------
  // Output
  // ----------------------------------------

  @Override
  public void println(String s) {
    lineOutput.println(s);
  }

  @Override
  public void printLeftRight(String left, String right) {
    lineOutput.printLeftRight(left, right);
  }

  @Override
  public void printRule() {
    lineOutput.printRule();
  }

  @Override
  public void emptyLine() {
    lineOutput.emptyLine();
  }

  @Override
  public void printCenter(String s) {
    lineOutput.printCenter(s);
  }

  @Override
  public void printImage(byte[] bytes, int shift) {
    if (LOG.isTraceEnabled()) LOG.trace("drawImage "+bytes+", "+shift);
    RasterImage image;
    try {
      // If the bytes cannot be parsed, the trace is printed and no command is sent.
      image = new RasterImage(bytes);
    } catch (IOException ex) {
      ex.printStackTrace();
      return;
    }
    send(commands.new PrintMode(0));
    send(commands.new RasterImage(0, image));
  }

  @Override
  public void printBarcode(com.cm55.gs.dev.rp.BarcodeType barcode, String code) {

    if (LOG.isTraceEnabled()) LOG.trace("drawBarCode "+barcode+", "+code);

    // バーコード種類
    BarcodeType epKind = null;
    switch (barcode.kind) {
    case JAN13: epKind = BarcodeType.A_JAN13; break;
    case JAN8: epKind = BarcodeType.A_JAN8; break;
    case UPC_A: epKind = BarcodeType.A_UPC_A; break;
    // Any other barcode kind throws before a single command reaches the printer.
    default: throw new IllegalStateException();
    }

    // 印字幅サイズ、高さ
    int width; int height;
    // Scale 0 gives width 2 and height 50, scales 2 and 3 give wider and taller codes, and 1 or
    // any other value falls to width 2 and height 100.
    switch (barcode.scale) {
    case 0: width = 2; height = 50; break;
    case 2: width = 3; height = 150; break;
    case 3: width = 4; height = 200; break;
    default: width = 2; height = 100;
    }

    // ESC/POSコマンド設定と発行
    send(commands.new BarcodeWidth(width));
    send(commands.new BarcodeHeight(height));
    send(commands.new Barcode(epKind, code));
  }

  @Override
  public void feedCut() {
    if (LOG.isTraceEnabled()) LOG.trace("feedCut");
    send(commands.new PaperCut(CutMode.FeedPartialCut, 0));
  }

  @Override
  public void openDrawer() {
    if (LOG.isTraceEnabled()) LOG.trace("openDrawer");
    send(commands.new Pulse());
  }

  @Override
  public void close() {

    if (LOG.isTraceEnabled()) LOG.trace("close");
    try {
      // コマンドストリームをフラッシュ
      stream.flush();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void initialize() {
    if (initialized) return;
    initialized = true;

    // Initialize comes first so the standard mode, units, margins, character set and size that
    // follow are set on a freshly reset printer.
    send(commands.new Initialize());
    send(commands.new StandardMode());
    send(commands.new DefaultLineSpacing());

    // 垂直・水平移動単位のデフォルト値を設定
    // x,yの単位は、特に断らない限りステータスの水平・垂直移動単位の現在の値を使用しますとのこと
    send(commands.new MotionUnits());

    // 右マージンは絶対位置指定
    send(commands.new PrintWidth(config.getPaper().dots - leftMargin));

    // タブ位置プリセット
    send(commands.new PresetTabs());

    // 印字開始位置「左マージン」
    send(commands.new AbsolutePosition(0));

    send(commands.new SelectCharset());

    send(commands.new SelectCodeTable());

    // 文字間隔は0
    send(commands.new ZeroCharacterSpacing());

    // サイズ1倍
    send(commands.new CharacterSize(1, 1));

    // 左詰め
    send(commands.new CenterAlign(false));

    // マージンセット
    send(commands.new LeftMargin(leftMargin));

    // Matches the 1x1 size just sent; selectFont(NORMAL) on first use then returns early, but the
    // metrics are still null, so selectFont computes them anyway.
    font = TextSize.NORMAL;

  }

  /**
   * Every command passes through here; an IOException is printed and swallowed, so later commands
   * are still attempted.
   */
  void send(EscPos.Command2 command) {
    try {
      stream.write(command);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

}
