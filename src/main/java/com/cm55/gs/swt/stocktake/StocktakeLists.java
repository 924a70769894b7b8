/*
 * Shows a stocktake summary by location. A list of location labels sits on the left and, for the
 * chosen location, a grid on the right lists goods with timestamp, code, name, JAN, quantity and
 * other locations. setSummary fills the list, and locSelection maps a list index back to the same
 * LocSummary and stores it in selectedLoc, which every goods column reads by row index.
 * DataListWindow passes the summary to the panel before opening it with a session.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ListView;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.LocGoodsSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.LocSummary;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class StocktakeLists extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(StocktakeLists.class);

  public StocktakeLists() {
    Item locList = new FieldItem("locList", ListView.class);
    Item goodsTable = new FieldItem("goodsGrid", Grid.class);

    panelItem = new FormItem(this,
      new HorizontalLayout(null, new Item[] {
        locList, goodsTable
      }, new int[] {10, 90})
    );
  }

  /** ロケーションリスト */
  @Bound public ListView locList;
  /** 商品一覧表 */
  @Bound public Grid goodsGrid;

  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");

    locList.addListener(ListView.ListSelectionEvent.class, this, "locSelection");

    // 商品明細
    goodsGrid.setRowSelect(true);
    // Each column indexes selectedLoc.getGoodsSummaries()[row]; locSelection sets the row count to
    // that array's length, which keeps row in range.
    goodsGrid.setColumns(new Column[] {
      // 日時
      new Column("調査日時", "1111/11/11 11:11:11***") {
        @Override public String getText(int row) {
          LocGoodsSummary goodsSum = selectedLoc.getGoodsSummaries()[row];
          return goodsSum.getTimestamp().toString();
        }
      },
      // コード
      new NumberColumn("コード", "1234567890") {
        @Override protected Number getNumber(int row) {
          LocGoodsSummary goods = selectedLoc.getGoodsSummaries()[row];
          return goods.getGoods().gds_code;
        }
      },
      // 商品
      new Column("商品名称", null) {
        @Override public String getText(int row) {
          LocGoodsSummary goodsSum = selectedLoc.getGoodsSummaries()[row];
          return goodsSum.getGoods().getFullName();
        }
      },
      // JAN
      new Column("JAN", "123456789012345") {
        @Override protected String getText(int row) {
          LocGoodsSummary goodsSum = selectedLoc.getGoodsSummaries()[row];
          return goodsSum.getGoods().getJanString();
        }
      },
      // 数量
      new RightTextColumn("数量", "123456789") {
        @Override protected String getText(int row) {
          LocGoodsSummary goodsSum = selectedLoc.getGoodsSummaries()[row];
          return goodsSum.getQuantity().toString();
        }
      },
      // 他ロケ
      new Column("他ロケ", "1-111, 1-111, 1-111, 1-111") {
        @Override public String getText(int row) {
          LocGoodsSummary goodsSum = selectedLoc.getGoodsSummaries()[row];
          StringBuilder buf = new StringBuilder();
          // A location number of 0 appends only the depot and a space; otherwise, for example,
          // depot 1 and location 12 give "1-12 ".
          for (LocSummary loc: goodsSum.getOtherLocations()) {
            if (loc.locNo == 0) buf.append(loc.getDepotNo() + " ");
            else buf.append(loc.getDepotNo() + "-" + loc.locNo + " ");
          }
          return buf.toString();
        }
      }
    });
  }

  /** 集計データ */
  protected StocktakeSummary summary;

  /** 集計データをセットする */
  public void setSummary(StocktakeSummary summary) {
    this.summary = summary;
    // Item i is built from getLocSummary(i), so a list index maps straight back to its summary;
    // depot 2 and location 0 give "2", while depot 2 and location 5 give "2-5".
    String items[] = new String[summary.getLocCount()];
    for (int i = 0; i < items.length; i++) {
      LocSummary loc = summary.getLocSummary(i);
      if (loc.locNo == 0) items[i] = "" + loc.getDepotNo();
      else items[i] = loc.getDepotNo() + "-" + loc.locNo;
    }
    locList.setItems(items);
  }

  /** 選択されたロケーション */
  protected LocSummary selectedLoc;

  /** ロケーション選択イベント */
  @EventHandler
  protected void locSelection(ListView.ListSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("locSelection");
    // A negative index means deselection, so the grid is emptied.
    if (e.index < 0) {
      selectedLoc = null;
      goodsGrid.setRowCount(0); // 商品明細も無し
      return;
    }

    selectedLoc = summary.getLocSummary(e.index);
    goodsGrid.setRowCount(selectedLoc.getGoodsSummaries().length);
    // Redraws so the visible cells are read again from the newly selected location, even when the
    // row count did not change.
    goodsGrid.redraw();
  }

  public static class DataListWindow extends BasePanel.AbstractPanelDialog<StocktakeLists> {
    public DataListWindow(Control parentControl, String title) {
      super(parentControl, DialogMode.PRIMARY_MODAL, title, new StocktakeLists());
    }
    /**
     * Passes the summary to the panel first, then opens the window with the session.
     */
    public void open(Session session, StocktakeSummary stocktakeSummary) {
      panel.setSummary(stocktakeSummary);
      super.open(session);
    }
  }

}
