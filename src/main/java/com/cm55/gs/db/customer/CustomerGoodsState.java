/*
 * Tracks how much of one customer trade goods line sits in each stage, from provisional order
 * through delivery, as child rows of that line. Store.create starts a line with one row that holds
 * the line's full quantity in a given state. changeState then moves part or all of a quantity from
 * one state to another by shrinking, relabelling, splitting or deleting rows. sumQuantity and
 * findByTradeGoodsId read the rows back per line, and findTradeIds maps a state to the trades that
 * have goods in it. The state is stored as the enum ordinal and converted only through getState
 * and setState.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * 顧客取引商品状態
 * <pre>
 * 顧客取引商品テーブルレコードに連なって、仮受注、受注、予約済、引当中、配送中
 * などの状態が、どの程度の数量かの情報を管理する。
 *
 * 商品状態の変化は、changeState()の呼び出しによってなされる。
 * </pre>
*/
@Table2(name="gs_cust_goods_state",indexes="0:cgs_cust_trade_id,cgs_cust_trade_goods_id",desc="顧客商品状態",prefix="cgs",store=CustomerGoodsState.CustomerGoodsStateStore.class)
public class CustomerGoodsState extends Record {

  private static final Logger LOG = LoggerFactory.getLogger(CustomerGoodsState.class);

  /** 商品の状態 */
  public enum GoodsStatus {
    /** 仮受注 */
    ASSUMED_ORDER("仮受注"),
    /** 受注 */
    ORDER_ACCEPT("受注"),
    /** 予約済み */
    RESERVED("予約済"),
    /** 引当中 */
    STOCK_ALLOC("引当中"),
    /** 配送中 */
    DELIVERING("配送中");

    public final String desc;
    GoodsStatus(String desc) {
      this.desc=desc;
    }
  }

  /** 顧客取引へのリンク */
  @Column(desc="顧客取引ID",ref=CustomerTrade.class,parent=true)
  public Long cgs_cust_trade_id;

  /** 顧客取引商品へのリンク */
  @Column(desc="顧客取引商品ID",ref=CustomerTradeGoods.class)
  public Long cgs_cust_trade_goods_id;

  /** 数量 */
  @Column(desc="数量",type=Double.class)
  public GsQuantity cgs_quantity;

  /** 状態はGoodsStatusの序数 */
  @Column(desc="状態")
  public int cgs_state;
  public CustomerTrade customerTrade() {return (CustomerTrade)getSession().getRecord(cgs_cust_trade_id);}
  public CustomerTradeGoods tradeGoods() {return (CustomerTradeGoods)getSession().getRecord(cgs_cust_trade_goods_id);}
  @Override
  public String toString() {
    return getState().desc + ":" + cgs_quantity;
  }
  public GoodsStatus getState() {
    // Indexes values() by the stored ordinal. A stored value outside 0..4 throws
    // ArrayIndexOutOfBoundsException, and reordering the enum constants would change the meaning
    // of existing rows.
    return GoodsStatus.values()[cgs_state];
  }
  public void setState(GoodsStatus state) {
    cgs_state = state.ordinal();
  }

  public static class CustomerGoodsStateStore extends Store<CustomerGoodsState> {
    public CustomerGoodsStateStore(Session session,TableMapping table) {
      super(session,table);
    }

    /**
     * Copies the trade and line IDs and the line's whole quantity from tradeGoods, so a new line
     * starts with a single state row covering all of it, and inserts that row immediately.
     */
    public CustomerGoodsState create(CustomerTradeGoods tradeGoods, GoodsStatus state) {
      CustomerGoodsState cgs = newRecord();
      cgs.cgs_cust_trade_id = tradeGoods.ctg_cust_trade_id;
      cgs.cgs_cust_trade_goods_id = tradeGoods.f_id;
      cgs.cgs_quantity = tradeGoods.ctg_quantity;
      cgs.setState(state);
      cgs.insert(null);
      return cgs;
    }


    /**
     * Reaches the trade through the goods line (state to goods line to trade) rather than through
     * cgs_cust_trade_id, and group by makes each trade ID appear once even when several state rows
     * match.
     */
    public Set<Long> findTradeIds(GoodsStatus state) {
      StringBuilder buf = new StringBuilder();
      buf.append("select T.f_id from gs_cust_goods_state S");
      buf.append(" left outer join gs_cust_trade_goods G on G.f_id=S.cgs_cust_trade_goods_id ");
      buf.append(" left outer join gs_cust_trade T on T.f_id=G.ctg_cust_trade_id ");
      buf.append(" where S.cgs_state="+state.ordinal());
      buf.append(" group by T.f_id");
      QueryResult qr = session.queryResult(buf.toString());
      Set<Long> tradeIds = new HashSet<Long>();
      try {
        while(qr.next()) tradeIds.add((Long)qr.getObject(0));
      } finally {
        qr.close();
      }
      return tradeIds;
    }



    /**
     * 当該取引商品IDに関連する状態一覧を取得する。
     * @param tradeGoodsId 取引商品
     * @return 状態一覧
     */
    public CustomerGoodsState[] findByTradeGoodsId(Long tradeGoodsId) {
      return queryRecords(null,"cgs_cust_trade_goods_id="+tradeGoodsId);
    }

