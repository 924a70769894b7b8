/*
 * Reads fixed-width stock transfer records (deleted flag, date, time, JAN code, quantity, source
 * depot and destination depot) into TransferRow rows and turns them into a move transaction. Each
 * public constructor first runs the private one to set up the field layout, then reads a file or a
 * stream. getHeader blocks acceptance when any row's source or destination depot cannot be found.
 * getFooter adds each unprocessed row that has goods and a quantity to a MoveModel and records its
 * line in the pot data store. It then asks the user to choose a staff member and returns the built
 * transaction as the dialog result.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.bl.inventory.MoveModel;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.BeanMarker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * 移動データをインポートする。
 */
public class TransferDataImport extends RecordFile<TransferDataImport.TransferRow, Transaction3> {

  private static final Log log = LogFactory.getLog(TransferDataImport.class);

  protected Shell shell;

  private TransferDataImport(Session session, Shell shell) {
    // The field widths add up to 1+10+8+13+4+1+1 = 38, the same as the second numeric argument.
    super(session, 1, 38,TransferRow.class, new FieldDef[] {

        new FieldDef("deleted",         1),
        new FieldDef("date",     10),
        new FieldDef("time",     8),
        new FieldDef("janCode",         13),
        new FieldDef("quantity",          4),
        new FieldDef("from",            1),
        new FieldDef("to",              1)
        });
      this.shell = shell;
  }

  public TransferDataImport(Session session, Shell shell, File f) throws IOException {
    this(session, shell);
    readFile(f);
  }

  public TransferDataImport(Session session, Shell shell, InputStream is) throws IOException {
    this(session, shell);
    readStream(is);
  }


  @Override protected TransferRow createRow() {
    return new TransferRow(this);
  }


  @Override public ArrayList<Column> createColumns() {
    return new ArrayList<Column>(Arrays.asList(processedColumn,dateTimeColumn, fromColumn, toColumn, janColumn, quantityColumn, goodsNameColumn,autoBreakupColumn));
  }

  /**
   * Shows DepotLocation.toString, for example "2-0", or "----" when the depot number is 0.
   */
  private Column fromColumn = new Column("移動元", "1-111***") {
    @Override
    protected String getText(int row) {
      TransferRow data = rows.get(row);
      return data.from.toString();
    }
  };

  private Column toColumn = new Column("移動先", "1-111***") {
    @Override
    protected String getText(int row) {
      TransferRow data = rows.get(row);
      return data.to.toString();
    }
  };

  private Column quantityColumn = new RightTextColumn("数量", "12345678") {
    @Override
    protected String getText(int row) {
      TransferRow data = rows.get(row);
      return data.quantity+"";
    }
  };

  private Column autoBreakupColumn = new TextColumn("自動分割", "自動分割＊") {
    @Override
    protected String getText(int row) {
      // ○ marks goods that get broken up when stocked at the destination depot; see isAutoBreakup.
      return rows.get(row).isAutoBreakup(session) ? "○" : "";
    }
  };

  @Override public String getHeader() {
    // Checks every row, including processed and invalid ones, and returns the first error found.
    for (TransferRow row: rows) {
      String error = row.getDepotError();
      if (error != null) return error;
    }
    return null;
  }

  @Override public Transaction3 getFooter() {
    PotDataRecord.PotDataStore potDataStore =  (PotDataRecord.PotDataStore) session.getStore(PotDataRecord.class);
    MoveModel model = new MoveModel(session);
    for (TransferRow row: rows) {
      if (row.processed) continue;
      // Rows without goods or a parsed quantity are skipped and are not recorded as processed.
      if (row.goods == null || row.quantity == null) continue;
      model.addTransfer(row.goods, row.quantity, row.from.getDepot(session), row.to.getDepot(session));
      potDataStore.insertValid(fileNo, row.line);
    }
    // The staff choice comes after all rows have been added, so the user is prompted once per
    // accept.
    Staff staff = StaffManager.chooseStaff(shell, session);
    return model.buildTransaction(staff);
  }

  @BeanMarker
  class TransferRow extends PotRecord {

    public DepotLocation from;
    public DepotLocation to;
    public GsQuantity quantity;

    protected TransferRow(RecordFile datas) {
      super(datas);
    }

    protected String getDepotError() {
      // Both depots must resolve in the session's depot store, otherwise the fixed error message
      // is returned.
      if (from.getDepot(dataSource.session) != null && to.getDepot(dataSource.session) != null) return null;
      return "デポ番号が異常です";
    }

    @Override public boolean isValid() {
      // A row is valid only when the base check passes, both depot numbers are non-zero and the
      // quantity was parsed.
      if (super.isValid() && from.isValid() && to.isValid() && quantity != null) return true;
      return false;
    }

    public void setFrom(String from) {
      this.from = parseLocation(from);
    }

    public void setTo(String to) {
      this.to = parseLocation(to);
    }

    public void setQuantity(String quantity) {
      try {
        // Trims before parsing, so " 12" gives 12; any failure leaves quantity null, which makes
        // the row invalid and skipped by getFooter.
        this.quantity  = new GsQuantity(Integer.parseInt(quantity.trim()));
      } catch (Exception e) {
        ;
      }
    }

    /** 移動先デポで入庫時に自動分割される商品かどうか */
    private boolean isAutoBreakup(Session session) {
      if (log.isTraceEnabled()) log.trace("isAutoBreakup");
      if (goods == null) {
        if (log.isTraceEnabled()) log.trace(" no goods");
        return false;
      }
      Depot dstDepot = to.getDepot(session);
      if (dstDepot == null) {
        if (log.isTraceEnabled()) log.trace(" no depot");
        return false;
      }
      // True only when the goods exist, the destination depot exists and has dpt_display set, and
      // the goods have a set-parent record with spr_breakup_on_store set; each failed check
      // returns false.
      if (!dstDepot.dpt_display) {
        if (log.isTraceEnabled()) log.trace(" no display");
        return false;
      }
      SetParent.SetParentStore parentStore = (SetParent.SetParentStore) session.getStore(SetParent.class);
      SetParent setParent = parentStore.findByGoodsId(goods.f_id);
      if (setParent == null) {
        if (log.isTraceEnabled()) log.trace(" no setParent");
        return false;
      }
      if (!setParent.spr_breakup_on_store) {
        if (log.isTraceEnabled()) log.trace(" no breakup on store");
        return false;
      }
      return true;
    }

    @Override public String toString() {
      // Example: depot 1 location 3 to depot 2 location 0 gives "1-3,2-0," followed by the JAN
      // code, quantity, date and time.
      return from+","+to+","+janCode+","+quantity+","+date+","+time;
    }


  }
}
