/*
 * Collects the goods received from one supplier into a grid and confirms them as a single incoming
 * batch. Goods come from the select panel, quick registration or a whole undelivered buying group.
 * Each item is matched against the supplier's undelivered records and appended to a
 * SupplierIncoming model, which every grid column reads row by row. All handlers use that model,
 * which exists only after setSupplier, and the selling-price column needs the price store fetched
 * in initialize. The nested dialog passes its supplier to setSupplier and returns the result of
 * commitIncoming, which saves every row, commits the session and then runs any returned
 * transaction.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.incoming.SupplierIncoming;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.Slot;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.bl.supplier.incoming.SupplierDivider.DivisionSet;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.Goods.LimitType;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.calendar.DatePicker.Range;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.swt.staff.StaffManager.StaffSelectPanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入荷情報リスト入力
 */
public class IncomingListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(IncomingListPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/IncomingList.html#New");
  }

  @Bound
  public Label2 supplierLabel;
  /**
   * Staff selector placed beside the supplier label in the header row.
   */
  private StaffSelectPanel  staffPanel = new StaffSelectPanel();

  @Bound
  public Grid incomingGrid;
  @Bound
  public Label2 statusLabel;
  private GoodsInfoButton infoButton;
  private GoodsSelectPanel selectPanel;
  @Bound
  public Button deleteButton;
  @Bound
  public Button undelivBuyingGroupButton;
  private DivisionSetPanel divisionPanel;

  private Supplier supplierSelected;

  /**
   * Holds the rows shown in the grid; it is null until setSupplier runs, and every handler and
   * column getter dereferences it.
   */
  private SupplierIncoming incomingModel;

  /**
   * Looked up in initialize; the selling-price column reads it on every repaint.
   */
  private PriceSlotDao priceBook;

  /**
   * Date captured when the panel is built, used as the effective date for the selling-price
   * lookup.
   */
  private EDate priceDate = new EDate();

  public IncomingListPanel()  {

    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    // 分割セットパネル
    addChildren(divisionPanel = new DivisionSetPanel());

    Item i0 = new LabeledItem(null, "仕入先", new LabelItem("supplierLabel",""));
    Item i1 = new LabeledItem(null, "スタッフ",staffPanel.getPanelItem());
 

    // Action row under the grid: goods info button, goods code entry, then the delete and
    // new-goods pair and the undelivered buying group button.
    Item i2 = new Layouts.CompositeItemBuilder(
      infoButton.getPanelItem(),
      selectPanel.getPanelItem(),
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[]{
          new ButtonItem("deleteButton", "行削除", "deleteRow"),
          new ButtonItem(null, "新規商品", "registerGoods")
        }),
        new ButtonItem("undelivBuyingGroupButton", "仕入済未入荷分", "undeliveredBuyingGroup"),
        null
      )
    );

    Item i3 = new LabeledItem(null, "入荷商品",
      new Layouts.ColumnLayout(null, 
        new FieldItem("incomingGrid", Grid.class),
        new ItemList(new Item[]{
          new LabelItem("statusLabel", ""),
          i2
        })
      ));

    Item i4 = divisionPanel.getPanelItem();

    // The second row splits its width 65 to 35 between the incoming goods list and the division
    // set panel.
    this.panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new ItemGroup(new Item[]{i0, i1}),
        new GridItem(new Item[]{i3, i4}, new int[]{65, 35}),
        null
      )
    );
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {

    statusLabel.setForeground(Colors.WARNING);

    // Every getter reads incomingModel.getSlot(row), so the grid's row count must track
    // incomingModel.size(); each method that changes the model calls setRowCount right after.
    incomingGrid.setColumns(new Column[]{
      // Code
      new NumberColumn("ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return incomingModel.getSlot(row).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        protected String getText(int row) {
          return incomingModel.getSlot(row).getGoodsName();
        }
      },
      // JAN
      new RightTextColumn("JAN", "123456789012345") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getGoods().getJanString();
        }
      },
      // Maker
      new Column("メーカー", "メーカーメーカーメー") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getGoods().getMakerName();
        }
      },
      // Selling price
      new RightTextColumn("レジ価(込)", "01234567890") {
        @Override protected String getText(int row) {
          Goods g = incomingModel.getSlot(row).getGoods();
          // Price is looked up again on each repaint, not stored in the slot.
          GsPrice p = priceBook.valueOfKind(g, PriceKind.Selling, priceDate).getBody();
          return p.toString();
        }
      },
      // 発注日
      new Column("発注日", "1111/11/11**") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getOrderDateString();
        }
      },
      // 納品日
      new Column("納品日", "1111/11/11**") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getDeliveryDateString();
        }
      },
      // Undeliver
      new RightTextColumn("残数", "0123456789") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getRemainingString();
        }
      },
      // Incoming
      new RightTextColumn("入荷数", "0123456789") {
        @Override protected String getText(int row) {
          return ""+incomingModel.getSlot(row).getQuantity();
        }

        @Override
        protected boolean isEditable(int row) {
          // Every row reports as editable; child rows are refused only when clicked.
          return true;
        }
        
        @Override
        public void onClick(int row) {          
          Slot aInfo = incomingModel.getSlot(row);
          // Rows in the CHILD state take their quantity from their division parent, so they are
          // refused here.
          if (aInfo.getState() == UndeliveredModel.SlotState.CHILD) {
            MessageDialogs.showInfo(getShell(), "変更できません。分割親商品の数量を変更してください。");
            return;
          }
          // The dialog starts from the goods' gds_frac_quantity, not from the slot's current
          // quantity.
          GsQuantity desired = new QuantityDialog(getShell(), "入荷数量")
            .setValue(aInfo.getGoods().gds_frac_quantity)
            .open();
          // Cancelling or entering zero leaves the slot unchanged.
          if (desired == null) return;
          if (desired.isZero()) return;
          // setQuantity returns the quantity actually stored; when it differs in significant
          // digits from the input, the user is told it was adjusted.
          GsQuantity newQty = aInfo.setQuantity(desired);
          if (!newQty.hasSameSignificant(desired)) {
            MessageDialogs.showInfo(getShell(), "数量は補正されました");
          }
          // The whole grid is repainted, then the division panel and warning label are rebuilt for
          // the selected row.
          getGrid().redraw();
          resetDivisionSetPanel();
          selectPanel.setFocus();
          updateStatusLabel();
        }
      },
      new Column("最早期限日（月）", "最早期限日（月）**") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getLimitDateString();
        }

        @Override
        protected boolean isEditable(int row) {
          Slot info = incomingModel.getSlot(row);
          // Goods without a limit type have no expiry date to edit.
          if (info.getGoods().getLimitType() == LimitType.NONE) return false;
          return true;
        }
        
        @Override
        protected void onClick(int row) {
          Slot info = incomingModel.getSlot(row);
          if (info.getGoods().getLimitType() == LimitType.NONE) return;
          // Only future dates can be chosen; null means the picker was cancelled and nothing
          // changes.
          EDate date = DatePicker.pickDate(getShell(), Range.FUTURE);
          if (date == null) return;
          info.setLimitDate(date);
          // Only this row is repainted because only this slot changed.
          invalidateRow(row);
        }
      },
      
      // State
      new Column("受入", "受入受入受入") {
        @Override protected String getText(int row) {
          return incomingModel.getSlot(row).getState().desc;
        }
      },

    });

    selectPanel.setFocus();
    // Selection is by whole row, so gridSelection and keyPressed work with row indexes only.
    incomingGrid.setRowSelect(true);

    // Handlers are bound by method name, so renaming gridSelection, goodsSelection or keyPressed
    // breaks these bindings.
    incomingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    selectPanel.addListener(GoodsSelectEvent.class, this, "goodsSelection");
    selectPanel.codeText.addListener(TextEdit.KeyInputEvent.class, this, "keyPressed");

    priceBook = (PriceSlotDao) session.getStore(PriceSlot.class);
    
    // Stays disabled until gridSelection reports a selected row.
    deleteButton.setEnabled(false);
  }

  /**
   * Offers the supplier's buying groups that still have undelivered goods as a popup menu; the
   * chosen group's goods are added as rows, and an empty list only shows a notice.
   */
  @EventHandler
  public void undeliveredBuyingGroup(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("undeliveredBuyingGroup");
    BuyingGroup[]buyingGroups = incomingModel.getBuyingGroups();

    if (log.isTraceEnabled()) for (BuyingGroup bg:buyingGroups) log.trace(" "+bg.sbp_serial);
    if (buyingGroups.length == 0) {
      MessageDialogs.showInfo(getShell(), "未入荷の仕入伝票はありません");
      selectPanel.setFocus();
      return;
    }
    // Menu entries follow the array order, so the popup index selects buyingGroups directly.
    String [] menuStrings = new Converter<BuyingGroup, String>(String.class) {  
          @Override
          public String convert(BuyingGroup e) {
            return "自社No.："+e.sbp_serial+"　　仕入先No.："+e.sbp_delivery_number+"　　納品日："+e.sbp_delivery_date;
          }
        }.toTypedArray(buyingGroups);
        
    PopupMenu popup = new PopupMenu(getShell(),menuStrings);
    popup.show(undelivBuyingGroupButton, 128, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        // A negative index means the popup closed without a choice.
        if (index < 0) {
          selectPanel.setFocus();
          return;
        }
        enterBuyingGroupUndelivered(buyingGroups[index]);
      }
    });
  }

  /**
   * Adds the group's goods to the model, resizes the grid and selects the last row, so the newest
   * entry stays in view.
   */
  private void enterBuyingGroupUndelivered(BuyingGroup buyingGroup) {
    if (log.isTraceEnabled()) log.trace("enterBuyingGroupUndelivered "+buyingGroup);
    incomingModel.addBuyingGroup(buyingGroup);
    incomingGrid.setRowCount(incomingModel.size());
    int newSelection = incomingModel.size() -1;
    incomingGrid.setSelection(newSelection, 0);
    selectPanel.setFocus();
    updateStatusLabel();
  }

  /**
   * 仕入先を設定する。
   * @param supplier 仕入先
   */
  public void setSupplier(Supplier supplier) {
    supplierLabel.setText(supplier.getName());
    this.supplierSelected = supplier;
    incomingModel = new SupplierIncoming(session, supplier);
  }

  
  @EventHandler
  public void gridSelection(GridSelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("gridSelection "+event.row);
    deleteButton.setEnabled(false);
    resetDivisionSetPanel();

    if (event.row < 0) return;
    deleteButton.setEnabled(true);

    Slot slot = incomingModel.getSlot(event.row);

    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    goodsStore.select(null, slot.getGoods());
  }

  
  /**
   * An empty warning string clears the label.
   */
  protected void updateStatusLabel() {
    statusLabel.setText(incomingModel.getWarningString());
  }
  
  /**
   * The finally block restores focus to the code field and refreshes warnings on every path,
   * including the early return when nothing is selected.
   */
  protected void resetDivisionSetPanel() {
    try {
    int row = incomingGrid.getSelectedRow();
    if (log.isTraceEnabled()) log.trace("resetDivisionSetPanel row:"+row);
    if (row < 0) {
      divisionPanel.clear();
      return;
    }
    Slot aInfo = incomingModel.getSlot(row);
    // NORMAL and CHILD rows show their division set, PARENT rows show automatic division, SUSPEND
    // rows show that processing is held.
    switch(aInfo.getState()) {
    case CHILD:
    case NORMAL:
      DivisionSet divSet = aInfo.getDivisionSet();
      divisionPanel.showDivisionSet(divSet);
      break;
    case PARENT:
      divisionPanel.setAutoDividing();
      break;
    case SUSPEND:
      divisionPanel.setProcessingHeld();
      break;
    default:assert false;
    }
    } finally {
      selectPanel.setFocus();
      updateStatusLabel();
    }
  }


  @EventHandler
  public void keyPressed(TextEdit.KeyInputEvent e) {
    // Arrow keys typed in the code field move the grid selection, so the user never leaves the
    // field. With no selection (-1) and three rows, ARROW_DOWN checks -1 < 2 and selects row 0;
    // ARROW_UP at row 0 does nothing.
    int row = incomingGrid.getSelectedRow();
    switch(e.keyEvent.keyCode) {
    case SWT.ARROW_UP:
      if (row > 0) incomingGrid.setSelection(row - 1, 0);
      break;
    case SWT.ARROW_DOWN:
      if (row < (incomingModel.size() - 1)) incomingGrid.setSelection(row + 1, 0);
      break;
    default:
    }
  }
  
  @EventHandler
  protected void goodsSelection(GoodsSelectEvent e) {
    // Existing goods are added with registered set to false.
    addGoods(e.goods, false);   
  }
  
  @EventHandler
  public void registerGoods(SelectionEvent e) {
    // A null result means the registration dialog was cancelled; new goods are added with
    // registered set to true.
    Goods goods = new QuickGoodsRegister.RegisterDialog(getShell()).open(session);
    if (goods == null) return;
    addGoods(goods, true);  
  }
  
  @EventHandler
  public void deleteRow(SelectionEvent e) {
    try {
    int row = incomingGrid.getSelectedRow();
    if (row < 0) return;

    Slot aInfo = incomingModel.getSlot(row);
    // Child rows belong to a divided parent and can only go when the parent is deleted.
    if (aInfo.getState() == UndeliveredModel.SlotState.CHILD) {
      MessageDialogs.showInfo(getShell(), "この行は削除できません。分割親商品を削除してください");
      return;
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除していいですか？");
    if (!yes) return;

    incomingModel.delete(row);
    incomingGrid.setRowCount(incomingModel.size());
    // The selection is clamped to the new last row: deleting row 4 of 5 leaves 4 rows and selects
    // min(4, 3) = 3; deleting the only row selects -1.
    incomingGrid.setSelection(Math.min(row, incomingModel.size()-1), 0);

    } finally {
      selectPanel.setFocus();
      updateStatusLabel();
    }
  }

  /**
   * Matches the goods against their undelivered records: a single record is taken as is, several
   * are offered in a choice dialog, and none, or a cancelled choice, leaves selectedUndInfo null.
   */
  protected void addGoods(Goods goods, boolean registered) {
    if (log.isTraceEnabled()) log.trace("goodsFound "+goods);

    UndeliveredInfo[] undInfos = incomingModel.getUndeliveredInfos(goods);
    if (log.isTraceEnabled()) for (UndeliveredInfo i:undInfos) log.trace("undone "+i);

    UndeliveredInfo selectedUndInfo = null;
    if (undInfos.length != 0){
      if (undInfos.length == 1) {
        selectedUndInfo = undInfos[0];
      } else {
        String[]texts = new Converter<UndeliveredInfo, String>(String.class) {
          @Override
          public String convert(UndeliveredInfo undSlot) {
            return undSlot.toString();
          }
        }.toTypedArray(undInfos);
        
        int result = new StringChoiceDialog(getShell(), "未納分", texts).showAndGetIndex();
        if (log.isTraceEnabled()) log.trace("StringSelectionDialog result "+result);
        if (result >= 0) selectedUndInfo = undInfos[result];
      }
    }

    if (log.isTraceEnabled()) log.trace("selectedUndone "+selectedUndInfo);

    GsQuantity quantity;
    if (selectedUndInfo == null) {
      // Beeps because no undelivered record was used, then asks for the quantity by hand;
      // cancelling or entering zero adds nothing.
      MessageDialogs.beep(getShell());
      Integer value = (new PriceInputDialog(getShell(), "入荷数量")).open();
      if (value == null) return;
      quantity = new GsQuantity(value);
      if (quantity.isZero()) return;
    } else {
      // The matched record supplies the remaining quantity, then the buying goods record, or the
      // order goods record when there is none, is locked; a non-null reason means the lock failed
      // and nothing is added.
      quantity = selectedUndInfo.getRemaining();
      Object reason = (selectedUndInfo.getBuyingGoods() != null? selectedUndInfo.getBuyingGoods():selectedUndInfo.getOrderGoods()).synchronize(null);
      if (reason != null) {
        MessageDialogs.showInfo(getShell(), "ロックできません\n"+reason);
        return;
      }
    }

    EDate limitDate = null;
    // The expiry date is asked only for goods with a limit type; cancelling the picker still adds
    // the row with a null date.
    if (goods.getLimitType() != LimitType.NONE) {
      limitDate = DatePicker.pickDate(getShell(), Range.FUTURE, null, "最早消費・賞味期限を入力してください");
    }
    incomingModel.addInfo(goods, registered, selectedUndInfo, quantity, limitDate);
    incomingGrid.setRowCount(incomingModel.size());
    // The new row is always appended at the end, so the last index selects it.
    incomingGrid.setSelection(incomingModel.size()-1, 0);
    selectPanel.setFocus();
    
    updateStatusLabel();
  }

  /**
   * 新規入荷ダイアログ
   */
  public static class NewIncomingEditor 
    extends BasePanel.AbstractInputDialog<IncomingListPanel, Supplier, java.lang.Boolean>
  {
    public NewIncomingEditor(Control parent) {
      super(parent, "新規入荷", new IncomingListPanel());
    }
    /**
     * Called with the dialog's input before the panel is used, which creates the model every
     * handler needs.
     */
    @Override protected void setInput(Supplier supplier) {
      panel.setSupplier(supplier);
    }
    /**
     * Null from commitIncoming means the user cancelled; true means the incoming batch was saved.
     */
    @Override protected Boolean getOutput() {
      return panel.commitIncoming();
    }
  }

  /**
   * Returns true when nothing was entered or the user agrees to throw away the entered rows.
   */
  public boolean confirmDiscard() {
    if (incomingModel.size() == 0) return true;
    boolean yes = MessageDialogs.askConfirm(getShell(), "入力したデータを捨てて終了しますか？");
    if (!yes) return false;
    return true;
  }

  /**
   * 入荷の確定。
   * @return nullは処理取消, trueは確定.
   */
  public Boolean commitIncoming() {
    // An empty batch is reported and treated as cancelled.
    if (incomingModel.size() == 0) {
      MessageDialogs.showInfo(getShell(), "登録がありません");
      return null;
    }

    // Model warnings come first, separated from the confirmation question by a blank line when
    // there are any.
    StringBuilder msg = new StringBuilder();
    msg.append(incomingModel.getWarningString());
    if (msg.length() != 0) msg.append("\n\n");
    msg.append("入荷を決定します。よろしいですか？");
    
    boolean yes = MessageDialogs.askConfirm(getShell(), msg.toString());
    if (!yes) return null;
    
    // Gets the trace store used to record the writes in saveAll.
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    
    // All rows are saved with the trace and the session committed first; only then is the returned
    // transaction, when non-null, tried against the same session.
    Transaction3 gt = incomingModel.saveAll(trace);
    session.commit(null);

    if (gt != null) {
      gt.tryExecute(session);
    }

    return true;
  }

}
