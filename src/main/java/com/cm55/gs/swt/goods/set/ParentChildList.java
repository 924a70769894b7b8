/*
 * Shows, for the goods record on display, the SetParent records that findParentsOfGoods returns
 * for its id, in a three-column table. showRecord first gathers the goods ids of each parent and
 * all its children. It builds one StockLookup over those ids. It then adds a row for each parent,
 * followed by indented rows for that parent's children, each with its stock from the lookup.
 * ParentChildFactory wraps a new list in a GoodsPanel dialog.
 */
package com.cm55.gs.swt.goods.set;

import com.cm55.gs.bl.stock.StockLookup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.util.Bound;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 商品の親子関係リスト
 *
 */
public class ParentChildList extends AbstractEditor<Goods> {

  @Bound
  public SimpleTablePanel table;

  public ParentChildList() {
    super(Goods.class, false);
    panelItem = new FormItem(this, new FieldItem("table", SimpleTablePanel.class));
  }

  @Override
  protected void initialize() {
    // The three columns line up with the three strings in each row built in showRecord: the
    // relation label, the composition quantity and the stock.
    table.setColumns(new ColumnDefinition[] {
      new ColumnDefinition("親子関係", 200, 0),
      new ColumnDefinition("構成数量", 80, 2),
      new ColumnDefinition("有効在庫", 80, 2)
    });
  }

  @Override
  protected void showRecord() {

    SetParent.SetParentStore parentGoodsStore = (SetParent.SetParentStore) session.getStore(SetParent.class);
    SetParent []parents = parentGoodsStore.findParentsOfGoods(record.f_id);

    // The HashSet removes duplicates, so a goods that appears in several sets is looked up once;
    // parents A (children B, C) and D (child B) give the ids {A, B, C, D}.
    Set<Long> goodsIds = new HashSet<Long>();
    for (SetParent parent: parents) {
      goodsIds.add(parent.spr_goods_id);
      for (SetChild scd: parent.getChildren()) {
        goodsIds.add(scd.scd_goods_id);
      }
    }
    // Built once, after every id has been collected, and then used for both parent and child rows.
    StockLookup validMap = new StockLookup(session, goodsIds);

    ArrayList<String[]> pcList = new ArrayList<>();

    for (SetParent parent: parents) {
      // A parent row has no composition quantity, so that column shows "----"; the stock value
      // becomes text by concatenation with an empty string.
      pcList.add(new String[] { "[親] "+ parent.getGoods().getFullName(), "----", validMap.getStock(parent.spr_goods_id) +"" });
      for (SetChild scd: parent.getChildren()) {
        // The leading full-width spaces indent child rows under the parent row that was added just
        // before them.
        pcList.add(new String[]{ "　　[子] "+ scd.getGoods().getFullName(), scd.scd_quantity +"", validMap.getStock(scd.scd_goods_id) +""});
      }
    }
    // Rows keep the order in which pcList was filled: each parent followed by its own children.
    if (!table.isDisposed()) table.setRows(pcList.toArray(new String[0][]));
  }

  /**
   * 親子関係リストファクトリ。
   */
  public static class ParentChildFactory extends GoodsPanel implements BaseDialog.ParamDialog {
    public ParentChildFactory(Control parent) {
      super(parent, "親子関係", new ParentChildList());
    }
  }

}
