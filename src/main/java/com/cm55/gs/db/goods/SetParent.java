/*
 * Defines set products: each row names one goods item as the parent of a set, with flags for
 * automatic breakup on arrival and on shelf display, and SetChild rows list its parts with
 * quantities. The store finds definitions by parent goods or by child goods, and it builds a kana
 * tree of all parent goods. An instance reaches its goods and its children, and through them the
 * price slots. With these it splits a parent's total cost across the parts, rejects an addition
 * that would make the set contain itself, and rewrites itself together with all its children.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * セットの親商品の定義
 *
 */
@Table2(
  tableName="gs_set_parent", 
  entityType=SetParent.SetParentStore.class,
  sequence="spr"
)
public class SetParent extends Record {
  
  public static class SetParentStore extends Store<SetParent> {
    
    public SetParentStore(Session gm, TableMapping ti) {
      super(gm, ti);
    }

    public SetParent findByGoodsId(Long goodsId) {
      return findOne("spr_goods_id="+goodsId);
    }
    
    /**
     * 与えられたIDの商品をセット商品として定義する際の、セットの親商品一覧を取得する <br/>
     * - 与えられたIDと等しい商品IDの定義 <br/>
     * - 与えられたIDの商品を子に含む定義
     */
    public SetParent[] findParentsOfGoods(Long goodsId) {
      // First collects definitions whose parent goods is the given id, then appends those that
      // list it as a child; the where clause on C keeps only parents with a matching child row.
      ArrayList<SetParent> list = new ArrayList<SetParent>(Arrays.asList(getWhere(null, "spr_goods_id="+goodsId)));
      QueryResult qr = session.queryResult(
        "select P.* from gs_set_parent P left outer join gs_set_child C on C.scd_parent_id=P.f_id where C.scd_goods_id="+goodsId
      );
      try {
        while (qr.next()) {
          SetParent parent = readRecord(qr);
          list.add(parent);
        }
      } finally {
        qr.close();
      }
      return list.toArray(new SetParent[0]);
    }
    
    /**
     * 与えられたIDの商品をセット商品の部品として定義する際の、セットの親商品一覧を取得する
     */
    public SetParent[] findParentsOfChild(Long goodsId) {
      // Unlike findParentsOfGoods, this returns only definitions that contain the goods as a part,
      // not one where it is the parent.
      ArrayList<SetParent> list = new ArrayList<SetParent>();
      QueryResult qr = session.queryResult(
        "select P.* from gs_set_child C"+
        " left outer join gs_set_parent P on C.scd_parent_id=P.f_id"+
        " where C.scd_goods_id="+goodsId
      );
      try {
        while (qr.next()) {
          SetParent parent = readRecord(qr);
          list.add(parent);
        }
      } finally {
        qr.close();
      }
      return list.toArray(new SetParent[0]);
    }
    
    public TreeNodeWrapper buildTree() {
      Goods.GoodsStore goodsStore = (Goods.GoodsStore)getSession().getRelated(Goods.class);
      QueryResult qr = getSession().queryResult("select B.* from gs_set_parent A left outer join gs_goods B on A.spr_goods_id=B.f_id ");
      ArrayList<Goods> items = new ArrayList<Goods>(); 
      try {
        while (qr.next()) {
          // Each row is read as a Goods record, and the value returned by addToCache, not the
          // freshly read one, is what goes into the list handed to KanaCharacters.buildTree.
          Goods item = goodsStore.readRecord(qr);
          item = goodsStore.addToCache(item);
          items.add(item);
        }
      } finally {
        qr.close();
      }
      return KanaCharacters.buildTree(items.toArray(new Goods[0]), "セット仕入商品親");
    }
    
  }

  /** セット親商品のID */
  @Column(references=Goods.class, comment="セット親商品のＩＤ", unique=true)
  public Long spr_goods_id;
  
  /** 入荷時自動分割 */
  @Column(comment="入荷時自動分割")
  public boolean spr_breakup_on_incoming;
  
  /** 店頭陳列時自動分割 */
  @Column(comment="店頭陳列時自動分割")
  public boolean spr_breakup_on_store;

  public String describeFlags() {
    // Renders each flag as ○ or × for display.
    return "入荷時自動分割："+(spr_breakup_on_incoming ? "○":"×")+"　　"+
        "店頭陳列時自動分割："+(spr_breakup_on_store ? "○":"×"); 
  }
  /**
   * 商品を取得する。
   */
  public Goods getGoods() {
    Goods.GoodsStore gs = (Goods.GoodsStore)getSession().getRelated(Goods.class);
    return gs.getRecord(spr_goods_id);
  }

