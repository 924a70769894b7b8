/*
 * Describes the free-1 record kind: its label, its file free1.dat and a handler that binds a new
 * FreeOneTable to a FreeOneRecordHandler. The file name must stay equal to FreeOneTable.FILENAME,
 * and each createHandler call builds its own table.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.FreeOneRecordHandler;
import com.cm55.gs.inventory.TableHandler.FreeOneTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * 自由1。
 */
public class FreeOneRecord extends RecordType {

  @Override
  public String getDisplayName() {
    return "自由1";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("free1.dat");
  }

  @Override
  public Block createHandler() {
    return new FreeOneHandler();
  }

  public static class FreeOneHandler extends FreeOneTableHandler<FreeOneTable, FreeOneRecordHandler<?>> {

    public FreeOneHandler() {
      final FreeOneTable table = new FreeOneTable();
      bind(table, new FreeOneRecordHandler<FreeOneTable>(table,true));
    }
  }
}
