/*
 * Prints labels for one goods at a time, in a chosen number of copies. Construction builds the
 * printer settings panel, a one-copy check button and a goods select panel. initialize then
 * creates the GoodsLabelPrinter, hands it to the settings panel, checks the button and listens for
 * selections. Each selection resolves the copy count, loads the label info by goods ID, sets
 * numCopies and calls printOne, showing any returned text as a warning.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/*
 * 枚数を指定して商品ラベルを印刷する画面
 */
public class LabelPrintWithCopies extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(LabelPrintWithCopies.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/LabelPrint2.html");
  }

  // 商品ラベル用ビーン
  private LabelPrinter labelModel;

  // プリンタ設定情報パネル
  private PrinterSettingsPanel settingsPanel;
  // １枚印刷か
  @Bound
  public Button oneCheck;

  // 商品セレクトパネル
  private GoodsSelectPanel selectPanel;

  public LabelPrintWithCopies() {

    // プリンタ設定情報パネル
    addChildren(settingsPanel = new PrinterSettingsPanel());

    // 商品セレクトパネル
    addChildren(selectPanel = new GoodsSelectPanel());
    // "oneCheck" names the bound Button field and "oneChecked" names the handler method, so both
    // strings must match those members.
    Item goodGroup = new LabeledItem(null, "枚数・商品", new Layouts.CompositeItemBuilder(
        new ButtonItem2("oneCheck", "一枚のみ", "oneChecked"),
        selectPanel.getPanelItem(),
        null
      )
    );

    panelItem = new FormItem(this, new Layouts.ColumnLayout(new ItemList(new Item[] {
        settingsPanel.getPanelItem(),
        goodGroup
      }), null, null));

  }

  @Override
  protected void initialize() {
    this.labelModel = new GoodsLabelPrinter(this.session);
    settingsPanel.setLabelPrinter(labelModel);
    // Starts in one-copy mode, so selecting goods prints at once without asking for a count.
    oneCheck.setSelection(true);
    this.selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class,this,"goodsSelection");
    this.selectPanel.setFocus();
  }

  @EventHandler
  public void oneChecked(SelectionEvent e) {
    selectPanel.setFocus();
  }

  @EventHandler
  public void goodsSelection(GoodsSelectPanel.GoodsSelectEvent e) {
    try {

      // 何枚印刷するか
      Integer copies;
      Goods goods = e.goods;

      if (oneCheck.getSelection()) {
        copies = 1;
      } else {
        copies = new PriceInputDialog(getShell(), "印刷枚数").getNumber();
        // A null count means the input dialog was cancelled.
        if (copies == null) return;
      }
      // Zero or negative counts print nothing.
      if (copies <= 0) return;

      // 印刷する
      LabelPrinter.LabelInfo i = labelModel.findInfo(goods.f_id);
      i.numCopies = copies;
      // A non-null result is a message shown to the user.
      String result = labelModel.printOne(i);
      if (result != null) {
        MessageDialogs.showWarning(getShell(), result);
      }
    } finally {
      // Focus returns to the select panel on every path, including the early returns.
      selectPanel.setFocus();
    }
  }

  // ダイアログ
  public static class Window2 extends BasePanel.AbstractPanelDialog<LabelPrintWithCopies> {
    public Window2(Control parent) {
      super(parent, "商品ラベル印刷", new LabelPrintWithCopies());
      this.skipBounds = true;
      packWithMinWidth(640);
    }
  }

}
