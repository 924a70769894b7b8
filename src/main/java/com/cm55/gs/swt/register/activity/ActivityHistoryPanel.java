/*
 * Lists customer receivable payments (売掛入金) for one date and terminal in a grid, shows their
 * total, and can print them. A CreditRegisterModel holds the filter and the matching records; the
 * date panel and terminal selector update that model through named listeners, and reset then
 * refreshes the grid's row count and the total label. Grid columns pull their text lazily from the
 * model row by row, and selecting a row opens the customer editor for that row's customer.
 * ActivityHistoryWindow hosts the panel in a dialog.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.customer.CustomerSelector.CustomerEditDialog;
import com.cm55.gs.db.register.CreditRegisterModel;
import com.cm55.gs.db.register.CreditRegisterModel.ReceivableItem;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.chooser.ObjectSelector.CategoryStateSelection;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.date.DatePanel.DateChangedEvent;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.server.TerminalSelector;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 売掛入金履歴パネル。
 */
public class ActivityHistoryPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ActivityHistoryPanel.class);
  /**
   * Single source of rows for both the grid and the printout; created in initialize because it
   * needs the session.
   */
  private CreditRegisterModel records;

  private DatePanel dateSelector;

  private TerminalSelector terminalSelector;
  @Bound
  public Grid historyGrid;

  @Bound
  public Label2 totalLabel;

  private CustomerTabSet customerPanel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/RecHistory.html");
  }

  /**
   * コンストラクタ。
   */
  public ActivityHistoryPanel() {
    // Child panels are registered before they are placed in the layout below, so they are
    // initialized together with this panel.
    addChildren(customerPanel = new CustomerTabSet());
    addChildren(dateSelector = new DatePanel(false));
    addChildren(terminalSelector = new TerminalSelector("端末選択"));
    Item panels = new ItemGroup(new Item[] {
            new LabeledItem(null, "日付選択", dateSelector.getPanelItem()),
            terminalSelector.getPanelItem()
    });

    panelItem = new FormItem(this,
        new ColumnLayout(
            panels,
            new FieldItem("historyGrid", Grid.class),
            new CompositeItemBuilder(
                    new ItemGroup(new Item[] {customerPanel.getPanelItem()}),
                    new LabelItem("totalLabel", ""),
                    new ButtonItem(null, "印刷", "print")
            )
        ));
  }

  @Override
  protected void initialize() {
    EDate today = new EDate();

    // Starts filtered to today and to the terminal bound to this session; the selectors are set to
    // the same values so widgets and model agree.
    records = new CreditRegisterModel(session);
    records.setDate(today);
    records.setTerminal(Terminal.loadCurrent(session));

    // 端末選択の初期化
    terminalSelector.setValue(records.getTerminal());

    // グリッドの部品を生成
    totalLabel.setAlignment(SWT.RIGHT);
    // The column array is fixed; each cell's text is computed on demand through recordAt when the
    // grid paints that row.
    historyGrid.setRowSelect(true);
    historyGrid.setColumns(new Column[] {
        new Column("日付", "1111/11/11*") {
          @Override
          public String getText(int row) {
            return recordAt(row).getTrace().trc_date.toString();
          }
        },
        new Column("時刻", "11:11:11*") {
          @Override
          public String getText(int row) {
            return recordAt(row).getTrace().trc_time.toString();
          }
        },
        new Column("端末", "＊＊＊＊＊＊＊＊") {
          @Override
          public String getText(int row) {
            return recordAt(row).getTrace().getTerminal().trm_name;
          }
        },
        new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
          @Override
          public String getText(int row) {
            return recordAt(row).getTrace().getStaff().getName();
          }
        },
        new Column("顧客", null) {
          @Override
          public String getText(int row) {
            // Receipts without a customer show an empty cell instead of failing on null.
            Customer customer = recordAt(row).getCustomer();
            if (customer == null) return "";
            return customer.getName();
          }},
        new Column("金種", "＊＊＊＊＊＊＊") {
          @Override
          public String getText(int row) {
            return recordAt(row).getMethod().cpm_name;
          }
        }, new RightTextColumn("金額", "1234567890123") {
          @Override
          protected String getText(int row) {
            return recordAt(row).crc_amount.toString();
          }
        }});

    dateSelector.setDate(today);
    dateSelector.addListener(DateChangedEvent.class, this, "dateSelection");

    terminalSelector.addListener(CategoryStateSelection.class, this, "terminalSelection");

    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");

    // Fills the grid only after the listeners are attached and the model is filtered.
    reset();
  }

  /**
   * Rows are not cached here: updating the row count makes the grid re-query each cell from the
   * model's current contents.
   */
  protected void reset() {
    historyGrid.setRowCount(records.size());
    totalLabel.setText(records.getAmountText());
  }

  private final void doNothing() {
  }

  /**
   * Maps a grid row to its customer receipt record; the row must be below records.size().
   */
  protected CustomerReceiving recordAt(int row) {
    return records.get(row).getCustomerRecord();
  }

  @EventHandler
  public void dateSelection(DateChangedEvent e) {
    if (logger.isTraceEnabled()) logger.trace("dateSelection " + e.date);
    // Changes the model filter first, then reset re-reads size and total for the new date.
    records.setDate(e.date);
    reset();
  }

  @EventHandler
  public void terminalSelection(CategoryStateSelection e) {
    if (logger.isTraceEnabled()) logger.trace("terminalSelection " + e.value);
    // The selector's value is cast to Terminal before it is handed to the model.
    records.setTerminal((Terminal) e.value);
    reset();
  }

  /**
   * 履歴での選択時処理。選択行にある顧客情報を編集。
   */
  @EventHandler
  public void historySelection(GridSelectionEvent e) {
    // A negative row means no row is selected, so nothing opens.
    if (e.row < 0) return;
    Customer customer = records.get(e.row).getCustomerRecord().getCustomer();
    // Receipts without a customer have nothing to edit.
    if (customer == null) return;
    new CustomerEditDialog(getShell()).open(session, customer);
  }

  @EventHandler
  public void print(SelectionEvent e) {
    Table2 table = new Table2();
    StringBuilder buf = new StringBuilder();
    buf.append("売掛入金履歴 ").append(records.getDate());
    // The terminal name is appended to the title only when a terminal filter is set.
    if (records.getTerminal() != null) {
      buf.append(" ").append(records.getTerminal().trm_name);
    }
    table.setTitle(buf.toString());

    // The total text from the model goes into a header cell above the table.
    table.addHeader(records.getAmountText(), (float)3.3, 2);
    table.setColumns(new com.cm55.gs.print.Column[] {new com.cm55.gs.print.Column("日付", 6, 0)
    ,new com.cm55.gs.print.Column("時刻", 5, 0)
    ,new com.cm55.gs.print.Column("端末", -20, 0)
    ,new com.cm55.gs.print.Column("スタッフ", -20, 0)
    ,new com.cm55.gs.print.Column("顧客", -60, 0)
    ,new com.cm55.gs.print.Column("金種", 5, 0)
    ,new com.cm55.gs.print.Column("金額", 7, 2)
    });

    // Builds one printed row per model record, with the same cells in the same order as the grid
    // columns, including the empty name for receipts without a customer.
    for (int i = 0; i < records.size(); i++) {
      ReceivableItem slot = records.get(i);
      CustomerReceiving rec = slot.getCustomerRecord();
      Row row = table.addRow();
      row.addCell().setObject(rec.getTrace().trc_date.toString());
      row.addCell().setObject(rec.getTrace().trc_time.toString());
      row.addCell().setObject(rec.getTrace().getTerminal().trm_name);
      row.addCell().setObject(rec.getTrace().getStaff().getName());
      Customer customer = rec.getCustomer();
      row.addCell().setObject(customer == null ? "" : customer.getName());
      row.addCell().setObject(rec.getMethod().cpm_name);
      row.addCell().setObject(rec.crc_amount.toString());
    }

    // Hands the finished table to the shared print dialog under the panel's title.
    PrintDialogs.printTables(getShell(), "売掛入金履歴", new Table2[]{table});
  }

  /**
   * Dialog that creates and shows a fresh ActivityHistoryPanel under the same title.
   */
  public static class ActivityHistoryWindow extends BasePanel.AbstractPanelDialog<ActivityHistoryPanel> {

    public ActivityHistoryWindow(Control control) {
      super(control, "売掛入金履歴", new ActivityHistoryPanel());
    }
  }
}
