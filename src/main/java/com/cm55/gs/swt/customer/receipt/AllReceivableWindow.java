/*
 * Lists every open receivable in a grid, narrowed by a recovery-method chooser and a customer
 * filter, sorted by a radio choice, with a totals line, and can print the same rows as a table.
 * The constructor only builds the layout, while initialize creates the ReceivableList model, wires
 * the listeners and defines the columns, so no handler works before initialize has run. Every grid
 * cell and printed cell is read live from tradeModel.getSlot(row). Changing the method or the sort
 * order updates the model and then calls reset, which reloads the data, redraws the totals and
 * resizes the grid.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.gs.bl.closing.ReceivableList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.estimate.MethodChooser;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * 売掛状況パネル
 */
public class AllReceivableWindow extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(AllReceivableWindow.class);
  
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/AllReceivable.html");
  }
  
	/** 回収方法チューザ */
	private MethodChooser recoveryMethodBox;
	
	/** 売掛リストモデル */
	private ReceivableList tradeModel;
	
	/** 顧客の絞り込み */
	private CustomerTabSet filterPanel;

	/** 成約リストグリッド */
	@Bound public Grid tradeGrid;
	
	/** ソート指定 */
	@Bound public RadioGroup sortRadios;
	
	/** 合計 */
	@Bound public Label2 totalLabel;

	public AllReceivableWindow() {

	  //======================== 回収方法 ========================
	  this.addChildren(recoveryMethodBox = new MethodChooser(true, "回収方法選択"));

	  //======================== 顧客 ========================
	  addChildren(filterPanel = new CustomerTabSet());
		// Bottom area: the customer filter with the trade-detail button, then the sort radios
		// beside the totals label, then the print button.
		Item gridColumnItem = new Layouts.CompositeItemBuilder(
	    new ItemGroup(new Item[] {
	      filterPanel.getPanelItem(),
	      new ButtonItem(null, "取引詳細", "showTrade")
	    }),	  
		  new Layouts.CompositeItemBuilder(
	      new RadioOptions("sortRadios", ReceivableList.SortOrder.descriptions, "sortChange"),
	      new LabelItem("totalLabel", ""), 
	      null
		  ),
		  new ItemGroup(new Item[] {
			  new ButtonItem(null, "印刷", "print")
		  })
	  );
		
		// From top to bottom: the recovery-method chooser, the trade grid, then the bottom area
		// built above.
		panelItem = new FormItem(this,			
			new Layouts.ColumnLayout(
			  recoveryMethodBox.getPanelItem(),
				new LabeledItem(null,"", new FieldItem("tradeGrid", Grid.class)),
				new LabeledItem(null,"", gridColumnItem)
			)
		);
	}
	

	/**
	 * 初期化
	 */
	@Override
	protected void initialize() {
		
	  //======================= 成約リストモデル ======================	  
		tradeModel = new ReceivableList(session);
		// Start the chooser on the model's current selection so the two agree before the first
		// methodSelection event arrives.
		recoveryMethodBox.setValue(tradeModel.getCustomer());
		recoveryMethodBox.addListener(CategoryStateSelection.class, this, "methodSelection");
		
		//======================= グリッドのカラムを設定 ======================
		tradeGrid.setRowSelect(true);
		// Each column computes its text per row on demand from tradeModel, so the grid keeps no
		// copies of the data; its row count must track tradeModel.size(), which reset maintains.
		tradeGrid.setColumns(new GridControl.Column[] {      
			new NumberColumn("コード", "1234567890") {
				 @Override protected Number getNumber(int row) {
				   return tradeModel.getSlot(row).trade.getCustomer().cst_code;
				 }
			},
			new GridControl.Column("顧客名", null) {
				@Override protected String getText(int row) {
					return tradeModel.getSlot(row).trade.getCustomer().getName();
				}
			},
			new GridControl.Column("取引日付・時刻", "1111/11/11 11:11:11*") {
				@Override protected String getText(int row) {
				  Trace trace = tradeModel.getSlot(row).trade.getTrace();
				  // Date and time are joined by one space, the same form print uses for its 取引日時
				  // column.
				  return trace.trc_date.toString()+" "+trace.trc_time.toString();
				}
			},
      new RightTextColumn("取引額", "123456789012345") {
        @Override protected String getText(int row) {
          return tradeModel.getSlot(row).trade.ctd_sales_price.toString();
        }
      },
      new RightTextColumn("売掛分", "123456789012345") {
        @Override protected String getText(int row) {
          return tradeModel.getSlot(row).trade.getReceivableMoney().toString();
        }
        @Override protected Color getForeground(int row) {
          // Overdue slots turn red in this column and in 回収予定日; the same isOverdue test writes the
          // ＊ mark in the printed 超 column.
          if (tradeModel.getSlot(row).isOverdue()) return Colors.COLOR_RED;
          return null;
        }
      },
      
      new GridControl.Column("回収予定日", "1111/11/11*") {
        @Override protected String getText(int row) {
          EDate rd = tradeModel.getSlot(row).trade.ctd_recovery_date;
          // A trade with no recovery date shows an empty cell rather than failing on toString.
          if (rd == null) return "";
          return rd.toString();
        }
        @Override protected Color getForeground(int row) {
          if (tradeModel.getSlot(row).isOverdue()) return Colors.COLOR_RED;
          return null;
        }
      },
      new GridControl.Column("回収方法", "＊＊＊＊＊＊＊＊＊＊") {
        @Override protected String getText(int row) {
          RecoveryMethod method = tradeModel.getSlot(row).trade.getRecoveryMethod();
          // A trade with no recovery method shows (未指定), the same text print uses.
          if (method == null) return "(未指定)";
          return method.rmd_name;
        }
      },      
      new GridControl.Column("備考", null) {
        @Override protected String getText(int row) {
          String remark = tradeModel.getSlot(row).trade.ctd_credit_remarks;
          if (remark == null) return "";
          return remark;
        }
      }
		});
		
		// The radio index is taken as the SortOrder ordinal, so SortOrder.descriptions must list
		// the orders in the same order as SortOrder.values(); sortChange maps the index back the
		// same way.
		sortRadios.select(tradeModel.getSortOrder().ordinal());
		
		//======================= 選択 ======================
		tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");
		
		//======================= 行数設定 ======================
		tradeGrid.setRowCount(tradeModel.size());
		
		// The first reset does the initial load and fills the totals label.
		reset();
	}

	/**
	 * リストのリセット
	 */
	private void reset() {
		
		// The wait cursor covers only the load, and the finally block disposes of it even if
		// ensureLoaded throws.
		WaitCursor waitCursor = new WaitCursor(getShell());
		try {
			//======================= 成約リストをロード ======================
			tradeModel.ensureLoaded();
		}
		finally {
			waitCursor.dispose();
		}

		//======================= 合計の表示 ======================
		totalLabel.setAlignment(SWT.RIGHT);
		// The totals text is rebuilt on every reset, and print reuses it as the table header.
		totalLabel.setText(tradeModel.describeTotals());
		
		//======================= 行数設定 ======================
		tradeGrid.setRowCount(tradeModel.size());
		//======================= アクティブ行は無し ======================
		tradeGrid.setSelection(-1, -1);
	}
	
	/**
	 * 回収方法選択
	 */
	@EventHandler public void methodSelection(CategoryStateSelection e) {
	  if (log.isTraceEnabled()) log.trace("methodSelection "+e);
		// The chosen RecoveryMethod goes to the model, then reset reloads the rows that match it.
		tradeModel.setCustomer((RecoveryMethod)e.value);
		reset();
	}

	/**
	 * ソート順序変更
	 */
	@EventHandler public void sortChange(SelectionEvent e) {
		// Example: the second radio gives index 1, which selects SortOrder.values()[1].
		int sortNumber =  sortRadios.getSelectionIndex();
		tradeModel.setSortOrder(ReceivableList.SortOrder.values()[sortNumber]);
		reset();
	}
	
	/**
	 * グリッドの行選択
	 */
	@EventHandler public void tradeSelection(GridSelectionEvent e) {
		// A negative row means nothing is selected and is ignored.
		if (e.row < 0) return;
		CustomerTrade customerTrade = tradeModel.getSlot(e.row).trade;
		// The clicked trade's customer is announced through the session's CustomerStore, so other
		// views listening there can follow the selection.
		Customer.CustomerStore store = (Customer.CustomerStore)session.getRelated(Customer.class);
		store.select(null, customerTrade.getCustomer());
	}
	
	/**
	 * 取引詳細を表示する。
	 * @param e イベント
	 */
	@EventHandler public void showTrade(SelectionEvent e) {
	  // Only the row returned by getSelectedRow opens, even though the grid allows multi-select;
	  // with no selection nothing happens.
	  int rowNumber = tradeGrid.getSelectedRow();
	  if (rowNumber < 0) return;
	  
		new TradeDetailPanel.TradeViewWindow(getShell()).showTrade(
		  session, 
		  tradeModel.getSlot(rowNumber).trade.f_id
		);
	}
	
	/**
	 * 印刷
	 */
	@EventHandler public void print(SelectionEvent e) {
		
		// The printout rebuilds the rows from the model in its current filter and sort order
		// rather than copying them from the grid.
		Table2 table = new Table2();
		table.setTitle("売掛リスト");
		
	  // The same totals text the window shows becomes the table header.
	  table.addHeader(tradeModel.describeTotals(), 3.0F, 2);
	  
		// Nine columns; the loop below must add exactly nine cells per row in this order.
		table.setColumns(new Column[] {
			new Column("コード", 5, 2),
			new Column("顧客名", -50, 0),
			new Column("取引日時", 10, 0),
			new Column("取引額", 5, 2),
			new Column("売掛分", 5, 2),
			new Column("回収予定日", 6, 0),
			new Column("回収方法", 5, 0),
			new Column("備考", -50, 0),
			new Column("超", 2, 1)
		});
		
		// Each row repeats the grid's formatting, plus the overdue mark in the last column.
		for(int i = 0; i < tradeModel.size(); i++) {
			Row row = table.addRow();
			
			CustomerTrade customerTrade = tradeModel.getSlot(i).trade; 
			row.addCell().setObject(""+customerTrade.getCustomer().cst_code);
			row.addCell().setObject(customerTrade.getCustomer().getName());
			Trace trace = customerTrade.getTrace();
      row.addCell().setObject(trace.trc_date.toString()+" "+trace.trc_time.toString());
      row.addCell().setObject(customerTrade.ctd_sales_price.toString());
      row.addCell().setObject(customerTrade.getReceivableMoney().toString());
			
      if (customerTrade.ctd_recovery_date == null) {
        row.addCell().setObject("");
      } else {
        row.addCell().setObject(customerTrade.ctd_recovery_date.toString());
      }
      
      RecoveryMethod method = customerTrade.getRecoveryMethod();
      row.addCell().setObject(method == null ? "(未指定)" : method.rmd_name);
      String remark = customerTrade.ctd_credit_remarks;
      if (remark == null) remark = "";
      row.addCell().setObject(remark);
      // ＊ marks an overdue slot in the 超 column; otherwise the cell is left empty.
      if (tradeModel.getSlot(i).isOverdue()) row.addCell().setObject("＊");
      else row.addCell().setObject("");     
		}
		
    PrintDialogs.printTables(getShell(), "売掛リスト", new Table2[] {table});
	}
	
	/**
	 * パネルとしてのダイアログクラス。
	 */
	public static class Creator extends BasePanel.AbstractPanelDialog<AllReceivableWindow> {
	  /**
	   * Wraps a new AllReceivableWindow in a dialog titled 売掛状況.
	   */
	  public Creator(Control parent) {
      super(parent, "売掛状況", new AllReceivableWindow());
	  }
	}
}
