/*
 * Describes the loss record kind: its display label, its file loss.dat and a handler that binds a
 * new LossTable to a plain record handler. Each createHandler call builds a separate table and
 * handler pair.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.PlainRecordHandler;
import com.cm55.gs.inventory.TableHandler.PlainTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * ロス。
 *
 */
public class LossRecord extends RecordType {

  @Override
  public String getDisplayName() {
    return "ロス";
  }

  @Override
  public TableId getFileDef() {
    // Must name the same file as LossTable.FILENAME, on which the handler's table is built.
    return new TableId("loss.dat");
  }

  @Override
  public Block createHandler() {
    return new LossHandler();
  }

  public static class LossHandler extends PlainTableHandler<LossTable, PlainRecordHandler<?>> {

    public LossHandler() {
      final LossTable table = new LossTable();
      bind(table, new PlainRecordHandler<LossTable>(table, true));
    }
  }
}
