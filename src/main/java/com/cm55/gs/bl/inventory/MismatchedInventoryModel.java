/*
 * Lists goods whose overall inventory quantity differs from the sum of that item's quantities
 * across all depots. One SQL query finds the rows and fills ShortageItem beans through its :name
 * column labels. Each item is then given the session so it can load its goods for display.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.Serializable;

/**
 * 在庫不一致リスト。
 * 在庫数と、デポ内合計の在庫数が異なる場合である。
 *
 */
public class MismatchedInventoryModel {

  private static final Logger log = LoggerFactory.getLogger(MismatchedInventoryModel.class);

  /** セッション */
  private Session session;

  /** 不一致リスト */
  private ShortageItem[] shortages;

  public MismatchedInventoryModel(Session session) {
    this.session = session;

    // 不一致リスト
    shortages = session.createQuery(ShortageItem.class,

        // 商品IDと、その商品の在庫数と、商品毎のデポ別在庫数を取得する
        "select " +
            " :goodsId=giv_goods_id," +
            ":inventory=giv_quantity," +
            ":depotTotal=coalesce((select sum(div_quantity)" +
            " from gs_depot_inventory DIV" +
            " where div_goods_id=giv_goods_id" +
            "), 0) from gs_goods_inventory GIV left outer join gs_goods GDS on GDS.f_id=giv_goods_id " +
            "where " +
            "giv_quantity <> " +
            "  coalesce((select sum(div_quantity)" +
            " from gs_depot_inventory DIV" +
            " where div_goods_id=giv_goods_id" +
            "), 0)").toArray();

    // 各行のセッションを更新
    for (ShortageItem slot : shortages)
      slot.session = session;
  }

  public int getCount() {
    return shortages.length;
  }

  public ShortageItem getEntry(int row) {
    return shortages[row];
  }

  /**
   * Ids come back in the same order as the rows.
   */
  public Long[] getGoodsList() {
    return new Converter<ShortageItem, Long>(Long.class) {
      @Override
      public Long convert(ShortageItem slot) {
        return slot.goodsId;
      }
    }.toTypedArray(shortages);
  }

  /* 不一致アイテムを表すクラス */
  @BeanMarker()
  public static class ShortageItem implements Serializable {

    private Session session;

    /** 商品ID */
    public Long goodsId;

    public GsQuantity inventory;
    public GsQuantity depotTotal;

    public Goods getGoods() {
      return session.getById(goodsId);
    }

    /**
     * The query supplies plain numbers, and these setters wrap them as GsQuantity.
     */
    public void setInventory(Number value) {
      inventory = new GsQuantity(value);
    }

    public void setDepotTotal(Number value) {
      depotTotal = new GsQuantity(value);
    }

    public String toString() {
      return getGoods().getFullName() + "," + inventory + "," + depotTotal;

    }
  }
}
