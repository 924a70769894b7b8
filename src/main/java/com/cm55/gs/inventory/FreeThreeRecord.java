/*
 * Describes the free-3 record kind: its label, its file free3.dat and a handler that binds a new
 * FreeThreeTable to a FreeThreeRecordHandler. Each createHandler call builds its own table, so
 * handlers share no table instance.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.FreeThreeRecordHandler;
import com.cm55.gs.inventory.TableHandler.FreeThreeTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * 自由3
 */
public class FreeThreeRecord extends RecordType {

  @Override
  public String getDisplayName() {
    return "自由3";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("free3.dat");
  }

  @Override
  public Block createHandler() {
    return new FreeThreeHandler();
  }
  
  public static class FreeThreeHandler
  extends FreeThreeTableHandler<FreeThreeTable, FreeThreeRecordHandler<?>> 
  {
    public FreeThreeHandler() {
      final FreeThreeTable table = new FreeThreeTable();
      bind(table, new FreeThreeRecordHandler<FreeThreeTable>(table, true));
    }
  }
}
