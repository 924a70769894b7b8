/*
 * A panel for choosing one bank or no bank. It offers an optional "指定無し" toggle, a select button
 * that opens BankSelectionDialog below itself, and a label that shows the chosen bank's name. The
 * current choice is held in selectedBank, which noneSelection, the dialog callback and setBank all
 * write. The two user actions dispatch a BankChange carrying that choice, while setBank updates
 * the panel without dispatching one. initialize must run before the select button is clicked,
 * because it creates the dialog from the session.
 */
package com.cm55.gs.swt.bank;

import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class BankSelectionPanel extends BasePanel {

  /**
   * 指定無しボタン、noneButton==nullならnon selectionボタンはなし
   */
  @Bound
  public Button noneButton;

  /**
   * 選択ボタン
   */
  @Bound
  public Button selectButton;

  /**
   * 銀行名を表示するラベル
   */
  @Bound
  public Label2 nameLabel;

  /**
   * 銀行ダイアログ
   */
  protected BankSelectionDialog bankDialog;

  /**
   * コンストラクタ
   */
  public BankSelectionPanel() {
    // Defaults to a panel that includes the "指定無し" button.
    this(true);
  }

  public BankSelectionPanel(boolean noneEnabled) {
    Item noneItem = new ButtonItem2("noneButton", "指定無し", "noneSelection");
    // When noneEnabled is false the item is dropped, so noneButton stays null. That is why every
    // use of noneButton outside noneSelection checks for null.
    if (!noneEnabled) noneItem = null;

    panelItem = new FormItem(this, new CompositeItemBuilder(
      noneItem,
      new CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "bankSelection"),
        new LabelItem("nameLabel", ""),
        null),
      null
    ));
  }

  /**
   * 初期化時の処理
   */
  @Override
  protected void initialize() {
    // 選択ダイアログを準備
    bankDialog = new BankSelectionDialog(getShell(), session);
    // 「指定無し」を選択状態にする
    if (noneButton != null) noneButton.setSelection(true);
  }

  /**
   * 使用可能/不可の設定時は、noneButtonとselectButton
   * も使用可能/不可にする。
   */
  @Override
  protected void applyEnabled() {
    if (noneButton != null) noneButton.setEnabled(enabled);
    selectButton.setEnabled(enabled);
    super.applyEnabled();
  }

  /**
   * 「無し」ボタン選択時、noneButtonはselectionの時のみ使用される。選択解除できない。
   */
  @EventHandler
  public void noneSelection(SelectionEvent e) {
    // The none button cannot be switched off by clicking it again. If this click cleared it, the
    // selection is put back and nothing else changes, so it behaves like a radio button that only
    // other actions reset.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    // nameLabelをクリアし、bankをnullとする
    nameLabel.setText("");
    selectedBank = null;

    // Listeners are told that the choice is now "no bank"; the BankChange they receive carries a
    // null bank.
    changed();
  }

  /**
   * 選択ボタン選択時
   */
  @EventHandler
  public void bankSelection(SelectionEvent e) {

    // 金融機関選択ダイアログを開く
    bankDialog.show(selectButton, SWT.DOWN, new SelectionCallback<Bank>() {
      @Override
      public void accept(Bank bank) {
        // キャンセルの場合は何も変更しない
        if (bank == null) return;

        // 「指定なし」ボタンが存在すれば選択解除
        if (noneButton != null) noneButton.setSelection(false);

        // bankを設定し、nameLabelに名前を設定
        nameLabel.setText(bank.bnk_name);
        // selectedBank is set before changed() so that the dispatched BankChange carries the newly
        // chosen bank.
        selectedBank = bank;

        changed();
      }
    });
  }

  /**
   * コンテンツ変更時
   */
  protected void changed() {
    // Sends the current selection to listeners registered for BankChange; the bank is null when
    // "指定無し" was chosen.
    dispatch(new BankChange(selectedBank));
  }

  /**
   * Event payload for a selection change; bank is null for the "none" choice.
   */
  public static class BankChange {
    protected BankChange(Bank bank) {
      this.bank = bank;
    }
    public Bank bank;
  }

  /**
   * 金融機関をセット
   */
  public void setBank(Bank bank) {
    // Unlike the two user handlers, setBank never calls changed(), so setting a bank from code
    // dispatches no BankChange.
    selectedBank = bank;
    // nullの場合
    if (bank == null) {
      // 名前はクリアし、「指定なし」セットする
      nameLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    }
    // nullでない場合は、「指定なし」をリセットし、名前をセット
    else {
      if (noneButton != null) noneButton.setSelection(false);
      nameLabel.setText(bank.bnk_name);
    }
  }

  /**
   * 選択中の金融機関を取得
   */
  protected Bank selectedBank;
  /**
   * Returns null until a bank has been chosen or set, and again after "指定無し" is chosen or
   * setBank(null) is called.
   */
  public Bank getSelectedBank() {
    return selectedBank;
  };
}
