/*
 * Shows the prices of several goods in one table, with one row for each pair of goods and
 * price-class flag slot, and one column for each date that the PriceTable holds. setModel stores
 * the table, subscribes to its ChangeEvent and builds the columns and item count; every change
 * event rebuilds the whole table. fillItem turns a flat row index back into a goods index and a
 * flag-slot index by dividing by the slot count, and tableSelection uses the same division to
 * publish the selected goods to the Goods store.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.FieldItem;
import com.cm55.gs.DefaultValues;
import com.cm55.gs.bl.goodslist.PriceClassTable;
import com.cm55.gs.bl.goodslist.PriceClassTable.PriceClassFlag;
import com.cm55.gs.bl.goodslist.PriceTable;
import com.cm55.gs.bl.goodslist.PriceTable.GoodsPriceRef;
import com.cm55.gs.bl.goodslist.PriceTable.ChangeEvent;
import com.cm55.gs.bl.goodslist.PriceTable.PriceEntry;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.grid.FormItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 複数の商品の価格を同時表示する。
 */
public class MultiPricePanel extends BasePanel {

  /**
   * The dialog's PriceTable input goes straight into setModel.
   */
  public static class MultiPricePanelDialog extends BasePanel.BaseErrorDialog<MultiPricePanel, PriceTable> {
    public MultiPricePanelDialog(Control control) {
      super(control, "複数商品価格", new MultiPricePanel());
    }

    @Override
    protected void setInput(PriceTable pm) {
      panel.setModel(pm);

    }
  }

  private static final Logger log = LoggerFactory.getLogger(MultiPricePanel.class);

  @Bound
  public FillableTablePanel priceTable;

  /**
   * Price data for all goods shown; its slots and dates drive the rows and date columns.
   */
  private PriceTable model;

  /**
   * Flag slots taken from the model; each goods gets one row per slot.
   */
  private PriceClassTable classModel;

  public MultiPricePanel() {
    panelItem = new FormItem(this, new FieldItem("priceTable", FillableTablePanel.class));
  }

  @Override
  protected void initialize() {
    // Rows are filled lazily via fillItem; row selection goes to tableSelection.
    priceTable.addListener(FillItemEvent.class, this, "fillItem");
    priceTable.addListener(TableSelectionEvent.class, this, "tableSelection");
  }

  /**
   * モデルを設定する。
   * 表を構築。
   */
  public void setModel(PriceTable model) {
    // Builds the table from priceTable, so it needs initialize to have run first.
    this.model = model;
    this.model.addListener(ChangeEvent.class, this, "modelEvent");
    classModel = this.model.getClassTable();
    rebuildTable();
  }

  @EventHandler
  public void modelEvent(ChangeEvent e) {
    // 全体再作成
    rebuildTable();
  }

  /**
   * 表を構築する。
   */
  private void rebuildTable() {
    if (log.isTraceEnabled()) {
      log.trace("createPriceTable " + model.size() + ", " + classModel.getFlagSlots().length);
    }

    // Clears and re-adds every column so that the date columns always match the model's current
    // dates.
    priceTable.clear();
    priceTable.setHeaderVisible(true);
    priceTable.addColumn("コード", 50, 2);
    priceTable.addColumn("名称", 200, 0);
    priceTable.addColumn("価格種類", 100, 0);

    // Date headers: DefaultValues.MIN_DATE is labeled "初期値", PriceTable.baseDate "本日", and any
    // other date shows as its own string.
    for (EDate ed: model.getDates()) {
      if (ed.equals(DefaultValues.MIN_DATE)) {
        priceTable.addColumn("初期値",  80, 2);
      } else if (ed.equals(PriceTable.baseDate)) {
        priceTable.addColumn("本日", 80, 2);
      } else {
        priceTable.addColumn(ed.toString(), 80, 2);
      }
    }

    // e.g. 3 goods with 4 flag slots give 12 rows, grouped by goods.
    priceTable.setItemCount(model.size() * classModel.getFlagSlots().length);
  }

  @EventHandler
  public void fillItem(FillItemEvent e) {

    // 行の商品インデックス
    int goodsIndex = e.index / classModel.getFlagSlots().length;
    // 行の価格種類
    int activeIndex = e.index % classModel.getFlagSlots().length;
    if (log.isTraceEnabled()) {
      log.trace("fillItem goodsIndex:" + goodsIndex + ", activeIndex:" + activeIndex);
    }

    List<String> rowStr = new ArrayList<>();
    // Code and name appear only on the first row of each goods group; the group's later rows leave
    // them blank.
    if (activeIndex == 0) {
      GoodsPriceRef goodsSlot = model.getSlot(goodsIndex);
      rowStr.add(goodsSlot.getGoods().gds_code + "");
      rowStr.add(goodsSlot.getGoods().getFullName());
    } else {
      rowStr.add("");
      rowStr.add("");
    }
    PriceClassFlag classSlot = classModel.getFlagSlots()[activeIndex];
    // The price-type label is suffixed with whether the row shows prices with tax excluded (別) or
    // included (込).
    if (!classSlot.taxIncluded) {
      rowStr.add(classSlot.priceClass.name + "（別）");
    } else {
      rowStr.add(classSlot.priceClass.name + "（込）");
    }
    for (EDate ed: model.getDates()) {
      // Looks up this goods' entry for the row's price class on each column date; a missing entry
      // leaves the cell blank.
      PriceEntry priceSlot = model.getSlot(goodsIndex).findEntry(classSlot.priceClass, ed);
      if (priceSlot != null) {
        // The entry's mark is prefixed to the price, shown with or without tax as the slot asks.
        rowStr.add(priceSlot.mark + priceSlot.getPrice(classSlot.taxIncluded).toString());
      } else {
        rowStr.add("");
      }
    }
    e.item.setText(rowStr.toArray(new String[0]));

  }

  @EventHandler
  public void tableSelection(TableSelectionEvent e) {
    Goods.GoodsStore gs = (Goods.GoodsStore) session.getStore(Goods.class);
    // Any row of a goods group maps to the same goods, since e.first is divided by the slot count.
    Long gid = model.getSlot(e.first / classModel.getFlagSlots().length).goodsId;
    gs.select(this, gid);
  }



}
