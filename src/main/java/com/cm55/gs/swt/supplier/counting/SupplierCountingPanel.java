/*
 * Shows a year of monthly purchase, sales, gross profit, margin and stock figures, either for the
 * overall total or for one chosen supplier, and prints amount sheets. The whole-total check, the
 * supplier selector and the year spinner each update the shared SupplierAggregator and then call
 * reset. reset recounts under a progress dialog, rebuilds the table text and refreshes the chart
 * if its dialog has a panel. The print handlers pass the aggregator's year and a Supplier array to
 * AmountSheet, where a null entry is the overall total, as printAll uses it.
 */
package com.cm55.gs.swt.supplier.counting;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.supplier.SupplierAggregator;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog.DialogButton;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SelectedSupplierHolder;
import com.cm55.gs.swt.supplier.counting.print.AmountSheet;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class SupplierCountingPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(SupplierCountingPanel.class);
  
  /**
   * Dialog that wraps a new SupplierCountingPanel, so each dialog gets its own aggregator and
   * selection state.
   */
  public static class SupplierCountingDialog extends AbstractPanelDialog<SupplierCountingPanel> {
    public SupplierCountingDialog(Control parentControl) {
      super(parentControl, "売上・仕入集計", new SupplierCountingPanel());
    }    
  }
  
  @Bound public Button wholeCheck;

  private SupplierSelectPanel supplierSelector;
     
  @Bound public Spinner yearSpinner;
  
  @Bound public SimpleTablePanel stringTable;
  
  private SupplierAggregator aggregator;
  
  private DialogButton chart;
  
  public SupplierCountingPanel() {
    
    // When the chart dialog opens, it is filled straight away from the aggregator's current data,
    // so it does not wait for the next reset.
    chart = new DialogButton("グラフ", ChartPanel.ChartDialog.class) {
      @Override
      protected void onDialogOpened() {
        updateChart();
      }
    };
    
    addChildren(chart);
    
    // The selector is added as a child so that its panel item can be embedded in supplierItem
    // below.
    addChildren(supplierSelector = new SupplierSelectPanel(false));
        
    // The whole-total button and the supplier selector sit side by side; wholeChecked and
    // supplierSelection keep them mutually exclusive.
    Item supplierItem = new LabeledItem(null, "表示対象", 
        new CompositeItemBuilder(
            new ButtonItem2("wholeCheck", "全体集計", "wholeChecked"),
            supplierSelector.getPanelItem(),
            null
        ));
    
    Item yearItem = new LabeledItem(
        null, "集計年",
        new SpinnerItem("yearSpinner", "yearChanged")
    );
        
    Item stringItem = new LabeledItem(
        null, "集計値",
        new FieldItem("stringTable", SimpleTablePanel.class)
    );

    Item printButton = new LabeledItem(null, "印刷", 
      new ActionItem(
        new ItemGroup(
          new ButtonItem(null, "全体集計のみ", "printAll"), 
          new ButtonItem(null, "指定仕入先のみ", "printOne"),
          new ButtonItem(null, "各仕入先と全体", "printEach")
        )
      )
    );
        
    // Lays out the value table on top, with the supplier, chart and year controls and the print
    // buttons beneath it.
    panelItem = new FormItem(this, new ColumnLayout(
      null,
      
      stringItem,
      new CompositeItemBuilder(
        null, 
        new CompositeItemBuilder(
          null, 
          supplierItem, 
          new ItemGroup(
              new LabeledItem(null, "グラフ", chart.getPanelItem()),
              yearItem
          )
        ),
        printButton
      )
    ));

  }

  @Override
  protected void initialize() {
    
    // The aggregator is built from the session here, and its year seeds the spinner below.
    aggregator = new SupplierAggregator(session);
    
    // SWT's Spinner maximum defaults to 100, so it is raised to hold four-digit years.
    yearSpinner.setMaximum(10000);
    yearSpinner.setSelection(aggregator.getYear());
    
    supplierSelector.addListener(SelectedSupplierHolder.class, this, "supplierSelection");
    
    ArrayList<ColumnDefinition> columns = new ArrayList<SimpleTablePanel.ColumnDefinition>();
    
    columns.add(new ColumnDefinition("項目", 100, 0));
    // This gives 14 columns: a label, twelve months and a total. reset writes one label plus one
    // value per slot in each row, so rows line up only when the aggregator returns 13 slots.
    for (int i = 0; i < 12; i++) {
      columns.add(new ColumnDefinition((i+1)+"月", 85, 2));
    }
    columns.add(new ColumnDefinition("総額", 100, 2));
    
    stringTable.setColumns(columns.toArray(new ColumnDefinition[0]));    
        
    // This first reset does nothing unless the whole check is already on or a supplier is already
    // selected.
    reset();
  }  

  @EventHandler
  public void wholeChecked(SelectionEvent e) {
    // Clicking the checked button cannot clear it; the selection is forced back on. Whole mode is
    // left only by picking a supplier.
    if (!wholeCheck.getSelection()) {
      wholeCheck.setSelection(true);
      return;
    }
    // A null supplier in both the selector and the aggregator means the overall total.
    supplierSelector.setSupplier(null);
    aggregator.setSupplier(null);
    reset();
  }
  
  @EventHandler
  public void supplierSelection(SelectedSupplierHolder h) {
	// Choosing a supplier turns whole mode off and narrows the aggregator to that supplier.
	wholeCheck.setSelection(false);
    aggregator.setSupplier(h.supplier);
    reset();
  }
  
  @EventHandler
  public void yearChanged(SelectionEvent e) {
    // The year is read from the spinner and stored in the aggregator before the recount, so the
    // count uses the new year.
    aggregator.setYear(yearSpinner.getSelection());    
    reset();
  }
     
  /**
   * グリッドをリセットする
   */
  protected void reset() {
    
    // With neither whole mode nor a supplier there is nothing to count, and the table keeps its
    // old contents.
    if (!wholeCheck.getSelection() && supplierSelector.getSupplier() == null) return;
    
    // The count runs inside the progress dialog with its ProgressInfo. The slots are read only
    // after this call, so the table shows the result of this count.
    new ProgressDialog(getShell(), "集計中").run(new Callback<Object>() {
      @Override
      public Object execute(ProgressInfo info) {
        aggregator.count(info);
        return null;
      }
    });
        
    // The flat cell list is built as five rows in a fixed order: purchase, sales, gross profit,
    // margin %, stock. Each row is a label followed by one cell per slot.
    SupplierAggregator.Slot[] slots = aggregator.getSlots();
    ArrayList<String>cells = new ArrayList<>();
    
    cells.add("仕入額(別)");
    for (SupplierAggregator.Slot slot: slots) {
      cells.add(slot.getPurchase().toString());
    }
    
    cells.add("売上額(別)");
    for (SupplierAggregator.Slot slot: slots) {
      cells.add(slot.getSales().toString());
    }
    
    cells.add("粗利額");
    for (SupplierAggregator.Slot slot: slots) {
      cells.add(slot.getGrossProfit().toString());
    }
    
    cells.add("粗利(%)");
    for (SupplierAggregator.Slot slot: slots) {
      // A zero margin is shown blank; any other value gets one decimal and a percent sign, for
      // example 23.456 becomes "23.5%".
      double v = slot.getMarginRate();
      if (v == 0) cells.add("");
      else {
        Formatter f = new Formatter();
        f.format("%.1f%%", slot.getMarginRate());
        cells.add(f.toString());
      }
    }

    cells.add("在庫(別)");
    for (SupplierAggregator.Slot slot: slots) {
      
      // A zero stock is shown blank, while zero purchase, sales and profit still show their text.
      if (slot.getStock().isZero()) {
        cells.add("");
      } else {
        cells.add(slot.getStock().toString());
      }
    }
       
    // The table receives 5 × (1 + slots) strings in row order.
    stringTable.setFlatData(cells.toArray(new String[0]));
    updateChart();
  }
    
  /**
   * グラフ更新
   */
  private void updateChart() {
    // If the chart dialog yields no panel, the chart update is skipped.
    ChartPanel panel = (ChartPanel)chart.getDialogResult();
    if (panel == null) return; 
    panel.showData(aggregator.getChartData());
  }
  
  @EventHandler
  public void printAll(SelectionEvent e) {
    // The single null entry prints only the overall total, for the current aggregator year.
    AmountSheet.printSheet(getShell(), session, aggregator.getYear(), new Supplier[] {null}, "");
  }
  
  @EventHandler
  public void printEach(SelectionEvent e) {
    // Every supplier is loaded and sorted by reading (yomi), so the sheets come out in that order.
    Supplier.SupplierStore store = (Supplier.SupplierStore) session.getStore(Supplier.class);
    Supplier []recs = store.getAll(null);
    Arrays.sort(recs, new Comparator<Supplier>() {
      @Override
      public int compare(Supplier a, Supplier b) {
        return a.getYomi().compareTo(b.getYomi());
      }
    });
    
    // A copy one element longer holds a trailing null, so the overall-total sheet prints last
    // after every supplier.
    Supplier []newRecs = new Supplier[recs.length+1];
    System.arraycopy(recs, 0, newRecs, 0, recs.length);  
    newRecs[newRecs.length-1] = null;

    AmountSheet.printSheet(getShell(), session, aggregator.getYear(), newRecs, "");
  }
  
  @EventHandler
  public void printOne(SelectionEvent e) {
    // This uses the selector's supplier, not the whole-check state, so it requires a supplier to
    // have been picked.
    Supplier supplier = supplierSelector.getSupplier();
    if (supplier == null) {
      MessageDialogs.showInfo(getShell(), "仕入先の指定が必要です");
      return;
    }
    AmountSheet.printSheet(getShell(), session, aggregator.getYear(), new Supplier[] {supplier}, "");
  }


  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/BuyingCount.html");
  }

}
