/*
 * Loads every incoming record of one incoming group and wraps each one in an inner Slot,
 * kept in a list addressed by row index. Callers use getDeleteError and getDeleteWarning to judge
 * whether an item's arrival can be cancelled. They then call delete, which reverses the buying
 * and order done counts, queues depot stock subtractions into the given Transaction3, deletes the
 * record and drops the row. All items share the group's session, taken once in the constructor,
 * and every lookup and write goes through it.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionSlot;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IncomingSlots {

  private static final Logger logger = LoggerFactory.getLogger(IncomingSlots.class);

  /**
   * Session of the group, used by the inner items for related-store lookups and getById.
   */
  private Session session;
  private SupplierIncomingGroup group;
  private List<Slot> items;

  public IncomingSlots(SupplierIncomingGroup incGroup) {
    this.group = incGroup;
    this.session = incGroup.getSession();
    SupplierIncoming.SupplierIncomingFinder store = (SupplierIncoming.SupplierIncomingFinder)session.getRelated(SupplierIncoming.class);
    // Only records whose sin_group_id equals this group's id are loaded; the where clause is built
    // by concatenating the numeric id.
    final SupplierIncoming[] recs = store.getWhere(null, "sin_group_id=" + incGroup.f_id);
    // Each record becomes one Slot in the order getWhere returned them, so row indices
    // follow that order.
    this.items = new Converter<SupplierIncoming, Slot>(Slot.class) {
      @Override
      public Slot convert(SupplierIncoming r) {
        return new Slot(r);
      }
    }.toArrayList(recs);
  }

  public int size() {
    return items.size();
  }

  /**
   * Row is the current list index; after delete removes a row, later rows shift down by one,
   * so indices taken earlier no longer match.
   */
  public Slot getSlot(int row) {
    return items.get(row);
  }

  /**
   * 指定行のincomingを取り消し、リストから削除する。
   */
  public void delete(int row, Transaction3 trx, Trace trace) {
    // The row is removed only after resetAndSettle returns; if it throws, the item stays in the
    // list.
    getSlot(row).resetAndSettle(trx, trace);
    items.remove(row);
  }


  /**
   * Non-static inner class, so each item reaches the enclosing model's session.
   */
  public class Slot {
    public final SupplierIncoming incoming;
    private Slot(SupplierIncoming incoming) {
      this.incoming = incoming;
    }
    public Supplier getSupplier() {
      return incoming.getSupplier();
    }
    public Goods getGoods() {
      return incoming.getGoods();
    }

    /**
     * インレコードや各テーブルのレコードID等を集める。
     */
    public Set<Long> getAccessKey() {
      // Always holds the incoming and group ids, plus the buying goods and its buying group when
      // present, and the order goods with its order group and supplier order when present; equal
      // ids collapse into one entry.
      Set<Long> set = new HashSet<Long>();
      set.add(incoming.f_id);
      set.add(incoming.sin_group_id);
      SupplierBuyingGoods bg;
      if ((bg = incoming.getBuyingGoods()) != null) {
        set.add(bg.f_id);
        set.add(bg.getBuyingGroup().f_id);
      }
      SuppOrderGoods og;
      if ((og = incoming.getOrderGoods()) != null) {
        set.add(og.f_id);
        set.add(og.sog_order_group_id);
        set.add(og.sog_supp_order_id);
      }
      return set;
    }


    /**
     * 入荷キャンセルエラーチェック。
     *
     * @return 入荷キャンセルできる場合はnull、できないなら理由
     */
    public String getDeleteError() {

      //-----------------------------------------------------------------------
      // 支払状況
      //-----------------------------------------------------------------------
      {
        // incomingに基づく事業者取引があるか
        SupplierBuyingGoods bg = incoming.getBuyingGoods();
        // Any debt completion mark other than NONE refuses cancellation; an incoming without
        // buying goods passes this check.
        if (bg != null) {
          if (bg.getDebtCompleted() != CompletionMark.NONE) {
            return "仕入の一部またはすべてが非請求状態です";
          }
        }
      }

      //-----------------------------------------------------------------------
      // 注文連鎖が登録されている
      //-----------------------------------------------------------------------
      {
        // incomingに注文連鎖が登録されているかどうかは、divInfoをチェックすればわかる
        DivisionInfo divInfo = incoming.getDivInfo();
        // Checks run in order and the first failure returns its message, so an item failing
        // several checks reports only the earliest reason.
        if (divInfo.hasOrderChain()) return "現在、客注商品の入荷キャンセルはできません";
      }
      //-----------------------------------------------------------------------
      // 子供として分割された
      //-----------------------------------------------------------------------
      {
        // 商品
        Goods goods = incoming.getGoods();

        // 入荷時分割されるセット品のセット子商品ならキャンセル不可とする。
        SetChild.SetChildStore store = (SetChild.SetChildStore)session.getRelated(SetChild.class);
        // Finds every set definition listing this goods as a child; one parent with
        // spr_breakup_on_incoming set is enough to refuse, and parents without it are skipped.
        SetChild[] setChildren = store.findByChildGoodsId(goods.f_id);
        for (SetChild setChild:setChildren) {
          SetParent setParent = setChild.getParent();
          if (!setParent.spr_breakup_on_incoming) continue;
          return "現在、入荷時自動分割のセット子商品はキャンセルできません";
        }
      }

      // Null means none of the three checks failed.
      return null;
    }

    /**
     * 有効期限警告文字列
     */
    public String getDeleteWarning() {
      // Any limit type other than NONE yields the warning text; unlike getDeleteError it is only a
      // message and does not refuse cancellation.
      if (getGoods().getLimitType() != Goods.LimitType.NONE) {
        return "期限設定のある商品です。入荷キャンセル後、デポについて期限再設定が必要です。";
      }
      return null;
    }

    /**
     * incomingがかかわる仕入・注文の処理済数を戻し、デポから在庫を引き去り、incomingそのものを消す
     * @param trx トランザクション
     * @param trace トレース
     */
    private void resetAndSettle(Transaction3 trx, Trace trace) {


      // セーブポイント。commitされなければrollbackする
      Transaction tx = session.setSavePoint();
      // Steps run in this order: buying count, order count, depot moves, delete, commit. The
      // incoming is still read by every step before it is deleted.
      try {

        //-----------------------------------------------------------------------
        // BuyingGoodsの処理済数から入荷数を引き去る
        //-----------------------------------------------------------------------
        {
          SupplierBuyingGoods bg = incoming.getBuyingGoods();
          if (bg != null) {
            // Reverses the done count added when the incoming was saved, e.g. done 10 with an
            // incoming of 4 leaves 6, then recalcStatus(true) updates the buying status from the
            // new count.
            bg.sbg_done = bg.sbg_done.subtract(incoming.sin_quantity);
            bg.recalcStatus(true);
            if (logger.isTraceEnabled()) logger.trace("reset buyingGoods");
          }
        }

        //-----------------------------------------------------------------------
        // 入荷オーダー商品の処理済数から入荷数を引き去る
        //-----------------------------------------------------------------------
        {
          SuppOrderGoods og = incoming.getOrderGoods();
          if (og != null) {
            // Same reversal for the order goods; the record is written first and the order group
            // is refreshed afterwards.
            og.sog_done = og.sog_done.subtract(incoming.sin_quantity);
            og.write(null);
            og.refreshOrderGroup();
            if (logger.isTraceEnabled()) logger.trace("reset orderGoods");
          }
        }
        //-----------------------------------------------------------------------
        // 分割スロットに関連する在庫を取り消し
        //-----------------------------------------------------------------------
        {
          //-----------------------------------------------------------------------
          // 現在の分割構成
          //-----------------------------------------------------------------------
          DivisionInfo divInfo = incoming.getDivInfo();

          // Each slot with a depot produces a SubFromDepot move of the slot's quantity, using the
          // DELIVERY move type, the trace id and the incoming's goods. Slots without a depot
          // produce no move. The built move's id is only collected in trx; it is not executed
          // here.
          for (DivisionSlot divisionSlot:divInfo.getSlots()) {
            if (divisionSlot.depotId == null) continue;
            Depot depot = (Depot)session.getById(divisionSlot.depotId);

            // 取り去るデポの在庫数は、スロットのquantityである。
            Long orderChainId = divisionSlot.orderChainId;
            GsQuantity quantity = divisionSlot.quantity;
            if (logger.isTraceEnabled()) logger.trace("divisionSlot " + depot.dpt_name + ", " + orderChainId + ", " + quantity);

            trx.addId(new SubFromDepot(session, trace.f_id, incoming.sin_goods_id, quantity, depot.f_id, MoveType.DELIVERY).getRecordId());
          }
        }

        //-----------------------------------------------------------------------
        // 対象のincomingを消す
        //-----------------------------------------------------------------------
        {
          // Deleted last, after the counts and stock above have been reversed from its fields.
          incoming.delete(null);
        }
        //-----------------------------------------------------------------------
        // トランザクションをcommit
        //-----------------------------------------------------------------------
        tx.commit();
        
      } finally {
        // Runs on every exit, including after commit, so any exception thrown before commit
        // reaches rollback without commit having run.
        tx.rollback();
      }

    }

    //-----------------------------------------------------------------------
    // 内容を文字列で返す
    //-----------------------------------------------------------------------
    public String toDebugString() {
      {
        // One line per field, each ending in a newline; missing order goods or buying goods print
        // as none.
        StringBuilder buf = new StringBuilder();
        buf.append("Supplier:").append(incoming.getSupplier().getName()).append("\n");
        buf.append("GoodsName:").append(incoming.getGoodsDisplayName()).append("\n");
        buf.append("Quantity:").append(incoming.sin_quantity).append("\n");
        SuppOrderGoods og = incoming.getOrderGoods();
        buf.append("OrderGoods:").append(og == null ? "none" : og.toString()).append("\n");
        SupplierBuyingGoods bg = incoming.getBuyingGoods();
        buf.append("BuyingGoods:").append(bg == null ? "none" : bg.toString()).append("\n");
        buf.append("Group:").append(incoming.getGroup()).append("\n");
        buf.append("Suspended: ").append(incoming.sin_suspended).append("\n");
        buf.append("Registered:").append(incoming.sin_simple_register).append("\n");
        buf.append("Type:").append(incoming.getType()).append("\n");
        buf.append("Limit:").append(incoming.sin_earliest_limit).append("\n");
        buf.append("DivisionInfo:").append(incoming.getDivInfo()).append("\n");
        return buf.toString();
      }
    }
  }

}
