/*
 * Displays a PriceTable. A hide-past checkbox and a price-class flag panel sit on top, and a
 * multi-price view with a clip button sits below. Nothing is shown until bind supplies the model,
 * which the panel passes to both child panels and then changes from the checkbox handler.
 * PriceHistoryContent pairs the panel with a goods entry field that adds goods to a model the
 * content creates itself. PriceHistoryPanelFactory opens that content in a dialog.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.goodslist.PriceTable;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の価格履歴・予定を表示するパネル。
 *
 */
public class PriceHistoryPanel extends BasePanel {

  /**
   * ロガー
   */
  private static final Logger logger = LoggerFactory.getLogger(PriceHistoryPanel.class);

  /**
   * 以前の履歴を表示しない
   */
  @Bound public Button hidePastCheck;

  /**
   * 価格区分
   */
  private PriceClassFlagPanel historyPanel;

  /**
   * 商品・日付・価格を表示するパネル
   */
  private MultiPricePanel pricePanel;

  /**
   * コンストラクタ
   */
  public PriceHistoryPanel() {

    addChildren(historyPanel = new PriceClassFlagPanel());
    addChildren(pricePanel = new MultiPricePanel());

    panelItem = new FormItem(this, new GridItem(new Item [] {

      new LabeledItem(null, "表示選択", new ColumnLayout(
        new ButtonItem2("hidePastCheck", "過去履歴を非表示", "hidePastChecked"),
        historyPanel.getPanelItem(),
        null
      )),
      new LabeledItem(null, "価格履歴・予定", new ColumnLayout(
        null,
        pricePanel.getPanelItem(),
        new ActionItem(
          new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip")
         )
      ))
    },    new int[] {20,80}));

  }

  @Override protected void initialize() {}


  /**
   * このパネルをPriceScheduleModelにバインドする。
   * @param priceScheduleModel 価格履歴モデル。
   */
  public void bind(PriceTable priceScheduleModel) {
    // bind must be called before any handler fires, because the handlers below read model. The
    // checkbox is set from the model, so the view starts in step with it.
    model = priceScheduleModel;
    hidePastCheck.setSelection(model.isHidePast());
    historyPanel.setModel(model.getClassTable());
    pricePanel.setModel(model);
  }
  private PriceTable model;

  /**
   * 過去履歴非表示チェックのイベントハンドラ。
   */
  @EventHandler public void hidePastChecked(SelectionEvent ev) {
    // Pushes the checkbox state into the model.
    model.setHidePast(hidePastCheck.getSelection());
  }

  /**
   * クリップボード追加ボタンが押された。対象商品をクリップボードに追加する。
   */
  @EventHandler public void toClip(SelectionEvent ev) {
    Long [] ids = new Long[model.size()];
    // An empty model returns early and adds nothing to the clipboard.
    if (ids.length == 0) return;
    // Collects the goods ids in slot order.
    for (int i = 0; i < ids.length; i++) ids[i] = model.getSlot(i).goodsId;
    GoodsClipboard.getInstance().addRecords(session, ids);
  }
  
  /** 
   * PriceHistoryPanel ＋ GoodsSelectPanel を同時に構成する。
   */
  
  public static class PriceHistoryContent extends BasePanel {
    
    private PriceHistoryPanel pricePanel;
    private GoodsInfoButton infoButton;
    private GoodsSelectPanel entryPanel;
    
    private PriceTable model;
    
    public PriceHistoryContent() {
      addChildren(pricePanel = new PriceHistoryPanel());
      addChildren(infoButton = new GoodsInfoButton());
      addChildren(entryPanel = new GoodsSelectPanel());
      panelItem = new FormItem(this, new ColumnLayout(
        null,
        pricePanel.getPanelItem(),
        new CompositeItemBuilder(
            infoButton.getPanelItem(), entryPanel.getPanelItem(), null)));
    }

    @Override protected void initialize() {
      // This content starts from a fresh PriceTable with no saved setting applied, and it saves
      // nothing back.
      model = new PriceTable(session);
      pricePanel.bind(model);
      entryPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    }

    @EventHandler public void goodsEntry(GoodsSelectEvent evt) {
      model.addGoods(evt.goods.f_id);
    }
    
  }
  

  public static class PriceHistoryPanelFactory extends AbstractPanelDialog<PriceHistoryContent> {

    public PriceHistoryPanelFactory(Control parent) {
      super(parent, "価格エクスポート", new PriceHistoryContent());
    }

  }



}
