/*
 * Rewrites the prices stored on every goods inventory record using the goods' current prices for
 * today: standard purchase body and tax, and the carfare total. All records are updated inside one
 * transaction obtained from the session and committed after the loop.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Set;

public class ForceInventoryPriceModel {

  private static final Logger log = LoggerFactory.getLogger(ForceInventoryPriceModel.class);

  private Session session;

  public ForceInventoryPriceModel(Session session) {
    this.session = session;
  }

  /**
   * 在庫一覧の記録中の商品価格を、現在の商品価格で更新します。
   * 
   * 商品の標準仕入価格を使用します。
   * 
   * @param progRoot
   */
  public void execute(ProgressInfo progRoot) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    Transaction savept = session.setSavePoint();
    try {
      // すべての在庫レコードのキーを対象とする
      GoodsInventory.GoodsInventoryStore goodsInvStore = (GoodsInventory.GoodsInventoryStore) session.getRelated(GoodsInventory.class);
      // Takes every inventory record ID, so all records are rewritten, whatever their current
      // values.
      Set<Long> invIds = goodsInvStore.idSet();
      EDate today = new EDate();
      PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
      
      ProgressInfo progCounter = progRoot.addChild(null, invIds.size());
      for (Long invId : invIds) {
        progCounter.inc();
        GoodsInventory goodsInv = (GoodsInventory) session.getById(invId);
        // Both price lookups use today's date, so they give the price valid when the update runs.
        Price purchasePrice = priceStore.valueOfKind(goodsInv.getGoods(), PriceKind.StdPurchase, today);
        Price carfarePrice = priceStore.valueOfKind(goodsInv.getGoods(), PriceKind.Carfare, today);
        goodsInv.giv_body_price = purchasePrice.getBody();
        goodsInv.giv_tax_price = purchasePrice.getTax();
        // Carfare keeps only the total of its price, while the purchase price is stored as
        // separate body and tax.
        goodsInv.giv_carfare = carfarePrice.getTotal();
        goodsInv.write(null);
      }
      progRoot.done();
      // Commit comes only after every record has been written, so all of them go into the same
      // transaction.
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
}
