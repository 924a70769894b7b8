/*
 * Collects goods transfers between depots and commits them as one recorded move. Each Row
 * names a goods, quantity, source and destination. validate checks the list; buildTransaction then writes a
 * trace, a move header and one move-goods row per slot, and registers inventory operations whose
 * ids are gathered in the returned Transaction3. A slot whose goods is set for breakup and whose
 * destination is a display depot leaves the source as itself and arrives as its child goods.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.FillUpMove.FillUpMoveStore;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.db.inventory.FillUpMoveGoods.FillUpMoveGoodsDao;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveOperation;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 移動リスト
 */
public class MoveModel {

  private static final Logger log = LoggerFactory.getLogger(MoveModel.class);

  private Session session;

  /**
   * Row order here is the order in which buildTransaction writes the rows.
   */
  private List<Row> slots = new ArrayList<>();

  public MoveModel(Session session) {
    this.session = session;
  }

  public class Row {

    public final Goods goods;

    public GsQuantity quantity;

    public Depot srcDepot;

    public Depot dstDepot;

    /**
     * Looked up once when the slot is made; null when the goods has no set-parent record.
     */
    private SetParent breakupSetting;

    /**
     * Leaves quantity and both depots null; callers of addGoods must set them before validate and
     * buildTransaction.
     */
    private Row(Goods goods) {
      this.goods = goods;

      SetParentStore store = session.getRelated(SetParent.class);
      breakupSetting = store.findByGoodsId(goods.f_id);

    }

    private Row(Goods goods, GsQuantity quantity, Depot srcDepot, Depot dstDepot) {
      this(goods);
      this.quantity = quantity;
      this.srcDepot = srcDepot;
      this.dstDepot = dstDepot;
    }

    /**
     * Both buildTransaction steps call this, so changing dstDepot after creation changes how the slot is
     * moved.
     */
    public boolean isAutoSplit() {
      if (breakupSetting == null || !breakupSetting.spr_breakup_on_store)
        return false;
      if (dstDepot == null || !dstDepot.dpt_display)
        return false;
      return true;
    }

  }

  public Row addGoods(Goods goods) {
    Row slot = new Row(goods);
    slots.add(slot);
    return slot;
  }

  public Row addTransfer(Goods goods, GsQuantity quantity, Depot srcDepot, Depot dstDepot) {
    Row slot = new Row(goods, quantity, srcDepot, dstDepot);
    slots.add(slot);
    return slot;
  }

  public void delete(int row) {
    slots.remove(row);
  }

  public Row getRow(int row) {
    return slots.get(row);
  }

  public int getRowCount() {
    return slots.size();
  }

  /**
   * 移動エントリのチェック
   */
  public String validate() {

    // An empty list is rejected before any per-slot check.
    if (slots.size() == 0)
      return "移動入力がありません";

    // 移動先がすべて入力されているか確認し
    // 移動元、移動先が全部異なるということを確認する
    for (Row slot : slots) {
      if (slot.srcDepot == null || slot.dstDepot == null) {
        return "移動元あるいは移動先が設定されていないものがあります";
      }
      // Depots are compared as object references.
      if (slot.srcDepot == slot.dstDepot) {
        return "移動元と移動先が同じものがあります";
      }
    }

    // Null means every slot passed; otherwise the first problem found is returned.
    return null;
  }

  /**
   * 移動を実行
   */
  public Transaction3 buildTransaction(Staff staff) {

    // 戻り値
    Transaction3 xResult = new Transaction3();

    // セーブポイント
    Transaction savePoint = session.setSavePoint();
    try {

      // トレース作成
      Terminal terminal = Terminal.getCurrent();

      TraceStore traceStore = session.getRelated(Trace.class);
      // One trace links the move header and every inventory operation registered below.
      Trace trace = traceStore.createTrace(terminal, staff, true);

      // 移動メイン（親）レコード
      FillUpMoveStore moveStore = session.getRelated(FillUpMove.class);

      // 移動商品レコード
      FillUpMoveGoodsDao moveGoodsStore = session.getRelated(FillUpMoveGoods.class);

      // 移動メインレコード
      FillUpMove moveRec = moveStore.newRecord();
      moveRec.fum_trace_id = trace.f_id;
      // Inserted first so its f_id can be stored in each move-goods row.
      moveRec.insert(null);

      // 移動レコードを登録
      for (Row slot : slots) {

        FillUpMoveGoods moveGoodsRec = moveGoodsStore.newRecord();
        moveGoodsRec.fmg_move_id = moveRec.f_id;
        moveGoodsRec.fmg_goods_id = slot.goods.f_id;
        moveGoodsRec.fmg_quantity = slot.quantity;
        moveGoodsRec.fmg_src_depot_id = slot.srcDepot.f_id;
        moveGoodsRec.fmg_dst_depot_id = slot.dstDepot.f_id;
        // Records whether the row was broken up, using the same test as the branch below.
        moveGoodsRec.fmg_breaked_up = slot.isAutoSplit();
        moveGoodsRec.insert(null);

        if (!slot.isAutoSplit()) {
          // ばらしなし

          // 在庫移動
          MoveOperation operation = new MoveOperation(session, trace.f_id, slot.goods.f_id, slot.quantity, slot.srcDepot.f_id, slot.dstDepot.f_id);
          // A plain move shifts the quantity from source to destination as one operation.
          xResult.addId(operation.getRecordId());

        } else {

          // 在庫から減らす
          SubFromDepot subFromDepot = new SubFromDepot(session, trace.f_id, slot.goods.f_id, slot.quantity, slot.srcDepot.f_id,
              MoveType.MOVE_PARENT);
          // The parent leaves the source in full, and none of it is added to the destination.
          xResult.addId(subFromDepot.getRecordId());

          // 子要素取得
          SetChild children[] = slot.breakupSetting.getChildren();

          // 現在の親商品原価
          GoodsInventoryStore goodsInvStore = session.getRelated(GoodsInventory.class);
          PriceSet parentCost = goodsInvStore.getUnitCost(slot.goods.f_id);

          // 子ごとに原価配賦～インベントリ保存
          PriceSet[] childCosts = slot.breakupSetting.apportionCost(new EDate(), parentCost);
          // apportionCost splits the parent's current unit cost over the children, with childCosts
          // indexed like children. Each child is added to the destination at its per-set quantity
          // times the moved quantity; example: moving 2 sets whose child quantity is 6 adds 12 of
          // that child.
          for (int i = 0; i < children.length; i++) {
            // 展示ロケに子を登録
            AddToDepot addToDepot = new AddToDepot(session, children[i].scd_goods_id, children[i].scd_quantity.multiply(slot.quantity), null,
                slot.dstDepot.f_id, childCosts[i], MoveType.MOVE_CHILD);
            xResult.addId(addToDepot.getRecordId());
          }

        }

      }

      // The registered operations run only here, after every record is inserted; an exception
      // skips the commit.
      xResult.tryExecute(session);

      savePoint.commit();
      return xResult;

    } finally {
      // Runs on every exit, including after a successful commit.
      savePoint.rollback();
    }
  }
}
