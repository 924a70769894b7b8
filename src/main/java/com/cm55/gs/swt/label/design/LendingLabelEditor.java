/*
 * Editor window for lending-item labels, with a design store and a test-data picker on the left
 * and a preview on the right. Whenever the selected design or the selected lending item changes,
 * reset expands the design against a model built for that item and passes the result to the
 * preview panel. Until both are chosen, the preview shows an error message. Opening requires a
 * preference lock, and closing refreshes the design store.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.label.LendingLabelDesigns;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 貸出品ラベルの編集パネル。
 */
public class LendingLabelEditor extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(LendingLabelEditor.class);

  /** ラベルデザイン */
  private DesignStore<LendingLabelDesigns> reportDesigns;

  /** テストデータ選択パネル */
  private LendingGoodsPanel dataPanel;

  /** プレビューパネル */
  private LabelPreviewPanel previewPanel;

  /** 選択中の設計 */
  private LabelDesign selectedDesign;

  /** 選択中の貸出品 */
  private LendIndiv selectedGoods;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/LendingLabelList.html");
  }

  public LendingLabelEditor() {

    // パーツ
    addChildren(reportDesigns = new DesignStore<LendingLabelDesigns>(LendingLabelDesigns.class));
    addChildren(dataPanel = new LendingGoodsPanel());
    addChildren(previewPanel = new LabelPreviewPanel());

    // パネルレイアウト
    Item reportItem = new LabeledItem(null, "ラベル設計", reportDesigns.getPanelItem());
    Item dataItem = new LabeledItem(null, "テストデータ", dataPanel.getPanelItem());
    Item previewItem = new LabeledItem(null, "プレビュー", new Layouts.ColumnLayout(null, previewPanel.getPanelItem(), null));

    // The left half holds the design and test data sections and the right half holds the preview,
    // each taking 50 percent.
    panelItem = new FormItem(this,
      new HorizontalLayout(new Item[] {
        new GridItem(new Item[]{reportItem,dataItem}, new int[]{50, 50}),
        previewItem
      }, new int[]{50 ,50})
    );
  }

  @Override
  protected void initialize() {
    // The strings name the handler methods below, so renaming either method means changing them
    // too.
    reportDesigns.addListener(DesignStore.DesignChangedEvent.class, this, "testEvent");
    dataPanel.addListener(LendingGoodsPanel.LendingSelection.class, this, "goodsSelection");
  }

  @EventHandler
  public void testEvent(DesignStore.DesignChangedEvent e) {
    if (log.isTraceEnabled()) log.trace("test");
    this.selectedDesign = e.design;
    reset();
  }

  @EventHandler
  public void goodsSelection(LendingGoodsPanel.LendingSelection e) {
    selectedGoods = e.record;
    reset();
  }

  /**
   * 構築する
   */
  private void reset() {
    // Both a design and a lending item are needed; if either is missing, the explanatory message
    // replaces the preview.
    if (selectedDesign == null || selectedGoods == null) {
      previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\nラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
      return;
    }

    LabelRenderer renderer = selectedDesign.getPrintContext();
    // The model is keyed by the lending item's f_id with no extra data, and render's result goes
    // straight to setStatus.
    LabelModelProvider modelGetter = new LabelModelProvider(session);
    previewPanel.setStatus(
      renderer.render(modelGetter.buildModel(selectedGoods.f_id, null))
    );
  }

  private void refreshReport() {
    reportDesigns.save();
  }

  private static class LendingLabelWindow extends BasePanel.AbstractPanelDialog<LendingLabelEditor> {
    public LendingLabelWindow(Control control) {
      super(control, "貸出品ラベル編集", new LendingLabelEditor());
    }

    @Override
    protected void onBeforeClose() {
      // The design store is refreshed after the standard close handling has run.
      super.onBeforeClose();
      panel.refreshReport();
    }

  }

  public static void open(Control control, Session session) {
    // If the preference lock cannot be taken, the window is not opened at all.
    if (!AccessChecker.lockPreference(control, session, LendingLabelDesigns.class)) return;
    new LendingLabelWindow(control).loadContent(session);
  }
}
