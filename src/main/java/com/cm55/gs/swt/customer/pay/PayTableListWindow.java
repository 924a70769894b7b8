/*
 * Lets the user pick a payment method, browse its payment tables in the upper grid and the
 * selected table's slots in the lower grid, and create, delete, complete or print tables. A
 * PayTableSelector holds the loaded tables, the selected table and its slots, and both grids read
 * from it by row when drawn. Choosing a method loads its tables and selects the last one.
 * tableSelection copies the grid's row into the selector, resizes the slot grid and sets the
 * buttons, so it is called directly after changes that may not fire a selection event. Every
 * action button starts disabled until a method is chosen.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.bl.closing.PayTableSelector;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PayTableListWindow extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(PayTableListWindow.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/pay/PayTableList.html");
  }

  @Bound
  public ListView methodList;
  @Bound
  public Grid tableGrid;
  @Bound
  public Grid slotGrid;

  /**
   * Kept in the same order as the names in methodList, so a list index also indexes this array.
   */
  private PayMethod[] methods;
  private PayTableSelector payTables;

  @Bound
  public Button singleNewButton;
  @Bound
  public Button multiNewButton;
  @Bound
  public Button deleteButton;
  @Bound
  public Button completedButton;
  @Bound
  public Button printButton;

  public PayTableListWindow() {

    Item methodItem = new LabeledItem(null, "支払方法", new FieldItem("methodList", ListView.class));
    Item tableItem = new LabeledItem(null, "支払指示書", new Layouts.CompositeItemBuilder(null, new FieldItem("tableGrid", Grid.class), null));

    Item detailItem = new LabeledItem(null, "支払詳細", new Layouts.ColumnLayout(null, new FieldItem("slotGrid", Grid.class), null));
    Item controlItem = new ItemGroup(
      new ButtonItem("singleNewButton", "新規単数", "singleNewTable"),
      new ButtonItem("multiNewButton", "新規複数", "multiNewTable"),
      new ButtonItem("deleteButton", "削除", "deleteTable"),
      new ButtonItem("completedButton", "完了", "completeTable"),
      new ButtonItem("printButton", "印刷", "print"));

    panelItem = new FormItem(this, new GridItem(new Item[] {
      new HorizontalLayout(new Item[] {
        methodItem, tableItem
      }, new int[] {
        20,
        80
      }),

      new Layouts.ColumnLayout(null, detailItem, new ItemContainer.ActionItem(controlItem))

    }, new int[] {
      40,
      60
    }));
  }

  @Override
  protected void initialize() {
    // Must exist before any method is chosen, since every grid column and handler reads through
    // it.
    payTables = new PayTableSelector(session);

    // 支払方法一覧
    PayMethod.Store store = (PayMethod.Store)session.getStore(PayMethod.class);
    methods = store.getAll(null);
    
    // One name per method, in array order.
    methodList.setItems(new Converter<PayMethod, String>(String.class) {
      @Override
      public String convert(PayMethod m) {
        return m.pmd_name;
      }
    }.toTypedArray(methods));

    // 支払方法選択
    methodList.addListener(ListView.ListSelectionEvent.class, this, "methodSelection");
    // 支払表選択
    tableGrid.addListener(GridEvents.GridSelectionEvent.class, this, "tableSelection");
    // スロット選択
    slotGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");

    tableGrid.setRowSelect(true);
    tableGrid.setColumns(
      new GridControl.TextColumn("未払", "未払い") {
        // An asterisk marks a table that is not yet done.
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_done ? "" : "＊"; }
      },
      new GridControl.Column("作成日", "1111/11/11**") {
        @Override protected String getText(int row) {
          // The creation date is taken from the trace record looked up by the table's trace id.
          Trace trace = (Trace)session.getById(payTables.getPayTable(row).ptb_trace_id);
          return trace.trc_date.toString();
        }
      },
      new GridControl.Column("支払日", "1111/11/11**") {
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_pay_date.toString(); }
      },
      new GridControl.RightTextColumn("送金額", "01234567890") {
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_total_pay.toString(); }
      },
      new GridControl.RightTextColumn("消込額", "01234567890") {
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_total_price.toString(); }      
      },
      new GridControl.RightTextColumn("先方負担", "01234567890") {
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_cust_fee_total.toString(); }      
      },
      new GridControl.RightTextColumn("自社負担", "01234567890") {
        @Override protected String getText(int row) { return payTables.getPayTable(row).ptb_self_fee_total.toString(); }      
      },
      new GridControl.RightTextColumn("必要額", "01234567890") {
        @Override protected String getText(int row) { 
          PayTable payTable = payTables.getPayTable(row);
          // The required amount is the cleared amount plus the fee borne by this side; for
          // example, 10000 plus 440 gives 10440.
          return payTable.ptb_total_price.add(payTable.ptb_self_fee_total).toString(); 
        }
      },
      new GridControl.Column("自社口座", null) {
        @Override protected String getText(int row) { 
          Bank bank = payTables.getPayTable(row).getBank();
          // A table without a bank shows a blank cell.
          if (bank == null) return "";
          return bank.bnk_name;
        }
      }
    );

    // スロットグリッド
    slotGrid.setRowSelect(true);
    slotGrid.setColumns(
      new GridControl.Column("支払先", "＊＊＊＊＊＊＊＊＊＊") {
        @Override protected String getText(int row) { return slotAt(row).getCustomer().getName(); }
      },
      new GridControl.Column("口座等", null) {
        @Override protected String getText(int row) { return slotAt(row).getPayTo().pyt_account; }
      },
      new GridControl.RightTextColumn("送金額", "01234567890") {
        @Override protected String getText(int row) { return slotAt(row).getPayAmount().toString(); }
      },
      new GridControl.RightTextColumn("消込額", "01234567890") {
        @Override protected String getText(int row) { return slotAt(row).psl_price.toString(); }      
      },
      new GridControl.RightTextColumn("先方負担", "01234567890") {
        @Override protected String getText(int row) { 
          PaySlot slot = slotAt(row);
          // psl_incur_tr_fee decides which of the two fee columns shows the fee: false puts it
          // under the payee's share, true under our own, and the other stays blank.
          if (slot.psl_incur_tr_fee) return "";
          return slot.psl_transfer_fee.toString();
        }      
      },
      new GridControl.RightTextColumn("自社負担", "01234567890") {
        @Override protected String getText(int row) { 
          PaySlot slot = slotAt(row);
          if (!slot.psl_incur_tr_fee) return "";
          return slot.psl_transfer_fee.toString();
        }      
      }
    );
    
    // Stays disabled until methodSelection runs, so handlers can expect a chosen method.
    singleNewButton.setEnabled(false);
    multiNewButton.setEnabled(false);
    deleteButton.setEnabled(false);
    completedButton.setEnabled(false);
    printButton.setEnabled(false);

  }

  private final void reserved() {
  }

  // = = = 支払方法選択 = = = =

  @EventHandler
  public void methodSelection(ListView.ListSelectionEvent e) {

    // The event index points into methods because of the matching order.
    payTables.loadPayTables(methods[e.index]);

    tableGrid.setRowCount(payTables.getPayTableCount());
    singleNewButton.setEnabled(true);
    multiNewButton.setEnabled(true);

    // Selects the newest, last row; with no tables this passes -1 and clears the selection.
    tableGrid.setSelection(payTables.getPayTableCount() - 1, 0);
    // 同じ行のままなら選択イベントが来ないので、明細を読み直す
    tableSelection(null);

  }

  // = = = 支払い表選択 = = = =

  @EventHandler
  public void tableSelection(GridEvents.GridSelectionEvent e) {

    // Reads the grid's own selection rather than the event, so calling this with null works.
    int row = tableGrid.getSelectedRow();
    PayTable payTable = null;
    if (row >= 0) {
      payTable = payTables.getPayTable(row);
    }
    deleteButton.setEnabled(payTable != null);
    // Completing is offered only for tables not yet done.
    completedButton.setEnabled(payTable != null && !payTable.ptb_done);
    printButton.setEnabled(payTable != null);

    // Must run before getDetailCount, so the count belongs to the table just selected.
    payTables.selectIndex(row);

    // スロットグリッドの行数を設定
    slotGrid.setRowCount(payTables.getDetailCount());
    slotGrid.setSelection(-1, -1);

  }

  // = = = スロット選択 = = = = 

  @EventHandler
  public void slotSelection(GridEvents.GridSelectionEvent e) {

  }

  // = = = 新規単数 = = = =

  @EventHandler
  public void singleNewTable(SelectionEvent e) {
    // Without a selected method there is nothing to create a table for.
    int index = methodList.getSelectionIndex();
    if (index < 0) return;

    // 新規作成
    PayTable payTable = new PayOrderPanel.PayOrderPanelDialog(getShell()).executeWith(session, methods[index]);
    if (payTable == null) return;

    // リロード
    payTables.reset();
    tableGrid.setRowCount(payTables.getPayTableCount());
    tableGrid.setSelection(payTables.getPayTableCount() - 1, 0);
  }

  // = = = 新規複数 = = = =

  @EventHandler
  public void multiNewTable(SelectionEvent e) {
    int index = methodList.getSelectionIndex();
    if (index < 0) return;

    // 複数支払いの場合
    PayTable payTable = new PaymentInstructionEditor.PaymentInstructionDialog(getShell()).executeWith(session, methods[index]);
    if (payTable == null) return;

    // リロード
    payTables.reset();
    tableGrid.setRowCount(payTables.getPayTableCount());
    tableGrid.setSelection(payTables.getPayTableCount() - 1, 0);
  }

  // = = = 削除 = = = =

  @EventHandler
  public void deleteTable(SelectionEvent e) {
    int row = tableGrid.getSelectedRow();
    if (row < 0) return;

    // Every deletion is confirmed once, and a completed table needs a second confirmation below.
    boolean yes = MessageDialogs.askConfirm(getShell(), "この支払表を削除します。よろしいですか？");
    if (!yes) return;

    PayTable payTable = payTables.getPayTable(row);

    if (payTable.ptb_done) {
      yes = MessageDialogs.askConfirm(getShell(), "既に完了済みですが、本当に削除しますか？");
      if (!yes) return;
    }

    // Locks every record id the selector gives for this table; if any lock fails, nothing is
    // changed.
    if (!AccessChecker.lockRecordIds(getShell(), session, payTables.getPayTableKeys(row))) return;

    // This is the selector call the delete path makes on the locked row before reloading.
    payTables.updatePayTable(row);

    payTables.reset();
    tableGrid.setRowCount(payTables.getPayTableCount());
    tableGrid.redraw();
    // The last row is selected again and tableSelection is called directly, because the selected
    // row may not change and then no event would refresh the slots and buttons.
    tableGrid.setSelection(payTables.getPayTableCount() - 1, -1);
    tableSelection(null);
  }

  // = = = 完了 = = = = 

  @EventHandler
  public void completeTable(SelectionEvent e) {
    int row = tableGrid.getSelectedRow();
    if (row < 0) return;

    PayTable payTable = payTables.getPayTable(row);
    // An already completed table is left unchanged without a message.
    if (payTable.ptb_done) return;

    if (!AccessChecker.lockRecord(getShell(), payTable)) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この支払を完了しますか？");
    if (!yes) return;

    // The done flag is saved, and only this row is invalidated so its asterisk clears.
    payTable.ptb_done = true;
    payTable.write(null);
    tableGrid.invalidateRow(row);
  }

  // = = = 印刷 = = = = 
  @EventHandler
  public void print(SelectionEvent e) {

    // With no slots in the selected table, nothing is printed and no message is shown.
    if (payTables.getDetailCount() == 0) return;

    // 選択中の支払表のスロットから印刷内容を生成
    Table2 prTable = new Table2();
    PayMethod method = payTables.getMethod();
    PayTable table = payTables.getPayTable(tableGrid.getSelectedRow());
    prTable.setTitle(method.pmd_name + " 支払表");
    // The header carries the method's description and standard transfer fee, and the own bank name
    // when the table has one.
    prTable.addHeader(method.pmd_desc + " 標準手数料：" + method.pmd_std_tr_fee, 3.0f, 2);
    Bank bank = table.getBank();
    if (bank != null) prTable.addHeader("自社口座：" + bank.bnk_name, 3.0f, 2);
    prTable.addFooter(table.toString(), 3.0f, 2);

    prTable.setColumns(
      new Column("支払先", -50, 0),
      new Column("口座等", -50, 0),
      new Column("送金額", 5, 2),
      new Column("消込額", 5, 2),
      new Column("先負担", 4, 2),
      new Column("自負担", 4, 1));

    for (int i = 0; i < payTables.getDetailCount(); i++) {
      PaySlot slot = payTables.getDetail(i);
      Row row = prTable.addRow();
      row.addCell().setObject(slot.getCustomer().getName());
      row.addCell().setObject(slot.getPayTo().pyt_account);
      row.addCell().setObject(slot.getPayAmount().toString());
      row.addCell().setObject(slot.psl_price.toString());
      // Uses the same fee placement as the slot grid: when the fee is ours, the payee's column is
      // blank.
      if (slot.psl_incur_tr_fee) {
        row.addCell().setObject("");
        row.addCell().setObject(slot.psl_transfer_fee.toString());
      } else {
        row.addCell().setObject(slot.psl_transfer_fee.toString());
        row.addCell().setObject("");
      }
    }
    PrintDialogs.printTables(getShell(), "支払表", new Table2[] {
      prTable
    });
  }

  /**
   * Slots always come from the table last passed to selectIndex.
   */
  private PaySlot slotAt(int row) {
    return payTables.getDetail(row);
  }

  /**
   * 
   * ダイアログとして動作するクリエータ
   */
  public static class Creator extends BasePanel.AbstractPanelDialog<PayTableListWindow> {
    /**
     * Wraps a new window in a dialog titled for running payments.
     */
    public Creator(Control parentControl) {
      super(parentControl, "支払実行", new PayTableListWindow());
    }
  }
}
