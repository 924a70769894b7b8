/*
 * Shows the current terminal's balance for each payment method in a grid, with a button to collect
 * cash. initialize only defines the columns. reset builds the BalanceList and sets the row count,
 * so reset must run before the grid draws rows. collect opens a modal collection window and
 * rebuilds the list after a collection.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.trace.BalanceList;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * レジ残高パネル。
 */
public class BalanceGridPanel extends BasePanel {
  static private final Logger log = LoggerFactory.getLogger(BalanceGridPanel.class);

  /** レジ残高 */
  private BalanceList balanceModel;

  /** アクティビティテーブル */
  @Bound
  public Grid balanceGrid;

  /** 回収ボタン */
  @Bound
  public Button collectButton;

  public BalanceGridPanel() {

    Item balanceItem =
        new Layouts.ColumnLayout(
            null,
            new FieldItem("balanceGrid", Grid.class),
            new ActionItem(new ButtonItem("collectButton", "回収", "collect")));

    panelItem = new FormItem(this, balanceItem);
  }

  @Override
  protected void initialize() {
    balanceGrid.setRowSelect(true);
    // The column getters read balanceModel, which stays null until reset creates it.
    balanceGrid.setColumns(
        new Column[] {
          new Column("種別", "＊＊＊＊＊＊＊＊") {
            @Override
            protected String getText(int row) {
              return balanceModel.getRecord(row).getMethod().cpm_name;
            }
          },
          new RightTextColumn("金額", "01234567890") {
            @Override
            protected String getText(int row) {
              return balanceModel.getRecord(row).rgb_balance.toString();
            }
          },
          new Column("", null) {
            @Override
            protected String getText(int row) {
              return "";
            }
          }
        });
  }

  protected void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    // 残高リストを作成する
    balanceModel =
        new BalanceList(session, Terminal.getCurrentId());

    balanceGrid.setRowCount(balanceModel.size());
  }

  /** 回収ボタンリスナ */
  @EventHandler
  public void collect(SelectionEvent e) {

    CollectDialog.CollectWindow collectWindow = new CollectDialog.CollectWindow(balanceGrid.getControl());
    // showModal returns whether a collection was made; the panel is refreshed only in that case,
    // and otherwise it is left unchanged.
    boolean collected = collectWindow.showModal(session);
    if (collected) {
      session.commit(null);
      reset();
    }
  }
}
