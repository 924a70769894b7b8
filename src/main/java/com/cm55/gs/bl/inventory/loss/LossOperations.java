/*
 * Operations on a saved loss: the ids it covers (the header and its lines), for the access
 * check before it is changed, and its cancellation, which adds the stock back and deletes the
 * records.
 */
package com.cm55.gs.bl.inventory.loss;

import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;

import java.util.HashSet;
import java.util.Set;

public class LossOperations {

    /**
     * Puts the ids of a loss and of all its lines into one set, so a loss with two lines gives
     * three ids.
     */
    public static Set<Long> getTargets(Loss loss) {
        Set<Long> set = new HashSet<Long>();
        for (LossGoods lossGoods: loss.getLossItems()) {
            set.add(lossGoods.f_id);
        }
        set.add(loss.f_id);
        return set;
    }

    /**
     * Undoes a saved loss in one transaction. For each line it adds the quantity back to the
     * line's depot at the stored unit cost, as a STORAGE move with no trace, records the move id
     * and deletes the line. Then it deletes the header.
     */
    public static void delete(Loss loss, Transaction3 txs) {
        Session session = loss.getSession();
        Transaction savept = session.setSavePoint();
        try {
            for (LossGoods lossGoods: loss.getLossItems()) {
                PriceSet unitCost = lossGoods.getCost();
                InventoryMove.AddToDepot atm = new InventoryMove.AddToDepot(session, lossGoods.lsg_goods_id, lossGoods.lsg_quantity,
                    null, lossGoods.lsg_depot_id, unitCost,
                    InventoryMove.MoveType.STORAGE);
                txs.addId(atm.getRecordId());
                lossGoods.delete(null);
            }
            loss.delete(null);
            savept.commit();
        } finally {
            savept.rollback();
        }
    }
}
