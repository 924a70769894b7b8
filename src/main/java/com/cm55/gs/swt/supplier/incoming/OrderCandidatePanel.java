/*
 * Panel that narrows purchase order lines by a chosen goods item and/or supplier and lets the user
 * pick one line, or pick no order. Choosing goods or a supplier calls resetCandidates, which
 * queries SuppOrderGoods with whichever ids are set and fills the grid from the candidates array
 * that all columns index by row. Picking a grid row replaces the goods and supplier with those of
 * the order. The no-order check clears the grid selection, and each of these paths dispatches an
 * OrderSelection built from the current three selection fields.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品、仕入先から発注を選択するパネル。
 * <p>
 * 選択通知OrderSelectionが発行される。選択された発注が無い場合もある。
 * </p>
 *
 */
public class OrderCandidatePanel extends BasePanel {

  private static final Log log = LogFactory.getLog(OrderCandidatePanel.class);
  
  @Bound public Button goodsButton; 
  @Bound public Button suppButton;
  @Bound public Label2 suppLabel;
  protected SupplierMenu supplierPicker;
  
  @Bound public Button noOrderCheck;
  @Bound public Grid orderGrid;

  @Bound public Goods goodsSelected;
  @Bound public Supplier supplierSelected;

  /**
   * Filled by resetCandidates; the grid columns and gridSelection index it by grid row.
   */
  protected SuppOrderGoods[]candidates;
  /**
   * Null whenever no order line is chosen, as when the no-order check is on.
   */
  protected SuppOrderGoods selectedOrder;
  
  public OrderCandidatePanel() {
    super();
    
    // 商品
    Item goodsItem = new LabeledItem(null, "商品", new ItemList(new Item[] {
     new ButtonItem("goodsButton", "", "selectGoods")}));
    
    // 仕入先
    Item suppItem = new LabeledItem(null, "仕入先", new CompositeItemBuilder(
      new ButtonItem("suppButton", "選択", "selectSupplier"),
      new LabelItem("suppLabel", ""),
      null
    ));
    
    // 未発注商品チェックボックスと発注コードリスト表
    Item gridItem = new LabeledItem(null, "発注レコード", new ColumnLayout(
      new ButtonItem2("noOrderCheck", "未発注商品", "noOrderSelect"),
      new FieldItem("orderGrid", Grid.class),
      null)); 
    
    panelItem = new FormItem(this, new ColumnLayout(new ItemList(new Item[] {goodsItem, suppItem}), gridItem, null));

  }

  @Override
  protected void initialize() {
    // The panel starts with no order selected.
    noOrderCheck.setSelection(true);
    
    // Created here rather than in the constructor because it needs the shell and session of the
    // built widgets.
    supplierPicker = new SupplierMenu(suppButton.getShell(), session);
    
    orderGrid.setColumns(new Column[] {
      dateColumn, supplierColumn, goodsColumn, quantityColumn, doneColumn   
    });
    orderGrid.setRowSelect(true);
    orderGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    afterInit();
  }
  private final void afterInit() {
    
  }
    
  public void selectGoods(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("selectGoods");
    
    GoodsPickerDialog dlg = new GoodsPickerDialog(goodsButton);
    Goods goods = dlg.execute(session);
    // Cancelling the picker leaves the goods selection and candidates unchanged.
    if (goods == null) return;
    goodsButton.setText(goods.getDisplayNameWithMaker());
    goodsSelected = goods;
    resetCandidates();
    
  }
    
  public void selectSupplier(SelectionEvent e) {
    supplierPicker.show(suppButton, SWT.DOWN, new SelectionCallback<Supplier>() {
      @Override
      public void accept(Supplier supp) {
        applySupplier(supp);
      }
    });
  }
  
  /**
   * A null supplier clears the supplier filter; either way the candidates are queried again.
   */
  public void applySupplier(Supplier supp) {
    if (supp == null) {
      suppLabel.setText("");
      supplierSelected = null;
      resetCandidates();
    } else {
      suppLabel.setText(supp.getName());
      supplierSelected = supp;
      resetCandidates();
    }    
  }
  
