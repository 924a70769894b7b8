/*
 * Describes the bargain record kind: its label, its file bargain.dat and a handler that binds a
 * fresh BargainTable to a BargainRecordHandler. The file name here must match
 * BargainTable.FILENAME.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.BargainRecordHandler;
import com.cm55.gs.inventory.TableHandler.BargainTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * 特売
 * 
 */
public class BargainRecord extends RecordType {

  @Override
  public String getDisplayName() {
    return "特売";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("bargain.dat");
  }

  @Override
  public Block createHandler() {
    return new BargainHandler();
  }

  public static class BargainHandler extends BargainTableHandler<BargainTable, BargainRecordHandler<?>> {

    public BargainHandler() {
      final BargainTable table = new BargainTable();
      bind(table, new BargainRecordHandler<BargainTable>(table, true));

    }
  }
}
