/*
 * Describes the stocktaking record kind: its label, its file stock.dat and a handler that binds a
 * fresh StockTable to a StockRecordHandler through a named inner subclass. The file name must
 * match the one StockTable is built on.
 */
package com.cm55.gs.inventory;

import com.cm55.gs.inventory.RecordHandler.StockRecordHandler;
import com.cm55.gs.inventory.TableHandler.StockTableHandler;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

public class StockRecord  extends RecordType {
  @Override
  public String getDisplayName() {
    return "棚卸";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("stock.dat");
  }

  @Override
  public Block createHandler() {
    return new StockHandler();
  }

  public static class StockHandler extends StockTableHandler<StockTable, StockRecordHandler<?>> {
    public StockHandler() {
      final StockTable table = new StockTable();
      bind(table, new StockBinding(table));
    }

    /**
     * Passes the table and true to StockRecordHandler unchanged. Being a non-static inner class,
     * each instance also holds a reference to its enclosing StockHandler.
     */
    private class StockBinding extends StockRecordHandler<StockTable> {
      private StockBinding(StockTable stockTable) {
        super(stockTable, true);
      }
    }
  }
}
