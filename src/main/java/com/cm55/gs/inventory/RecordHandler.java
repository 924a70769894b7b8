/*
 * One record kind's input on the handheld: the fields the user fills in, and the commands that
 * build the record in the table's record register and append it to the table's file. The base
 * reads only the JAN code; the nested variants add the fields of their table layouts. With
 * stamped, the terminal's date and time go into the code and date fields, which the PC side reads
 * as date (10) and time (8).
 */
package com.cm55.gs.inventory;

import com.cm55.third.phl.a.Context;
import com.cm55.third.phl.a.FieldSet;
import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.Command.Label;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.Register;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * レコードの入力と書込み
 */
public class RecordHandler<T extends RecordTable> extends FieldSet implements FunctionKeys {

  /** 入力を終えてメニューに戻るキー */
  public static final EnumSet<PhlKey> EXIT_KEYS = EnumSet.of(KEY_CLR);

  public final T table;

  /** 日付時刻を記録するか */
  protected boolean stamped;

  /** 終了キーが押された時の飛び先。TableHandlerが設定する */
  protected Label exitLabel;

  public RecordHandler(T table, boolean stamped) {
    this.table = table;
    this.stamped = stamped;
    List<Field2> list = new ArrayList<Field2>();
    addFields(list);
    setFields(list.toArray(new Field2[0]));
  }

  /** 入力フィールドを画面の上から順に加える */
  protected void addFields(List<Field2> list) {
    list.add(new BarcodeField(3, 0, "JAN", 4, table.nameField));
  }

  /**
   * 一レコード分の入力と書込み。終了キーではexitLabelへ飛ぶ。
   */
  @Override public void generate(Context c) {
    c.add(table.stringShiftCommand(), table.statusField.blankCommand());
    if (stamped) {
      Register date = c.allocRegister(), time = c.allocRegister();
      c.add(
        new Command.ReadClock(date, time),
        table.codeField.writeFrom(date),
        table.dateField.writeFrom(time)
      );
      c.freeRegisters(date, time);
    }
    for (Field2 field: fields) {
      c.add(field.inputJump(EXIT_KEYS, exitLabel));
    }
    c.add(table.writeCommand());
  }

  /** 数量を持つもの（ロス、返品） */
  public static class PlainRecordHandler<T extends RecordTable.ReservedTable> extends RecordHandler<T> {
    public PlainRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new IntField(5, 0, "ｽｳﾘｮｳ", 6, table.reservedField));
    }
  }

  /** 数量とロケーション（デポ番号＋ロケ番号）を持つもの（棚卸） */
  public static class StockRecordHandler<T extends RecordTable.ReservedTailTable> extends PlainRecordHandler<T> {
    public StockRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new IntField(7, 0, "ﾛｹ", 6, table.tailReservedField));
    }
  }

  /** 入荷数量 */
  public static class IncomingRecordHandler<T extends RecordTable.ReservedTable> extends RecordHandler<T> {
    public IncomingRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new IntField(5, 0, "ｽｳﾘｮｳ", 6, table.reservedField));
    }
  }

  /** 特売価格 */
  public static class BargainRecordHandler<T extends RecordTable.FlagTable> extends RecordHandler<T> {
    public BargainRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new IntField(5, 0, "ﾊﾞｲｶ", 6, table.sevenField));
    }
  }

  /** 自由項目１つ */
  public static class FreeOneRecordHandler<T extends RecordTable.SixTable> extends RecordHandler<T> {
    public FreeOneRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new StringField(5, 0, "ｺｳﾓｸ1", 6, table.sixField));
    }
  }

  /** 自由項目３つ */
  public static class FreeThreeRecordHandler<T extends RecordTable.SixThreeTable> extends RecordHandler<T> {
    public FreeThreeRecordHandler(T table, boolean stamped) {
      super(table, stamped);
    }

    @Override protected void addFields(List<Field2> list) {
      super.addFields(list);
      list.add(new StringField(5, 0, "ｺｳﾓｸ1", 6, table.sixField));
      list.add(new StringField(7, 0, "ｺｳﾓｸ2", 6, table.sixTwoField));
      list.add(new StringField(9, 0, "ｺｳﾓｸ3", 6, table.sixThreeField));
    }
  }
}
