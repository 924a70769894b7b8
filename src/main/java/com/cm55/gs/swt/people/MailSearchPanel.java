/*
 * Searches mail addresses as they are typed and lists the users that own them, as
 * PhoneSearchPanel does for phone numbers. The text field searches on every change and on Return;
 * the MailIndexStore gives the matching mail ids, which the MailUserPanel lists with their users.
 * MailSearchDialog hosts the panel; open sets it up with the session and shows it.
 */
package com.cm55.gs.swt.people;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.br.MailIndex;
import com.cm55.gs.db.br.MailIndex.MailIndexStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.MailUserPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * メールアドレス検索
 */
public class MailSearchPanel extends EventBus {

  /**
   * Declared as an inner, non-static class type so the field can call search() on this panel; it
   * is bound by name from the FieldItem "mailText" built in the constructor.
   */
  @Bound public MailSearchTextField mailText;
  @Bound public Label statusLabel;

  /**
   * Set by setup from the session's related MailIndex store; search looks up mail ids through it.
   */
  protected MailIndexStore mailIndexStore;
  /**
   * Created with the panel so that its panel item can already be placed in the layout built by the
   * constructor.
   */
  protected MailUserPanel mailUserPanel = new MailUserPanel();
  protected Item panelItem;

  public MailSearchPanel() {
    // The layout is a column: the search field and status label share the top row, and the user
    // list fills the space below them.
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new ItemList(
          new FieldItem("mailText", MailSearchTextField.class),
          new SpacerItem("statusLabel", "")
        ),
        mailUserPanel.getPanelItem(),
        null
      )
    );
  }

  public Item getPanelItem() {
    return panelItem;
  }

  /**
   * Uses the bound mailText control for focus, so it runs once the controls exist;
   * MailSearchDialog.open calls it before restoring the bounds.
   */
  public void setup(Session session) {
    mailIndexStore = (MailIndexStore) session.getRelated(MailIndex.class);
    mailUserPanel.setup(session);
    mailText.setFocus();
  }

  /** 入力文字列でメールアドレスを検索し、その利用者を表示する */
  public void search() {
    // For "abc" the length is 3, so only the hint is shown and an empty id set goes to the user
    // panel, clearing what an earlier search listed.
    String text = mailText.getText();
    // 索引は４文字単位なので、４文字未満は検索しない
    if (text.length() < 4) {
      statusLabel.setText("4文字以上の入力で検索します");
      mailUserPanel.deleteUsers(new java.util.HashSet<Long>());
      return;
    }
    // The wait cursor is disposed in the finally block, so it is reset even when the index search
    // throws.
    WaitCursor wait = new WaitCursor(mailText.getControl());
    try {
      Set<Long> mailIdSet = mailIndexStore.searchTarget(text);
      // An empty set shows "見つかりません"; a set of 12 ids shows "12 件みつかりました".
      statusLabel.setText(mailIdSet.isEmpty() ? "見つかりません" : mailIdSet.size() + " 件みつかりました");
      mailUserPanel.deleteUsers(mailIdSet);
    } finally {
      wait.dispose();
    }
  }

  public class MailSearchTextField extends TextEdit {

    public MailSearchTextField() {
      tabTraversal = false;
    }

    @Override
    public Control createControl(Composite parent) {
      Control result = super.createControl(parent);
      // Return searches again even when the text has not changed since the last edit.
      result.addTraverseListener(e -> {
        if (e.detail == SWT.TRAVERSE_RETURN) MailSearchPanel.this.search();
      });
      return result;
    }

    @Override
    protected void modifyText(ModifyEvent e) {
      // Every edit searches, so typing the fourth character runs the first lookup and each later
      // character narrows it.
      MailSearchPanel.this.search();
    }
  }

  public static class MailSearchDialog extends BaseDialog {

    protected MailSearchPanel searchPanel = new MailSearchPanel();

    public MailSearchDialog(Control parentControl) {
      super(parentControl, "メールアドレス検索", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(
        new Layouts.ColumnLayout(null, searchPanel.getPanelItem(),
          new ItemList(new ButtonItem(null, "閉じる(&C)", "close")))));
    }

    @Override
    public Object open(Session session) {
      // Returns null because the dialog only browses and gives no value back.
      searchPanel.setup(session);
      restoreBounds(session);
      return null;
    }

    @EventHandler
    public void close(SelectionEvent e) {
      // The close button is wired by the handler name "close" given to its ButtonItem.
      close();
    }
  }
}
