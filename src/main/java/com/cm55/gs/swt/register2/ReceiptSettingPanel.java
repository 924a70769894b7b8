/*
 * Edits receipt output settings: copy count, inner-tax printing and the sales receipt title, with
 * a child header/footer page under a separate group. initialize copies the stored ReceiptSetting
 * into the widgets. save copies the widgets back, stores the record, lets the header/footer page
 * produce its output and returns TRUE, or null when the page could not store it. The dialog's
 * getOutput delegates to save, and open takes the preference lock first.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.dev.rp.ReceiptSetting;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * レシート発行枚数を設定するパネル
 */
public class ReceiptSettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ReceiptSettingPanel.class);

  private ReceiptHeadFootPage headerFooterPanel;

  private ReceiptSetting receipt;

  @Bound public Spinner copiesSpinner;
  
  @Bound public Button taxDisplayCheck;
  
  @Bound public TextEdit salesTitleText;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/ReceiptSetting.html");
  }

  public ReceiptSettingPanel() {

    // 設定
    headerFooterPanel = new ReceiptHeadFootPage();
    // The header/footer page is registered as a child panel, and its item becomes the second
    // group.
    addChildren(headerFooterPanel);
    Item settingItem = new LabeledItem(null, "レシート設定",
        new RowItems(new Item[]{
            new LabelItem(null, "レシート発行枚数："),
            new SpinnerItem("copiesSpinner", null),
            new LabelItem(null, "内消費税額印字："),
            new ButtonItem2("taxDisplayCheck", "「内消費税額」を印字する", null),
            new LabelItem(null, "販売レシートタイトル："),
            new FieldItem("salesTitleText", TextEdit.class),
        }));

    panelItem = new FormItem(this, new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("レシート設定", settingItem),
        new GroupSpec.ItemDefinition("ヘッダ・フッタ", headerFooterPanel.getPanelItem())
    ));
  }

  /**
   * 初期化.
   * <p>
   * レコードを読み込む必要がある。
   */
  @Override
  protected void initialize() {
    // 設定
    receipt = DbUtil.getInstance(session, ReceiptSetting.class, true);
    // The range is set before the selection, so a stored count of 0 to 10 is accepted; SWT adjusts
    // a value outside the range into it.
    copiesSpinner.setMinimum(0);
    copiesSpinner.setMaximum(10);
    copiesSpinner.setSelection(receipt.receiptCopies);
    taxDisplayCheck.setSelection(receipt.isTaxDisplay());
    salesTitleText.setText(receipt.getSalesTitle());

  }

  /**
   * データを設定する。
   */
  public Boolean save() {
    // 読み出して値設定
    receipt.receiptCopies = copiesSpinner.getSelection();
    // All three widget values are written into the record that initialize loaded, so that instance
    // must exist before save runs.
    receipt.setTaxDisplay(taxDisplayCheck.getSelection());
    receipt.setSalesTitle(salesTitleText.getText());
    try {
      DbUtil.setInstance(session, receipt);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // 表示によらずgetOutputを
    // A null means the header and footer were not stored; the dialog then stays open.
    if (headerFooterPanel.getOutput() == null) return null;
    return Boolean.TRUE;
  }

  // 外部から呼ばれる
  // /////////////////////////////////////////////////////////////

  private static class ReceiptSettingDialog extends AbstractOutputDialog<ReceiptSettingPanel, Boolean> {

    public ReceiptSettingDialog(Control control) {
      super(control, "レシート設定", new ReceiptSettingPanel());
    }

    @Override
    protected Boolean getOutput() {
      // The dialog's output is whatever save returns; a null keeps the dialog open.
      return panel.save();
    }

  }

  /** ダイアログ.他から呼ばれる */
  public static void open(Control control, Session session) {
    // If the ReceiptSetting preference cannot be locked, no dialog is opened.
    if (!AccessChecker.lockPreference(control, session, ReceiptSetting.class)) return;
    // ダイアログ
    new ReceiptSettingDialog(control).open(session);
  }
}
