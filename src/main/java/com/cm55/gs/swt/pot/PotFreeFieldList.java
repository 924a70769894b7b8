/*
 * Reads POT file number 9, whose 44-character records hold a deletion mark, date, time, code and
 * two free 6-character fields. The record widths add up as 1+10+8+13+6+6 = 44. The grid shows the
 * free fields next to the shared columns. getFooter turns every valid row into a string array of
 * code, full goods name and the two free fields, then calls storeUnprocessed.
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

public class PotFreeFieldList extends AbstractPotList< PotFreeFieldList.FreeFieldRecord > {

  private static final Logger logger = LoggerFactory.getLogger(PotFreeFieldList.class);

  @BeanMarker
  public static class FreeFieldRecord extends PotRecord {

    /**
     * The free fields are kept as trimmed text and never parsed, even though they are shown in
     * number columns.
     */
    protected String free1, free2;

    protected FreeFieldRecord(RecordFile data) {
      super(data);
    }

    public void setFree1(String value) {
      free1 = value.trim();
    }

    public void setFree2(String value) {
      free2 = value.trim();
    }
  }

  public PotFreeFieldList(Session session) {
    super(session, 9, 44, FreeFieldRecord.class, new RecordFile.FieldDef[] {
      new RecordFile.FieldDef("deleted", 1)
      , new RecordFile.FieldDef("date", 10)
      , new RecordFile.FieldDef("time", 8)
      , new RecordFile.FieldDef("janCode", 13)
      , new RecordFile.FieldDef("free1", 6)
      , new RecordFile.FieldDef("free2", 6)
    }
    );
    if (logger.isTraceEnabled()) {
      logger.trace("constructing");
    }
  }

  @Override
  public ArrayList<GridControl.Column> createColumns() {
    return new ArrayList<GridControl.Column> (Arrays.asList(
      processedColumn, dateTimeColumn, janColumn, goodsNameColumn
      , new GridControl.NumberColumn("自由１", "123456789") {
        @Override
        protected String getText(int row) {
          return rows.get(row).free1;
        }
      }
      , new GridControl.NumberColumn("自由２", "123456789") {
        @Override
        protected String getText(int row) {
          return rows.get(row).free2;
        }
      }
    ));
  }

  @Override
  public FreeFieldRecord createRow() {
    return new FreeFieldRecord(this);
  }

  @Override
  public String getHeader() {
    return null;
  }

  /**
   * Rows that are processed or have no goods are skipped, and isValid guarantees goods is non-null
   * before getFullName is called. storeUnprocessed runs after the loop. With no valid rows the
   * result is a zero-length array.
   */
  @Override
  public String[][] getFooter() {

    List<String[]> list = new ArrayList<String[]>();

    // フッタ行の追加
    for (FreeFieldRecord row : rows) {

      // 有効でない場合は何もしない　
      if (!row.isValid()) {
        continue;
      }

      // 結果を追加
      list.add(new String[] {row.janCode, row.goods.getFullName(), row.free1, row.free2});
    }
    super.storeUnprocessed();

    return  list.toArray(new String[0][]);
  }

}
