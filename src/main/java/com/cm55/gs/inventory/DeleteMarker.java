/*
 * Shows a record's status field on screen at a fixed position. It prints 削除済 when the field holds
 * "*" and clears the same area otherwise. Both commands cover 6 columns, the width of the three
 * full-width characters of the marker, so a clear fully erases an earlier marker.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.PhlDefs.CompareOp;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.phl.a.Block;
import com.cm55.third.phl.a.Block.IfCompare;
import com.cm55.third.phl.a.Context;
import com.cm55.third.phl.a.FieldSet.Field2;
import com.cm55.third.phl.a.RecordTable.RecordField;

/**
 * 状態のフィールドの表示方法。
 * 
 */
public class DeleteMarker extends Field2 {

  public RecordField recordField;

  /**
   * コンストラクタ
   * 
   * @param y y位置
   * @param x x位置
   * @param recField フィールド。
   */
  public DeleteMarker(int y, int x, RecordField recField) {
    // The field is kept and read each time output is generated, not when the marker is built.
    recordField = recField;
    this.y = y;
    this.x = x;
  }

  protected int y;

  protected int x;

  @Override
  public Object clearCommand() {
    // Clears the 6-column area at (y, x) that outputCommand may have written.
    return new Command.DisplayPartClear(y, x, 6);
  }

  @Override
  public Object outputCommand() {
    return new Block() {
      @Override
      public void generate(Context ctx) {
        // A register is taken from the context for the field value and released once the read and
        // compare commands are added.
        Register validReg = ctx.allocRegister();
        ctx.add(
          recordField.readInto(validReg),
          new IfCompare(
            validReg, CompareOp.NE, "*",
            new Command.DisplayPartClear(y, x, 6),
            new Command.DisplayString(y, x, "削除済")
          )
        );
        ctx.freeRegisters(new Register[] { validReg });
      }
    };
  }
}
