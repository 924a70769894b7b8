/*
 * Shows a year's history of inventory amounts: a spinner picks the year, and a grid lists each
 * entry's date, body price, tax, carfare and total, all rounded to money. initialize builds the
 * grid columns, creates the model from the session, seeds the spinner from the model's year and
 * loads once. yearChanged pushes the spinner value into the model and reloads. reset empties the
 * grid, runs the model load inside a progress dialog, and only then sets the row count, so column
 * callbacks read entries that are already loaded.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.PriceTransitModel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * パネル。
 */
public class InvPriceTransitPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(InvPriceTransitPanel.class);

  /** URLGetter */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/InvPriceTransit.html");
  }

  /** コンストラクタ */
  public InvPriceTransitPanel() {
    // The year spinner sits above the grid; the strings here match the @Bound field names and the
    // yearChanged handler below.
    panelItem = new FormItem(this,
        new ColumnLayout(
            new ItemGroup(
                new SpinnerItem("yearSpinner","yearChanged")),
            new FieldItem("transGrid", Grid.class), null));
  }

  @Bound
  public Grid transGrid;

  @Bound
  public Spinner yearSpinner;

  private PriceTransitModel transitModel;

  @Override
  protected void initialize() {
    yearSpinner.setMinimum(2000);
    yearSpinner.setMaximum(2050);

    transGrid.setRowSelect(true);
    // Each column's getText reads transitModel by row index; the sample strings size the columns.
    transGrid.setColumns(new Column[] {
        new Column("日付","1111/11/11 ") {@Override protected String getText(int row)
          {  return transitModel.getEntry(row).date.toString();}},
        new RightTextColumn("本体価格","123456789012345")
          {@Override protected String getText(int row)
              { return transitModel.getEntry(row).bodyPrice.roundToMoney().toString();}},
        new RightTextColumn("税額","123456789012345")
          { @Override protected String getText(int row)
              { return transitModel.getEntry(row).taxPrice.roundToMoney().toString();
        }},
        new RightTextColumn("運賃(込)","123456789012345")
          {@Override protected String getText(int row)
            { return transitModel.getEntry(row).carfare.roundToMoney().toString();}},
        new RightTextColumn("合計","123456789012345")
          { @Override protected String getText(int row)
            { return transitModel.getEntry(row).getTotal().roundToMoney().toString();}}
        });

   // The model is created after the columns are defined, and rows appear only once reset sets the
   // row count.
   transitModel = new PriceTransitModel(session);
   // A programmatic setSelection on an SWT Spinner raises no selection event, so yearChanged does
   // not run here and reset is called directly.
   yearSpinner.setSelection(transitModel.getYear());
   reset();
  }


  @EventHandler
  public void yearChanged(SelectionEvent e) {
    // The model takes the new year first, so the reload below fetches that year.
    transitModel.setYear(yearSpinner.getSelection());
    reset();
  }

  private void reset() {
    // Dropping to zero rows first keeps the grid from reading entries while the model reloads.
    transGrid.setRowCount(0);
    new ProgressDialog(getShell(),"金額遷移取得").run(new Callback<Object>() {

      @Override
      public Object execute(ProgressInfo pi) {
        transitModel.load(pi);
        return null;
      }
    });

    transGrid.setRowCount(transitModel.size());
  }

  /**
   * 在庫金額遷移ダイアログ。
   */
  public static class InvPriceTransitItem extends AbstractPanelDialog<InvPriceTransitPanel> {


    /**
     * Each dialog gets its own new panel instance.
     */
    public InvPriceTransitItem(Control control) {
      super(control, "在庫金額遷移",new InvPriceTransitPanel());
    }
  }

}
