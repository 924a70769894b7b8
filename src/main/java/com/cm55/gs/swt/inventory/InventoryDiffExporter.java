/*
 * Exports a StockDiff as a single table. Each row holds the user-configured variable columns for
 * its goods item, followed by fixed columns: the two quantities, the difference, the moved and net
 * quantities, and the underflow and stocktake marks. createTables builds all columns first, then adds
 * one row per slot and advances a child progress counter once per row.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.StockDiff;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 棚卸結果をエクスポートする。
 */
@Persistent
public class InventoryDiffExporter extends GoodsExporter<StockDiff> {

  private static final Logger logger = LoggerFactory.getLogger(InventoryDiffExporter.class);
  
  private static final long serialVersionUID = 1L;

  public String getDescription() {
    return "数量・差異等の列は自動で追加されます";
  }
  
  @Override
  public Table2[] createTables(ProgressInfo progRoot, Session session, StockDiff data) {
    if (logger.isTraceEnabled()) {
      logger.trace("getTables " + data.size());
    }
    // A null progress root is replaced, so the child counter and the final done call always have a
    // target.
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progCounter = progRoot.addChild(null, data.size());
    
    VarColArray varColArray = columns.getFirst();
    varColArray.setSession(session);
    
    Table2 table = new Table2();
    
    ArrayList<Column> colList = new ArrayList<>();
    
    for (VarColumn<?,?> column: varColArray) {
      // Variable columns pass their width negated and their alignment as the enum ordinal, while
      // the fixed columns below pass plain numbers.
      colList.add(new Column(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));
    }
    
    // The fixed columns follow the variable ones and must keep the same order as the fixed cells
    // added for each row.
    colList.addAll(Arrays.asList(new Column[] {
      new Column("数量1",3, 2), 
      new Column("数量2",3, 2), 
      new Column("差異",3, 2),
      new Column("移動",3, 2),
      new Column("正味",3, 2),
      new Column("UF",1, 1),
      new Column("棚卸",1, 1)
    }));
    
    table.setColumns(colList.toArray(new Column[0]));
    
    for (int i = 0; i < data.size(); i++) {
      progCounter.inc();
      
      Goods goods = data.getSlot(i).getGoods();
      Row row = table.addRow();
      
      // 列拡張分を出力する
      Object []values = varColArray.getRowData(goods.f_id);
      // Values become cells in the order getRowData returns them, ahead of the fixed cells.
      for (Object value: values) {
        row.addCell().setObject(value);
      }

      StockDiff.GoodsSlot slot = data.getSlot(i);
      row.addCell().setObject(slot.getFromQuantity());
      row.addCell().setObject(slot.getToQuantity());
      row.addCell().setObject(slot.getDiffQuantity());
      row.addCell().setObject(slot.getMovedQuantity());
      row.addCell().setObject(slot.getNetQuantity());
      // Boolean flags print as a mark or an empty string.
      row.addCell().setObject(slot.hasUnderflow()?"＊":"");
      row.addCell().setObject(slot.hasStocktake()?"○":"");
    }
    // Marks the whole progress tree finished, not just the child counter.
    progRoot.done();
    return new Table2[]{table};
  }
}
