/*
 * Builds the screen and record I/O steps for a set of fields. setFields fills an array of Field2
 * entries and points each back at this FieldSet, so each field can read the shared write mode.
 * collectValues turns every field's output command into one Sequence, kept in array order.
 * EditField and its four subclasses differ only in a type code. For each input, inputChoice
 * returns a Block whose generate shows the label and runs the typed input command. It then routes
 * special-key results through a Switch, turns numbers into a string register, writes that to the
 * record field and frees the registers it took.
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.Command.BarcodeInput;
import com.cm55.third.sjis.Command.DisplayPartClear;
import com.cm55.third.sjis.Command.DisplayString;
import com.cm55.third.sjis.Command.EchoedInput;
import com.cm55.third.sjis.Command.Jump;
import com.cm55.third.sjis.Command.Label;
import com.cm55.third.sjis.PhlDefs;
import com.cm55.third.sjis.PhlDefs.CompareOp;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.sjis.SymbolName;
import com.cm55.third.phl.a.Block.Branch;
import com.cm55.third.phl.a.Block.IfCompare;
import com.cm55.third.phl.a.Block.Sequence;
import com.cm55.third.phl.a.Block.Switch;
import com.cm55.third.phl.a.Block.Test;
import com.cm55.third.phl.a.RecordTable.RecordField;

import java.util.EnumSet;

/**
 * FieldSetは、レコードのフィールドセットを入出力するノードである。
 * setFieldsで個々のフィールドを設定する。
 */
public class FieldSet extends Node {

  /**
   * Type codes set by the subclass constructors and dispatched on in both switches of
   * inputChoice's generate; a new code needs a case in each.
   */
  private static final int TYPE_INT =0, TYPE_FLOAT =1, TYPE_STRING =2, TYPE_BARCODE =3;

  /**
   * Null until setFields is called, so collectValues before that throws NullPointerException.
   */
  protected Field2[] fields;
  /**
   * Read by EditField.getMode for echoed int, float and string input; barcode input ignores it and
   * always uses IMMEDIATE.
   */
  protected PhlDefs.Mode mode = PhlDefs.Mode.IMMEDIATE;

  protected FieldSet() {
  }

