/*
 * Finds which goods have fallen below their order point and computes a suggested order quantity
 * for each one. The constructor does all the work in one pass. It loads the inventory setting and
 * the alternate-goods map, then builds virtual inventory for the goods being checked. It then
 * streams the order-policy rows and puts each qualifying goods ID into underOrderGoods. Alternate
 * goods are judged on their own virtual stock plus the stock of every origin goods that points to
 * them. Origin goods are never reported themselves. After construction the result set is fixed,
 * and getUnderOrderQuantity may be asked only about IDs in that set.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.bl.inventory.VirtualInventory;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 発注点未満の商品をチェックする。
 * このオブジェクトは発注点をしたまわった商品リストと、発注アクションを行った時の推奨発注量を計算する。
 *
 * 発注点とは「これを下回ったら在庫が減っているな」と判断する数値である。
 * 在庫設定のunderActionがtrueなら仮想在庫が発注点未満の商品、falseなら発注点以下の商品を対象とする。
 *  @see OrderPolicy
 *
 */
public class UnderOrderPointCheck {

  private static final Logger log = LoggerFactory.getLogger(UnderOrderPointCheck.class);

  private Session session;

  /** システム標準在庫設定 */
  protected GsInventorySetting setting;

  /** 仮想在庫MAP */
  protected VirtualInventory virtualQuantities;

  /** チェック対象商品 */
  protected Set<Long> checkGoods;

  /** 発注点をしたまわった商品リスト */
  protected Set<Long> underOrderGoods;

  /**
   * Read once in the constructor from every goods row whose alternate ID is set; later lookups
   * depend on it holding the same origin/alternate pairs as that read.
   */
  private AlternateGoodsMap alternateGoods;

  /**
   * 発注点
   * @param session         セッション
   * @param _checkGoods チェック対象商品リスト
   */
  public UnderOrderPointCheck(Session session, Set<Long> _checkGoods) {
    super();
    this.session = session;

    if (log.isTraceEnabled()) {
      log.trace("UnderOrderPoint ... " + new ETime());
      if (_checkGoods == null) log.trace(" targetGoods null");
      else log.trace(" targetGoods " + _checkGoods.size());
    }

    // 在庫設定を取得
    this.setting = DbUtil.getInstance(session, GsInventorySetting.class, true);

    // Must be built before checkGoods is finalised, because its origin IDs are merged into the
    // check set below.
    alternateGoods = new AlternateGoodsMap(session);

    // チェック対象商品を補正
    if (_checkGoods == null) {
      // A null set means no restriction: no where clause is added, so every order-policy row is
      // examined.
      checkGoods = _checkGoods;
      if (log.isTraceEnabled()) log.trace("checkGoods null");
    } else {
      checkGoods = new HashSet<>(_checkGoods);
      // Origin goods are added so that VirtualInventory also loads their stock, which
      // getVirtualQuantity needs when it sums them into their alternates, even if the caller did
      // not list them. The caller's set is copied first, so the caller's collection is not
      // changed.
      checkGoods.addAll(alternateGoods.originGoods);
      if (log.isTraceEnabled()) log.trace("checkGoods " + checkGoods.size());
    }

    // 仮想在庫MAP
    this.virtualQuantities = new VirtualInventory(session, checkGoods);
    if (log.isTraceEnabled()) log.trace("got virtual " + new ETime());
    // 発注点を下回った商品
    this.underOrderGoods = new HashSet<>();

    // 発注ポリシーからのレコード列挙を開始
    Object param = null;
    Where where = new Where();
    // The goods filter is applied only when a check set exists; the ID array is passed as the
    // single query parameter.
    if (checkGoods != null) {
      where.andWhere("gop_goods_id in ([)");
      param = checkGoods.toArray(new Long[] {});
    }

    // 発注ポリシー列挙
    session.queryAsync(null,
        "select gop_goods_id, gop_order_point from gs_goods_order_policy" + where,
        new Object[] {param},
        new RowCallback() {
          @Override
          public void onRow(QueryResult queryResult) {

            Long goodsId = (Long)queryResult.getObject(0);
            // Origin goods are skipped because their stock is counted under their alternate goods.
            if (alternateGoods.isOriginGoods(goodsId)) return;

            GsQuantity orderPoint = new GsQuantity(queryResult.getNumber(1));
            GsQuantity virtualQty = alternateGoods.getVirtualQuantity(virtualQuantities, goodsId);
            // Example: the alternate holds 3, its origins hold 2 and 1, so the virtual total is 6;
            // with order point 6, underAction false keeps the goods (6 is not above 6), while
            // underAction true drops it (6 is not below 6).
            if (!setting.underAction)
            {
              if (virtualQty.compareTo(orderPoint) > 0) return;
            } else {
              if (virtualQty.compareTo(orderPoint) >= 0) return;
            }
            // Rows that get past both return checks are added; a set is used, so a goods ID
            // appears only once.
            underOrderGoods.add(goodsId);
          } // onRow
        });
    if (log.isTraceEnabled()) log.trace("end of comp " + new ETime());
  }

