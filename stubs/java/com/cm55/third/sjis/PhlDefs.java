// Stand-in for the handheld device's format: the terminal's definitions (machines, keys,
// registers, tables, opcodes, screen profiles). The real device's values are not known here; these
// are plain, self-consistent values written from the project's callers, only the members they use.
package com.cm55.third.sjis;

import java.util.EnumSet;

public class PhlDefs {

  /** 機種 */
  public enum Machine {
    PHL1600("PHL-1600"), PHL2600("PHL-2600");

    private final String label;

    Machine(String label) { this.label = label; }

    public static String[] labels() {
      String[] result = new String[values().length];
      for (Machine m: values()) result[m.ordinal()] = m.label;
      return result;
    }

    public static String[] names() { return labels(); }
  }

  /** プログラムのフォントサイズ（ドット） */
  public enum PhlFontSize {
    DOT12, DOT16;
  }

  /** 機種とフォントサイズの組。画面の桁数と行数（行は半行単位） */
  public enum PhlProfile {
    PHL1600_12(Machine.PHL1600, PhlFontSize.DOT12, 20, 16),
    PHL1600_16(Machine.PHL1600, PhlFontSize.DOT16, 16, 12),
    PHL2600_12(Machine.PHL2600, PhlFontSize.DOT12, 24, 20),
    PHL2600_16(Machine.PHL2600, PhlFontSize.DOT16, 20, 16);

    private final Machine machine;
    private final PhlFontSize fontSize;
    private final int columns, rows;

    PhlProfile(Machine machine, PhlFontSize fontSize, int columns, int rows) {
      this.machine = machine;
      this.fontSize = fontSize;
      this.columns = columns;
      this.rows = rows;
    }

    public Machine machine() { return machine; }
    public PhlFontSize fontSize() { return fontSize; }
    public int columns() { return columns; }
    public int rows() { return rows; }

    public static PhlProfile of(Machine machine, PhlFontSize fontSize) {
      for (PhlProfile p: values()) if (p.machine == machine && p.fontSize == fontSize) return p;
      throw new IllegalArgumentException(machine + "," + fontSize);
    }
  }

  /** キー。F1からF8は連続したコードを持つ */
  public enum PhlKey {
    Q1(0x11, "Q1"), Q2(0x12, "Q2"), BS(0x08, "BS"), CLR(0x18, "CLR"),
    Zero('0', "0"), One('1', "1"), Two('2', "2"), Three('3', "3"), Four('4', "4"),
    Five('5', "5"), Six('6', "6"), Seven('7', "7"), Eight('8', "8"), Nine('9', "9"),
    Period('.', "."), ENT(0x0d, "ENT"),
    F1(0x81, "F1"), F2(0x82, "F2"), F3(0x83, "F3"), F4(0x84, "F4"),
    F5(0x85, "F5"), F6(0x86, "F6"), F7(0x87, "F7"), F8(0x88, "F8");

    private final int code;
    private final String label;

    PhlKey(int code, String label) {
      this.code = code;
      this.label = label;
    }

    public int code() { return code; }
    public String label() { return label; }

    public static PhlKey fromCode(int code) {
      for (PhlKey k: values()) if (k.code == code) return k;
      return null;
    }
  }

  /** レジスタ。RSLTは入力や読込の結果、NUMBRは入力された桁数 */
  public enum Register {
    S1, S2, S3, S4, S5, S6, S7, S8, S9, S10, S11, S12,
    I1, I2, I3, I4, F1, F2,
    RSLT, NUMBR;

    public static final EnumSet<Register> STRINGS = EnumSet.range(S1, S12);
    public static final EnumSet<Register> INTS = EnumSet.range(I1, I4);
    public static final EnumSet<Register> FLOATS = EnumSet.range(F1, F2);
    /** 部分コピーのできるレジスタ */
    public static final EnumSet<Register> EXTRACTABLE = STRINGS;
  }

  /** 比較 */
  public enum CompareOp {
    EQ, NE, GT, GE, LT, LE;

    public CompareOp negate() {
      switch (this) {
        case EQ: return NE;
        case NE: return EQ;
        case GT: return LE;
        case GE: return LT;
        case LT: return GE;
        default: return GT;
      }
    }
  }

  /** レコード読込位置 */
  public enum ReadPosition {
    TOP, NEXT, PREV, BOT;
  }

  /** 入力値の書込み方法 */
  public enum Mode {
    IMMEDIATE, CONFIRM;
  }

  /** テーブル（ファイル）の識別 */
  public static class TableId {
    public final SymbolName name;

    public TableId(SymbolName name) { this.name = name; }
    public TableId(String name) { this(new SymbolName(name)); }

    @Override public String toString() { return name.toString(); }
  }

  /** 命令の種類。バイト形式では序数を１バイトで書く */
  public enum Opcode {
    Title, Label, BarcodeInfo, Jump, CompareJump, Assign, VariableInit, ExtractCopy, StringShift,
    DisplayString, DisplayPartClear, DisplayRegister, EchoedInput, BarcodeInput, ReadClock,
    RecordRead, RecordWrite, RecordCount, MasterSearch;
  }
}
