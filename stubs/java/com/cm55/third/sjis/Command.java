// Stand-in for the handheld device's format: the terminal's commands and their assembly into the
// plain byte form of BinaryWriter (opcode, then operands in the order written here), which
// PhlProgram reads back for the simulator. Not the real device's encoding. Written from the
// project's callers, only the members they use.
package com.cm55.third.sjis;

import com.cm55.third.phl.a.BinaryWriter;
import com.cm55.third.sjis.PhlDefs.CompareOp;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.Mode;
import com.cm55.third.sjis.PhlDefs.Opcode;
import com.cm55.third.sjis.PhlDefs.PhlFontSize;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlDefs.ReadPosition;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.sjis.PhlDefs.TableId;

import java.util.EnumSet;

public abstract class Command {

  public final Opcode opcode;

  protected Command(Opcode opcode) {
    this.opcode = opcode;
  }

  /** オペランドを書き込む。コマンドの区切りは呼出側がendCommandで行う */
  public abstract void assemble(BinaryWriter bw);

  /** 値の種類：レジスタ、整数、文字列 */
  public static final int VALUE_REGISTER = 0, VALUE_INT = 1, VALUE_TEXT = 2;

  static void writeValue(BinaryWriter bw, Object value) {
    if (value instanceof Register) {
      bw.writeInt(VALUE_REGISTER);
      bw.writeInt(((Register)value).ordinal());
    } else if (value instanceof Integer) {
      bw.writeInt(VALUE_INT);
      bw.writeInt((Integer)value);
    } else {
      bw.writeInt(VALUE_TEXT);
      bw.writeText(value instanceof SymbolName? (SymbolName)value: new SymbolName(value.toString()));
    }
  }

  static int keyBits(EnumSet<PhlKey> keys) {
    int bits = 0;
    if (keys != null) for (PhlKey k: keys) bits |= 1 << k.ordinal();
    return bits;
  }

  /** プログラムのタイトル */
  public static class Title extends Command {
    public final Machine machine;
    public final String text;
    public final FontSizeInfo fontSizeInfo;

    public Title(PhlProfile profile, String text) {
      this(profile.machine(), profile.fontSize(), text);
    }

    public Title(Machine machine, PhlFontSize fontSize, String text) {
      super(Opcode.Title);
      this.machine = machine;
      this.text = text;
      this.fontSizeInfo = new FontSizeInfo(fontSize);
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(machine.ordinal());
      bw.writeInt(fontSizeInfo.fontSize.ordinal());
      bw.writeText(new SymbolName(text));
    }
  }

  public static class FontSizeInfo {
    private final PhlFontSize fontSize;
    public FontSizeInfo(PhlFontSize fontSize) { this.fontSize = fontSize; }
    public PhlFontSize toFontSize() { return fontSize; }
  }

  /** ジャンプ先。番号と本体中のオフセットをヘッダに書く */
  public static class Label extends Command {
    private int number;
    private int offset;

    public Label() { super(Opcode.Label); }

