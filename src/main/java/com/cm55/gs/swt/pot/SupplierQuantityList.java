/*
 * Reads POT file number 1, whose 36-character records give a code and a quantity (1+10+8+13+4 =
 * 36), for one supplier. It turns the matched rows into an UndeliveredStock for that supplier and
 * its owner. The public constructors set up the layout and the supplier first and then read a file
 * or a stream at once. getFooter also records each line it uses in the POT data store under this
 * list's file number.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.GridControl;
import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SupplierQuantityList extends RecordFile< SupplierQuantityList.SupplierQuantityRecord, UndeliveredStock > {

  private static final Log log = LogFactory.getLog(SupplierQuantityList.class);

  protected Supplier supplier;
  protected Map<Long, SuppOrderGoods[] > lotsByProduct;

  /**
   * Sets the record layout and the supplier. Both public constructors call this before reading, so
   * the supplier is set before any rows are read.
   */
  private SupplierQuantityList(Session session, Supplier supplier) {
    super(session, 1, 36, SupplierQuantityRecord.class, new RecordFile.FieldDef[] {
      new RecordFile.FieldDef("deleted", 1)
      , new RecordFile.FieldDef("date", 10)
      , new RecordFile.FieldDef("time", 8)
      , new RecordFile.FieldDef("janCode", 13)
      , new RecordFile.FieldDef("quantity", 4)
    }
    );
    this.supplier = supplier;
    if (log.isTraceEnabled()) {
      log.trace("constructing");
    }
  }

  public SupplierQuantityList(Session session, Supplier supplier, File file) throws IOException {
    this(session, supplier);
    readFile(file);
  }

  public SupplierQuantityList(Session session, Supplier supplier, InputStream in) throws IOException {
    this(session, supplier);
    readStream(in);
  }

  @BeanMarker
  class SupplierQuantityRecord extends PotRecord {
    public GsQuantity quantity;

    protected SupplierQuantityRecord(RecordFile data) {
      super(data);
    }

    /**
     * A trimmed integer becomes the quantity; text that does not parse leaves it null.
     */
    public void setQuantity(String value) {
      try {
        quantity = new GsQuantity(Integer.parseInt(value.trim()));
      } catch (Exception e) {}
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder()
        .append(janCode)
        .append(",").append(quantity)
        .append(",").append(date)
        .append(",").append(time)
      ;
      return b.toString();
    }
  }

  @Override
  protected SupplierQuantityRecord createRow() {
    if (log.isTraceEnabled()) {
      log.trace("newRow");
    }
    return new SupplierQuantityRecord(this);
  }

  @Override
  public ArrayList<GridControl.Column> createColumns() {
    return new ArrayList<GridControl.Column>(Arrays.asList(
      processedColumn, dateTimeColumn, janColumn, quantityColumn, goodsNameColumn
    ));
  }

  /**
   * The text is built as "" + quantity, so a row whose quantity failed to parse shows "null".
   */
  private GridControl.Column quantityColumn = new GridControl.Column("数量", "12345678") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getText(int row) {
      SupplierQuantityRecord data = rows.get(row);
      return "" + data.quantity;
    }
  };

  @Override
  public String getHeader() {
    return null;
  }

  /**
   * Skips processed rows, rows without goods and rows whose quantity did not parse. Each used row
   * is added to the model with its goods and quantity, and its raw line is passed to insertValid
   * under fileNo. Rows are inserted on every call to this method.
   */
  @Override
  public UndeliveredStock getFooter() {

    PotDataRecord.PotDataStore potDataStore = (PotDataRecord.PotDataStore) session.getRelated(PotDataRecord.class);
    UndeliveredStock model = new UndeliveredStock(null, supplier.getSession(), supplier);
    for (SupplierQuantityRecord row : rows) {
      if (row.processed) {
        continue;
      }
      if (row.goods == null || row.quantity == null) {
        continue;
      }
      model.add(null, row.goods, row.quantity, false);
      potDataStore.insertValid(fileNo, row.line);
    }
    return model;
  }

}
