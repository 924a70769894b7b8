/*
 * Collects goods, quantities and depots for one loss entry, checks the entry and saves it. When a
 * LossItem is created it looks up the goods' unit cost from the goods inventory, and getTotal
 * multiplies that cost by quantity. save does all its work in one transaction. It creates a trace,
 * a Loss header, one LossGoods per item and one depot subtraction move per item, and records each
 * move id in the given Transaction3. LossOperations.delete undoes this by adding the stock back and
 * deleting the records. validate should pass first, since save reads the reason and each item's depot
 * without checking them.
 */
package com.cm55.gs.bl.inventory.loss;

import com.cm55.gs.bl.inventory.SlotList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.Loss.LossDao;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossGoods.LossGoodsStore;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.StringUtil;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;


/**
 *
 * 廃棄の編集を行います。
 *
 */
public class LossEditor extends SlotList<LossEditor.LossItem> {

    private static final Logger log = LoggerFactory.getLogger(LossEditor.class);

    /**
     * ロス理由
     */
    private LossReason reason;

    public LossEditor(Session session) {
        super(session);
    }

    public void setReason(LossReason value) {
        this.reason = value;
    }

    public LossReason getReason() {
        return reason;
    }

    /*
     *  備考
     */
    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    /**
     * A blank remark is stored as null.
     */
    public void setRemarks(String value) {
        this.remarks = StringUtil.blankToNull(value);
    }

    /**
     * 廃棄商品を追加する
     */
    public LossItem addItem(Goods goods, GsQuantity quantity, Depot depot) {
        return addSlot(new LossItem(goods, quantity, depot));
    }

    public class LossItem extends Slot {

        /**
         * If the goods has no inventory record, the unit cost stays an empty PriceSet, so totals
         * still work.
         */
        private LossItem(Goods goods, GsQuantity quantity, Depot depot) {
            super(goods, quantity, depot);

            // 原価を取得する
            GoodsInventoryStore goodsInvStore = (GoodsInventoryStore) session.getRelated(GoodsInventory.class);
            GoodsInventory goodsInv = goodsInvStore.findByGoodsId(goods.f_id);
            this.unitCost = new PriceSet();
            if (goodsInv != null) {
                this.unitCost = goodsInv.getUnitCost();
            }
            if (log.isTraceEnabled()) log.trace("unitCost " + unitCost);
        }

        private PriceSet unitCost;

        public PriceSet getUnitCost() {
            return unitCost;
        }

        /**
         * Checks the depot before the quantity and returns only the first failure.
         */
        private String validationError() {
            if (depot == null) return "デポが指定されていない商品があります";
            if (quantity.isNotPositive()) return "仕入先返品数が０以下の商品があります";
            return null;
        }
    }

    /**
     * 入力内容を検証する
     * <p>
     * エラーがあればメッセージを、無ければnullを戻す。
     */
    public String validate() {
        // Checks run in a fixed order, first an empty list, then each item, then the reason, and
        // only the first message is returned.
        if (size() == 0) return "商品の登録がありません";
        // 商品毎のエラーチェック
        for (LossItem goodsSlot: slots) {
            String error = goodsSlot.validationError();
            if (error != null) return error;
        }
        if (reason == null) return "ロス理由が設定されていません";
        return null;
    }

    public Loss save(Terminal terminal, Staff staff, Transaction3 transactions) {
        // The header, the lines and every stock move made before commit share this transaction.
        // rollback in the finally block runs on every exit, including an exception thrown before
        // commit.
        Transaction savept = session.setSavePoint();

        try {
            // トレース
            TraceStore traceStore = (TraceStore) session.getRelated(Trace.class);
            Trace trace = traceStore.createTrace(terminal, staff);
            SupplierStore supplierStore = (SupplierStore) session.getRelated(Supplier.class);

            LossDao lossStore = (LossDao) session.getRelated(Loss.class);
            LossGoodsStore lossGoodsStore = (LossGoodsStore) session.getRelated(LossGoods.class);

            //ヘッダを追加する
            Loss loss = lossStore.newRecord();
            loss.los_reason_id = reason.f_id;
            loss.los_trace_id = trace.f_id;
            loss.los_remarks = remarks;

            GoodsInventoryStore goodsInventoryStore = (GoodsInventoryStore) session.getRelated(GoodsInventory.class);

            // Lines are built in the loop but written only after the header, because the loop is
            // still adding to the header's totals.
            LossGoods[] goodsArray = new LossGoods[slots.size()];

            for (int i = 0; i < slots.size(); i++) {
                LossItem lossSlot = slots.get(i);
                LossGoods lossGoods = lossGoodsStore.newRecord();
                goodsArray[i] = lossGoods;

                //ロスゴッズの設定を行う
                lossGoods.lsg_loss_id = loss.f_id;
                lossGoods.lsg_depot_id = lossSlot.getDepot().f_id;
                lossGoods.lsg_goods_id = lossSlot.getGoods().f_id;

                lossGoods.lsg_quantity = lossSlot.getQuantity();

                // Each item subtracts its quantity from its depot as a DELIVERY move tied to this
                // trace, and the move's id is added to transactions.
                InventoryMove.SubFromDepot stm = new InventoryMove.SubFromDepot(session,
                    trace.f_id, lossSlot.getGoods().f_id,
                    lossSlot.getQuantity(), lossSlot.getDepot().f_id, InventoryMove.MoveType.DELIVERY);
                transactions.addId(stm.getRecordId());

                // The header sums below read the line's prices, so setCost has to come first.
                lossGoods.setCost(lossSlot.unitCost);

                // For example, a line body price of 100 and a quantity of 3 add 300 to
                // los_body_price. Tax and carfare follow the same rule.
                loss.los_body_price = loss.los_body_price.add(
                        lossGoods.lsg_body_price.multiplyBy(lossSlot.getQuantity()));

                loss.los_tax_price = loss.los_tax_price.add(
                        lossGoods.lsg_tax_price.multiplyBy(lossSlot.getQuantity()));

                loss.los_carfare = loss.los_carfare.add(
                        lossGoods.lsg_carfare.multiplyBy(lossSlot.getQuantity()));
            }


            loss.write(null);

            for (LossGoods goods: goodsArray) {
                goods.write(null);
            }

            //ここで変更をコミットする
            savept.commit();
            return loss;
        } finally {
            savept.rollback();
        }
    }

    public class Total {
        public GsPrice bodyTotal = GsPrice.ZERO;
        public GsPrice taxTotal = GsPrice.ZERO;
        public GsPrice carfare = GsPrice.ZERO;
    }

    /**
     * Works from the unit costs of the items currently being entered, not from saved records, so
     * it reflects the unsaved entry.
     */
    public Total getTotal() {
        Total total = new Total();
        for (LossItem slot: slots) {

            PriceSet unitCost = slot.unitCost;

            //数量は、実行時の入力に基づいている
            GsQuantity quantity = slot.getQuantity();

            //単価×数量を合計する
            total.bodyTotal = total.bodyTotal.add(unitCost.bodyPrice.multiplyBy(quantity));
            total.taxTotal = total.taxTotal.add(unitCost.taxPrice.multiplyBy(quantity));
            total.carfare = total.carfare.add(unitCost.carfare.multiplyBy(quantity));
        }
        return total;
    }
}
