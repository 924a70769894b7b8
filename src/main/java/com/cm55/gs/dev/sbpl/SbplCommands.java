/*
 * Writes SBPL command bytes to a Printer2 and enforces their order through a set of state flags.
 * begin opens a job block and sets START. The cut-unit, copies, multi-cut and drawing calls each
 * check which flags must and must not be present, send their command and add their own flag. end
 * sends ESC Z and clears the flags so that the next begin is accepted. Command strings get an ESC
 * prefix and are sent byte by byte, while printable text is encoded as Shift-JIS, and a cached
 * magnification avoids resending the L command.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.report.Printer2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.furigana.ShiftJis;

import java.util.EnumSet;
import java.util.Formatter;

/**
 * SBPL出力に関し、直接必要なコマンドを送り出す。 コマンドの順番などのチェックなども行う。
 */
public class SbplCommands {

  private enum CommandState {
    START, COPIES, MULTI_CUT, CUT_UNIT, DRAWING
  }

  /**
   * Font cell sizes in dots; half the width is the width of one Shift-JIS byte, and the height is
   * the line pitch WrappedTextDrawer uses.
   */
  public enum FontType {
    K8("K8", 16, 16), K9("K9", 24, 32);

    public final String name;
    public final int width;
    public final int height;

    FontType(String name, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
    }
  }

  private static final Logger log = LoggerFactory.getLogger(SbplCommands.class);

  private Printer2 printer;

  public SbplCommands(Printer2 rawPrinter) {
    printer = rawPrinter;
  }

