/*
 * Shows sales totals of the current goods grouped by a period chosen with radios (SumSpan), along
 * with overall totals in a label. The left grid lists one row per period. Selecting a row works
 * out that period's first and last dates and loads the matching trades into the child TradePanel
 * on the right. reset clears the trade panel whenever the summary changes, so it never shows
 * trades from a stale row.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.gs.bl.goodslist.SumHistoryList;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.util.Bound;
import com.cm55.util.EDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 集計履歴パネルです。
 */
public class SumHistoryPanel extends AbstractEditor<Goods> {

  private static final Log log = LogFactory.getLog(SumHistoryPanel.class);
  
  public SumHistoryPanel() {
    super(Goods.class, false);
    
    // The trade panel is registered as a child and its panelItem is placed on the right, with 30
    // and 70 as the left and right widths.
    goodsPanel = new TradePanel();
    addChildren(goodsPanel);

    Item left = new LabeledItem(null, "",
        new Layouts.ColumnLayout(null,
            new FieldItem("sumHistoryGrid", Grid.class),
            new SpacerItem("sumTotalLabel", "")
        )
    );

    Item right = new LabeledItem(null, "", goodsPanel.getPanelItem());

    panelItem = new FormItem(this,
        new LabeledItem(null, "", 
            new Layouts.ColumnLayout(
                new RadioOptions("sumSpanRadios", SumSpan.labels, "sumSpanSelection"),
                new HorizontalLayout(new Item[] { left, right }, new int[] { 30, 70 }),
                null
            )
        )
    );
  }

  @Bound public RadioGroup sumSpanRadios;

  @Bound public Grid sumHistoryGrid;

  protected TradePanel goodsPanel;

  @Bound public Label sumTotalLabel;
  
  /** サマリ */
  protected SumHistoryList summary;

  @Override protected void initialize() {
    summary = new SumHistoryList(session);
    // The radio index equals the SumSpan ordinal, and sumSpanSelection maps back with
    // values()[index], so SumSpan.labels must list its labels in enum order.
    sumSpanRadios.select(summary.getSumSpan().ordinal());
    sumHistoryGrid.setRowSelect(true);
    sumHistoryGrid.addListener(GridSelectionEvent.class, this, "sumHistorySelection");
    sumHistoryGrid.setColumns(
        new GridControl.Column[] {
            new GridControl.Column("期間", "1111/11/11*") {
              @Override public String getText(int row) {
                return summary.getSlot(row).getName();
              }
            },
            new GridControl.RightTextColumn("数量", "111111") {
              @Override public String getText(int row) {
                return summary.getSlot(row).getQuantity().toString();
              }
            },
            new GridControl.RightTextColumn("金額", null) {
              @Override public String getText(int row) {
                return summary.getSlot(row).getAmount().toString();
              }
            }
        }
    );

    // Right-aligned so the totals line up with the numeric columns above.
    sumTotalLabel.setAlignment(SWT.RIGHT);

  }

  @Override protected void refresh() {
    summary.setGoods(record);
    reset();
  }

  /** リセットします。 */
  protected void reset() {
    sumHistoryGrid.setRowCount(summary.getCount());
    // Clearing the selection and passing nulls to loadTrades empties the trade grid until a period
    // row is picked again.
    sumHistoryGrid.setSelection(-1, -1);
    goodsPanel.loadTrades((Goods) null, (DateSpan) null);
    // Totals come from the summary, not from summing the visible rows.
    sumTotalLabel.setText("数量計：" + summary.getTotalQuantity() + "　金額計：" + summary.getTotalAmount());
  }

  /** 集計期間選択 */
  public void sumSpanSelection(SelectionEvent e) {
    // Changing the span reloads nothing here itself; reset then resizes from the summary under the
    // new span.
    summary.setSumSpan(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
    reset();
  }

  /**
   * 集計行が選択されました。<br>
   * event source: sumHistoryGrid
   */
  public void sumHistorySelection(GridSelectionEvent e) {
    // 選択された行よりと期間を取得
    int row = sumHistoryGrid.getSelectedRow();
    // The row is read from the grid, and a cleared selection leaves the trade panel as it is.
    if (row < 0) return;
    
    SumHistoryList.Slot slot = summary.getSlot(row); 
    EDate start = slot.record.bgs_date;
    EDate end = null; 
    // End dates are inclusive. A day ends on its own start date. A month or year ends one day
    // before the next period starts, so a month beginning on the 1st ends on the last day of that
    // month.
    switch(summary.getSumSpan().range) {
    case DAY:
      end = start;
      break;
    case MONTH:
      end = start.plusMonths(1).plusDays(-1);
      break;
    case YEAR:
      end = start.plusYears(1).plusDays(-1);
      break;
    }
    // The goods is taken from the summary so the trades match the rows shown.
    goodsPanel.loadTrades(summary.getGoods(), new DateSpan(start, end));
  }

  /** 集計履歴タブ */
  public static class SumHistoryTab extends GoodsPanel implements BaseDialog.ParamDialog {
    /**
     * Wraps a new SumHistoryPanel as the goods tab titled "集計履歴".
     */
    public SumHistoryTab(Control parent) {
      super(parent, "集計履歴", new SumHistoryPanel());
    }
  }
  
}