  /**
   * 在庫設定
   * @return 在庫設定
   */
  public GsInventorySetting getSetting() {
    return setting;
  }

  /**
   * 発注アクションへ移るべき在庫切れ商品IDを取得する。
   * @return　在庫切れ商品ID
   */
  public Set<Long> getUnderOrderGoods() {
    return underOrderGoods;
  }

  /**
   * 発注点下回った商品に対し、推奨発注量を計算する。
   * @param goodsId 商品ID
   * @return 発注ポリシーにしたがって推奨発注量。
   */
  public GsQuantity getUnderOrderQuantity(Long goodsId) {
    // Precondition: the ID must come from getUnderOrderGoods; the policy record is then looked up
    // again by goods ID.
    assert underOrderGoods.contains(goodsId);
    OrderPolicyStore policyStore = (OrderPolicyStore)session.getRelated(OrderPolicy.class);
    OrderPolicy rec = policyStore.findOne("gop_goods_id="+goodsId);
    // Uses the same combined virtual quantity as the check, so the suggestion counts the origin
    // goods' stock too.
    return rec.computeSuggestedOrder(alternateGoods.getVirtualQuantity(virtualQuantities, goodsId), setting.underAction);
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////
  //
  // 代替商品処理
  //
  // /////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 代替商品処理を行う。
   * 代替商品情報を保持。
   * 仮想在庫を取得するときに、代替元商品の在庫も合算して返す。
   */
  private static class AlternateGoodsMap {

    private Session session;

    // 代替先商品ID ==> 代替元商品IDセット
    private Map<Long, Set<Long>> alternateOrigins = new HashMap<>();

    // 代替元商品ID
    private Set<Long> originGoods = new HashSet<>();
    /**
     * 代替商品情報を読み込む。
     * @param session
     */
    private AlternateGoodsMap(Session session) {
      this.session = session;
      QueryResult queryResult = session.queryResult("select gds_alt_goods_id, f_id from gs_goods where gds_alt_goods_id is not null");
      try {
        while (queryResult.next()) {
          Long altGoodsId = (Long)queryResult.getObject(0);
          Long orgGoodsId = (Long)queryResult.getObject(1);
          Set<Long> altOrigins = alternateOrigins.get(altGoodsId);
          if (altOrigins == null) {
            altOrigins = new HashSet<>();
            alternateOrigins.put(altGoodsId, altOrigins);
          }
          altOrigins.add(orgGoodsId);
          originGoods.add(orgGoodsId);
        }
      } finally {
        queryResult.close();
      }
    }

    private boolean isOriginGoods(Long goodsId) {
      return originGoods.contains(goodsId);
    }

    /**
     * Returns the goods' own virtual quantity; for an alternate goods it adds the virtual quantity
     * of each of its origins.
     */
    private GsQuantity getVirtualQuantity(VirtualInventory virtualQuantityMap, Long goodsId) {

      // Callers must filter out origin goods first, as onRow does with isOriginGoods.
      assert !originGoods.contains(goodsId);

      // 対応する仮想在庫を取得
      GsQuantity result = virtualQuantityMap.getVirtualQuantity(goodsId);

      // A null set means the goods is not an alternate for anything, so only its own quantity is
      // returned.
      Set<Long> originSet = alternateOrigins.get(goodsId);
      if (originSet != null)
      {
        if (log.isTraceEnabled())
        {
          // The record is loaded only for the trace message, so this lookup runs only when tracing
          // is on.
          Goods goods = (Goods)session.getById(goodsId);
          log.trace("AlternateMap.getVirtualQuantity ALT-GOODS:" + goods.getFullName() + ", " + result);
        }

        for (Long orgGoodsId: originSet)
        {
          GsQuantity addition = virtualQuantityMap.getVirtualQuantity(orgGoodsId);
          result = result.add(addition);
          if (log.isTraceEnabled()) log.trace(" addition:" + addition);
        }
        return result;
      }
      return result;
    }
  }


}