  public void noOrderSelect(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("noOrderSelect");
    // Clicking the check can only turn it on, and only a grid selection turns it off.
    if (!noOrderCheck.getSelection()) {
      noOrderCheck.setSelection(true);
    }
    // Row and column -1 clear the grid selection.
    orderGrid.setSelection(-1, -1);
    selectedOrder = null;
    fireSelection();
  }
  
  protected void resetCandidates() {
    if (log.isTraceEnabled()) log.trace("resetCandidates");
    
    // With no filter at all, the grid is emptied and the method returns without dispatching a
    // selection.
    if (goodsSelected == null && supplierSelected == null) {
      orderGrid.setRowCount(0);
      return;
    }
    
    SuppOrderGoods.Store store = (SuppOrderGoods.Store) session.getStore(SuppOrderGoods.class);
    // A filter that is not set is passed as a null id.
    candidates = store.findIds(
      supplierSelected != null ? supplierSelected.f_id : null,
      goodsSelected != null ? goodsSelected.f_id : null,
      false);
    
    orderGrid.setRowCount(candidates.length);
    orderGrid.redraw();
    // The grid selection and selected order are cleared before deciding what to select.
    orderGrid.setSelection(-1, -1);
    selectedOrder = null;
   
    // With exactly one candidate row 0 is selected; with zero or several, for example three, the
    // grid shows every row with none selected, no-order is checked and an OrderSelection with a
    // null order is dispatched.
    if (candidates.length == 1) {
      orderGrid.setSelection(0, 0);
    } else {
      noOrderCheck.setSelection(true);
      fireSelection();
    }
  }
   
  public void gridSelection(GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("gridSelection");
    
    int row = orderGrid.getSelectedRow();
    if (row < 0) return;
    // The grid row indexes candidates directly, so the row count set in resetCandidates must match
    // it.
    selectedOrder = candidates[row];
    noOrderCheck.setSelection(false);
    // Goods and supplier are replaced by those of the chosen order, so a later resetCandidates
    // filters by them.
    goodsSelected = selectedOrder.getGoods();
    supplierSelected = selectedOrder.getSuppOrder().getSupplier();
    
    goodsButton.setText(goodsSelected.getFullName());
    suppLabel.setText(supplierSelected.getName());
    fireSelection();
  }
  
  private void fireSelection() {
    if (log.isTraceEnabled()) log.trace("fireSelection");
    // Any of the three fields may be null; for example a supplier chosen without goods dispatches
    // null goods.
    dispatch(new OrderSelection(supplierSelected, goodsSelected, selectedOrder));
  }
  
  /**
   * Event carrying the current supplier, goods and order; its constructor is private, so only this
   * panel creates it.
   */
  static public class OrderSelection {
    public Supplier supplier;
    public Goods goods;
    public SuppOrderGoods order;
    
    private OrderSelection(Supplier supplier, Goods goods, SuppOrderGoods order) {
      this.supplier = supplier;
      this.goods = goods;
      this.order = order;
    }
    
    @Override
    public String toString() {
      return "supplier:" + supplier + ", goods:" + goods + ", order:" + order; 
    }
  }
  
  private Column dateColumn = new Column("発注日", "1111/11/11**") {
    @Override
    public String getText(int row) {      
      // Shows the trace date of the order that owns this line, converted by string concatenation.
      return ""+ candidates[row].getSuppOrder().getTrace().trc_date;
    }
  };
  
  private Column supplierColumn = new Column("仕入先", "仕入先仕入先仕入先") {
    @Override
    public String getText(int row) {      
      return ""+ candidates[row].getSuppOrder().getSupplier().getName();
    }
  };
  
  private Column goodsColumn = new Column("商品", null) {
    @Override
    public String getText(int row) {      
      return ""+ candidates[row].getGoods().getFullName();
    }
  };

  private Column quantityColumn = new Column("数量", "1234567890") {

    @Override
    public int getAlignment(int row) {
      return 2;
    }
        
    @Override
    public String getText(int row) {      
      // Shows the line's sog_quantity as text.
      return ""+ candidates[row].sog_quantity;
    }
  };
  
  private Column doneColumn = new Column("済数", "123456789") {

    @Override
    public int getAlignment(int row) {
      return 2;
    }
    
    @Override
    public String getText(int row) {      
      // Shows sog_done next to the quantity column, with the same alignment value.
      return ""+ candidates[row].sog_done;
    }
  };

}
