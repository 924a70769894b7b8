/*
 * Collects kind, payment method and amount for one cash-register deposit or withdrawal of a given
 * type and writes it as a RegisterActivity row. The constructor lays out the three fields,
 * initialize fills both combos from the session's stores, and createRecord turns the current
 * selections into an inserted record or returns null. The nested ActivityDialog wraps the panel
 * with OK and Cancel buttons and hands the created record back to its caller through showModal.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentMethodStore;
import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.register.RegisterActKind;
import com.cm55.gs.db.register.RegisterActKind.RegisterActKindDao;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.register.RegisterActivity.RegisterActivityStore;
import com.cm55.gs.db.register.RegisterType;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.FontHelper;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ComboWrapper;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
* 現金入出金記録の編集
*/
public class ActivityEditPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(ActivityEditPanel.class);

  protected RegisterType registerType;

  @Bound
  public Group groupBox;

  @Bound
  public ComboWrapper kindCombo;

  @Bound
  public ComboWrapper methodCombo;

  @Bound
  public IntegerField amountText;

  /**
   * Same order as the kind combo's items, so a combo selection index is used directly as an index
   * into this array.
   */
  protected RegisterActKind[]kinds;
  
  /**
   * Same order as the method combo's items, indexed by the method combo's selection index.
   */
  protected PaymentMethod[]methods;
  
  /**
   * Index in methods of the entry whose system is CASH, picked as the default. If several qualify
   * the last one wins, and if none does it keeps the int default 0.
   */
  protected int cashMethodIndex;
  
  /**
   * Only builds the layout description here; the bound widgets are not usable until initialize
   * runs.
   */
  public ActivityEditPanel(RegisterType t) {
    registerType = t;
    Item kindItem = new LabeledItem(
        null,
        "種別", 
        new FieldItem("kindCombo", ComboWrapper.class));
    
    Item methodItem = new LabeledItem(
        null, 
        "金種",
        new FieldItem("methodCombo", ComboWrapper.class));

    Item amountItem = new LabeledItem(
        null,
        "金額", 
        new FieldItem("amountText", IntegerField.class));

    // The FieldItem names must match the @Bound field names above so the form can inject the
    // created widgets.
    this.panelItem = new FormItem(this, new ItemList(new Item[] {kindItem, methodItem, amountItem}));
  }
  
  
  @Override
  protected void initialize() {
    // Only kinds belonging to this panel's register type are offered, so a deposit dialog never
    // lists withdrawal kinds.
    RegisterActKindDao kindStore = (RegisterActKindDao)session.getRelated(RegisterActKind.class);
    kinds = kindStore.listByType(registerType);
    ArrayList<String> names = new ArrayList<>();
    for (RegisterActKind kind:kinds) names.add(kind.rak_name);
    kindCombo.setItems(names.toArray(new String[names.size()]));
    

    PaymentMethodStore methodStore = (PaymentMethodStore)session.getRelated(PaymentMethod.class);
    methods = methodStore.listAll();
    ArrayList<String> methodNames = new ArrayList<>();
    for (int i = 0; i < methods.length; i++) {
      PaymentMethod method = methods[i];
      // Records the cash method's position while building the names, so the default needs no
      // second pass.
      if (method.isSystem(PaymentSystem.CASH)) {
        cashMethodIndex = i;
      }
      methodNames.add(method.cpm_name);
    }
    methodCombo.setItems(methodNames.toArray(new String[methodNames.size()]));
    // Runs after setItems, because selecting an index before the combo has items would select
    // nothing.
    selectDefaultMethod();
  }
  
  private final void selectDefaultMethod() {
    methodCombo.select(cashMethodIndex);
  }
  
  /**
  * 記録を追加する。
  * @return 追加した記録。入力が不足している場合はnull
  */
  public RegisterActivity createRecord() {
    // Only a zero amount is rejected here; negative values pass through to the record.
    if (amountText.getInt() == 0) return null;
    int kindIndex = kindCombo.getSelectionIndex();
    if (kindIndex < 0) return null;
    int methodIndex = methodCombo.getSelectionIndex();
    if (methodIndex < 0) return null;
    
    // Valid because kinds and methods were filled in the same order as their combos in initialize.
    RegisterActKind kind = kinds[kindIndex];
    PaymentMethod method = methods[methodIndex];
    
    // トランザクションでセーブポイントを先に作成する
    Transaction savept = session.setSavePoint();
    try {
      // The trace is created before the record so its id can be stored in rac_trace_id.
      Trace trace = TraceFactory.getWriteTraceStore(amountText.getControl(), session);

      RegisterActivityStore actStore = (RegisterActivityStore)session.getRelated(RegisterActivity.class);
      RegisterActivity act = actStore.newRecord();
      act.rac_amount = new GsMoney(amountText.getInt());
      act.setType(registerType);
      act.rac_trace_id = trace.f_id;
      act.rac_kind_id = kind.f_id;
      act.rac_method_id = method.f_id;
      // The record is inserted and the savepoint committed before returning; the finally block's
      // rollback runs on both the normal and the exception path.
      act.insert(null);

      savept.commit();
      return act;
    } finally {
      savept.rollback();
    }
  }
  
  /**
  * 編集ダイアログ
  */
  public static class ActivityDialog extends BaseDialog {
    /**
     * The embedded edit panel; showModal initializes it with the session before the dialog is
     * used.
     */
    public ActivityEditPanel editPanel;
    /**
     * Set only by ok, so it stays null when the dialog is closed with Cancel.
     */
    RegisterActivity result;
    
    public ActivityDialog(Control parentControl, RegisterType t) {
      super(parentControl, t.desc, DialogMode.PRIMARY_MODAL, true);
      // Bounds are applied explicitly in showModal instead.
      skipBounds = true;
      
      editPanel = new ActivityEditPanel(t);      
      Item item = new ColumnLayout(
        null,
        editPanel.getPanelItem(),
        new ActionItem(
          new ItemGroup(new Item[] {
            new ButtonItem(null, "ＯＫ", "ok"),
            new ButtonItem(null, "キャンセル", "cancel")
          })
        )
      );
      
      DialogBuilder builder = new DialogBuilder();
      builder.applyMarginLayout(contentArea, this, new MenuBarLayout(item));
      getShell().pack();
    }
 
    /**
     * Initializes the panel, applies the font and packs the shell before restoreBounds, so the
     * saved size is applied to the final layout; returns the created record or null.
     */
    public RegisterActivity showModal(Font font, Session session) {
      editPanel.init(session, getShell());
      FontHelper.applyFont(getShell(), font);
      getShell().pack();
      super.restoreBounds(session);
      return result;
    }
    
    
    @EventHandler public void ok(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("ok");
      result = editPanel.createRecord();
      // Incomplete input leaves the dialog open so the user can correct it, since createRecord
      // returns null without saving anything.
      if (result == null) return;
      close();
    }
 
    /**
     * Closes without touching result, so showModal returns null.
     */
    @EventHandler public void cancel(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("cancel");
      close();
    }
 
  }

}
