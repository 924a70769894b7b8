/*
 * Reads fixed-width records into PotRow objects and shows them as a table with processed,
 * date-time, JAN, goods name and free-text columns. The width 38 passed to the superclass equals
 * the sum of the field widths (1+10+8+13+6). Each record's free1 field is trimmed and kept as
 * goodsName. getFooter gathers the JAN code, full goods name and free text of every valid row,
 * then calls storeUnprocessed before returning them.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 商品テーブルクラス
 */
public class PotTable extends AbstractPotList<PotTable.PotRow> {
  private static final Logger log = LoggerFactory.getLogger(PotTable.class);

  public PotTable(Session session) {
    super(session, 8, 38, PotRow.class, new RecordFile.FieldDef[] {
      new RecordFile.FieldDef("deleted", 1),
      new RecordFile.FieldDef("date", 10),
      new RecordFile.FieldDef("time", 8),
      new RecordFile.FieldDef("janCode", 13),
      new RecordFile.FieldDef("free1", 6)});
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public ArrayList<Column> createColumns() {
    ArrayList<Column> list = new ArrayList<>(Arrays.asList(
      processedColumn,
      dateTimeColumn,
      janColumn,
      goodsNameColumn,
      new NumberColumn("自由１", "123456789") {
        @Override
        protected String getText(int row) {
          // The "自由１" column shows the trimmed free1 text held in goodsName.
          return rows.get(row).goodsName;
        }
      }));
    return list;
  }

  
  @Override
  public PotRow createRow() {
    return new PotRow(this);
  }

  
  @Override
  public String getHeader() {
    return null;
  }

  @Override
  public String[][] getFooter() {
    List<String[]> list = new ArrayList<>();
    for (PotTable.PotRow row : rows) {
      // Rows that fail isValid are left out of the footer.
      if (!row.isValid()) continue;
      list.add(new String[] {
          row.janCode, row.goods.getFullName(), row.goodsName});
    }
    super.storeUnprocessed();
    return list.toArray(new String[0][]);
  }

  
  @BeanMarker
  public static class PotRow extends PotRecord {

    protected PotRow(RecordFile data) {
      super(data);
    }

    protected String goodsName;

    public void setFree1(String value) {
      try {
        // A null value makes trim throw, and the catch then leaves goodsName unchanged.
        this.goodsName = (value).trim();
      } catch (Exception e) {
      }
    }
  }
}
