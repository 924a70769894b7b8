/*
 * Specializes the export job for goods records. It supplies a column group whose default layout is
 * the code, name, maker and barcode-style columns, and it builds one table with one row per goods
 * id. `General.createTables` reads the front `VarColArray`, binds the session, makes table columns
 * from each `VarColumn`, then fills rows from `getRowData` while advancing a progress counter.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品に関するエクスポートオブジェクトです。
 *
 */
@Persistent
public abstract class GoodsExporter<D> extends Exporter<D>
{

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(GoodsExporter.class);
  /**
   * Column classes for a fresh default layout, used in this order by `createDefault`.
   */
  private static final Class<VarColumn<?, ?>>[] columnClasses = (Class<VarColumn<?, ?>>[]) new Class[] {
    GoodsVarColumn.Code.class,
    GoodsVarColumn.Name.class,
    GoodsVarColumn.Maker.class,
    GoodsVarColumn.Jan.class};

  protected GoodsExporter()
  {
    // Refers to the nested `GoodsExporter.Columns`, which hides `Exporter.Columns`, so the goods
    // column definitions are installed.
    this.columns = new Columns();

  }

  @Persistent
  public static class Columns extends Exporter.Columns
  {
    private static final long serialVersionUID = 1L;

    Columns()
    {
    }

    /**
     * Builds a new array each call, so callers can change it freely.
     */
    public VarColArray createDefault()
    {
      return new VarColArray(VarColumn.createColumns(columnClasses));
    }

    /**
     * Nothing to restore, so both the constructor hook and the deserialization hook do nothing
     * here.
     */
    @Override
    protected void initColumns()
    {
    }

    @Override
    public ColumnSet createDbColumns(VarColContext ctx)
    {
      return GoodsVarColumn.createColumns(ctx);
    }
  }

  /**
   * 商品データのエクスポート
   */
  @Persistent
  public static class General extends GoodsExporter<Long[]>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Requires a non-empty column group, because `getFirst` returns null when there is none. A
     * null `progRoot` is replaced so callers may omit progress tracking.
     */
    public Table2[] createTables(ProgressInfo progRoot, Session session, Long[] goodsIds)
    {
      if (LOG.isTraceEnabled()) LOG.trace("getTables " + goodsIds.length);

      if (progRoot == null) progRoot = new ProgressInfo();

      // A child progress counter sized to the id count, advanced once per row.
      ProgressInfo progCounter = progRoot.addChild(null, goodsIds.length);
      VarColArray varColArray = columns.getFirst();
      varColArray.setSession(session);
      Table2 table = new Table2();

      List<Column> columnList = new ArrayList<>();
      for (VarColumn<?, ?> varColumn : varColArray) {
        // Each title, width and alignment comes from the column definition; the width is passed
        // negated and the alignment as its ordinal.
        columnList.add(new Column(varColumn.getTitle(), -varColumn.getWidth(), varColumn.getAlignment().ordinal()));
      }
      table.setColumns(columnList.toArray(new Column[0]));
      // Rows follow the order of `goodsIds`, and each row gets as many cells as `getRowData`
      // returns.
      for (Long goodsId : goodsIds) {
        progCounter.inc();
        Row row = table.addRow();
        Object[] ary = varColArray.getRowData(goodsId);
        for (Object o : ary) {
          row.addCell().setObject(o);
        }
      }
      // Marks the whole progress tree done once every row is built; a single table is returned.
      progRoot.done();
      return new Table2[] {table};
    }


  }
}
