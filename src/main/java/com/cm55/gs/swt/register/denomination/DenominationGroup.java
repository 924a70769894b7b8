/*
 * Collects one category's counted items (name, unit value, quantity) together with the recorded
 * amount they should match, and reports total, calculated and difference. DenominationGroupList
 * combines groups and caches the summed figures.
 */
package com.cm55.gs.swt.register.denomination;

import com.cm55.gs.db.value.GsMoney;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DenominationGroup {

  public final String category;
  public final GsMoney calculated;
  
  /**
   * Three parallel lists that add keeps at the same length; row i across them describes one item.
   */
  private List<String> names = new ArrayList<>();
  private List<GsMoney> weights = new ArrayList<>();   
  private List<Integer> quantities = new ArrayList<>();
  
  public DenominationGroup(String category, GsMoney calculated) {
    this.category = category;
    this.calculated = calculated;
  }
  
  public void add(String name, GsMoney weight, int quantity) {
    names.add(name);
    weights.add(weight);
    quantities.add(quantity);
  }

  public int size() {
    return names.size();
  }
  
  public String getName(int row) {
    return names.get(row);
  }

  public int getQuantity(int row) {
    return quantities.get(row);
  }
  
  /**
   * Unit value times quantity; for example, 500 with quantity 4 gives 2000.
   */
  public GsMoney getAmount(int row) {
    return weights.get(row).multiply(quantities.get(row));
  }
  
  public GsMoney getTotal() {
    GsMoney total = GsMoney.ZERO;
    for (int i=0;i<weights.size();i++) {
      total = total.add(weights.get(i).multiply(quantities.get(i)));
    }
    return total;
  }
  
  public GsMoney getCalculated() {
    return calculated;
  }
  
  /**
   * Positive means more was counted than was recorded.
   */
  public GsMoney getDifference() {
    return getTotal().subtract(calculated);
  }
  
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(category+"\n");
    for (int i = 0; i < names.size(); i++) {
      buf.append("  "+names.get(i) + ", " + weights.get(i) + ", "+quantities.get(i)+"\n");
    }
    buf.append(getTotal()+", "+getCalculated()+", "+getDifference()+"\n");
    return buf.toString();
  }

  public static class DenominationGroupList implements Iterable<DenominationGroup> {
    private List<DenominationGroup> list = new ArrayList<>();
    /**
     * Cached sums; a null total marks the cache stale, and add clears it so the next getter
     * recomputes both.
     */
    private GsMoney total = null;
    private GsMoney calculated = null;
    public void add(DenominationGroup dq) {
      list.add(dq);
      total = null;
    }
    
    public Iterator<DenominationGroup> iterator() {
      return list.iterator();
    }

    public GsMoney getTotal() {
      update();
      return total;
    }

    public GsMoney getCalculated() {
      update();
      return calculated;
    }
    
    public GsMoney getDifference() {
      update();
      return total.subtract(calculated);
    }
    
    /**
     * Recomputes both sums together; an empty list yields zero for each.
     */
    private void update() {
      if (total != null) return;
      total = GsMoney.ZERO;
      calculated = GsMoney.ZERO;
      for (DenominationGroup dq:list) {
        total = total.add(dq.getTotal());
        calculated = calculated.add(dq.getCalculated());
      }
    }
  }
}
