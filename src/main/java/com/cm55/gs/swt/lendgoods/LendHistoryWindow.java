/*
 * Shows the lending history as a multi-select grid whose cells are read on demand from a
 * LendHistoryList, with radio buttons choosing which entries the list includes. initialize defines
 * the columns, creates the list from the session, sizes the grid and selects the radio matching
 * the list's current filter. changeState applies a new filter and resizes the grid. The nested
 * dialog class opens this window under the title 貸出履歴.
 */
package com.cm55.gs.swt.lendgoods;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.bl.lending.LendHistoryList;
import com.cm55.gs.bl.lending.LendHistoryList.HistoryFilter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.lending.LendReturn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 貸出履歴を表示する。
 */
public class LendHistoryWindow extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(LendHistoryWindow.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/LendHistory.html");
  }

  public LendHistoryWindow() {
    // The radio labels come from HistoryFilter.descriptions, whose order must match
    // HistoryFilter.values(), because a radio's index is used as a filter ordinal in both
    // initialize and changeState.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            new RadioOptions("stateRadios", HistoryFilter.descriptions, "changeState"),
            new FieldItem("historyGrid", Grid.class), null));
  }

  @Bound
  public RadioGroup stateRadios;

  @Bound
  public Grid historyGrid;

  @Bound
  public Button editButton;

  private LendHistoryList historyList;

  @Override
  protected void initialize() {
    historyGrid.setRowSelect(true);
    // Each column computes its text from the list entry at the requested row when asked, so after
    // a filter change the cells show the newly filtered entries.
    historyGrid.setColumns(new Column[] {
        new Column("顧客", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            Customer customer = historyList.getEntry(row).getCustomer();
            return customer.cst_code + "：" + customer.getName();
          }
        },
        new Column("貸出日", "1111/11/11 ") {
          @Override
          protected String getText(int row) {
            Trace trace = historyList.getEntry(row).getTrace();
            return trace.trc_date.toString();
          }
        },
        new Column("予定日", "1111/11/11 ") {
          @Override
          protected String getText(int row) {
            return historyList.getEntry(row).getHistory().ldh_expected_date.toString();
          }
        },
        new Column("返却日", "1111/11/11*") {
          @Override
          protected String getText(int row) {
            LendReturn lendReturn = historyList.getEntry(row).getLendReturn();
            // An entry without a LendReturn shows a not-returned marker instead of a date.
            if (lendReturn == null) return "(未返却)";
            return lendReturn.getTrace().trc_date.toString();
          }
        },
        new NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return historyList.getEntry(row).getLendIndiv().ldi_code;
          }
        },
        new Column("貸出品",null){
          @Override
          protected String getText (int row) {
            return historyList.getEntry(row).getGoods().getFullName();
          }
        },
        new Column("ｲﾝｽﾄｱJAN","123456789012345") {
          @Override
          protected String getText(int row) {
            String jan = historyList.getEntry(row).getJanCode();
            // Entries without an in-store JAN show dashes instead of an empty cell.
            if (jan == null) return "----";
            return jan;
          }
        }
        });
    // The list is created after the columns are defined; the column callbacks read this field only
    // when called, and the row count is set once the list exists.
    historyList = new LendHistoryList(session);
    historyGrid.setRowCount(historyList.size());
    // Aligns the radio selection with the list's starting filter, using the same index-to-ordinal
    // mapping that changeState reverses.
    stateRadios.select(historyList.getFilter().ordinal());
  }

  /**
   * 貸出状態が選択された。
   */
  @EventHandler
  public void changeState(SelectionEvent e) {
    int index = stateRadios.getSelectionIndex();
    // For example, choosing the second radio gives index 1 and so the filter whose ordinal is 1.
    // The list is re-filtered, and the grid's row count is reset to the new size.
    HistoryFilter newFilter = HistoryFilter.values()[index];
    historyList.setFilter(newFilter);
    historyGrid.setRowCount(historyList.size());
  }
  
  public static class LendHistoryWindowItem extends AbstractPanelDialog<LendHistoryWindow> {
    public LendHistoryWindowItem(Control parent) {
      // Each dialog wraps a freshly constructed LendHistoryWindow.
      super(parent, "貸出履歴", new LendHistoryWindow());
    }
  }
}
