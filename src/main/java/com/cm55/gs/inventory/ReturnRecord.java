/*
 * Describes the returned-goods record kind: its label, its file return.dat and a handler that
 * binds a fresh ReturnTable to a plain record handler.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.PlainRecordHandler;
import com.cm55.gs.inventory.TableHandler.PlainTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * 返品。
 *
 */
public class ReturnRecord  extends RecordType {

  @Override
  public String getDisplayName() {
    return "返品";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("return.dat");
  }

  @Override
  public Block createHandler() {
    return new ReturnHandler();
  }

  /**
   * Private, so code outside this class obtains it only through createHandler, typed as Block.
   */
  private static class ReturnHandler extends PlainTableHandler<ReturnTable, PlainRecordHandler<?>> {

    public ReturnHandler() {
      final ReturnTable table = new ReturnTable();
      bind(table, new PlainRecordHandler<ReturnTable>(table, true));
    }
  }
}