  /**
   * Narrowing each char to a byte keeps only its low eight bits, so command strings are expected
   * to hold single-byte characters; text bodies go through text() instead.
   */
  private void sendCommand(String command) {
    if (log.isTraceEnabled())
      log.trace("command " + command);
    command = "\u001b" + command;
    char[] cs = command.toCharArray();
    byte[] bytes = new byte[cs.length];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) cs[i];
    printer.output(bytes);
  }

  private void text(String string) {
    if (log.isTraceEnabled())
      log.trace("text " + string);
    printer.output(ShiftJis.getBytes(string));
  }

  /**
   * Flags set since the last begin; an empty set means no block is open, which both begin and
   * ejectCut require.
   */
  private EnumSet<CommandState> commandState = EnumSet.noneOf(CommandState.class);

  /**
   * 開始コマンドを送る
   */
  public SbplCommands begin() {
    if (commandState.size() != 0)
      throw new IllegalCommandStateException();
    sendCommand("A");
    sendCommand("KC1");
    sendCommand("P00");
    // Resets the cached magnification, so a size of 1×1 sends no L command in the new block while
    // any other size does.
    currentX = 1;
    currentY = 1;
    commandState.add(CommandState.START);
    return this;
  }

  /**
   * 終了コマンドを送る
   */
  public SbplCommands end() {
    checkState(EnumSet.of(CommandState.START), null);
    sendCommand("Z");
    // Clearing every flag lets begin be called again for the next label.
    commandState = EnumSet.noneOf(CommandState.class);
    return this;
  }

  /** 最小カット位置 */
  public static final int MIN_CUT = 0;
  /** 最大カット位置 */
  public static final int MAX_CUT = 9999;

  public SbplCommands multiCut(int count) {
    // 開始後かコピー数
    checkState(EnumSet.of(CommandState.START, CommandState.COPIES), EnumSet.of(CommandState.CUT_UNIT));
    sendCommand("~" + count);
    commandState.add(CommandState.MULTI_CUT);
    return this;
  }

  /**
   * カットの単位を設定する。
   */
  public SbplCommands cutUnit(int unit) {
    // 開始後、コピー前、マルチカット前
    checkState(EnumSet.of(CommandState.START), EnumSet.of(CommandState.COPIES, CommandState.MULTI_CUT));
    sendCommand("CT" + unit);
    commandState.add(CommandState.CUT_UNIT);
    return this;
  }

  /**
   * 排紙ラインまで送り切断する
   */
  public SbplCommands ejectCut() {
    // Works only outside a begin/end block and sends its own complete ESC A, NC, ESC Z sequence
    // without changing the flags.
    if (commandState.size() != 0)
      throw new IllegalCommandStateException();
    sendCommand("A");
    // NCは排紙ラインまで送り切断する
    sendCommand("NC");
    sendCommand("Z");
    return this;
  }

  /** 指定枚数印刷 */
  public SbplCommands copies(int count) {
    checkState(EnumSet.of(CommandState.START), null);
    // For example, copies(3) sends ESC Q3.
    sendCommand("Q" + count);
    commandState.add(CommandState.COPIES);
    return this;
  }

  public SbplCommands text8(int x, int y, String text) {
    return drawText(FontType.K8, x, y, text, 1, 1);
  }

  public SbplCommands text9(int x, int y, String text) {
    return drawText(FontType.K9, x, y, text, 1, 1);
  }

  public SbplCommands text8Double(int x, int y, String text) {
    return drawText(FontType.K8, x, y, text, 2, 2);
  }

  public SbplCommands text9Double(int x, int y, String text) {
    return drawText(FontType.K9, x, y, text, 2, 2);
  }

  /**
   * フォントを選択して文字列を印刷．
   */
  public SbplCommands drawText(FontType font, int x, int y, String text, int lx, int ly) {
    checkState(EnumSet.of(CommandState.START), null);
    // Sends the magnification only if it changed, then the positions, the font and the text;
    // drawText(K9, 10, 20, ...) sends ESC H10, ESC V20 and ESC K9B before the Shift-JIS bytes.
    setLabelSize(lx, ly);
    sendCommand("H" + x);
    sendCommand("V" + y);
    sendCommand(font.name + "B");
    text(text);
    commandState.add(CommandState.DRAWING);
    return this;
  }

  private int currentX = 1, currentY = 1;

  private SbplCommands setLabelSize(int x, int y) {
    // Clamped to 1..12, so 0 becomes 1 and 15 becomes 12.
    x = Math.max(1, Math.min(12, x));
    y = Math.max(1, Math.min(12, y));
    if (x == currentX && y == currentY)
      return this;
    Formatter f = new Formatter();
    // Two digits each, so a magnification of 2 by 3 becomes L0203.
    f.format("L%02d%02d", x, y);
    sendCommand(f.toString());
    currentX = x;
    currentY = y;
    return this;
  }

  public SbplCommands drawBarcode(int x, int y, String code, int height) {
    // 標準はwidth=2
    return drawBarcode(x, y, code, height, 2);
  }

  /**
   * バーコードを印刷
   */
  public SbplCommands drawBarcode(int x, int y, String code, int height, int width) {
    checkState(EnumSet.of(CommandState.START), null);
    sendCommand("H" + x);
    sendCommand("V" + y);
    // With width 2 and height 80 the command is B302080 followed by the code; %03d pads short
    // heights, but a height over 999 gives a longer field.
    Formatter f = new Formatter();
    // B3はJanコード
    f.format("B3%02d%03d%s", width, height, code);
    sendCommand(f.toString());
    commandState.add(CommandState.DRAWING);
    return this;
  }

  public SbplCommands drawBarcodeAlt(int x, int y, String code, int height) {
    return drawBarcodeAlt(x, y, code, height, 2);
  }

  /**
   * 8桁バーコードを印刷
   */
  public SbplCommands drawBarcodeAlt(int x, int y, String code, int height, int width) {
    checkState(EnumSet.of(CommandState.START), null);
    sendCommand("H" + x);
    sendCommand("V" + y);
    Formatter f = new Formatter();
    // Same layout with the B4 prefix; JanCodeElement picks this form for 8-character codes.
    f.format("B4%02d%03d%s", width, height, code);
    sendCommand(f.toString());
    commandState.add(CommandState.DRAWING);
    return this;
  }

  /**
   * Throws IllegalCommandStateException if a flag in needs is missing or a flag in avoids is
   * present; a null set skips that half of the check.
   */
  private void checkState(EnumSet<CommandState> needs, EnumSet<CommandState> avoids) {
    if (needs != null) {
      for (CommandState cs : needs) {
        if (!commandState.contains(cs))
          throw new IllegalCommandStateException();
      }
    }
    if (avoids != null) {
      for (CommandState cs : avoids) {
        if (commandState.contains(cs))
          throw new IllegalCommandStateException();
      }
    }

  }

}
