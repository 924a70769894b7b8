/*
 * The handheld's input loop over one table: it holds the table's record register while it runs,
 * clears the input area, lets its RecordHandler read and append one record, and repeats until an
 * exit key is pressed. The nested variants fix the table and record handler types that go
 * together.
 */
package com.cm55.gs.inventory;

import com.cm55.third.phl.a.Block;
import com.cm55.third.phl.a.Context;
import com.cm55.third.sjis.Command.DisplayPartClear;
import com.cm55.third.sjis.Command.Jump;
import com.cm55.third.sjis.Command.Label;

/**
 * テーブルへの入力の繰り返し
 */
@SuppressWarnings("rawtypes")
public class TableHandler<T extends RecordTable, R extends RecordHandler> extends Block {

  /** 消去する画面の範囲。１行目は見出しとして残す */
  public static final int FIRST_ROW = 2, LAST_ROW = 15, COLUMNS = 20;

  protected T table;

  protected R recordHandler;

  protected void bind(T table, R recordHandler) {
    this.table = table;
    this.recordHandler = recordHandler;
  }

  @Override public void release(Context c) {
    table.release(c);
  }

  @Override protected void generate(Context c) {
    Label top = new Label(), exit = new Label();
    recordHandler.exitLabel = exit;
    c.add(top);
    for (int y = FIRST_ROW; y <= LAST_ROW; y++) c.add(new DisplayPartClear(y, 0, COLUMNS));
    c.add(recordHandler, new Jump(top), exit);
  }

  @Override public void cleanup(Context c) {
    table.cleanup(c);
  }

  public static class PlainTableHandler<T extends RecordTable.ReservedTable, R extends RecordHandler.PlainRecordHandler>
    extends TableHandler<T, R> {}

  public static class StockTableHandler<T extends RecordTable.ReservedTailTable, R extends RecordHandler.StockRecordHandler>
    extends PlainTableHandler<T, R> {}

  public static class IncomingTableHandler<T extends RecordTable.ReservedTable, R extends RecordHandler.IncomingRecordHandler>
    extends TableHandler<T, R> {}

  public static class BargainTableHandler<T extends RecordTable.FlagTable, R extends RecordHandler.BargainRecordHandler>
    extends TableHandler<T, R> {}

  public static class FreeOneTableHandler<T extends RecordTable.SixTable, R extends RecordHandler.FreeOneRecordHandler>
    extends TableHandler<T, R> {}

  public static class FreeThreeTableHandler<T extends RecordTable.SixThreeTable, R extends RecordHandler.FreeThreeRecordHandler>
    extends TableHandler<T, R> {}
}
