/*
 * Summarises one customer's sales by the period chosen with radio buttons, listing each period's
 * trade count and amount in a grid, with totals in a label below it. The right side embeds a
 * TradeHistoryPanel. Selecting a period row turns that period into a date span and loads the
 * customer's trades for it. refresh loads the customer into the SalesSummaryModel, and reset
 * rebuilds the grid and totals and clears the trade list.
 */
package com.cm55.gs.swt.customer.info;

import com.cm55.gs.bl.sales.SalesSummaryModel;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SalesSummaryPanel extends AbstractEditor<Customer> {

  private static final Log log = LogFactory.getLog(SalesSummaryPanel.class);

  public SalesSummaryPanel() {

    super(Customer.class,false);
    // The child panel is registered and assigned first, because its panel item is needed when the
    // right-hand layout is built.
    addChildren(tradePanel = new TradeHistoryPanel());
    Item left = new LabeledItem(null,"",
      new ColumnLayout(
        null,
        new FieldItem("sumHistoryGrid", Grid.class),
        new SpacerItem("sumTotalLabel", "")
      )
    );
    Item right = new LabeledItem(null,"", tradePanel.getPanelItem());

    panelItem = new FormItem(
      this,
      new LabeledItem(null,"",
        new ColumnLayout(
          new RadioOptions("sumSpanRadios", SumSpan.labels, "sumSpanSelection"),
          new HorizontalLayout(new Item[] {left, right}, new int[] {30, 70}),
          null
        ))
    );
  }

  @Bound
  public RadioGroup sumSpanRadios;
  @Bound
  public Grid sumHistoryGrid;
  protected TradeHistoryPanel tradePanel;
  @Bound
  public Label sumTotalLabel;

  @Override
  protected void initialize() {
    summaryModel = new SalesSummaryModel(session);
    // The radio index is the SumSpan ordinal, here and in sumSpanSelection, so SumSpan.labels must
    // list the spans in the same order as SumSpan.values().
    sumSpanRadios.select(summaryModel.getSpan().ordinal());

    sumHistoryGrid.setRowSelect(true);
    sumHistoryGrid.addListener(GridSelectionEvent.class, this, "sumHistorySelection");
    sumHistoryGrid.setColumns(
      new Column("期間", "1111/11/11*") {
        @Override public String getText(int row) {
          SalesSummaryModel.Slot slot = summaryModel.getSlot(row);
          return slot.getName();
        }
      },
      new NumberColumn("回数", "111111") {
        @Override public Number getNumber(int row) {
          SalesSummaryModel.Slot slot = summaryModel.getSlot(row);
          return slot.getCount();
        }
      },
      new RightTextColumn("金額", null) {
        @Override public String getText(int row) {
          SalesSummaryModel.Slot slot = summaryModel.getSlot(row);
          return slot.getAmount().toString();
        }
      }
    );
    sumTotalLabel.setAlignment(SWT.RIGHT);
  }

  @Override
  protected void refresh() {
    summaryModel.setInput(record);
    reset();
  }

  protected void reset() {
    sumHistoryGrid.setRowCount(summaryModel.getCount());
    // SWT.DEFAULT is -1, so this clears the grid selection.
    sumHistoryGrid.setSelection(SWT.DEFAULT, SWT.DEFAULT);
    // No summary row is selected after a reset, so the trade list is emptied rather than left
    // showing an old period.
    tradePanel.loadTrades(null, null);
    sumTotalLabel.setText("回数計："+summaryModel.getTotalCount()+"　金額計："+summaryModel.getTotalAmount().toString());
  }

  protected SalesSummaryModel summaryModel;

  @EventHandler
  public void sumSpanSelection(SelectionEvent e) {
    // The chosen radio index is turned back into a SumSpan, and reset rebuilds the rows for that
    // period size.
    summaryModel.setSpan(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
    reset();
  }

  @EventHandler
  public void sumHistorySelection(GridSelectionEvent e) {
    int row = sumHistoryGrid.getSelectedRow();
    if (row < 0) return;
    SalesSummaryModel.Slot slot = summaryModel.getSlot(row);

    // The slot's summary date is the period start, and the end is derived from the span's range,
    // with both ends inclusive. For a month starting on day 1 of a 30-day month, plus one month
    // minus one day gives day 30. A day slot ends on its own start date.
    EDate startDate = slot.summary.scs_date;
    EDate endDate = null;
    switch (summaryModel.getSpan().range) {
      case DAY:
        endDate = startDate; break;
      case MONTH:
        endDate = startDate.plusMonths(1).plusDays(-1);; break;
      case YEAR:
        endDate = startDate.plusYears(1).plusDays(-1);; break;
      // Any other range leaves the end date null.
      default:break;
    }

    tradePanel.loadTrades(summaryModel.getCustomer(), new DateSpan(startDate,endDate));
  }


  /**
   * Customer picker window around the summary panel, labelled with the customer name only.
   */
  public static class SalesSummaryWindow extends CustomerPicker2 implements ParamDialog {

    public SalesSummaryWindow(Control parent) {
      super(parent, "販売履歴",  new SalesSummaryPanel());
    }

    @Override
    protected String formatLabel(Customer customer) {
      return customer.getName();
    }

  }

}
