/*
 * The goods editor as 商品一覧 > 新規 opens it, on a fresh Firebird database made as the standalone
 * start makes it with its price list, depot and terminal (the server from scripts/firebird.sh): the window loads the new record by id and
 * hands it to its tabs, and OK stores the name typed into the basic tab and the prices set on the
 * price tab: a kind's first price as its 初期値 at the earliest date, a later one at its own date.
 * Needs a display (Xvfb).
 */
package com.cm55.gs.swt.goods;

import static org.junit.Assert.*;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.pricing.GoodsPricePanel;
import com.cm55.gs.swt.pricing.PriceEditPanel;
import com.cm55.util.EDate;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GoodsEditSaveTest {

  @Test
  public void newGoodsIsSavedThroughTheEditor() throws Exception {
    TestDatabases.createStandalone("goods-edit");

    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      // 商品一覧の新規と同じく、仮の商品を書いてからIDで編集する
      Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
      Goods goods = store.newRecord();
      goods.gds_registered_date = new EDate();
      goods.gds_code = store.nextCode();
      goods.gds_name = "(新規商品)";
      goods.write(null);

      GoodsEditTabs.GoodsEditTabsEdit tabs = new GoodsEditTabs.GoodsEditTabsEdit();
      AbstractEditor.EditorFactory<?> window = new AbstractEditor.EditorFactory<>(shell, "商品編集", tabs);
      display.asyncExec(() -> {
        GoodsBasicPanel.EditPanel basic = (GoodsBasicPanel.EditPanel) tabs.basicTab;
        assertEquals("(新規商品)", basic.nameText.getText());
        basic.nameText.setText("りんごジュース");
        PriceEditPanel prices = pricePanel(tabs.priceTab);
        setPrice(prices, "2026/12/01", PriceKind.Selling, "100");
        setPrice(prices, "2026/12/01", PriceKind.StdPurchase, "60");
        setPrice(prices, "2026/12/30", PriceKind.Selling, "120");
        window.ok(null);
      });
      // 閉じなければ数秒後に閉じて失敗とする
      display.timerExec(5000, () -> { if (!window.getShell().isDisposed()) window.cancel(null); });
      assertEquals(goods.f_id, window.edit(session, goods.f_id));
      assertEquals("りんごジュース", session.queryOne("select gds_name from gs_goods where f_id=?", goods.f_id));
      String dates = "select prs_valid_date from gs_price_slot where prs_goods_id=? and prs_price=?";
      assertEquals(DefaultValues.MIN_DATE, session.queryOne(dates, goods.f_id, 100));
      assertEquals(DefaultValues.MIN_DATE, session.queryOne(dates, goods.f_id, 60));
      assertEquals(new EDate(2026, 12, 30), session.queryOne(dates, goods.f_id, 120));
    } finally {
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }

  private static PriceEditPanel pricePanel(GoodsPricePanel tab) {
    try {
      Field field = GoodsPricePanel.class.getDeclaredField("pricePanel");
      field.setAccessible(true);
      return (PriceEditPanel) field.get(tab);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  private static void setPrice(PriceEditPanel prices, String date, PriceKind kind, String price) {
    prices.dateText.setText(date);
    prices.kindRadios.select(kind.ordinal());
    prices.priceText.setText(price);
    prices.setPrice(null);
  }
}
