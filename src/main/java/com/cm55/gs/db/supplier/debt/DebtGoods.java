/*
 * Maps one invoice line that ties a debt note to a supplier buying goods row, with a billed
 * quantity and a sort position; the primary key is declared over the note id and buying goods id
 * pair. The store returns a note's lines ordered by sdg_sort_order, which DebtNote relies on for
 * its goods and buying goods arrays, or returns every line that bills one buying goods row.
 */
package com.cm55.gs.db.supplier.debt;

import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/** 請求商品。 */
@Table2(tableName="gs_supp_debt_goods", entityType=DebtGoods.DebtGoodsStore.class, primaryKey="0:sdg_debt_note_id,sdg_buying_goods_id", prefix="sdg")
public class DebtGoods extends Record {

  @Column(comment="請求書ＩＤ", refer=DebtNote.class)
  public Long sdg_debt_note_id;
  
  @Column(comment="対象商品仕入ID", refer=SupplierBuyingGoods.class)
  public Long sdg_buying_goods_id;
  
  @Column(comment="請求数量", type=Double.class)
  public GsQuantity sdg_quantity;
  
  /** ソート順序 */
  @Column(comment="ソート順序")
  public int sdg_sort_order;

  /** 自身に対応する仕入を得る */
  public SupplierBuyingGoods getBuyingGoods() {
    var store = (SupplierBuyingGoods.BuyingGoodsStore) getSession().getStore(SupplierBuyingGoods.class);
    // Looks the buying goods up by id through its store on every call.
    return store.findById(sdg_buying_goods_id);
  }
  
  /* ******************************************************************* */
  public static class DebtGoodsStore extends Store<DebtGoods> {
    public DebtGoodsStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    
    /**
     * Sorts ascending by sort order; for orders 2 and 5 the comparator gives -3, so 2 comes first.
     */
    public DebtGoods[] findByDebtNoteId(Long debtNoteId) {
      // ソート順序で並べる
      DebtGoods[] p = getWhere(null, "sdg_debt_note_id="+debtNoteId);
      Arrays.sort(p, new Comparator<DebtGoods>() {
        @Override
        public int compare(DebtGoods o1, DebtGoods o2) {
          return o1.sdg_sort_order - o2.sdg_sort_order;
        }
      });
      return p;
    }
    
    public DebtGoods[] findByBuyingGoodsId(Long buyingGoodsId) {
      // Unlike findByDebtNoteId, this result is left unsorted.
      return getWhere(null, "sdg_buying_goods_id="+buyingGoodsId);
    }
    
    
  }
}
