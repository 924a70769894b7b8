/*
 * Goods label printing screen built on BaseLabelPrint. Goods IDs come from three places (the goods
 * select panel, the extraction dialog and the goods clipboard), and all of them go through addIds.
 * The table shows four text lines from each row's getExtraLines. initialize creates the
 * GoodsLabelPrinter before the base initialization, then subscribes to the select panel's events.
 * LabelPrintWindow shows the screen as a modal dialog; its print methods call prepare with a session and
 * shell before adding rows, and restore the window bounds last.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品ラベル印刷画面
 */
public class GoodsLabelPrint extends BaseLabelPrint
  <GoodsLabelPrinter, GoodsLabelPrinter.GoodsLabelInfo> {

  private static final Logger logger = LoggerFactory.getLogger(GoodsLabelPrint.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsLabelPrint.html");
  }

  public GoodsLabelPrint(boolean editable) {
    super(editable);
  }

  private GoodsSelectPanel selectPanel;

  @Override
  protected Item createPanel() {
    // selectPanel is assigned only here, which is why initialize and the handlers check it for
    // null.
    addChildren(selectPanel = new GoodsSelectPanel());
    // The third argument of each ButtonItem is the name of a handler method below (extractGoods,
    // getGoodsClip), so the strings and the method names must stay matching.
    return new Layouts.CompositeItemBuilder(
      null, selectPanel.getPanelItem(),
      new ItemGroup(new Item[] {
        new ButtonItem(null, "商品抽出", "extractGoods"),
        new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip")
      })
    );
  }

  @Override
  protected void initialize() {
    // The printer model is created before super.initialize(), so it is already set when the base
    // initialization runs.
    labelModel = new GoodsLabelPrinter(session);
    super.initialize();
    if (selectPanel != null) {
      // The handler is bound by method name, so "goodsSelection" must match the method below.
      selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class,this,"goodsSelection");
      selectPanel.setFocus();
    }
  }

  @Override
  protected Column[] createColumns() {
    return new Column[] {
        new Column("商品名・規格",null) {
          @Override
          protected String getText(int row) {
            // Each column reads a fixed position of the row's extra lines: 0 name and spec, 1 code
            // and sale price, 2 display price, 3 JAN. getExtraLines must therefore return at least
            // four entries.
            String[] t = rows.get(row).getExtraLines();
            return t[0];
          }
        },
        new Column("コード-売上価格", "1234567890-123456789012345") {
          @Override
          protected String getText(int row) {
            String[] t = rows.get(row).getExtraLines();
            return t[1];
          }
        },
        new RightTextColumn("表示価格", "123456789012345") {
          @Override
          protected String getText(int row) {
            String[] t = rows.get(row).getExtraLines();
            return t[2];
          }
        },
        new RightTextColumn("JAN", "123456789012345") {
          @Override
          protected String getText(int row) {
            String[] t = rows.get(row).getExtraLines();
            return t[3];
          }
        }
    };
  }

  @EventHandler
  protected void goodsSelection(GoodsSelectPanel.GoodsSelectEvent e) {
    try {
      // A single selection becomes a one-element ID array. The finally block gives focus back to
      // the select panel even if adding fails, ready for the next entry.
      addIds(new Long[] {e.goods.f_id});
    } finally {
      if (selectPanel != null) selectPanel.setFocus();
    }
  }

  @EventHandler
  public void extractGoods(SelectionEvent e) {
    Long[] ids = new GoodsExtractWindow.CountingDialog(getShell()).open(session);
    // A null result means the dialog was closed without extracting anything.
    if (ids == null) return;
    addIds(ids);
  }

  @EventHandler
  public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] goods = GoodsClipboard.loadGoods(session);
      // An empty clipboard adds nothing, but the finally block still returns focus.
      if (goods.length == 0) return;
      Long[] ids = new Converter<Goods,Long>(Long.class) {
        @Override
        public Long convert(Goods value) {
          return value.f_id;
        }
      }.toTypedArray(goods);
      addIds(ids);
    } finally {
      if (selectPanel != null) selectPanel.setFocus();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // ダイアログ
  //
  //////////////////////////////////////////////////////////////////////////////

  public static class LabelPrintWindow extends BasePanel.PrimaryModalDialog<GoodsLabelPrint> {

    public LabelPrintWindow(Control parent, boolean editable) {
      super(parent, "商品ラベル印刷", new GoodsLabelPrint(editable));
      getShell().pack();
    }

    public void printByIds(Session session, Long[] ids) {
      // prepare runs first with the session and shell, before any IDs are added; the saved bounds
      // are restored last.
      panel.init(session, getShell());
      panel.addIds(ids);
      restoreBounds(session);
    }

    public void printByInputs(Session session,LabelPrinter.CountedRecord[] inputs) {
      panel.init(session, getShell());
      panel.addInputs(inputs);
      restoreBounds(session);
    }
  }
}
