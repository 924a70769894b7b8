/*
 * Shows the billing history of one Customer record as a grid, one row per entry in
 * RequestHistoryModel, and can preview or print the debt note for the selected row. initialize
 * creates the model, defines the columns and listens for row selection. showRecord reloads the
 * model for the current record, resets the row count and selects the last row. Selection events
 * enable or disable the two buttons, and preview and print read the selected row again before
 * acting. RequestHistoryDialog hosts this panel inside a CustomerPicker2 under the title for
 * billing history.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.closing.RequestHistoryModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrinter;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 請求履歴パネル
 */
public class RequestHistoryPanel extends AbstractEditor<Customer> {

 private static final Log log = LogFactory.getLog(RequestHistoryPanel.class);
 
  @Bound
  public Grid historyGrid;

  @Bound
  public Button previewButton;
  
  @Bound
  public Button printButton;
  
  /**
   * Created in initialize from the session, and then reused for every record that showRecord
   * displays.
   */
  protected RequestHistoryModel historyModel;
  
  public RequestHistoryPanel() {
    super(Customer.class, false);
    panelItem = new FormItem(
        this, 
        new ColumnLayout(
            null,
            new FieldItem("historyGrid", Grid.class),
            new ActionItem(
                new ItemGroup(
                    new ButtonItem("previewButton", "ﾌﾟﾚﾋﾞｭｰ", "preview"),
                    new ButtonItem("printButton", "印刷", "print"))
            )
        )
    );
  }

  @Override
  protected void initialize() {
    // 請求履歴モデルを作成する。
    historyModel = new RequestHistoryModel(session);
    // グリッドは行選択のみを許可する
    historyGrid.setRowSelect(true);
    // Every column reads its value at draw time through historyModel.getItem(row).entry, so the
    // columns always reflect whichever customer the model was last given.
    historyGrid.setColumns(
      // トレースの日時情報
      new Column("日時", "1111/11/11 11:11:11*") {
        protected String getText(int row) {
          Trace t = historyModel.getItem(row).entry.getTrace();
          // Date and time are joined with a single space, for example a date followed by a time
          // such as 12:30:05.
          return t.trc_date.toString() + " " + t.trc_time.toString();
        }
      },
      // 請求履歴エントリに含まれる各種値を取得して表示
      new Column("締日", "1111/11/11 ") {
        protected String getText(int row) {
          // The closing date comes from the entry's binder rather than from the entry itself.
          return historyModel.getItem(row).entry.getBinder().cdb_closed_date.toString();
        }
      },
      new RightTextColumn("前回請求額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.cdn_old_charge.toString();
        }
      },
      new RightTextColumn("訂正額", "0123456789012") {
        protected String getText(int row) {
          return ""; // 何も表示しない
        }
      },
      new RightTextColumn("入金額", "0123456789012") {
        protected String getText(int row) {
          // Received, balance, returned and refunded amounts come from getter methods on the
          // entry, while old charge, new purchase and new charge are read from fields directly.
          return historyModel.getItem(row).entry.getReceived().toString();
        }
      },
      new RightTextColumn("繰越額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.getBalance().toString();
        }
      },
      new RightTextColumn("購入額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.cdn_new_purchase.toString();
        }
      },
      new RightTextColumn("返品額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.getReturned().toString();
        }
      },
      new RightTextColumn("返金額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.getRefunded().toString();
        }
      },
      new LongColumn("今回請求額", "0123456789012") {
        protected String getText(int row) {
          return historyModel.getItem(row).entry.cdn_new_charge.toString();
        }
      }
      
    );
      
    // 行選択リスナー
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");
  }

  @Override
  protected void showRecord() {
    // 履歴を再設定し、行数も再設定。
    historyModel.setCustomer(record);
    // The row count must be set before the selection so the selected index falls within the new
    // rows.
    historyGrid.setRowCount(historyModel.count());

    // 一番下の行を選択する
    historyGrid.setSelection(historyModel.count() - 1, 0);
  }

  @EventHandler
  public void historySelection(GridSelectionEvent event) {
    // Both buttons are enabled only while a real row, index 0 or higher, is selected.
    previewButton.setEnabled(event.row >= 0);
    printButton.setEnabled(event.row >= 0);
  }

  @EventHandler
  public void preview(SelectionEvent event) {
    // The selected row is read again here rather than trusted from the button state, and a
    // negative row does nothing.
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    try {
      DebtNotePrinter.previewNote(getShell(), historyModel.getItem(row).entry);
    } catch (Exception e) {
      MessageDialogs.showError(getShell(), "表示できません：" + e.getMessage());
    }
  }
  
  @EventHandler
  public void print(SelectionEvent event) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    try {
      DebtNotePrinter.printNote(getShell(), historyModel.getItem(row).entry);
    } catch (Exception e) {
      MessageDialogs.showError(getShell(), "印刷できません：" + e.getMessage());
    }
  }

  public static class RequestHistoryDialog extends CustomerPicker2 implements ParamDialog {

    public RequestHistoryDialog(Control parent) {
      // Each dialog builds its own new RequestHistoryPanel.
      super(parent, "請求履歴", new RequestHistoryPanel());
    }
  }
}
