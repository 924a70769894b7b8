/*
 * Maintains the list of Bank records (the financial institutions) in a grid. It lets the user add,
 * rename, delete and reorder them. open first locks the Bank table and only opens the dialog if
 * that succeeds. initialize then loads the sorted banks into the in-memory list that backs every
 * grid row and wires the selection listener. Each button handler changes the database record and
 * the list together, then resets the grid's row count so that row indexes stay aligned with list
 * indexes. Moving rows up or down only changes the list order. write stores that order as
 * bnk_order.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 金融機関の一覧
 */
public class BankListPanel extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/BankList.html");
  }

  private static final Logger log = LoggerFactory.getLogger(BankListPanel.class);

  @Bound
  public Grid listGrid;
  /**
   * Backing list for the grid: grid row i always shows banks.get(i), so every add or remove must
   * be followed by setRowCount.
   */
  private ArrayList<Bank> banks;
  @Bound
  public Button newButton;
  @Bound
  public Button editButton;
  @Bound
  public Button deleteButton;
  @Bound
  public Button upButton;
  @Bound
  public Button downButton;

  public BankListPanel() {

    Item gridItem =
        new LabeledItem(null, "金融機関リスト", new FieldItem(
            "listGrid", Grid.class));

    Item buttonsItem =
        new ItemList(new Item[] {
            new ButtonItem("newButton", "新規(&N)", "newSlot"),
            new ButtonItem("editButton", "編集(&E)", "editSlot"),
            new ButtonItem("deleteButton", "削除(&R)", "deleteSlot")});

    Item upDownItem =
        new ItemList(new Item[] {
            new ButtonItem("upButton", "上へ(&U)", "upSlot"),
            new ButtonItem("downButton", "下へ(&D)", "downSlot")});

    panelItem =
        new FormItem(this, new Layouts.CompositeItemBuilder(null,
            gridItem, new Layouts.ColumnLayout(buttonsItem, null, upDownItem)));
  }

  @Override
  protected void initialize() {
    // bankStore is only set here, so the button handlers rely on initialize having run first.
    bankStore = (Bank.BankStore) session.getStore(Bank.class);
    banks = new ArrayList<>(Arrays.asList(bankStore.listSorted()));
    listGrid.setRowCount(banks.size());
    listGrid.redraw();

    setupGrid();
  }

  private final void setupGrid() {
    // Edit, delete and move start disabled because no row is selected yet. slotSelection turns
    // them on.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    listGrid.setColumns(new Column[] { nameColumn });

    // The listener is registered by method name, so renaming slotSelection silently breaks
    // enabling the buttons.
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
    listGrid.setRowSelect(true);
  }

  @EventHandler
  public void slotSelection() {
    // getSelectedRow returns a negative value when nothing is selected, which disables all four
    // buttons again.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    upButton.setEnabled(row >= 0);
    downButton.setEnabled(row >= 0);
  }

  // ****************************************************************************
  // ボタン
  // ****************************************************************************
  @EventHandler
  public void newSlot(SelectionEvent e) {
    // The prompt is padded with full-width spaces. A null result means the dialog was cancelled.
    String result = InputDialogs.showInputWithIme(
        listGrid.getControl(), "新規金融機関",
        "新規金融機関の名称を入力します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000",
        null, 42);
    if (result == null) return;
    Bank slot = bankStore.newRecord();
    slot.bnk_name = result;
    // The new bank's order equals the current count, for example 5 when there are already 5 banks,
    // so it sorts last. It is then appended to the end of the list to match.
    slot.bnk_order = banks.size();
    slot.insert(null);
    banks.add(slot);
    listGrid.setRowCount(banks.size());
    // The new last row is selected, so it is visible as the added entry.
    listGrid.setSelection(banks.size() - 1, 0);
  }

  @EventHandler
  public void editSlot(SelectionEvent e) {
    Bank slot = getSelectedBank();
    if (slot == null) return;
    String result = InputDialogs.showInputWithIme(
        listGrid.getControl(), "名称変更",
        "金融機関の名称を変更します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000",
        slot.bnk_name, 42);
    if (result == null) return;
    slot.bnk_name = result;
    // Only the name changes, so a redraw is enough and the row count stays the same.
    slot.write(null);
    listGrid.redraw();
  }

  @EventHandler
  public void deleteSlot(SelectionEvent e) {
    Bank slot = getSelectedBank();
    if (slot == null) return;
    boolean yes =
        MessageDialogs.askConfirm(
            deleteButton.getShell(),
            "この金融機関を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!yes) return;
    // Deleting can fail, for example when the bank is still in use. The exception is caught, and
    // the list and grid are left untouched.
    try {
      slot.delete(null);
    } catch (Exception e1) {
      MessageDialogs.showWarning(deleteButton, "削除できませんでした");
      return;
    }
    // The bank is removed from the list only after the database delete succeeded.
    banks.remove(slot);
    listGrid.setRowCount(banks.size());
    listGrid.redraw();
  }

  @EventHandler
  public void upSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Row 0 cannot move up, and a negative row means no selection. Example: row 2 is removed and
    // reinserted at index 1, and the selection follows it to row 1.
    if (row <= 0) return;
    Bank slot = banks.remove(row);
    banks.add(--row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }

  @EventHandler
  public void downSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The last row cannot move down. Example: with 3 banks, row 1 moves to index 2.
    if (row >= (banks.size() - 1)) return;
    Bank slot = banks.remove(row);
    banks.add(++row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }

  // ****************************************************************************
  // 補助
  // ****************************************************************************

  protected Bank getSelectedBank() {
    int row = listGrid.getSelectedRow();
    if (row < 0) return null;
    return banks.get(row);
  }

  /**
   * Renumbers bnk_order as 0, 1, 2, … in the current list order and writes every bank, which
   * persists any moves made with up and down.
   */
  protected void write() {
    for (int i = 0; i < banks.size(); i++) {
      Bank slot = banks.get(i);
      slot.bnk_order = i;
      slot.write(null);
    }
  }

  // ****************************************************************************
  // グリッド
  // ****************************************************************************

  protected class BankColumn extends Column {
    protected BankColumn(String name, String width) {
      super(name, width);
    }

    /**
     * Looks up the bank by grid row, which is valid only while the row count matches banks.size().
     */
    protected Bank getBank(int row) {
      return banks.get(row);
    }
  }

  protected BankColumn nameColumn = new BankColumn("名称", null) {
    @Override
    public String getText(int row) {
      return getBank(row).bnk_name;
    }
  };

  // ****************************************************************************
  // Open
  // ****************************************************************************
  private static class Opener extends BasePanel.AbstractPanelDialog<BankListPanel> 
  {
    public Opener(Control parent) {
      super(parent, "金融機関", new BankListPanel());
    }

    @Override protected void saveInput() {
      panel.write();
    }
  }

  /**
   * If the table lock fails, no dialog is opened.
   */
  public static void open(Control parent, Session session) {
    if (!AccessChecker.lockTable(parent, session, Bank.class)) return;
    new Opener(parent).loadContent(session);
  }

  protected Bank.BankStore bankStore;
}