    public void setNumber(int number) { this.number = number; }
    public int getNumber() { return number; }
    public void setOffset(int offset) { this.offset = offset; }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(number);
      bw.writeInt(offset);
    }
  }

  /** ラベルへ飛ぶコマンド */
  public static abstract class JumpCommand extends Command {
    protected Label target;
    protected int targetNumber;

    protected JumpCommand(Opcode opcode, Label target) {
      super(opcode);
      this.target = target;
    }

    public Label getTarget() { return target; }
    public void setTarget(Label target) { this.target = target; }
    public void setTargetNumber(int number) { this.targetNumber = number; }
  }

  public static class Jump extends JumpCommand {
    public Jump(Label target) { super(Opcode.Jump, target); }

    /** 番号で指定されるラベルへのジャンプ */
    public Jump(int number) {
      super(Opcode.Jump, null);
      targetNumber = number;
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(targetNumber);
    }
  }

  /** 比較が成り立てば飛ぶ */
  public static class CompareJump extends JumpCommand {
    protected Register register;
    protected CompareOp op;
    protected Object value;

    public CompareJump(Register register, CompareOp op, Object value, Label target) {
      super(Opcode.CompareJump, target);
      this.register = register;
      this.op = op;
      this.value = value;
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(register.ordinal());
      bw.writeInt(op.ordinal());
      writeValue(bw, value);
      bw.writeInt(targetNumber);
    }
  }

  /** 読取るバーコードの種類 */
  public static class BarcodeInfo extends Command {
    protected int kind;
    public BarcodeInfo(int kind) {
      super(Opcode.BarcodeInfo);
      this.kind = kind;
    }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(kind); }
  }

  public static class Assign extends Command {
    protected Register register;
    protected Object value;

    public Assign(Register register, Register value) { this(register, (Object)value); }
    public Assign(Register register, SymbolName value) { this(register, (Object)value); }
    public Assign(Register register, String value) { this(register, (Object)new SymbolName(value)); }
    public Assign(Register register, int value) { this(register, (Object)Integer.valueOf(value)); }

    private Assign(Register register, Object value) {
      super(Opcode.Assign);
      this.register = register;
      this.value = value;
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(register.ordinal());
      writeValue(bw, value);
    }
  }

  /** レジスタを空にする */
  public static class VariableInit extends Command {
    protected Register register;
    public VariableInit(Register register) {
      super(Opcode.VariableInit);
      this.register = register;
    }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(register.ordinal()); }
  }

  /** src[srcPos..srcPos+size)をdst[dstPos..]に写す */
  public static class ExtractCopy extends Command {
    protected Register dst, src;
    protected int dstPos, srcPos, size;
    public ExtractCopy(Register dst, int dstPos, Register src, int srcPos, int size) {
      super(Opcode.ExtractCopy);
      this.dst = dst; this.dstPos = dstPos; this.src = src; this.srcPos = srcPos; this.size = size;
    }
    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(dst.ordinal()); bw.writeInt(dstPos);
      bw.writeInt(src.ordinal()); bw.writeInt(srcPos); bw.writeInt(size);
    }
  }

  /** レジスタを指定長に揃える */
  public static class StringShift extends Command {
    protected Register register;
    protected int length;
    public StringShift(Register register, int length) {
      super(Opcode.StringShift);
      this.register = register;
      this.length = length;
    }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(register.ordinal()); bw.writeInt(length); }
  }

  public static class DisplayString extends Command {
    protected int y, x;
    protected SymbolName text;
    public DisplayString(int y, int x, SymbolName text) {
      super(Opcode.DisplayString);
      this.y = y; this.x = x; this.text = text;
    }
    public DisplayString(int y, int x, String text) { this(y, x, new SymbolName(text)); }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(y); bw.writeInt(x); bw.writeText(text); }
  }

  public static class DisplayPartClear extends Command {
    protected int y, x, length;
    public DisplayPartClear(int y, int x, int length) {
      super(Opcode.DisplayPartClear);
      this.y = y; this.x = x; this.length = length;
    }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(y); bw.writeInt(x); bw.writeInt(length); }
  }

  /** レジスタの一部を表示する */
  public static class DisplayRegister extends Command {
    protected int y, x, position, size;
    protected Register register;
    public DisplayRegister(int y, int x, Register register, int position, int size) {
      super(Opcode.DisplayRegister);
      this.y = y; this.x = x; this.register = register; this.position = position; this.size = size;
    }
    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(y); bw.writeInt(x); bw.writeInt(register.ordinal()); bw.writeInt(position); bw.writeInt(size);
    }
  }

  /** 画面に表示しながらの入力。特殊キーで終われば、RSLTにそのキーのコードが入る */
  public static class EchoedInput extends Command {
    protected int y, x, size;
    protected Register register;
    protected EnumSet<PhlKey> special;
    protected Mode mode = Mode.IMMEDIATE;

    public EchoedInput(int y, int x, Register register, int size, EnumSet<PhlKey> special) {
      this(Opcode.EchoedInput, y, x, register, size, special);
    }

    protected EchoedInput(Opcode opcode, int y, int x, Register register, int size, EnumSet<PhlKey> special) {
      super(opcode);
      this.y = y; this.x = x; this.register = register; this.size = size; this.special = special;
    }

    public EchoedInput setMode(Mode mode) {
      this.mode = mode;
      return this;
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeInt(y); bw.writeInt(x); bw.writeInt(register.ordinal()); bw.writeInt(size);
      bw.writeInt(keyBits(special)); bw.writeInt(mode.ordinal());
    }
  }

  /** バーコード入力。キー入力も受付ける */
  public static class BarcodeInput extends EchoedInput {
    public BarcodeInput(int y, int x, Register register, int size, EnumSet<PhlKey> special) {
      super(Opcode.BarcodeInput, y, x, register, size, special);
    }

    public BarcodeInput setWriteMode(Mode mode) {
      setMode(mode);
      return this;
    }
  }

  /** 日付(yyyy/MM/dd)と時刻(HH:mm:ss)を読む */
  public static class ReadClock extends Command {
    protected Register date, time;
    public ReadClock(Register date, Register time) {
      super(Opcode.ReadClock);
      this.date = date; this.time = time;
    }
    @Override public void assemble(BinaryWriter bw) { bw.writeInt(date.ordinal()); bw.writeInt(time.ordinal()); }
  }

  /** テーブル操作の共通部分 */
  public static abstract class TableCommand extends Command {
    protected TableId table;
    protected int recordLength;
    protected Register register;

    protected TableCommand(Opcode opcode, TableId table, int recordLength, Register register) {
      super(opcode);
      this.table = table; this.recordLength = recordLength; this.register = register;
    }

    @Override public void assemble(BinaryWriter bw) {
      bw.writeText(table.name);
      bw.writeInt(recordLength);
      bw.writeInt(register.ordinal());
    }
  }

  public static class RecordRead extends TableCommand {
    protected ReadPosition position;
    public RecordRead(TableId table, int recordLength, Register register, ReadPosition position) {
      super(Opcode.RecordRead, table, recordLength, register);
      this.position = position;
    }
    @Override public void assemble(BinaryWriter bw) { super.assemble(bw); bw.writeInt(position.ordinal()); }
  }

  public static class RecordWrite extends TableCommand {
    protected boolean raw, overwrite;
    public RecordWrite(TableId table, int recordLength, Register register) {
      this(table, recordLength, register, false, false);
    }
    public RecordWrite(TableId table, int recordLength, Register register, boolean raw, boolean overwrite) {
      super(Opcode.RecordWrite, table, recordLength, register);
      this.raw = raw; this.overwrite = overwrite;
    }
    @Override public void assemble(BinaryWriter bw) {
      super.assemble(bw); bw.writeInt(raw? 1: 0); bw.writeInt(overwrite? 1: 0);
    }
  }

  /** レコード数を結果レジスタに */
  public static class RecordCount extends TableCommand {
    public RecordCount(TableId table, int recordLength, Register result) {
      super(Opcode.RecordCount, table, recordLength, result);
    }
  }

  /** キーレジスタの値をフィールドに持つレコードを探し、レコードレジスタに読む */
  public static class MasterSearch extends TableCommand {
    protected Register key;
    protected int position, size;
    public MasterSearch(TableId table, int recordLength, Register key, int position, int size, Register record) {
      super(Opcode.MasterSearch, table, recordLength, record);
      this.key = key; this.position = position; this.size = size;
    }
    @Override public void assemble(BinaryWriter bw) {
      super.assemble(bw); bw.writeInt(key.ordinal()); bw.writeInt(position); bw.writeInt(size);
    }
  }
}
