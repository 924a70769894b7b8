/*
 * Editor panel that shows one incoming group as a grid of incoming records, with the selected
 * record's move information below it. showRecord rebuilds the slots row model from the current
 * record, and every grid column reads its cell through slots by row index. Selecting a row fills
 * the move area and, unless skipped, passes the goods to the goods store's select. The panel can
 * also delete a row in a transaction and then dispatch ReloadEvent, print the group, or copy its
 * goods to the goods clipboard. IncomingListWindow wraps the panel in a dialog.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.bl.supplier.incoming.IncomingSlots;
import com.cm55.gs.bl.supplier.incoming.IncomingSlots.Slot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionSlot;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 
 * <p>
 * 入荷検品リスト
 * </p>
 *
 */
public class IncomingListPanel2 extends AbstractEditor<SupplierIncomingGroup> {

  private static final Logger log = LoggerFactory.getLogger(IncomingListPanel2.class);
  
  /**
   * Row model built from the current record in reset, or null when no record is shown; grid row
   * indexes map directly to its slot indexes.
   */
  IncomingSlots slots;
  
  @Bound public Label groupLabel;
  
  private GoodsInfoButton infoButton;
  
  @Bound public Grid incomingGrid;
  
  @Bound public Button deleteButton;
  
  @Bound public TextItem moveArea;
  
  @Bound public Button printButton;
  
  @Bound public Button toClipButton;
  
  /**
   * When true, selecting a grid row does not pass the goods to the goods store's select.
   */
  private boolean skipGoodsSelect;

  /**
   * When allowDelete is false no delete button item is created, and the rest of the class checks
   * deleteButton for null before touching it.
   */
  public IncomingListPanel2(boolean allowDelete) {
    super(SupplierIncomingGroup.class, false);
    addChildren(infoButton = new GoodsInfoButton());
    Item deleteItem = null;
    if (allowDelete) {
      deleteItem = new ButtonRowItem(new ButtonItem("deleteButton", "削除", "deleteSlot"));
    }
    Item listItem = new ColumnLayout(
      new SpacerItem("groupLabel", ""),  
        new CompositeItemBuilder(null, 
          new FieldItem("incomingGrid", Grid.class),
          deleteItem
          ),
        null
      );
    Item buttonsItem = new CompositeItemBuilder(infoButton.getPanelItem(), 
      null,
       new ItemGroup(new Item[] { new ButtonItem("printButton", "印刷", "print"), new ButtonItem("toClipButton", "ｸﾘｯﾌﾟヘ", "toClip") })
    );
    
    // The list with its buttons and the move information field are laid out as two grid items,
    // paired in order with the values 70 and 30.
    panelItem = new FormItem(this, new GridItem(null, 
      new Item[] {
        new ColumnLayout(null, listItem, buttonsItem),
        new LabeledItem(null, "移動情報", new FieldItem("moveArea", TextItem.class))        
      }, new int[] {70, 30}));
  }

  /**
   * Returns this so it can be chained after construction, as IncomingListWindow does.
   */
  public IncomingListPanel2 setSkipGoodsSelect(boolean b) {
    skipGoodsSelect = b;
    return this;
  }

