/*
 * Describes the incoming-goods record kind: its label, its file incoming.dat and a handler that
 * binds a fresh IncomingTable to an IncomingRecordHandler.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.IncomingRecordHandler;
import com.cm55.gs.inventory.TableHandler.IncomingTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

public class IncomingRecord extends RecordType {
  @Override
  public String getDisplayName() {
    return "入荷";
  }

  @Override
  public TableId getFileDef() {
    // Repeats IncomingTable.FILENAME, so the two strings must stay equal.
    return new TableId("incoming.dat");
  }



  @Override
  public Block createHandler() {
    return new IncomingHandler();
  }

  public static class IncomingHandler extends IncomingTableHandler<IncomingTable, IncomingRecordHandler<?>> {

    public IncomingHandler() {
      final IncomingTable table = new IncomingTable();
      bind(table, new IncomingRecordHandler<IncomingTable>(table, true));

    }
  }
}
