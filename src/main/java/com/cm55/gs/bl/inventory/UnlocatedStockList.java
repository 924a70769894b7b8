/*
 * Lists goods that have positive stock in a depot but no row for that depot in the goods
 * location table, so a caller can assign a location to each and store it. The first size or slotAt
 * call loads the rows and caches them in slots until reset clears them, and they are sorted by
 * depot number. Each DepotSlot keeps a location set by the caller, and write, on the list or on
 * one slot, inserts a goods location record only for slots that have one.
 */
package com.cm55.gs.bl.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

/**
 * デポ毎の未配置在庫を表します。
 */
public class UnlocatedStockList {

    protected Session session;

    public UnlocatedStockList(Session session) {
        this.session = session;
    }

    public int size() {
        load();
        return slots.length;
    }

    public DepotSlot slotAt(int index) {
        load();
        return slots[index];
    }

    protected void reset() {
        slots = null;
    }

    /**
     * Runs the query only when nothing is cached, so repeated size or slotAt calls reuse the same
     * array until reset sets slots back to null.
     */
    protected void load() {
        if (slots != null) return;
        QueryResult qr = session.queryResult(""//
            +"select div_goods_id, div_depot_id, div_quantity "
            +"from gs_depot_inventory DIV "
            +"where div_quantity > 0 "
            +" and not exists("
            +" select * from gs_goods_loc GLC left outer join gs_depot_loc DPL on DPL.f_id=GLC.glc_depot_loc_id"
            +" where DPL.dpl_depot_id=DIV.div_depot_id and GLC.glc_goods_id=DIV.div_goods_id)");

        ArrayList<DepotSlot> list = new ArrayList<DepotSlot>();
        try {
            while (qr.next()) {
                Long goodsId = (Long)qr.getObject(0);
                Long depotId = (Long) qr.getObject(1);
                int quantity = qr.getInt(2);
                // The query returns only the depot id, so each row fetches its Depot through
                // session.getById, one lookup per row.
                Depot depot = (Depot) session.getById(depotId);
                list.add(new DepotSlot(depot, goodsId, quantity));
            }
        } finally {
            qr.close();
        }
        slots = list.toArray(new DepotSlot[0]);
        // Orders slots by ascending dpt_number, so slots for depots numbered 3 and 1 come out as 1
        // then 3.
        Arrays.sort(slots, new Comparator<DepotSlot>() {
        public int compare(DepotSlot a, DepotSlot b) {
            return a.depot.dpt_number - b.depot.dpt_number;
        }});

    }
    protected DepotSlot[] slots;

    /**
     * One unlocated goods and depot pair with its quantity; it is an inner class so getGoods and
     * write can use the list's session.
     */
    public class DepotSlot {
        public final Depot depot;
        public final Long goodsId;
        public final int quantity;
        private DepotSlot(Depot depot, Long goodsId, int quantity) {
            this.depot = depot;
            this.goodsId = goodsId;
            this.quantity = quantity;
        }
        public Depot getDepot() {
            return depot;
        }
        public Goods getGoods() {
            return (Goods) session.getById(goodsId);
        }
        public void setLocation(DepotLocation depotLoc) {
            this.location = depotLoc;
        }

        public String getLocationText() {
            // A slot with no location shows as an empty string, so callers can display it without
            // a null check.
            if (location == null) return "";
            return location.toString();
        }

        public void write() {
            // Slots without a location produce no record, so only the ones the caller assigned are
            // stored.
            if (location == null) return;
            GoodsLocationStore locStore = (GoodsLocationStore) session.getRelated(GoodsLocation.class);
            GoodsLocation rec = locStore.newRecord();
            rec.glc_goods_id = this.goodsId;
            // The new record points at the depot location's id, not at the depot itself.
            rec.glc_depot_loc_id = location.f_id;
            try {
                rec.write(null);
            } catch (DbException e) {
                throw new RuntimeException(e);
            }
        }
        protected DepotLocation location;
    }

    /**
     * Reads slots directly without calling load, so size or slotAt must have run first.
     */
    public int countLocated() {
        int c = 0;
        for (DepotSlot slot: slots) {
            if (slot.location == null) continue;
            c++;
        }
        return c;
    }

    /**
     * Like countLocated, this needs slots to be loaded already and writes every slot in sorted
     * order.
     */
    public void write() {
        for (DepotSlot slot: slots) {
            slot.write();
        }
    }
}