  @Override
  protected void initialize() {
    
    // Whole-row selection; gridSelection only reads the selected row, never the column.
    incomingGrid.setRowSelect(true);

    // 一覧カラム設定
    incomingGrid.setColumns(new Column[] {
         new TextColumn("簡易", "簡易簡易") {
          @Override
          protected String getText(int row) {
            // Marks records registered with the simple flag with a circle and leaves the others
            // blank.
            return slots.getSlot(row).incoming.sin_simple_register ? "○" :  "";
          }
        },
        
        new Column("仕入先", "仕入先仕入先仕入先") {
          @Override
          protected String getText(int row) {
            return slots.getSlot(row).getSupplier().getName();
          }
        },
            
        new NumberColumn("コード", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return slots.getSlot(row).getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          @Override
          protected String getText(int row) {
            return slots.getSlot(row).incoming.getGoodsDisplayName();
          }
        },
        new Column("JAN", "1234567890123456") {          
          @Override
          protected String getText(int row) {
            return slots.getSlot(row).getGoods().getJanString();
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {          
          @Override
          protected String getText(int row) {
            return slots.getSlot(row).getGoods().getMakerName();
          }
        },
        new RightTextColumn("個数", "01234567890") {
          @Override
          protected String getText(int row) {            
            // Shows sin_quantity through toString, so the grid shows the value as stored.
            return slots.getSlot(row).incoming.sin_quantity.toString();
          }
        },
        new EarliestLimitColumn(this, "期限", "1111/11/11**"),
        
        new Column("入荷タイプ", "タイプ＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return slots.getSlot(row).incoming.getType().desc;
          }          
        },
    });
    
    // Selection events are routed by method name to gridSelection.
    incomingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    
    // The move area only displays the division info of the selected row and is never edited.
    moveArea.setEnabled(false);
    moveArea.setEditable(false);
    
    if (deleteButton != null) {
      deleteButton.setEnabled(false);
    }
  }

  @Override
  protected void showRecord() {
    // Shows a record by rebuilding the whole panel state from the current record.
    reset();
  }
  
  protected void reset() {
    moveArea.setText("");
    // With no record, slots is cleared and the grid is emptied, so no column callback can reach
    // the null slots.
    if (record == null) {
      slots = null;
      
      groupLabel.setText("");
      printButton.setEnabled(false);
      toClipButton.setEnabled(false);      
      incomingGrid.setRowCount(0);
      if (deleteButton != null) deleteButton.setEnabled(false);
      return;
    }

    // Slots must be rebuilt before setRowCount below, because the columns read their cells from it
    // by row.
    slots = new IncomingSlots(record);
    printButton.setEnabled(true);
    toClipButton.setEnabled(true);    
    Supplier supplier = record.getSupplier();
    String suppName;
    // A group with no supplier is labelled with a fixed placeholder instead of a name; the label
    // also gets the trace description.
    if (supplier == null) suppName = "仕入先指定なし";
    else suppName = supplier.getName();
    groupLabel.setText(suppName +"　　"+ record.getTrace().describe());
    // Delete stays disabled until gridSelection sees a selected row.
    if (deleteButton != null) {
      deleteButton.setEnabled(false);
    }
    
    incomingGrid.setRowCount(slots.size());
    // The first row is selected only when there is at least one slot.
    if (slots.size() > 0) {
      incomingGrid.setSelection(0, 0);
    }    
  }
  
  @EventHandler
  public void gridSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so delete is disabled and the move area is
    // cleared.
    int row = incomingGrid.getSelectedRow();
    
    if (deleteButton != null) {
      deleteButton.setEnabled(row >= 0);
    }
    
    if (row < 0) {
      moveArea.setText("");
      return;
    }
    
    Slot slot = slots.getSlot(row); 
    if (log.isTraceEnabled()) log.trace(slot.toDebugString());
    SupplierIncoming rec = slot.incoming;
    // Shows the division info of the selected record in the move area.
    moveArea.setText(rec.getDivInfo().toString());
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    if (skipGoodsSelect) return;
    // Tells the goods store to select the goods of this row by its sin_goods_id.
    goodsStore.select(null, rec.sin_goods_id);
  }
  
