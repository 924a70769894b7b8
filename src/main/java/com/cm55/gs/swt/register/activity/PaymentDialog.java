/*
 * A small register dialog in which the user picks a payment method and keys in an amount.
 * initialize fills the method combo from PaymentMethodStore.listForCounter(exceptCash) and loads
 * the KeyDefinitions. It then sets up the key field: previous-line and next-line as single keys,
 * and the two enter keys as end keys. registerEditEvent handles what comes back. Escape gives
 * onConfirm(null, 0), single keys move the combo selection, and entered text is parsed into an int
 * and passed to onConfirm. PaymentDialogWindow overrides onConfirm to store the result and close,
 * and its open sets exceptCash before init so that initialize can read it.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.FontHelper;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.KeyCode;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.ObjectCombo;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class PaymentDialog extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PaymentDialog.class);
  @Bound public ObjectCombo<PaymentMethod> methodCombo;
  @Bound public KeyInputField registerEdit;

  /** 設定 */
  protected KeyDefinitions keyDefinitions;

  /** 現金を除外するか */
  protected boolean exceptCash;

  public PaymentDialog() {    
    Item methodItem = new Layouts.CompositeItemBuilder(new SpacerItem(null, "支払方法："), 
            new FieldItem("methodCombo", ObjectCombo.class), null);    
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
            methodItem,
            new FieldItem("registerEdit", KeyInputField.class)));    
  }

  @Override
  protected void initialize() {
    PaymentMethod.PaymentMethodStore pmStore =
        (PaymentMethod.PaymentMethodStore) session.getStore(PaymentMethod.class);
    // exceptCash has to be set before init, because this is the only place it is read.
    methodCombo.setItems(pmStore.listForCounter(exceptCash));
    // On an empty list nothing is selected, and text entry then returns early because
    // getSelectedItem yields null.
    if (methodCombo.getItemCount() > 0) {
      methodCombo.select(0);
    }

    // 設定
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    KeyInputField.TextMode mode = new KeyInputField.TextMode();
    mode.addSingleKeys(
        new KeyCode[] {
          keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
          keyDefinitions.getKey(RegisterFunction.NEXT_LINE),
        });
    mode.addEndKeys(
        new KeyCode[] {
          keyDefinitions.getKey(RegisterFunction.ENTER), keyDefinitions.getKey(RegisterFunction.ENTER2),
        });
    registerEdit.setMode(mode);

    // If these functions have no key in the definitions, ESC and INSERT are used instead.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    registerEdit.procedureKey = keyDefinitions.getKeyOrDefault(RegisterFunction.MANKEN, KeyCode.INSERT);

    registerEdit.addListener(KeyInputField.InputEvent.class, this, "registerEditEvent");
    registerEdit.setFocus();

    methodCombo.setNextControl(registerEdit.getControl());    
  }

  @EventHandler
  protected void registerEditEvent(KeyInputField.InputEvent e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);

    // エスケープでは結果なしで終了
    if (e instanceof KeyInputField.EscapedEvent) {
      onConfirm(null, 0);
      return;
    }

    // １行上・下へ
    if (e instanceof KeyInputField.SingleKeyEvent) {
      KeyInputField.SingleKeyEvent ske = (KeyInputField.SingleKeyEvent) e;
      // Only PREVIOUS_LINE and NEXT_LINE are registered as single keys, so the switch expects one
      // of these two.
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      
      int count = methodCombo.getItemCount();
      int index = methodCombo.getSelectionIndex();
      switch (func) {
        case PREVIOUS_LINE:
          // Selection never wraps around. For example, with count 3 and index 2, the test 2 < 2
          // fails on NEXT_LINE and the selection stays put. An index of -1 (nothing selected)
          // blocks both moves.
          if (index > 0) {
            methodCombo.select(index-1);
          }
          break;
        case NEXT_LINE:
          if (index >= 0 && index < count-1) {
            methodCombo.select(index+1);
          }
          break;
        default:
          assert false;
      }
      return;
    }

    // テキストの場合確定へ
    if (e instanceof KeyInputField.TextEvent) {
      PaymentMethod method = methodCombo.getSelectedItem();
      if (method == null) return;
      // Text that is not a whole number, such as "12a" or an empty string, throws, and the event
      // is ignored. The dialog stays open with no result.
      int value = 0;
      try {
        value = Integer.parseInt(((KeyInputField.TextEvent)e).text);
      } catch (Exception ex) {
        return;
      }
      onConfirm(method, value);
      return;
    }

    assert false;

    // ここには来ない
  }

  /**
   * Hook called on escape (method null, value 0) or on a confirmed amount. The base version does
   * nothing; subclasses decide what confirming means.
   */
  protected void onConfirm(PaymentMethod method, int value) {};

  /**
   * Returns the chosen method and amount, or null when the dialog was escaped, because result is
   * only assigned for a non-null method.
   */
  public static Pair<PaymentMethod, GsMoney> open(Control parentControl,
          Font font,
          Session session,
          boolean exceptCash) {
    return new PaymentDialogWindow(parentControl).open(font, session, exceptCash);
  }


  public static class PaymentDialogWindow extends BaseDialog {

    public PaymentDialog paymentPanel;
    protected Pair<PaymentMethod, GsMoney> result;

    public PaymentDialogWindow(Control parentControl) {

      // skipBounds is set so that no stored size is applied; the shell is packed to its content
      // instead.
      super(parentControl, "金種・金額", DialogMode.PRIMARY_MODAL, true);

      // 外部指定寸法なしに
      skipBounds = true;

      // The anonymous subclass connects the panel's confirm hook to this window: it stores the
      // pair only when a method was chosen, and closes the window in either case.
      paymentPanel = new PaymentDialog() {
        @Override
        protected void onConfirm(PaymentMethod method, int value) {
          if (method != null) {
            PaymentDialogWindow.this.result = new Pair<>(method, new GsMoney(value));
          }
          PaymentDialogWindow.this.close();
        }
      };

      // dialogBuilderでdialogを生成する
      MenuBarLayout menuBarLayout = new MenuBarLayout(paymentPanel.panelItem);

      new DialogBuilder().applyMarginLayout(contentArea, this, menuBarLayout);

      // layout設定後はpack
      getShell().pack();
    }

    public Pair<PaymentMethod, GsMoney> open(Font font, Session session, boolean exceptCash) {
      paymentPanel.exceptCash = exceptCash;
      // exceptCash is assigned before init, which runs initialize with the session. The font is
      // applied afterwards, and the shell is packed again so its size fits that font.
      paymentPanel.init(session, getShell());
      FontHelper.applyFont(getShell(), font);

      getShell().pack();
      super.restoreBounds(null);
      return result;
    }
  }
}
