/*
 * Lists purchase groups for one supplier over a chosen year or month, shows their total, prints
 * them and opens a detail dialog for the selected group. All state lives in buyingData, which
 * holds the filter (supplier, year, month, monthly flag) and the loaded groups. The grid columns,
 * the print handler and the show handler all read rows from it by index. Each filter handler first
 * updates buyingData and then calls reset, which reloads under a progress dialog, resizes the
 * grid, selects the last row and refreshes the total label. initialize must build buyingData
 * before the first reset, because the column callbacks and every handler depend on it.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.bl.supplier.BuyingData;
import com.cm55.gs.bl.supplier.BuyingTotal;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.YearMonthSelector;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入集計
 */
public class BuyingCountWindow extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(BuyingCountWindow.class);
  
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/BuyingCount.html");
  }

  private SupplierSelectPanel supplierPanel;
  
  /**
   * These names match the item names declared in the constructor's layout ("yearMonthRadio",
   * "buyingGrid", "totalLabel", "showButton").
   */
  @Bound public RadioGroup yearMonthRadio;
  private YearMonthSelector yearMonthSelector;  
  @Bound public Grid buyingGrid;
  @Bound public Label2 totalLabel;
  @Bound public Button showButton;
  
  /**
   * Created in initialize and shared by the grid columns, print, reset and every event handler.
   */
  private BuyingData buyingData;

  public BuyingCountWindow() {
    addChildren(yearMonthSelector = new YearMonthSelector());
    addChildren(supplierPanel = new SupplierSelectPanel());
  
    Item supplierItem = new LabeledItem(null, "仕入先", supplierPanel.getPanelItem());  
    // Radio index 0 is the yearly total (年集計) and index 1 is the monthly total (月集計);
    // yearMonthChanged maps this index onto buyingData.setMonthly.
    Item yearMonthItem = new LabeledItem(null, "計上日年月",
      new Layouts.CompositeItemBuilder(
          new RadioOptions("yearMonthRadio", new String[] {"年集計", "月集計"}, "yearMonthChanged"),
          yearMonthSelector.getPanelItem(), null));
    Item controlItem = new Layouts.CompositeItemBuilder(null, supplierItem, yearMonthItem);
    
    Item totalItem = new Layouts.CompositeItemBuilder(null, new LabelItem("totalLabel", ""), new ButtonItem(null, "印刷", "print"));

    // Stacks three parts top to bottom: the supplier and period controls, the history grid with
    // its show button, and the total label with the print button; string arguments such as "print"
    // and "showBuying" name the handler methods below.
    panelItem = new FormItem(this,new Layouts.ColumnLayout(
      controlItem,
      new LabeledItem(null, "仕入履歴", new Layouts.ColumnLayout(null,
        new FieldItem("buyingGrid", Grid.class),
        new ActionItem(new ButtonItem("showButton", "仕入表示", "showBuying")))),
      totalItem));
  }

  /**
   * Builds one Table2 row per loaded group, in grid order, with the same columns as the grid, then
   * adds the totals as a footer and hands the table to the print dialog.
   */
  @EventHandler public void print(SelectionEvent e) {
    // Shows an error when no groups are loaded, so an empty table is never printed.
    if (buyingData.groupCount() == 0) {
      MessageDialogs.showError(getShell(), "印刷対象がありません");
      return;
    }
    Table2 table = new Table2();
    table.setTitle("仕入集計");
    table.setColumns(new com.cm55.gs.print.Column[] {
      new com.cm55.gs.print.Column("計上日", 4,0),
      new com.cm55.gs.print.Column("仕入先", -45,0),
      new com.cm55.gs.print.Column("納品日", 4,0),
      new com.cm55.gs.print.Column("納品番号", 3,0),
      new com.cm55.gs.print.Column("仕入番号", 3,0),
      new com.cm55.gs.print.Column("仕入処理日", 4,0),
      new com.cm55.gs.print.Column("仕入スタッフ", -20,0),
      new com.cm55.gs.print.Column("総額", 5,2),
      new com.cm55.gs.print.Column("うち経費", 4,2),
      new com.cm55.gs.print.Column("値引", 4,2),
      new com.cm55.gs.print.Column("備考", -35,0),
      new com.cm55.gs.print.Column("被請求", 2,1)
    });
    for (int i = 0; i < buyingData.groupCount(); i++) {
      BuyingGroup group = buyingData.getGroup(i);
      Row row = table.addRow();
      row.addCell().setObject(group.sbp_charged_date.toString());
      row.addCell().setObject(group.getSupplier().getName());
      row.addCell().setObject(group.sbp_delivery_date.toString());
      row.addCell().setObject(group.sbp_delivery_number);
      row.addCell().setObject("" + group.sbp_serial);
      row.addCell().setObject(group.getTrace().trc_date.toString());
      row.addCell().setObject(group.getTrace().getPerson().psn_name);
      
      // Reverse groups print with the sign flipped, matching the grid: a reverse group with a
      // total of 1200 prints as "-1200", and its expense is negated the same way.
      if (group.isReverse()) {
        row.addCell().setObject("" + (-group.sbp_total_price.toInteger().intValue()));
        row.addCell().setObject(group.sbp_biz_expense.negate().toString());
      } else {
        row.addCell().setObject("" + group.sbp_total_price.toInteger());
        row.addCell().setObject(group.sbp_biz_expense.toString());
      }      
      if (group.getDeduction() == null)  {
        row.addCell().setObject("");
      } else {
        // The grid shows the raw deduction in the negative colour; print has no colour, so the
        // value is negated to carry the sign instead.
        row.addCell().setObject(group.getDeduction().sdd_deduction.negate().toString());
      }
      if (group.sbp_remarks == null) {
        row.addCell().setObject("");
      } else {
        row.addCell().setObject(StringUtil.singleLine(group.sbp_remarks));
      }
      // Cash purchases show "(現金)" in place of the debt-completion description, as the grid column
      // does.
      if (group.sbp_cash_purchase) row.addCell().setObject("(現金)");
      else row.addCell().setObject(group.getDebtCompleted().desc);      
    }
    table.addFooter(buyingData.getTotals().toString(), 3.0F, 2);
    PrintDialogs.printTables(getShell(), "仕入集計", new Table2[] {table});
  }

  /**
   * Order matters: buyingData is created with today's year and month and monthly mode before the
   * columns are set and before reset loads data; radio index 1 is selected so the radio agrees
   * with setMonthly(true).
   */
  @Override protected void initialize() {    
    EDate today = new EDate();
    
    // Year and month changes from the selector arrive at yearMonthSelection.
    yearMonthSelector.addListener(YearMonthSelector.YearMonthEvent.class, this, "yearMonthSelection");
    
    yearMonthRadio.select(1);
    
    buyingData = new BuyingData(session);
    buyingData.setYear(today.getYear());
    buyingData.setMonth(today.getMonth());    
    buyingData.setMonthly(true);
    
    supplierPanel.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierChanged");
    
    // Each column pulls its value from buyingData by row index when the grid asks for it; the
    // number of rows comes only from setRowCount in reset.
    buyingGrid.setColumns(new Column[] {
      new Column("計上日", "1111/11/11**") {
        @Override protected String getText(int row) {
          return buyingData.getGroup(row).sbp_charged_date.toString();
        }
      },
      new Column("仕入先", "仕入先仕入先仕入先") {
        @Override protected String getText(int row) {
          return buyingData.getGroup(row).getSupplier().getName();
        }
      },
      new Column("納品日", "1111/11/11****") {
        @Override protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return "";
          return "" + buyingGroup.sbp_delivery_date;
        }
      },
      new RightTextColumn("納品番号", "01234567890123") {
        @Override protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return "";
          return buyingGroup.sbp_delivery_number;
        }
      },
      new RightTextColumn("仕入番号", "01234567890") {
        @Override protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.sbp_serial;
        }
      },
      new Column("仕入処理日", "1111/11/11**") {
        @Override protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.getTrace().trc_date.toString();
        }
      },
      new Column("仕入スタッフ", "仕入スタッフ＊＊") {
        @Override protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.getTrace().getPerson().psn_name;
        }
      },
      new LongColumn("総額", "012345678901") {
        @Override
        protected Color getForeground(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return null;          
          if (buyingGroup.isReverse()) return Colors.NEGATIVE;
          return null;
        }
        // A null group yields 0.
        @Override
        protected Number getNumber(int row) {
          BuyingGroup buyingGroup = groupAt(row);         
          if (buyingGroup == null) return 0;
          int price = buyingGroup.sbp_total_price.toInteger();
          if (buyingGroup.isReverse()) {
            price = -price;
          }
          return price;
        }
      },
      new RightTextColumn("うち経費", "012345678901") {
        @Override
        protected Color getForeground(int row) {
          BuyingGroup buyingGroup = groupAt(row);
          if (buyingGroup == null) return null;          
          if (buyingGroup.isReverse()) return Colors.NEGATIVE;
          return null;
        }
        @Override
        protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);          
          // A null group shows GsPrice.ZERO; otherwise the expense is negated for reverse groups,
          // as in the total column.
          if (buyingGroup == null) return GsPrice.ZERO.toString();          
          GsMoney price = buyingGroup.sbp_biz_expense;
          if (buyingGroup.isReverse()) {
            price = price.negate();
          }
          return price.toString();
        }
      },
      new RightTextColumn("値引", "012345678901") {
        // Always drawn in the negative colour; a group without a deduction shows an empty cell.
        @Override
        protected Color getForeground(int row) {
          return Colors.NEGATIVE;
        }
        @Override
        protected String getText(int row) {
          BuyingGroup buyingGroup = groupAt(row);          
          if (buyingGroup == null) return GsPrice.ZERO.toString();          
          SupplierDeduction deduction = buyingGroup.getDeduction();
          if (deduction == null) return "";
          return deduction.sdd_deduction.toString();
        }
      },
      new Column("備考", null) {
        @Override protected String getText(int row) {
          BuyingGroup bg = groupAt(row);
          if (bg == null) return "";
          if (bg.sbp_remarks != null) return StringUtil.singleLine(bg.sbp_remarks);
          return "";
        }
      },
      new TextColumn("被請求", "○○○○") {
        @Override
        protected String getText(int row) {
          BuyingGroup bg = groupAt(row);
          if (bg.sbp_cash_purchase) return "(現金)";
          return bg.getDebtCompleted().desc;
        }        
      }
    });
    // The show button is enabled only while a row is selected (row >= 0).
    buyingGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    buyingGrid.setRowSelect(true);
    
    totalLabel.setAlignment(SWT.RIGHT);
    
    // Stays disabled until gridSelection reports a selected row.
    showButton.setEnabled(false);
    
    // Performs the first load, using today's month and no supplier set yet.
    reset();    
  }
  
  private final void noOp() {}
  
  /**
   * Stores the supplier in the filter and reloads.
   */
  @EventHandler public void supplierChanged(SupplierSelectPanel.SelectedSupplierHolder e) {
    buyingData.setSupplier(e.supplier);
    reset();    
  }
  
  /**
   * Index 1 means monthly and any other index means yearly.
   */
  @EventHandler public void yearMonthChanged(SelectionEvent e) {
    buyingData.setMonthly(yearMonthRadio.getSelectionIndex() == 1);
    reset();
  }
      
  /**
   * A YearChangeEvent sets the year; any other event is cast to MonthChangeEvent, so a different
   * YearMonthEvent subtype would fail that cast.
   */
  @EventHandler public void yearMonthSelection(YearMonthSelector.YearMonthEvent e) {
    if (e instanceof YearMonthSelector.YearChangeEvent) {
      buyingData.setYear(((YearMonthSelector.YearChangeEvent)e).year);
    } else {
      buyingData.setMonth(((YearMonthSelector.MonthChangeEvent)e).month);
    }
    reset();
  }
    
  @EventHandler public void gridSelection(GridEvents.GridSelectionEvent e) {
    showButton.setEnabled(e.row >= 0);
  }
  
  
  /**
   * 仕入先やデータ範囲が変更したときの再取得
   */
  protected void reset() {
    // Sets the row count to zero before loading, so the grid asks for no rows while buyingData is
    // being reloaded.
    buyingGrid.setRowCount(0);
    int count;
    // The load runs inside a progress dialog and receives its ProgressInfo; the lines below read
    // the loaded result.
    new ProgressDialog(getShell(), "仕入データ取得").run(new Invoker.Callback<Object>() {
      @Override public Object execute(ProgressInfo info) {
        buyingData.load(info);
        return null;
      }      
    });
    
    count = buyingData.groupCount();
    buyingGrid.setRowCount(count);
    buyingGrid.redraw();
    // Selects the last group: with 5 groups it selects row 4, column 0.
    buyingGrid.setSelection(count - 1, 0);
    
    BuyingTotal total = buyingData.getTotals();
    totalLabel.setText(total.toString());
  }
  
  /**
   * Opens the goods view dialog for the selected group, wrapped as an ExistingBuyingGroup; it does
   * nothing when no row is selected.
   */
  @EventHandler public void showBuying(SelectionEvent e) {
    int row = buyingGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGroup buyingGroup = buyingData.getGroup(row);
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup));
  }
    
  private BuyingGroup groupAt(int row) {
    return buyingData.getGroup(row);
  }
   
  /**
   * Wraps a new BuyingCountWindow in a dialog titled 仕入集計, attached to the given parent control.
   */
  static public class BuyingCountOpener extends AbstractPanelDialog<BuyingCountWindow> {
    public BuyingCountOpener(Control parentControl) {
      super(parentControl, "仕入集計", new BuyingCountWindow());
    }
  }
}
