/*
 * Browses stored transactions. A grid lists each one with its hex ID, time, byte count and a
 * transferred mark, and selecting a row shows the transaction's description followed by each
 * record it references. The TransactionSource built from the session in initialize feeds both the
 * column getText methods and the selection handler, using the grid row index.
 * TransactionListEditor shows the panel in a dialog.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.bl.trx.TransactionSource;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class TransactionList extends BasePanel {

  private final static Logger LOG = LoggerFactory.getLogger(TransactionList.class);

  @Bound
  public Grid listGrid;
  @Bound
  public TextItem textArea;

  /**
   * Created in initialize. Grid row n maps to transactions.getItem(n) in every column and in
   * listSelection.
   */
  private TransactionSource transactions;

  public static class TransactionListEditor extends AbstractPanelDialog<TransactionList> {
    public TransactionListEditor(Control parentControl) {
      super(parentControl, "トランザクションリスト", new TransactionList());
    }
  }

  public TransactionList() {
    Item listItem = new LabeledItem(null, "トランザクションリスト", new FieldItem("listGrid", Grid.class));
    Item contentItem = new LabeledItem(null, "トランザクション内容", new FieldItem("textArea", TextItem.class));
    // The grid and text area sit in two labeled areas, and the two values 50, 50 pair with those
    // two items.
    panelItem = new FormItem(this, new GridItem(new Item[] {
        listItem, contentItem
    }, new int[] {
        50, 50
    }));
  }

  @Override
  protected void initialize() {
    transactions = new TransactionSource(session);

    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
        new RightTextColumn("ID", "1234567812345678　") {
          @Override
          protected String getText(int row) {
            // Shown in lowercase hex without padding; for example, id 255 shows as "ff", and a
            // negative id shows as 16 two's-complement digits.
            return Long.toHexString(transactions.getItem(row).getRecord().f_id);
          }
        }, new Column("日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getText(int row) {
            return transactions.getItem(row).getRecord().trx_time.toString();
          }
        }, new RightTextColumn("ﾊﾞｲﾄ数", "ﾊﾞｲﾄ数　") {
          @Override
          protected String getText(int row) {
            // The byte count is the length of the raw trx_data array.
            return transactions.getItem(row).getRecord().trx_data.length + "";
          }
        }, new TextColumn("転送済", "転送済　") {
          @Override
          protected String getText(int row) {
            // Shows "○" when the transaction has been transferred and nothing otherwise.
            return transactions.getItem(row).getRecord().trx_transfered ? "○" : "";
          }
        }, new Column("", null) {
          @Override
          protected String getText(int row) {
            return "";
          }
        },
    });
    // The row count is taken once, when the panel initializes, from the size of the source.
    listGrid.setRowCount(transactions.size());
    // "listSelection" names the handler method below, which receives GridSelectionEvent for this
    // grid.
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");

    // The content area is read-only; it is filled only by listSelection.
    textArea.setEditable(false);
  }

  @EventHandler
  public void listSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so the detail text is cleared.
    if (e.row < 0) {
      textArea.setText("");
    } else {
      TrxRecord transaction = transactions.getItem(e.row).getRecord();
      TrxData trxData = transaction.getData();
      StringBuilder buf = new StringBuilder();
      buf.append(transaction.describe() + "\n\n");
      // Each cell's recordId is looked up through the session, and the resulting record's class
      // and toString are appended one per line.
      for (TrxData.TrxCell cell: trxData) {
        Long recordId = cell.recordId;
        Record rec = session.getById(recordId);
        buf.append(rec.getClass() + ", " + rec.toString() + "\n");
      }
      textArea.setText(buf.toString());
    }
  }

}