  @EventHandler
  public void deleteSlot(SelectionEvent e) {
    // Deletion runs in this order: lock the slot's access key, refuse on a delete error, confirm
    // with the warning or a default message, then delete in a transaction, commit, refresh the row
    // count and dispatch ReloadEvent.
    int row = incomingGrid.getSelectedRow();
    if (row < 0) return;
    
    Slot slot = slots.getSlot(row);
    // If the record lock cannot be taken, deletion stops before any message is shown.
    if (!AccessChecker.lockRecordIds(getShell(), session, slot.getAccessKey())) return;

    // A delete error blocks deletion outright, while a warning only asks for confirmation.
    String mes = slots.getSlot(row).getDeleteError();
    if (mes != null) {
      MessageDialogs.showError(getShell(), mes);
      return;
    }
    
    mes = slots.getSlot(row).getDeleteWarning();
    if (mes != null) {
      boolean r = MessageDialogs.askConfirm(getShell(), mes + "\nよろしいですか？");
      if (!r) return;
    } else {
      boolean r = MessageDialogs.askConfirm(getShell(), "この入荷を削除します");
      if (!r) return;
    }
    
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    Transaction3 trx = new Transaction3();
    // The deletion work goes through the transaction, using the write trace chosen for this
    // session.
    slots.delete(row, trx, trace);
    
    // The transaction is executed before the session commit, and the grid row count is then read
    // again from slots.size().
    trx.tryExecute(session);
    session.commit(null);
    
    incomingGrid.setRowCount(slots.size());
    // Lets listeners know the group's data has changed and should be reloaded.
    dispatch(new ReloadEvent());
  }
  
  @EventHandler
  public void print(SelectionEvent e) {
    
    Store<SupplierIncoming> incomingStore = session.getStore(SupplierIncoming.class);
    // Print reads the group's records again from the database by group id, rather than using the
    // slots shown in the grid.
    SupplierIncoming[]recs = incomingStore.getRecordsBySql((ProgressInfo)null, "select f_id from gs_supp_incoming where sin_group_id=" + record.f_id);    
    
    Table2 table = new Table2();    
    StringBuilder sb = new StringBuilder();
    {
      Supplier supplier = record.getSupplier();
      // The title gets the supplier name as a prefix only when the group has a supplier.
      if (supplier != null) sb.append(supplier.getName() + "：");      
    }
    sb.append("入荷検品");
    table.setTitle(sb.toString());
    // The printed table has a single column, so each line is one text cell.
    table.setColumns(
      new com.cm55.gs.print.Column[] {
        new com.cm55.gs.print.Column("入荷検品", -100, 0),
      }
    );
        
    // Each record adds one heading row (type, code, name, maker, JAN), then one indented row for
    // each of its division slots.
    for (SupplierIncoming rec: recs) {
      Goods goods= rec.getGoods();
      
      Row row = table.addRow();
      row.addCell().setObject(rec.getType().desc + " " + goods.gds_code + "　" + rec.getGoodsDisplayName() + "　" + goods.getMakerName() + "　" + goods.getJanString());
      
      DivisionInfo divInfo = rec.getDivInfo();
      for (DivisionSlot slot: divInfo.getSlots()) {          
        row = table.addRow();
        row.addCell().setObject("　　" + slot.toString());
      }
    }
    
    PrintDialogs.printTables(getShell(), "入荷検品リスト", new Table2[] { table });
  }
  
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Does nothing when no group is shown.
    if (record == null) return;    
    // Collects the goods id of every incoming record in the group and adds them all to the goods
    // clipboard.
    Long[]goodsIds = session.queryArray(Long.class, "select sin_goods_id from gs_supp_incoming where sin_group_id=" + record.f_id);
    GoodsClipboard.getInstance().addRecords(session, goodsIds);
  }
  
  /**
   * Carries no data; it only signals that the list changed through a deletion.
   */
  static public class ReloadEvent {
  
  }
  
  /**
   * Dialog that shows an IncomingListPanel2 under a fixed title; allowDelete decides whether the
   * panel has a delete button.
   */
  static public class IncomingListWindow extends AbstractEditor.EditorDialog<SupplierIncomingGroup> {

    public IncomingListWindow(Control parent, boolean allowDelete) {
      super(parent, "入荷検品リスト", new IncomingListPanel2(allowDelete));
    }
    
    /**
     * Passes the flag on to the wrapped panel and returns the window for chaining.
     */
    public IncomingListWindow setSkipGoodsSelect(boolean b) {
      ((IncomingListPanel2)panel).setSkipGoodsSelect(b);
      return this;
    }
    
  }
 
}
