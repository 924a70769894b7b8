/*
 * Holds one goods line of a fill-up move: which goods, how many, and the source and destination
 * depots, linked to its FillUpMove through fmg_move_id. The store adds nothing to the generic
 * Store, and the getters resolve the referenced IDs through the session.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 詰め替え移動される商品
 */
@Table2(
   tableName="gs_fill_up_move_goods",
   entityType=FillUpMoveGoods.FillUpMoveGoodsDao.class,
   sequence="fmg"
)
public class FillUpMoveGoods extends Record {

  private static final Log log = LogFactory.getLog(FillUpMoveGoods.class);

  public static class FillUpMoveGoodsDao extends Store<FillUpMoveGoods> {
    public FillUpMoveGoodsDao(Session s, TableMapping m) {super(s, m);}
  }

  @Column(references=FillUpMove.class, label="移動単位ID")
  public Long fmg_move_id;

  /**
   * 移動対象商品ID。
   */
  @Column(references=Goods.class, label="移動対象商品ID")
  public Long fmg_goods_id;

  /**
   * 移動数量
   */
  @Column(label="移動数量", type=Double.class)
  public GsQuantity fmg_quantity;

  /**
   * 移動元
   */
  @Column(references=Depot.class, label="移動元")
  public Long fmg_src_depot_id;

  /**
   * 移動先
   */
  @Column(references=Depot.class, label="移動先")
  public Long fmg_dst_depot_id;

  /**
   * Flag recording that automatic splitting was applied to this line; nothing in this class sets
   * it.
   */
  @Column(label="自動分割が実行されたことを示す")
  public boolean fmg_breaked_up;

  /**
   * Each getter looks up its ID through the session on every call; nothing is cached here.
   */
  public Goods getGoods() {return getSession().getById(fmg_goods_id);}
  public Depot getSrcDepot() {return getSession().getById(fmg_src_depot_id);}
  public Depot getDstDepot() {return getSession().getById(fmg_dst_depot_id);}



}
