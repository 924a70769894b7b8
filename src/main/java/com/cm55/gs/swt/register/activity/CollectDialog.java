/*
 * Records a collection of the current terminal's register balances and then clears those balances.
 * loadData reads every RegisterBalance for the terminal and makes one unsaved RegisterCollectSlot
 * per balance, with both the calculated and the collected amount set to the balance. The grid's
 * four columns read these slots by row, and only the collected amount can be edited, through
 * AmountEditor. On confirmation, ok runs saveCollection inside the session's entity-cache
 * transaction. That inserts a RegisterCollection tied to a write trace, inserts every slot
 * pointing to it, and deletes the terminal's balances. close does nothing here, and CollectWindow
 * overrides it to store the result and close its shell.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.register.RegisterCollection;
import com.cm55.gs.db.register.RegisterCollectSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class CollectDialog extends BasePanel {

  private final static Log log = LogFactory.getLog(CollectDialog.class);

  /**
   * The grid's column getters and its editor index straight into slots by row.
   */
  @Bound public GridEvents collectGrid;

  protected RegisterBalance[] balances;
  /**
   * slots runs parallel to balances: slots[i] is built from balances[i], and its length is the
   * grid's row count.
   */
  protected RegisterCollectSlot[] slots;

  public CollectDialog() {

    Item collectItem = new LabeledItem(null, "回収操作", new FieldItem("collectGrid", GridEvents.class));

    Item buttonsItem = new ActionItem(
      new ItemGroup(new Item[] {
        new ButtonItem(null, "ＯＫ", "ok"),
        new ButtonItem(null, "キャンセル", "cancel"),
      })
    );

    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(null,
        collectItem,
        buttonsItem
      )
    );

  }

  @Override
  protected void initialize() {
    loadData();
  }

  private final void loadData() {
    Terminal terminal = Terminal.getCurrent();
    RegisterBalance.RegisterBalanceDao balStore = (RegisterBalance.RegisterBalanceDao) session.getRelated(RegisterBalance.class);
    // An empty result gives an empty grid, and confirming then still records a collection with no
    // slots.
    balances = balStore.findByTerminal(terminal.f_id);
    RegisterCollectSlot.RegisterCollectSlotStore slotStore = (RegisterCollectSlot.RegisterCollectSlotStore) session.getRelated(RegisterCollectSlot.class);
    slots = new RegisterCollectSlot[balances.length];
    for (int i = 0 ; i < balances.length; i++) {
      RegisterBalance balance = balances[i];
      RegisterCollectSlot slot = slotStore.newRecord();
      // Example: a balance of 5000 gives a calculated and collected amount of 5000 each, so the
      // difference column starts at 0.
      slot.rcs_method_id = balance.rgb_pay_method_id;
      slot.rcs_calculated = balance.rgb_balance;
      slot.rcs_collected = balance.rgb_balance;
      slots[i] = slot;
    }
    // The column fields are instance initializers, so they already exist when initialize calls
    // this.
    collectGrid.setColumns(new GridControl.Column[] {itemColumn, calculatedColumn, collectColumn, diffColumn});
    collectGrid.setRowCount(slots.length);
  }

  @EventHandler public void ok(SelectionEvent e) {
    // The user is told that the collection will be recorded and all amounts held by the register
    // cleared; answering no leaves everything unchanged.
    boolean yes = MessageDialogs.askConfirm(collectGrid.getShell(), "回収を記録し、レジの保持する金額をすべてクリアします\nよろしいですか？");
    if (!yes) return;
    
    Transaction savePt = session.setSavePoint();
    try {
      // The collection is saved and committed before close(true) runs, so the window closes only
      // if saveCollection and commit did not throw.
      saveCollection();
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    close(true);
  }

  protected void saveCollection() {
    // The trace's f_id is stored on the collection, tying the record to whoever made it.
    Trace trace = TraceFactory.getWriteTraceStore(collectGrid.getControl(), session);
    RegisterCollection.RegisterCollectionStore collStore = (RegisterCollection.RegisterCollectionStore) session.getRelated(RegisterCollection.class);
    RegisterCollection coll = collStore.newRecord();
    coll.rcl_trace_id = trace.f_id;
    // The header is inserted before the slots because each slot copies its f_id into
    // rcs_collection_id.
    coll.insert(null);

    for (RegisterCollectSlot slot: slots) {
      slot.rcs_collection_id = coll.f_id;
      slot.insert(null);
    }

    RegisterBalance.RegisterBalanceDao balStore = (RegisterBalance.RegisterBalanceDao) session.getRelated(RegisterBalance.class);
    Terminal terminal = Terminal.getCurrent();
    // The balances are deleted in the same transaction as the inserts.
    balStore.deleteByTerminal(terminal.f_id);

  }

  @EventHandler public void cancel(SelectionEvent e) {
    close(false);
  }

  /**
   * A hook that does nothing here; CollectWindow overrides it to close the dialog.
   */
  protected void close(boolean value) {
  }

  protected GridControl.Column itemColumn = new GridControl.Column("金種", "＊＊＊＊＊＊＊＊") {
    @Override public String getText(int row) {
      // Shows the payment method's name for the slot, and the column cannot be selected.
      return slots[row].getMethod().cpm_name;
    }
    @Override public boolean isSelectable() {
      return false;
    }
  };

  protected GridControl.Column  calculatedColumn = new GridControl.Column("集計値", "0123456789012") {
    @Override public String getText(int row) {
      return slots[row].rcs_calculated.toString();
    }
    @Override public int getAlignment(int row) {
      return 2;
    }
    @Override public boolean isSelectable() {
      return false;
    }
  };

  protected GridControl.Column collectColumn = new GridControl.Column("回収値", "0123456789012") {
    @Override public String getText(int row) {
      return slots[row].rcs_collected.toString();
    }
    @Override public int getAlignment(int row) {
      return 2;
    }
    // A new editor is made for each edit, and it reads and writes the row's rcs_collected.
    @Override public CellEditor createEditor(int row) {
      return new AmountEditor() {
        @Override protected int getAmount(int row) {
          // The money value is edited as an int and stored back as a new GsMoney.
          return slots[row].rcs_collected.toInteger();
        }
        @Override protected void setAmount(int row, int price) {
          slots[row].rcs_collected = new GsMoney(price);
        }
      };
    }
    @Override protected boolean isEditable(int row) {
      return true;
    }
  };

  protected GridControl.Column diffColumn = new GridControl.Column("差異", "0123456789012") {
    @Override public String getText(int row) {
      // Collected minus calculated; for example, calculated 5000 and collected 4800 shows -200.
      return slots[row].rcs_collected.subtract(slots[row].rcs_calculated).toString();
    }
    @Override public int getAlignment(int row) {
      return 2;
    }
    @Override public boolean isSelectable() {
      return false;
    }
  };

  /**
   * Subclasses give only the get and set for the amount; the class handles loading the field and
   * writing it back.
   */
  public abstract class AmountEditor extends CustomTextEditor {

    protected AmountEditor() {
      super(IntegerField.class, null);
    }

    protected abstract int getAmount(int row);
    protected abstract void setAmount(int row, int price);

    @Override public void startEditing(int row, int col)  {
      IntegerField textEdit = (IntegerField) customText;
      // The field is loaded with the stored amount before the base class starts editing.
      textEdit.setInt(getAmount(row));
      super.startEditing(row, col);
    }

    @Override public boolean tryCommit() {
      // An unchanged field writes nothing, so the stored GsMoney is kept as it was.
      if (!isModified()) return true;
      IntegerField textEdit = (IntegerField) customText;
      setAmount(editingRow, textEdit.getInt());
      // The row is repainted so the difference column reflects the new collected amount.
      grid.invalidateRow(editingRow);
      return true;
    }

  }

  public static class CollectWindow extends BaseDialog {

    /**
     * An anonymous subclass routes the panel's close into this window, recording whether OK was
     * pressed.
     */
    protected CollectDialog collectPanel = new CollectDialog() {
      @Override
      protected void close(boolean value) {
        CollectWindow.this.confirmed = value;
        CollectWindow.this.close();        
      }
    };
    
    /**
     * False unless the panel closes through ok.
     */
    protected boolean confirmed;
    
    public CollectWindow(Control parentControl) {
      super(parentControl, "レジ回収", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyMarginLayout(
        contentArea, 
        this, 
        new MenuBarLayout(
          new Layouts.ColumnLayout(null, collectPanel.getPanelItem(), null)
        )
      );      
    }

    public boolean showModal(Session session) {
      // The panel is initialized with the session and shell before the saved window bounds are
      // restored, and the returned value is whatever close last set.
      collectPanel.init(session, getShell());
      restoreBounds(session);
      return confirmed;
    } 
   
    public void close(SelectionEvent e) {
      close();
    }
    
  }
  
}
