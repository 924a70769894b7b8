/*
 * Holds the state of a form that changes the main supplier of many goods at once. One slot per
 * goods ID records the goods' main supplier and that supplier's goods code as loaded. It then
 * tracks the supplier and code being edited. setMainSupplierToAll applies one supplier to all slots.
 * write saves only slots that differ from what was loaded: first the goods' main supplier, then
 * the supplier goods code in the purchase price record.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品主要仕入先一括変更フォームの状態。
 *
 */
public class MainSupplierSetting {

  private static final Logger log = LoggerFactory.getLogger(MainSupplierSetting.class);

  private Session session;
  private Slot slots[];

  /**
   * Every ID is loaded into a slot right away, so each must resolve to a goods record.
   */
  public MainSupplierSetting(Session session, Long goodsIds[]) {
    this.session = session;
    slots = new Converter<Long, Slot>(Slot.class) {
      @Override
      public Slot convert(Long id) {
        return new Slot(id);
      }
    }.toTypedArray(goodsIds);
  }

  public void setMainSupplierToAll(Supplier supplier) {
    for (Slot slot: slots) {
      slot.setMainSupplier(supplier);
    }
  }

  public int size() {
    return slots.length;
  }

  public Slot getSlot(int index) {
    return slots[index];
  }

  public boolean isModified() {
    for (Slot slot: slots) {
      if (slot.isModified()) return true;
    }
    return false;
  }


  public class Slot {
    private Goods goods;
    private Supplier mainSupplier;
    /**
     * The stored code for currentSupplier, used as the baseline for detecting an edited code; it
     * is reloaded whenever the supplier changes.
     */
    private String originalGoodsCode = "";
    private Supplier currentSupplier;
    private String goodsCode = "";

    private Slot(Long goodsId) {
      goods = (Goods)session.getById(goodsId);
      // mainSupplier is fixed at load time and serves as the baseline for detecting a supplier
      // change.
      mainSupplier = (Supplier)session.getById(goods.gds_main_supplier_id);
      if (mainSupplier != null) originalGoodsCode = mainSupplier.getGoodsCode(goods.f_id);
      currentSupplier = mainSupplier;
      goodsCode = originalGoodsCode;
    }

    public boolean isModified() {
      // Suppliers are compared by reference. Example: main S1 with code "A"; switching to S2 with
      // stored code "B" makes this true even though goodsCode equals originalGoodsCode.
      if (mainSupplier == currentSupplier && originalGoodsCode.equals(goodsCode))
        return false;
      return true;
    }

    public Goods getGoods() {
      return goods;
    }

    public Supplier getMainSupplier() {
      return currentSupplier;
    }

    public void setMainSupplier(Supplier supplier) {
      if (log.isTraceEnabled()) log.trace("setMainSupplier " + currentSupplier + "," + supplier);
      // Setting the same supplier again keeps any code typed so far.
      if (currentSupplier == supplier) return;
      currentSupplier = supplier;
      if (currentSupplier != null) {
        originalGoodsCode = currentSupplier.getGoodsCode(goods.f_id);
      } else {
        originalGoodsCode = "";
      }
      // Any code typed for the previous supplier is discarded and replaced by the new supplier's
      // stored code.
      goodsCode = originalGoodsCode;
    }

    public String getGoodsCode() {
      return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
      assert currentSupplier != null;
      if (log.isTraceEnabled()) {
        log.trace("setSuppCode " + this.goodsCode + "," + goodsCode);
      }
      // With no supplier there is no record to hold a code, so the edit is ignored.
      if (currentSupplier == null) return;
      this.goodsCode = goodsCode.trim();
    }

    private void write() {
      if (!isModified()) return;
      // The goods record is written only when the supplier differs from the one loaded; a failed
      // write stops this slot before its code is saved.
      if (mainSupplier != currentSupplier) {
        // 差異があるなら主要仕入先を変更
        if (log.isTraceEnabled()) log.trace("MainSupplier changed " + goods.getMainSupplier()+" to "+currentSupplier);
        try {
          if (currentSupplier != null)
            goods.gds_main_supplier_id = currentSupplier.f_id;
          else
            goods.gds_main_supplier_id = null;
          goods.write(null);
        } catch(DbException e) {
          throw new RuntimeException(e);
        }
      }

      // Clearing the main supplier leaves no purchase price record to update.
      if (currentSupplier == null) return;

      // Compared against the new supplier's stored code, so just switching suppliers does not
      // rewrite the code.
      if (!originalGoodsCode.equals(goodsCode)) {
        // Writing goodsCode
        if (log.isTraceEnabled()) log.trace("Writing goodsCode " + goodsCode);
        PurchasePriceStore infoStore = (PurchasePriceStore)session.getRelated(PurchasePrice.class);
        PurchasePrice info = infoStore.findOrCreate(currentSupplier.f_id, goods.f_id);
        info.pcp_goods_code = goodsCode.trim();
        try {
          info.write(null);
        } catch(DbException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Each slot checks its own changes again, so slots left as loaded are not written.
   */
  public void write() {
    if (log.isTraceEnabled()) log.trace("write " + isModified());
    if (!isModified()) return;

    for (Slot slot: slots) {
      slot.write();
    }
  }
}
