/*
 * Holds the maintained price classes in a fixed order, each with two flags, plain and
 * tax-included, and turns the set flags into a flat list of class and flag pairs. Any flag change
 * clears the cached pair list, so getFlagSlots rebuilds it on the next call. Subclasses override
 * the setters to react to flag changes.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

public class PriceClassTable {

  protected PriceClass [] priceClasses;
  /**
   * Parallel arrays indexed like priceClasses, all false at start.
   */
  protected boolean [] selected;
  protected boolean [] taxIncluded;
  
  public PriceClassTable(Session session) {
    priceClasses = DbUtil.getInstance(session, PriceClass.AList.class, true).listMaintained();
    selected = new boolean[priceClasses.length];
    taxIncluded = new boolean[priceClasses.length];
  }
  
  public int size() {
    return priceClasses.length;
  }
  
  public PriceClass getPriceClass(int index) {
    return priceClasses[index];
  }
  
  public String getName(int index) {
    return priceClasses[index].name;
  }
  
  /**
   * Matches with equals and returns -1 when the class is absent.
   */
  public int indexOfClass(PriceClass priceClass) {
    for (int i = 0; i < priceClasses.length; i++) {
      if (priceClasses[i].equals(priceClass)) return i;
    }
    return -1;
  }
  
  /**
   * Matches on the numeric id field and returns -1 when there is no match.
   */
  public int indexOf(int id) {
    for (int i = 0; i < priceClasses.length; i++) {
      if (priceClasses[i].id == id) return i;
    }
    return -1;
  }
  
  public void setSelected(int index, boolean selected) {
    // Setting the current value leaves the cached pair list untouched.
    if (this.selected[index] == selected) return;
    this.selected[index] = selected;
    flagSlots = null;
  }
  
  public boolean isSelected(int index) {
    return selected[index];
  }
  
  public void setTaxIncluded(int index, boolean taxIncluded) {
    if (this.taxIncluded[index] == taxIncluded) return;
    this.taxIncluded[index] = taxIncluded;
    flagSlots = null;
  }
  
  public boolean isTaxIncluded(int index) {
    return taxIncluded[index];
  }
  
  public PriceClassFlag [] getFlagSlots() {
    if (flagSlots != null) return flagSlots;
    // Order follows the class order, with a plain pair before a tax-included pair. Example: class
    // A with both flags and class B with tax-included only give [A plain, A incl, B incl].
    List<PriceClassFlag> flags = new ArrayList<>();
    for (int i = 0; i < priceClasses.length; i++) {
      PriceClass priceClass = priceClasses[i];
      if (selected[i]) flags.add(new PriceClassFlag(priceClass, false));
      if (taxIncluded[i]) flags.add(new PriceClassFlag(priceClass, true));
    }
    flagSlots = flags.toArray(new PriceClassFlag[0]);
    return flagSlots;
  }
  
  /**
   * Null until the first getFlagSlots call and after any flag change.
   */
  protected PriceClassFlag [] flagSlots;
  
  public class PriceClassFlag {
    private PriceClassFlag(PriceClass priceClass, boolean taxIncluded) {
      this.priceClass = priceClass;
      this.taxIncluded = taxIncluded;
    }
    public final PriceClass priceClass;
    public final boolean taxIncluded;
  }
}
