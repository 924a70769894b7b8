/*
 * The goods editor as 商品一覧 > 新規 opens it, with 「商品の期限管理を行う」 not provided (its fields
 * are then not made): the window opens and OK stores the name typed into the basic tab.
 * Needs a display (Xvfb).
 */
package com.cm55.gs.swt.goods;

import static org.junit.Assert.*;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SystemFeature;
import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.AbstractEditor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GoodsEditLimitOffTest {

  @Test
  public void goodsIsSavedWithGoodsLimitOff() throws Exception {
    // Builds the standalone database and sets AppContext.database, which the session below opens
    // from.
    TestDatabases.createStandalone("goods-limit-off");

    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      // SysConfig must be loaded before getNode. GOODS_LIMIT is switched off before the editor is
      // built, so its limit fields are never made.
      SysConfig.load();
      SysConfig.instance.getNode(SystemFeature.GOODS_LIMIT).setEnabled(false);
      Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
      // A placeholder record is written first so the editor can load it by id.
      Goods goods = store.newRecord();
      goods.gds_code = store.nextCode();
      goods.gds_name = "(新規商品)";
      goods.write(null);

      GoodsEditTabs.GoodsEditTabsEdit tabs = new GoodsEditTabs.GoodsEditTabsEdit();
      AbstractEditor.EditorFactory<?> window = new AbstractEditor.EditorFactory<>(shell, "商品編集", tabs);
      // asyncExec runs once edit has started its event loop, so the panel exists when the name is
      // typed and OK is pressed.
      display.asyncExec(() -> {
        ((GoodsBasicPanel.EditPanel) tabs.basicTab).nameText.setText("みかん");
        window.ok(null);
      });
      // 閉じなければ数秒後に閉じて失敗とする
      display.timerExec(5000, () -> { if (!window.getShell().isDisposed()) window.cancel(null); });
      // edit blocks while the window is open; these asserts hold only if OK closed it, not the
      // timer's cancel.
      assertEquals(goods.f_id, window.edit(session, goods.f_id));
      // Reads the stored name straight from gs_goods in the same session.
      assertEquals("みかん", session.queryOne("select gds_name from gs_goods where f_id=?", goods.f_id));
    } finally {
      // Session first, then the shell, then the database, which the session came from.
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }
}
