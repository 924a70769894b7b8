/*
 * Reads a fixed-width record file of free-field entries and shows it in a grid. The superclass
 * constructor receives the field layout, createRow supplies a FreeFieldRow for each record, and
 * the setters store the trimmed field values. The grid columns read those values back by row
 * index. getFooter collects the valid rows as string arrays of JAN code, goods name and the three
 * free values, and calls storeUnprocessed on the superclass before it returns them.
 */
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
public class FreeFieldGrid extends AbstractPotList<FreeFieldGrid.FreeFieldRow> {

  private static final Logger log = LoggerFactory.getLogger(FreeFieldGrid.class);

  /**
   * The field widths add up to 50 (1+10+8+13+6+6+6), the same as the second number passed here.
   */
  public FreeFieldGrid(Session session) {
    super(session,
      10, 50,
      FreeFieldRow.class,
      new RecordFile.FieldDef[] {
        new RecordFile.FieldDef("deleted", 1),
        new RecordFile.FieldDef("date", 10),
        new RecordFile.FieldDef("time", 8),
        new RecordFile.FieldDef("janCode", 13),
        new RecordFile.FieldDef("free1", 6),
        new RecordFile.FieldDef("free2", 6),
        new RecordFile.FieldDef("free3", 6)
      });
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public ArrayList<GridControl.Column> createColumns() {
    // The shared columns come from the superclass, and the three free columns follow them; each
    // one shows the trimmed string held in the row.
    return new ArrayList<>(
      Arrays.asList(
        processedColumn, dateTimeColumn, janColumn, goodsNameColumn,
        new GridControl.NumberColumn("自由１", "123456789") {
          @Override
          protected String getText(int row) {
            return rows.get(row).free1;
          }
        },
        new GridControl.NumberColumn("自由２", "123456789") {
          @Override
          protected String getText(int row) {
            return rows.get(row).free2;
          }
        },
        new GridControl.NumberColumn("自由３", "123456789") {
          @Override
          protected String getText(int row) {
            return rows.get(row).free3;
          }
        }));
  }

  @Override
  public FreeFieldRow createRow() {
    return new FreeFieldRow(this);
  }

  @Override
  public String getHeader() {
    // No header text is supplied for this grid.
    return null;
  }

  @Override
  public String[][] getFooter() {
    List<String[]> list = new ArrayList<>();
    for (FreeFieldRow row : rows) {
      // Rows that fail isValid are left out of the returned arrays.
      if (!row.isValid()) continue;
      list.add(new String[] {
        row.janCode,
        row.goods.getFullName(),
        row.free1,
        row.free2,
        row.free3
      });
    }
    // This runs after the list is built, whether or not any row was added.
    super.storeUnprocessed();

    // When no row is valid, the result is an empty array, not null.
    return list.toArray(new String[0][]);
  }

  @BeanMarker
  public static class FreeFieldRow extends PotRecord {

    protected String free1;

    protected String free2;

    protected String free3;

    protected FreeFieldRow(RecordFile data) {
      super(data);
    }

    public void setFree1(String value) {
      // The value is trimmed before storing, so a null value throws NullPointerException; the same
      // holds for the other two setters.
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
