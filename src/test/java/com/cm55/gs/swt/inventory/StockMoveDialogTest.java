/*
 * The stock move input (在庫 > 補充・期限 > 履歴・入力 > 手入力移動) on a fresh Firebird database made as
 * the standalone start makes it (the server from scripts/firebird.sh): selecting a goods row only
 * selects it, and the goods record is not written. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.inventory;

import static org.junit.Assert.*;

import com.cm55.grid.Colors;
import com.cm55.gs.TestDatabases;
import com.cm55.gs.bl.inventory.MoveModel;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class StockMoveDialogTest {

  @Test
  public void selectingAGoodsRowWritesNothing() throws Exception {
    // Builds the standalone database and sets AppContext.database, which the session opens from.
    TestDatabases.createStandalone("stock-move");

    Display display = Display.getDefault();
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
      Goods goods = store.newRecord();
      goods.gds_registered_date = new EDate();
      goods.gds_code = store.nextCode();
      goods.gds_name = "移動テスト商品";
      goods.write(null);
      // Committed first, so the version read next is the stored value.
      session.commit(null);
      String version = "select f_rec_version from gs_goods where f_id=?";
      // before is that committed version. Any write of the goods during the dialog would raise it.
      Object before = session.queryOne(version, goods.f_id);

      StockMoveDialog.StockMoveWindow window = new StockMoveDialog.StockMoveWindow(shell);
      // Runs inside window.open's event loop, after the panel has been built.
      display.asyncExec(() -> {
        StockMoveDialog panel = window.getPanel();
        ((MoveModel) field(panel, "moveModel")).addGoods(goods);
        // One row is needed for setSelection(0, 0) to have something to select.
        panel.goodsGrid.setRowCount(1);
        panel.goodsGrid.setSelection(0, 0);
        // Cancel closes the window, so open returns null.
        window.cancel(null);
      });
      assertNull(window.open(session));
      // Commits whatever the dialog wrote through this session before the version is read again.
      session.commit(null);
      assertEquals(before, session.queryOne(version, goods.f_id));
    } finally {
      shell.dispose();
      session.close();
      AppContext.database.close();
    }
  }

  /**
   * Looks only at fields declared on the object's own class, not its superclasses. Reflection
   * errors become AssertionError so they show as a test failure.
   */
  private static Object field(Object object, String name) {
    try {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }
}
