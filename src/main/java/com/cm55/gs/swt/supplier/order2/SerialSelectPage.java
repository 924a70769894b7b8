/*
 * Lets the user type an order group serial number and press Enter to look it up in the session's
 * OrderGroup store; the order summary and group panels above the entry field then show the result.
 * selectSerial shows a message for an unknown number. Otherwise it shows the owning order, tries
 * to lock that order through synchronize, commits the session and only then loads the group into
 * the GroupPanel. SerialSearchEntry wraps the page in a dialog titled 伝票検索 that clears the group
 * panel when closed, and GroupChanged events return focus to the serial field.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 伝票検索画面
 */
public class SerialSelectPage extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SerialSelectPage.class);

  //////////////////////////////////////////////////////////////////////
  //
  // インスタンス
  //
  //////////////////////////////////////////////////////////////////////

  @Bound
  public SerialTextField serialText;
  
  @Bound  
  public Label        messageLabel;

  /** 発注レコードを表示する */
  private OrderSummaryPanel orderPanel;

  private GroupPanel        groupPanel;

  @Override
  protected HelpLauncher getHelp() {
    // Help opens the page at this relative path through HelpLauncher.
    return new HelpLauncher("window/buying/SuppOrderGroupSelect.html");
  }

  //////////////////////////////////////////////////////////////////////
  //
  // serialText
  //
  //////////////////////////////////////////////////////////////////////

  /** 伝票番号エントリ用テキストフィールド */
  public class SerialTextField extends IntegerField {

    /** 主制御用 Controlの作成。*/
    @Override
    public Control createControl(Composite parent) {
      Control control = super.createControl(parent);

      // Enter (TRAVERSE_RETURN) looks up the typed number, then the field is reset to 0 and
      // refocused so the next number can be typed straight away. Other traversal keys return
      // without any action.
      control.addTraverseListener(new TraverseListener() {
        // Enterキーで入力された伝票番号を選択する
        @Override
        public void keyTraversed(TraverseEvent e) {
          if (e.detail != SWT.TRAVERSE_RETURN)
            return;
          selectSerial(SerialTextField.this.getInt());
          SerialTextField.this.setInt(0);
          SerialTextField.this.setFocus();
        }
      });

      return control;
    }

    /** コンストラクタ */
    public SerialTextField() {
      // Because empty reads as zero, pressing Enter on an empty field looks up serial 0.
      emptyAsZero = true;
      tabTraversal = false;
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // コンストラクタ
  //
  //////////////////////////////////////////////////////////////////////

  public SerialSelectPage() {
    addChildren(orderPanel = new OrderSummaryPanel());
    addChildren(groupPanel = new GroupPanel());
    
    Item numberItem = new LabeledItem(null, "伝票番号",  new ItemGroup(
        new FieldItem("serialText", SerialTextField.class),
        new SpacerItem("messageLabel", "")));
    
    // Top to bottom the page shows the order summary, the group panel and then the number entry
    // with its message label.
    panelItem = new FormItem(this,new Layouts.ColumnLayout(orderPanel.getPanelItem(), groupPanel.getPanelItem(), numberItem));
  }

  //////////////////////////////////////////////////////////////////////
  //
  // 初期化
  //
  //////////////////////////////////////////////////////////////////////

  @Override
  protected void initialize() {
    serialText.setFocus();
    // The handler is wired by method name, so the string must match groupPanelAction.
    groupPanel.addListener(GroupPanel.GroupChanged.class, this, "groupPanelAction");
  }

  public static class SerialSearchEntry extends BasePanel.AbstractPanelDialog<SerialSelectPage> {

    public SerialSearchEntry(Control control) {
      super(control, "伝票検索", new SerialSelectPage());
    }

    @Override
    protected void onClose() {
      // Closing the dialog clears the group panel so the last shown group is not kept.
      panel.clearGroup();
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // 表示処理
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * 指定された伝票番号を選択し、表示する
   */
  protected void selectSerial(int serial) {
    if (log.isTraceEnabled())
      log.trace("selectGroup " + serial);

    // 伝票情報取得
    OrderGroup.OrderGroupStore groupStore = (OrderGroup.OrderGroupStore) session.getStore(OrderGroup.class);
    // findBySerial yields null when no group has this serial, which is handled in the next branch.
    OrderGroup group = groupStore.findBySerial(serial);
    if (group == null) {
      orderPanel.setRecord(null);
      groupPanel.setRecord(null);
      messageLabel.setText("伝票番号 " + serial + " はありません");
      messageLabel.pack(); // GTK: the label shown empty takes the width of its text
      return;
    }
    // The order summary is shown before the lock attempt, so it stays visible even if locking
    // fails.
    orderPanel.setRecord(group.getSuppOrder());
    messageLabel.setText("");

    // ムダかも？
    groupPanel.setRecord(null);

    // レコードロック
    SupplierOrder suppOrder = group.getSuppOrder();
    // synchronize returns null on success, or a reason whose text is appended to the error. On
    // failure the group panel stays cleared, so the group is shown only after its order has been
    // locked.
    Object reason = suppOrder.synchronize(null);
    if (reason != null) {
      MessageDialogs.showError(getShell(), "発注レコードがロックできません\n" + reason);
      return;
    }

    // The session is committed before the group is handed to the editor.
    session.commit(null);
    groupPanel.setRecord(group);
  }

  private final void refresh() {}

  @EventHandler
  public void groupPanelAction() {
    // Any change made in the group panel sends focus back to the serial field, ready for the next
    // lookup.
    serialText.setFocus();
  }

  /**
   * グループ表示をクリアする
   */
  protected void clearGroup() {
    // Called by SerialSearchEntry.onClose when the dialog closes.
    groupPanel.setRecord(null);
  }
}
