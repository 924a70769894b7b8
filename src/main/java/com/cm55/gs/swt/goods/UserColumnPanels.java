/*
 * Goods versions of the user column value grids for the goods record tabs: a read-only grid for
 * the view window and an editable one for the edit window, and a goods window showing the
 * read-only grid for the goods information button.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.usercolumn.ColumnValueGrid;

import org.eclipse.swt.widgets.Control;

public class UserColumnPanels {

  /** 表示専用の商品ユーザ列 */
  public static class GoodsRecordSource extends ColumnValueGrid.ReadOnlyGrid<Goods> {
    public GoodsRecordSource() {
      super(Goods.class);
    }
  }

  /** 編集可能な商品ユーザ列 */
  public static class GoodsRecordListSource extends ColumnValueGrid.EditableGrid<Goods> {
    public GoodsRecordListSource() {
      super(Goods.class);
    }
  }

  /** 商品ユーザ列ウインドウ */
  public static class UserColumnEditorPanel extends GoodsPanel implements BaseDialog.ParamDialog {
    public UserColumnEditorPanel(Control parent) {
      super(parent, "ユーザ列", new GoodsRecordSource());
    }
  }
}
