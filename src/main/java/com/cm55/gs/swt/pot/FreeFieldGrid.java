package com.cm55.gs.swt.pot;

import com.cm55.grid.GridControl;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * フリー項目のインポート
 */
public class FreeFieldGrid extends SessionGrid<FreeFieldGrid.FreeFieldRow> {

  private static final Logger log = LoggerFactory.getLogger(FreeFieldGrid.class);

  public FreeFieldGrid(Session session) {
    super(session,
      10, 50,
      FreeFieldRow.class,
      new ColumnSpec[] {
        new ColumnSpec("deleted", 1),
        new ColumnSpec("date", 10),
        new ColumnSpec("time", 8),
        new ColumnSpec("janCode", 13),
        new ColumnSpec("free1", 6),
        new ColumnSpec("free2", 6),
        new ColumnSpec("free3", 6)
      });
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public ArrayList<GridControl.Column> getColumns() {
    return new ArrayList<>(
      Arrays.asList(
        dateColumn, timeColumn, janCodeColumn, deletedColumn,
        new GridControl.NumberColumn("自由１", "123456789") {
          @Override
          protected String getText2(int row) {
            return rows.get(row).free1;
          }
        },
        new GridControl.NumberColumn("自由２", "123456789") {
          @Override
          protected String getText2(int row) {
            return rows.get(row).free2;
          }
        },
        new GridControl.NumberColumn("自由３", "123456789") {
          @Override
          protected String getText2(int row) {
            return rows.get(row).free3;
          }
        }));
  }

  @Override
  public FreeFieldRow createRow() {
    return new FreeFieldRow(this);
  }

  @Override
  public String getSql() {
    return null;
  }

  @Override
  public String[][] accept() {
    List<String[]> list = new ArrayList<>();
    for (FreeFieldRow row : rows) {
      if (!row.isValid()) continue;
      list.add(new String[] {
        row.janCode,
        row.goods.getFullName(),
        row.free1,
        row.free2,
        row.free3
      });
    }
    super.finish();

    return list.toArray(new String[0][]);
  }

  @BeanMarker
  public static class FreeFieldRow extends ImportRow {

    protected String free1;

    protected String free2;

    protected String free3;

    protected FreeFieldRow(DataGrid<?, ?> grid) {
      super(grid);
    }

    public void setFree1(String value) {
      free1 = value.trim();
    }

    public void setFree2(String value) {
      free2 = value.trim();
    }

    public void setFree3(String value) {
      free3 = value.trim();
    }
  }
}