    /**
     * 当該取引商品に関連し、かつそれが特定の状態にある商品の数量の合計を返す
     * 基本的に一つの状態しかないはずだが、バグといったような場合に複数の
     * 同じ状態があっても対応することとする
     */
    public GsQuantity sumQuantity(Long tradeGoodsId,GoodsStatus state) {
      // Summing rather than reading one row keeps the total right when the same state has
      // duplicate rows: rows of 2 and 3 give 5, and no rows give ZERO.
      CustomerGoodsState cgsArray[] = queryRecords(null,"cgs_cust_trade_goods_id="+tradeGoodsId+" and cgs_state="+state.ordinal() + " order by cgs_state");
      GsQuantity sum = GsQuantity.ZERO;
      for (CustomerGoodsState cgs: cgsArray) sum = sum.add(cgs.cgs_quantity);
      return sum;
    }

    /**
     * 当該商品取引商品IDに関連する一部の商品状態を変更する
     * トランザクションのコントロールは呼び出しもとで行う
     * @param tradeGoodsId　対象となる取引商品ID
     * @param from 変更前状態。数量が足りなければアサーションエラー
     * @param changeQty 変更数。変更前状態の数量を超えてはならない
     * @param to 変更後状態。nullの場合は削除する
     */

    public void changeState(Long tradeGoodsId, GoodsStatus from, GsQuantity changeQty, GoodsStatus to) {

      // 変更しないなら何もしない
      if (changeQty.isZero()) return;

      if (LOG.isTraceEnabled()) LOG.trace("changeState "+tradeGoodsId + "," + from +", "+changeQty+","+to);

      // 変更前状態は必須。変更後状態は削除を行う場合null
      assert from != null;

      // 商品取引商品を取得
      CustomerTradeGoods.CustomerTradeGoodsStore customerTradeGoodsStore = (CustomerTradeGoods.CustomerTradeGoodsStore)session.getStore(CustomerTradeGoods.class);
      CustomerTradeGoods tradeGoods = customerTradeGoodsStore.findById(tradeGoodsId);
      // This check and the other asserts in this method take effect only when the JVM runs with
      // assertions enabled.
      assert tradeGoods != null;

      // アサーション/現在の数量よりも変更数量は多くないか
      assert changeQty.compareTo(tradeGoods.ctg_quantity) <= 0;

      // 当該状態レコードを取得
      CustomerGoodsState states[] = queryRecords(null,"cgs_cust_trade_goods_id="+tradeGoodsId+" and cgs_state="+ from.ordinal() + " order by cgs_state");
      // それぞれのレコードの合計値
      GsQuantity totalStateCount = GsQuantity.ZERO;
      // The query already filters on from, so every returned row matches. The loop keeps the first
      // row as fromState, adds each later row's quantity into it and deletes that later row. The
      // merged quantity is saved only by the later write or delete of fromState, which is why both
      // branches below touch it.
      CustomerGoodsState fromState = null;
      for (CustomerGoodsState state: states) {
        // 数量を合計する
        totalStateCount = totalStateCount.add(state.cgs_quantity);
        // 変更前状態のものはマージして一つにする
        if (state.getState() == from) {
          // もし最初の一つであれば
          if (fromState == null) {
            // 当該レコードを変更前状態として残す
            fromState = state;
          } else { // 2個目以降の場合は
            // 当該レコード数量を変更前状態レコードに合わせ
            fromState.cgs_quantity = fromState.cgs_quantity.add(state.cgs_quantity);
            // 当該レコードを削除
            state.delete(null);
          }
        }
      }
      // 合計値が取引商品登録値を超えていないか
      assert totalStateCount.compareTo(tradeGoods.ctg_quantity) <= 0;
      // 変更値は（マージされた）変更前値を超えていないか
      assert changeQty.compareTo(fromState.cgs_quantity) <= 0;

      // 全量変更か（マージされた）fromState値と等しいか
      if (changeQty.equals(fromState.cgs_quantity)) {
        // 変更するか削除する
        if (to == null) fromState.delete(null);
        else {
          // For a whole-quantity move the row is relabelled rather than replaced. For example,
          // moving 5 of a merged 5 from ORDER_ACCEPT to RESERVED leaves one RESERVED row of 5.
          fromState.setState(to); fromState.write(null);
        }
      } else { // 一部変更の場合
        // fromStateの数量を減少させる
        fromState.cgs_quantity = fromState.cgs_quantity.subtract(changeQty);
        // For a partial move, e.g. moving 2 out of a merged 5, this row drops to 3. If to is
        // given, a new row of 2 is written in that state; if to is null, the 2 is simply removed.
        fromState.write(null);
        // 変更後状態を加える
        if (to != null) {
          CustomerGoodsState toState = newRecord();
          // Copies both parent links from fromState so the new row stays attached to the same
          // trade and goods line.
          toState.cgs_cust_trade_id = fromState.cgs_cust_trade_id;
          toState.cgs_cust_trade_goods_id = fromState.cgs_cust_trade_goods_id;
          toState.cgs_quantity = changeQty;
          toState.setState(to);
          toState.write(null);
        }
      }
    }
  }
}