  /**
   * セット子一覧を取得する。
   */
  public SetChild[] getChildren() {
    SetChild.SetChildStore st = (SetChild.SetChildStore)getSession().getRelated(SetChild.class);
    return st.findByParentId(f_id);
  }

  /**
   * 親に対する総コストから子毎に按分して、子のコストにする。
   */
  public PriceSet[] apportionCost(EDate target, PriceSet parentCost) {
    SetChild[] children = getChildren();
    
    // Per-child unit prices at the target date are kept in parallel arrays indexed like children.
    Price[] purchaseCosts = new Price[children.length];
    Price[] transportCosts = new Price[children.length];
    double sumChild = 0;
    double sumChildTransport = 0;

    PriceSlot.PriceSlotDao idao = (PriceSlot.PriceSlotDao)getSession().getRelated(PriceSlot.class);
    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      double quantity = child.scd_quantity.toDouble();
      purchaseCosts[i] = idao.valueOfKind(child.getGoods(), PriceKind.StdPurchase, target);
      transportCosts[i] = idao.valueOfKind(child.getGoods(), PriceKind.Carfare, target);
      // sumChild is the quantity-weighted total purchase cost of all parts, i.e. what the parts
      // would cost if bought one by one.
      sumChild += purchaseCosts[i].getBody().multiply(quantity).toDouble();
      sumChildTransport += transportCosts[i].getBody().multiply(quantity).toDouble();
    }
    PriceSet[] childCosts = new PriceSet[children.length];
    for (int i = 0; i < children.length; i++) {
      // Each child gets the parent's body and tax in proportion to its unit purchase cost over
      // sumChild, which makes the result a per-unit cost. For a body of 1000 and parts costing 100
      // ×2 and 200 ×1, sumChild is 400, so the shares are 250 and 500 per unit, and 250×2 + 500×1
      // gives back 1000.
      childCosts[i] = new PriceSet(
        parentCost.bodyPrice.toDouble() * purchaseCosts[i].getBody().toDouble() / sumChild,
        parentCost.taxPrice.toDouble() * purchaseCosts[i].getBody().toDouble() / sumChild,
        sumChildTransport == 0 ? 0 : parentCost.carfare.toDouble() * transportCosts[i].getBody().toDouble()  / sumChildTransport
      );
    }
    return childCosts;
  }
  
  /**
   * この親セットに対して、任意の商品を追加した時に、既に登録あるものとして循環が発生しないかチェックする
   */
  public String checkCycle(Goods goods) {
    // 既にセットIDと子商品IDセットの組み合わせが登録されているか
    SetChild.SetChildStore st = (SetChild.SetChildStore)getSession().getRelated(SetChild.class);
    // An existing row for this parent and goods pair is rejected first, before any cycle search.
    SetChild[] scs = st.getWhere(null, "scd_parent_id="+f_id+" and scd_goods_id="+goods.f_id);
    if (scs.length > 0) return "既に登録されています";
    
    // 循環があるか
    SetParentStore parentStore = (SetParentStore)getSession().getRelated(SetParent.class);
    
    class Util {
      protected String findConflict(Long goodsId) {
        // Reaching this definition's own parent goods along the path means the set would contain
        // itself.
        if (spr_goods_id.equals(goodsId)) return "循環参照です";
        // Goods that are not themselves set parents end the descent; for those that are, every
        // part is searched depth first and the first conflict found is returned. Example: if this
        // set is A and the added goods B is a set with part A, findConflict(B) finds B's
        // definition, visits child A and returns the cycle message.
        SetParent parent = parentStore.findOne("spr_goods_id="+goodsId);
        if (parent == null) return null;
        for (SetChild child: parent.getChildren()) {
          String result = findConflict(child.scd_goods_id);
          if (result != null) return result;
        }        
        return null;
      }
    }
    // The search starts from the goods being added; null means neither a duplicate nor a cycle was
    // found, and any string is a message for the user.
    return new Util().findConflict(goods.f_id);
  }

  /**
   * 本レコード及び、その子レコードをすべて更新する。
   */
  public void propagateChange(Object sender) {
    SetChild.SetChildStore st = (SetChild.SetChildStore)getSession().getRelated(SetChild.class);
    // Every child row is updated with the same sender before the parent row itself.
    for (SetChild rec: st.findByParentId(f_id)) {
      rec.update(sender);
    }
    update(sender);
  }
}
