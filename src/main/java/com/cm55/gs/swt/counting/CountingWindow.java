/*
 * Builds the maker and goods-group counting dialog: a commission-rate subpanel, a date-span picker
 * and an export button, all editing one CountingSetting that initialize reads from the session.
 * The rate subpanel holds the same setting instance and writes the commission type and uniform
 * rate into it as its controls change. Export validates the setting, refreshes a SalesReport under
 * a progress dialog, lets the user stop to review goods with no maker or group, then writes an xls
 * file under a second progress dialog. open locks the preference before showing the host dialog,
 * and the host saves the setting back just before it closes.
 */
package com.cm55.gs.swt.counting;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.bl.report.SalesReport;
import com.cm55.gs.bl.report.SalesReportModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.farmstand.CountingSetting;
import com.cm55.gs.db.farmstand.CountingSetting.CommissionType;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.counting.GroupRateSettingsPanel.GroupRateDialog;
import com.cm55.gs.swt.date2.DateSpanPanel2.DateSpanDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.term.swt.main.TextInputPanel.ReadOnlyTextPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class CountingWindow extends BasePanel {

private static final Logger logger = LoggerFactory.getLogger(CountingWindow.class);

  @Override
  protected HelpLauncher getHelp() { return new HelpLauncher("window/counting/MakerGroupCount.html"); }


  @Bound public Label2 dateSpanLabel;
  private RateSettingsPanel rateSettings;
  @Bound public Button exportButton;

  /**
   * Loaded in initialize and shared with rateSettings; the handlers here change it in place, and
   * save persists it.
   */
  private CountingSetting setting;

  public CountingWindow() {

    addChildren(rateSettings = new RateSettingsPanel());

    Item commissionItem = new LabeledItem(null, "手数料率(%)", rateSettings.getPanelItem());

    Item dateSpanItem = new LabeledItem(null, "集計日付範囲", new CompositeItemBuilder(
      new ButtonItem(null, "設定", "dateSpanSet"),
      new LabelItem("dateSpanLabel", ""),
      null
    ));
    
    Item controlItem = new LabeledItem(null, "", new CompositeItemBuilder(null, null,
      new ButtonItem("exportButton", "ｴｸｽﾎﾟｰﾄ", "export")
    ));

    panelItem = new FormItem(this, new ItemList(
      commissionItem,
      dateSpanItem,
      controlItem));
  }

  @Override
  protected void initialize() {
    setting = DbUtil.getInstance(session, CountingSetting.class, true);
    rateSettings.loadSetting(setting);
    DateSpan dateSpan = setting.getDateSpan();
    // A setting with no saved span leaves the label at its empty initial text.
    if (dateSpan != null) dateSpanLabel.setText(dateSpan.toString());
  }

  @EventHandler
  public void dateSpanSet(SelectionEvent e) {
    DateSpan dateSpan = new DateSpanDialog(
      getShell(),SpanType.BOTH).edit(session, null);
    // A null result leaves both the label and the setting unchanged.
    if (dateSpan == null) return;
    dateSpanLabel.setText(dateSpan.toString());
    setting.setDateSpan(dateSpan);
  }

  @EventHandler
  public void export(SelectionEvent e) { 
    
    // validate returns a message for an unusable setting and null otherwise; no report is built
    // until it passes.
    String error = setting.validate(session);
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return;
    }
    SalesReportModel model = new SalesReport(session, setting);

    // refresh runs inside the progress dialog so the aggregation can report through ProgressInfo;
    // the callback's return value is unused.
    new ProgressDialog(getShell(), "集計中").run(new Invoker.Callback<Object>() {
      public Object execute(ProgressInfo info) {
        model.refresh(info);
        return null;
      }
    });

    // Both sets hold goods ids, since showUnknownGoods looks each one up as a Goods; if either set
    // is non-empty, the user is asked before any file is chosen.
    Set<Long> unknownMakerGoods = model.getMakerIds();
    Set<Long> unknownGroupGoods = model.getGroupIds();
    if (unknownMakerGoods.size() > 0 || unknownGroupGoods.size() > 0) {
      boolean yes = MessageDialogs.askConfirm(getShell(), "メーカーが不明、あるいは商品グループが不明の商品があります\nこのまま出力しますか？");
      if (!yes) {
        // Declining lists the affected goods and ends the export without asking for a file.
        showUnknownGoods(unknownMakerGoods, unknownGroupGoods);
        return;
      }
    }
    
    File file = FileDialogs.saveFileInDir(getShell(), "出力ファイル", "xls", null, true);
    // A null file ends the export even though the aggregation has already run.
    if (file == null) return;

    // Any exception from exportTo becomes a message string returned through the dialog, so a null
    // result means the file was written.
    String error1 = new ProgressDialog(getShell(), "エクセル出力中").run(new Invoker.Callback<String>() {
      public String execute(ProgressInfo info) {
        try {
          model.exportTo(info, file);
        } catch (Exception ex) {
          ex.printStackTrace();
          return "書き込みできません：" + ex.getMessage();
        }
        return null;
      }
    });
    if (error1 != null) {
      MessageDialogs.showWarning(getShell(), error1);
    }

  }

  /**
   * Builds one line per goods id, with maker-unknown entries first and group-unknown entries after
   * them, then shows the text read-only; an id present in both sets is listed twice.
   */
  private void showUnknownGoods(Set<Long> makers, Set<Long> groups) {
    StringBuilder buf = new StringBuilder();
    for (Long goodsId: makers) {
      Goods goods = session.getById(goodsId);
      buf.append("メーカー不明 ... " + goods.gds_code + "：" + goods.getFullName() + "\n");
    }
    for (Long goodsId: groups) {
      Goods goods = session.getById(goodsId);
      buf.append("商品グループ不明 ... " + goods.gds_code + ":" + goods.getFullName() + "\n");
    }
    new ReadOnlyTextPanel(getShell(), "不明商品").loadContent(session, buf.toString());
  }

  /**
   * Writes the current setting instance back through DbUtil; the host calls this right before
   * closing, because the form has no save button of its own.
   */
  public void save() {
    DbUtil.setInstance(session, this.setting);
  }

  /**
   * Edits the commission type and uniform rate directly on the CountingSetting passed to
   * loadSetting, without keeping a copy.
   */
  public static class RateSettingsPanel extends BasePanel {

    @Bound public RadioGroup rateTypeRadios;
    @Bound public Spinner uniformRateSpinner;
    @Bound public Button eachRateButton;

    private CountingSetting setting;

    public RateSettingsPanel() {
      panelItem = 
        new FormItem(this, 
          new ItemList(
            /**手数料率のタイプ */
            new RadioOptions(
              "rateTypeRadios",
              CommissionType.descriptions, 
              "rateTypeSelection"),
            
            /**各利用率選択 */
            new RowItems(
              /* 一律設定ラベル */ 
              new LabelItem(null, "一律設定"),
              /* 一律率 */ 
              new SpinnerItem("uniformRateSpinner", "uniformChanged"),
              /* グループ別設定ラベル */
              new LabelItem(null, "グループ別設定"),
              /* グループ別編集ボタン */
              new ButtonItem("eachRateButton", "設定", "eachRateSetting")
            )
          )
        );
    }

    @Override
    protected void initialize() {
      // Limits the uniform rate to 1–99; an SWT Spinner adjusts any later out-of-range selection
      // into this range, so a stored 0 would show as 1.
      this.uniformRateSpinner.setMinimum(1);
      this.uniformRateSpinner.setMaximum(99);
    }

    public void loadSetting(CountingSetting setting) {
      this.setting = setting;
      // Radio positions map to CommissionType by ordinal here and in rateTypeSelection, so
      // DESCRIPTIONS must list the types in enum order.
      rateTypeRadios.select(setting.getCommissionType().ordinal());
      uniformRateSpinner.setSelection(this.setting.uniformRate);
      updateEnabled();
    }
    
    /**
     * RATE enables only the spinner and EACH only the group button; any other type disables both.
     */
    private void updateEnabled() {
      boolean uniformEnabled = false;
      boolean eachEnabled = false;
      
      switch(this.setting.getCommissionType()) {
      case RATE: uniformEnabled = true; break;
      case EACH: eachEnabled = true; break;
      default: break;
      }
      uniformRateSpinner.setEnabled(uniformEnabled);
      eachRateButton.setEnabled(eachEnabled);
    }
    
    @EventHandler
    public void rateTypeSelection(SelectionEvent e) {
      setting.setCommissionType(CommissionType.values()[rateTypeRadios.getSelectionIndex()]);
      updateEnabled();
    }
    
    @EventHandler
    public void uniformChanged(SelectionEvent e) {
      // Stores the spinner value on every change, so the setting is already current whenever save
      // runs.
      setting.uniformRate = uniformRateSpinner.getSelection();
    }

    @EventHandler
    public void eachRateSetting(SelectionEvent e) {
      // The group dialog writes its unknown-group rate into uniformRate, the same field this
      // spinner edits, so the spinner is refreshed from the returned setting; a null result leaves
      // everything as it was.
      CountingSetting result = new GroupRateDialog(getShell()).edit(session, this.setting);
      if (result == null) return;
      this.setting = result;
      uniformRateSpinner.setSelection(this.setting.uniformRate);
    }    
  }



  /**
   * Dialog that hosts a new CountingWindow for each instance; panel refers to that window.
   */
  private static class CountingWindowHost extends AbstractPanelDialog<CountingWindow> {

    public CountingWindowHost(Control control) {
      super(control, "メーカー・商品グループ集計", new CountingWindow());
      skipBounds = true;
      packWithMinWidth(300);
    }
    
    /** 閉じる前に設定を保存する */
    @Override
    protected void onBeforeClose() {
      // Saves before handing over to the base close handling.
      panel.save();
      super.onBeforeClose();
    }
  }

  public static void open(Control control, Session session) {
    // If the CountingSetting preference cannot be locked, no window opens at all; otherwise
    // loadContent supplies the session that initialize reads.
    if (!AccessChecker.lockPreference(control, session, CountingSetting.class)) return;
    new CountingWindowHost(control).loadContent(session);
  }


}
