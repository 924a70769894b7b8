/*
 * Maintains set definitions in which a parent goods is made of child goods with quantities. The
 * constructor wraps every SetParent row in a ParentEntry. Each node loads its SetChild rows lazily
 * on first use and keeps that list in step with the writes it makes. Methods that can be refused
 * return an error text, and they return null on success.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetListModel {

  private Session session;

  private List<ParentEntry> parents;

  public SetListModel(Session session) {
    this.session = session;
    SetParent.SetParentStore store = session.getRelated(SetParent.class);
    parents = new ArrayList<ParentEntry>();
    for (SetParent parent: store.getAll(null)) {
      parents.add(new ParentEntry(parent));
    }
  }

  public int getParentCount() {
    return parents.size();
  }
  
  public ParentEntry getEntry(int index) {
    return parents.get(index);
  }
  
  public String addParent(Goods goods) {
    SetParent.SetParentStore parentStore = session.getRelated(SetParent.class);
    // Only one SetParent row per goods is allowed; a second one is refused with a message and
    // nothing is written.
    if (parentStore.findOne("spr_goods_id="+goods.f_id) != null) {
      return "既にこの商品を親とする設定が存在します";
    }
    SetParent parentRec = parentStore.newRecord();
    parentRec.spr_goods_id = goods.f_id;
    parentRec.write(null);
    parents.add(new ParentEntry(parentRec));
    return null;
  }

  public String removeParent(int row) {
    ParentEntry parentNode = parents.get(row);
    // The row leaves the list only after the node's delete succeeds, so a refused delete keeps the
    // list unchanged.
    String error = parentNode.delete();
    if (error != null) return error;
    parents.remove(row);
    return null;
  }
  
  public class ParentEntry {

    public SetParent parent;
    
    private List<SetChild> children;

    private ParentEntry(SetParent parent) {
      this.parent = parent;
    }

    public String delete() {
      // A non-null result from synchronize aborts the delete, and its text becomes the error;
      // nothing is deleted then.
      Object modifier = parent.synchronize(null);
      
      if (modifier != null) {
        return modifier.toString();
      }
      // Children are deleted before the parent row. Afterwards the node holds no record and cannot
      // be used again.
      loadChildren();
      for (SetChild child: children) {
        child.delete(null);
      }
      parent.delete(null);
      parent = null;
      children = null;
      return null;
    }
    
    public SetParent getParentRecord() {
      return parent;
    }

    public int childCount() {
      loadChildren();
      return children.size();
    }

    public SetChild getChild(int index) {
      loadChildren();
      return children.get(index);
    }

    /** 指定日の構成品原価（標準仕入＋運賃）に構成数量を掛けた合計 */
    public GsPrice getTotal(EDate date) {
      loadChildren();
      GsPrice total = GsPrice.ZERO;
      for (SetChild child: children) {
        Goods g = child.getGoods();
        GsPrice cost = g.getBuyingPrice(date, PriceKind.StdPurchase).add(g.getBuyingPrice(date, PriceKind.Carfare));
        total = total.add(cost.multiplyBy(child.scd_quantity));
      }
      return total;
    }

    public String addChild(Goods goods) {
      // A non-null text from checkCycle refuses the goods before anything is written.
      String error = parent.checkCycle(goods);
      if (error != null) return error;

      SetChild.SetChildStore childStore = session.getRelated(SetChild.class);
      SetChild child = childStore.newRecord();
      child.scd_goods_id = goods.f_id;
      child.scd_parent_id = parent.f_id;
      // A new child starts with quantity one.
      child.scd_quantity = GsQuantity.ONE;
      child.write(null);
      loadChildren();
      children.add(child);

      return null;
    }

    public void removeChild(int index) {
      // This works on the loaded list, so children must already be loaded, as childCount or
      // getChild do.
      children.get(index).delete(null);
      children.remove(index);
    }

    public String setChildQuantity(int index, GsQuantity quantity) {
      SetChild child = getChild(index);
      // This uses the same guard as delete: a non-null result from synchronize leaves the quantity
      // unchanged and is returned as text.
      Object user = child.synchronize(null);
      if (user != null) return user+"";
      child.scd_quantity = quantity;
      child.write(null);
      return null;

    }

    private void loadChildren() {
      // Children load once, and the copy into an ArrayList lets addChild and removeChild change
      // the list.
      if (children != null) return;
      children = new ArrayList(Arrays.asList(parent.getChildren()));
    }

    public SalesTotals computeTotals(EDate date) {
      SalesTotals total = new SalesTotals();
      loadChildren();
      for (SetChild child: children) {
        Goods goods = child.getGoods();
        // The selling total adds the Selling price times quantity, and the cost total adds
        // StdPurchase plus Carfare buying price times quantity. For example, quantity 2, selling
        // 100, purchase 60 and carfare 5 add 200 to sellTotal and 130 to costTotal.
        total.sellTotal = total.sellTotal.add(goods.getSellingPrice(date, PriceKind.Selling).multiplyBy(child.scd_quantity));
        
        GsPrice cost = goods.getBuyingPrice(date,  PriceKind.StdPurchase).add(goods.getBuyingPrice(date, PriceKind.Carfare));
        total.costTotal = total.costTotal.add(cost.multiplyBy(child.scd_quantity));
      }
      return total;
    }

  }

  public class SalesTotals {
    GsPrice sellTotal = GsPrice.ZERO;
    GsPrice costTotal = GsPrice.ZERO;
    @Override
    public String toString() {
      return "売価合計(込)："+sellTotal+"　　原価合計(別)："+costTotal;
    }
  }

}
