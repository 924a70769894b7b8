/*
 * Runs the goods label editor: a design store and a goods test-data picker on the left, with a
 * preview on the right. Each child raises its own event, and the handlers keep the latest design
 * and the latest goods. Every change reruns reset, which renders the preview only once both are
 * set. The editor is opened inside a dialog only after a preference lock is taken, and the designs
 * are saved when that dialog closes.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.label.GoodsLabelDesigns;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelRenderer;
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
 * 商品ラベルを編集する。<br>
 * パネルの左上は、ラベル指定、左下はテストデータ指定、
 * 右は実際にテストデータを利用して作成されたプレビューを表示している。<br>
 *
 */
public class GoodsLabelEditor extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GoodsLabelEditor.class);
  
  private DesignStore<GoodsLabelDesigns> goodsLabelDesigns;
  
  private GoodsSelectionPanel goodsSelectionPanel;
  
  private LabelPreviewPanel previewPanel;
  
  public GoodsLabelEditor() {
   
    // Each child is kept in a field so that initialize can subscribe to it and reset can push
    // output into the preview.
    addChildren(goodsLabelDesigns = new DesignStore<>(GoodsLabelDesigns.class));
    addChildren(goodsSelectionPanel = new GoodsSelectionPanel());
    addChildren(previewPanel = new LabelPreviewPanel());
    
    Item editorItem = new LabeledItem(null, "ラベル設計", goodsLabelDesigns.getPanelItem());
    Item selectionItem = new LabeledItem(null, "テストデータ", goodsSelectionPanel.getPanelItem());
    Item previewItem = new LabeledItem(null, "プレビュー", new Layouts.ColumnLayout(null, previewPanel.getPanelItem(), null));
    // Two columns split 50/50: the left is a grid dividing the design editor and the test-data
    // list 50/50, and the right holds the preview.
    panelItem = new FormItem(this, new HorizontalLayout(
      new Item[] { new GridItem(new Item[] { editorItem, selectionItem}, new int[] { 50, 50 }), previewItem },
      new int[] { 50, 50 }
    ));
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/GoodsLabelList.html");
  }

  @Override
  protected void initialize() {
    // Handlers are bound by method name, so renaming testEvent or goodsSelection without changing
    // these strings breaks the binding.
    goodsLabelDesigns.addListener(DesignStore.DesignChangedEvent.class, this, "testEvent");
    goodsSelectionPanel.addListener(GoodsSelectionPanel.Selection.class, this, "goodsSelection");
  }

  private LabelDesign labelDesign;
  
  @EventHandler
  public void testEvent(DesignStore.DesignChangedEvent e) {
    if (log.isTraceEnabled()) log.trace("test");
    // A null design from the store is kept as is, and reset then shows the message.
    labelDesign = e.design;
    reset();
  }

  private Goods selectedGoods;
  
  @EventHandler
  public void goodsSelection(GoodsSelectionPanel.Selection e) {
    selectedGoods = e.goods;
    reset();
  }
  
  /** リセット  */
  private void reset() {
    
    // If either side is missing, the preview shows the message instead of rendering; this includes
    // a grid deselection, which sends null goods.
    if (labelDesign==null || selectedGoods==null) {
      previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\n"+
          "ラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
      return;
    }
    
    LabelRenderer renderer = labelDesign.getPrintContext();
    GoodsLabelModelSource modelGetter = new GoodsLabelModelSource(session);
    // The model is built from the goods id alone, and the extra-data argument is passed as null.
    previewPanel.setStatus(renderer.render(modelGetter.buildModel(selectedGoods.f_id, null)));
  }

  /** 記録 */
  private void reload() {
    // Only the design store is persisted; the chosen test goods are not.
    goodsLabelDesigns.save();
  }

  /** ダイアログ  */
  private static class GoodsLabelDialog extends AbstractPanelDialog<GoodsLabelEditor> {
    public GoodsLabelDialog(Control parent) {
      super(parent, "商品ラベル編集", new GoodsLabelEditor());
    }
    @Override
    protected void saveInput() {
      // Runs the base handling first, then saves the designs held by the editor panel.
      super.saveInput();
      // 設計を記録
      panel.reload();
    }
  }
  
  /** 商品ラベルを編集する  */
  public static void open(Control parent, Session session) {
    // If the lock on GoodsLabelDesigns is not obtained, no dialog is created and the method simply
    // returns.
    if (!AccessChecker.lockPreference(parent, session, GoodsLabelDesigns.class)) return;
    new GoodsLabelDialog(parent).loadContent(session);
  }
}