  public void setFields(Field2[] fields) {
    // May be set only once, and never to null, when assertions are enabled.
    assert this.fields == null && fields != null;
    this.fields = fields;
    // The back link is required, because getMode dereferences owner; a field used outside
    // setFields fails there.
    for (Field2 field: fields) field.owner = this;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // modeは、レコード書き込み方法を設定する
  //

  public <T extends FieldSet> T setMode(PhlDefs.Mode act) {
    this.mode = act;
    // Unchecked cast that lets calls chain in the caller's subtype; a mismatched T throws
    // ClassCastException at the call site.
    return (T)this;
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * もし、EditField以外の処理を行う必要があるなら、このメソッドを上書きする。
   */
  @Override public void generate(Context c) {
  }

  @Override public void finish(Context gen) {}

  /**
   * EditFieldをコマンドブロックにまとめる。
   */
  public Object collectValues() {
    Object[] os = new Object[fields.length];
    for (int i = 0; i < fields.length; i++) {
      os[i] = fields[i].outputCommand();
    }
    return new Block.Sequence(os);
  }

  /**
   * フィールドセット操作
   */
  public static class Field2 {
    protected FieldSet owner;

    /**
     * Every base method asserts false; a subclass must override each one it is used through, or
     * with assertions off it silently yields null.
     */
    public Object clearCommand() { assert false; return null; }
    public Object outputCommand() { 
      assert false; return null;
    }
  
    public Block inputJump(EnumSet<PhlDefs.PhlKey> special, Command.Label dest) {
      assert false; return null;
    }
    public Block inputValue(EnumSet<PhlDefs.PhlKey> special, Object dest) {
      assert false; return null;
    }
    public Block inputChoice(EnumSet<PhlDefs.PhlKey> special, Object[] jumpDestArray, Object valueDest) {
      assert false; return null;
    }
  
  }

  public static class EditField extends Field2 {

    /** フィールドのストリング先頭候補のX座標, Y座標、と中身の文字列 */
    public int x, y;
    public SymbolName text;

    /**
     * offsetは、textのx座標からのオフセットである。即ち、フィールドの編集エリアのX座標は、(x + offset)である。
     * recFieldは、編集エリアの画面の表示サイズ、及びレコードへの書き出しコマンドを持っている。
     */
    public int offset;
    public RecordField recField;

    protected int type;

    protected EditField(int y, int x, String text, int offset, RecordField recField, int type) {
      this.x = x;
      this.y = y;
      this.text = new SymbolName(text);
      this.offset = offset;
      this.recField = recField;
      this.type = type;
    }



    /**
     * Valid only after the owning FieldSet's setFields has linked this field.
     */
    protected PhlDefs.Mode getMode() { return owner.mode; }

    /**
     * テキストがあればその長さを、なければ編集エリアの終わりまでを消去する。
     */
    @Override public Object clearCommand() {
      // With a label of length 5 at x=2, cells 2 to 6 are cleared; without one, offset plus
      // recField.size cells are cleared, e.g. offset 4 and size 6 gives 10.
      if (text != null) return new DisplayPartClear(y, x, text.length());
      return new DisplayPartClear(y, x, offset + recField.size);
    }


    /**
     * テキストを出力し、レコードからの値を出力する。
     */
    @Override public Object outputCommand() {
      Sequence b = new Sequence();
      if (text != null) b.add(new DisplayString(y, x, text));
      // The value goes into the edit area at x + offset, just after the label.
      b.add(recField.display(y, x + offset));
      return b;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // 入力
    //

    /**
     * 入力の後、jumpDestへジャンプするもの。
     */
    @Override public Block inputJump(EnumSet<PhlKey> special, Label jumpDest) {
      // An empty jump table sends every nonzero result to the fallback, here a Jump to jumpDest.
      return inputChoice(special, new Object[0], new Jump(jumpDest));
    }

    /**
     * 入力の後、valueDestのジャンプを行うもの。
     */
    @Override public Block inputValue(EnumSet<PhlKey> selective, Object valueDest) {
      // valueDest is used unchanged as the fallback action for nonzero results.
      return inputChoice(selective, new Object[0], valueDest);
    }

    /**
     * ユーザーからの入力、かつ選択可能な特殊キー入力をする。
     * 入力された値はレコードフィールドに書き出される。
     * <p>
     * specialは、選択可能なキーである。
     * jumpDestsは、入力結果のコードに応じたジャンプ先を指定する。
     * keyDestは、それ以外の結果のときの処理を指定する。
     */
    @Override public Block inputChoice(EnumSet<PhlKey> special, final Object[] jumpDests, final Object keyDest) {
      /**
       * テキストがあれば表示する
       * 各種編集エリアでの編集用入力コマンドを投入する。この入力で選択可能なキーと一致しているなら、キーと対応
       * するジャンプ先を処理しさえすれば良い。
       */
      return new Block() {
        // Runs at generation time, so each emission allocates its own registers and frees them at
        // the end.
        @Override protected void generate(Context ctx) {
          if (text != null) {
            ctx.add(new DisplayString(y, x, text));
          }
          RecordField recField = EditField.this.recField;

          // 編集用変数とコマンド
          Register valReg = ctx.allocRegister();
          // The register a type does not use stays null and is passed as null to releaseRegisters.
          Register realVal = null, numView = null;
          Sequence cmds = null;
          switch(type) {
            case TYPE_INT: {
              realVal = ctx.allocIntRegister();
              cmds = new Sequence(new EchoedInput(y, x + offset, realVal, recField.size, special).setMode(getMode()));
              break;
            }
            case TYPE_FLOAT: {
              numView = ctx.allocFloatRegister();
              cmds = new Sequence(new EchoedInput(y, x + offset, numView, recField.size, special).setMode(getMode()));
              break;
            }
            case TYPE_STRING: {
              cmds = new Sequence(new EchoedInput(y, x + offset, valReg, recField.size, special).setMode(getMode()));
              break;
            }
            case TYPE_BARCODE: {
              // Barcode input fixes the write mode at IMMEDIATE rather than taking the owner's
              // mode.
              cmds = new Sequence(new BarcodeInput(y, x + offset, valReg, recField.size, special).setWriteMode(PhlDefs.Mode.IMMEDIATE));
              break;
            }
            default: {
              assert false;
            }
          }
          // The Branch is built from the input commands, an IfCompare that on RSLT != 0 dispatches
          // through a Switch on RSLT over jumpDests with keyDest as default, and a Test that NUMBR
          // > 0.
          ctx.add(new Branch(cmds, new IfCompare(Register.RSLT, CompareOp.NE, 0, new Switch(Register.RSLT, jumpDests, keyDest)), new Test(Register.NUMBR, CompareOp.GT, 0)));

          switch(type) {
            case TYPE_INT: {
              // The int result is copied into the string register so the single writeFrom call
              // below works for every type.
              ctx.add(new Command.Assign(valReg, realVal));
              break;
            }
            case TYPE_FLOAT: {
              ctx.add(new Command.Assign(valReg, numView));
              break;
            }
            case TYPE_STRING: {
              break;
            }
            case TYPE_BARCODE: {
              break;
            }
            default: {
              assert false;
            }
          }
          ctx.add(recField.writeFrom(valReg));
          // Frees all three registers at once, including the null ones.
          ctx.freeRegisters(new Register[] {valReg, realVal, numView});
        }
      };
    }
  }

  /**
   * Each subclass only fixes the type code passed to EditField.
   */
  public static class StringField extends EditField {
    public StringField(int y, int x, String text, int offset, RecordField rf) {
      super(y, x, text, offset, rf, TYPE_STRING);
    }
  }
  public static class IntField extends EditField {
    public IntField(int y, int x, String text, int offset, RecordField rf) {
      super(y, x, text, offset, rf, TYPE_INT);
    }
  }
  public static class FloatField extends EditField {
    public FloatField(int y, int x, String text, int offset, RecordField rf) {
      super(y, x, text, offset, rf, TYPE_FLOAT);
    }
  }
  public static class BarcodeField extends EditField {
    public BarcodeField(int y, int x, String text, int offset, RecordField rf) {
      super(y, x, text, offset, rf, TYPE_BARCODE);
    }
  }
}
