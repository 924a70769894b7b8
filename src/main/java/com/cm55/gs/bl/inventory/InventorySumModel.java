/*
 * Sums stored goods inventory values (body price, tax and carfare) over a classification tree for
 * one date. load picks the per-goods inventory map, while setNodes and setLevel choose what
 * to sum; each of these calls reset, so compute runs again on the next getter. compute walks each
 * chosen node recursively, adding the node's own items and then its children's totals. It keeps a
 * flat pre-order list of rows plus a grand total.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.inventory.GoodsInvRecord.GoodsInvRecordStore;
import com.cm55.gs.db.inventory.InventoryData.DayData;
import com.cm55.gs.db.inventory.InventoryData.GoodsInv;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;

public class InventorySumModel {
  private static final Logger log = LoggerFactory.getLogger(InventorySumModel.class);

  private Session session;

  private EDate date;
  private int maxDepth = -1;
  private ClassTree tree;
  private Node[] nodes = new Node[0];
  private Map<Long, GoodsInv> goodsInvMap;
  private String message = "";

  private Slot[] slots;
  private Slot total;

  public InventorySumModel(Session session) {
    this.session = session;
    load(null);
  }

  /**
   * A null date, or one equal to a no-argument EDate, reads the current goods inventory; any other
   * date reads that day's stored data. When no such data exists the method returns false and
   * leaves the map null, so compute reports missing data instead of sums.
   */
  public boolean load(EDate date) {
    this.date = date;

    goodsInvMap = null;
    reset();
    GoodsInvRecordStore diStore = session.getRelated(GoodsInvRecord.class);
    if (this.date == null || this.date.equals(new EDate())) {
      goodsInvMap = diStore.loadGoodsInventory().goodsMap;
    } else {
      DayData dd = diStore.loadDayData(this.date);
      if (dd == null) {
        return false;
      }
      goodsInvMap = dd.goodsMap;
    }
    return true;
  }

  public EDate getTargetDate() {
    return date;
  }

  public void setLevel(int maxDepth) {
    this.maxDepth = maxDepth;
    reset();
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public void setNodes(ClassTree tree, Node[] nodes) {
    this.tree = tree;
    this.nodes = nodes;
    reset();
  }

  public ClassTree getClassification() {
    return tree;
  }

  public Node[] getNodes() {
    return nodes;
  }

  /** 印刷の見出しに出す集計条件：分類、対象ノード、階層 */
  public String[] getConditions() {
    java.util.List<String> list = new java.util.ArrayList<String>();
    if (tree != null) list.add("分類：" + tree.getDisplayName());
    if (nodes.length > 0) {
      StringBuilder buf = new StringBuilder("対象：");
      for (int i = 0; i < nodes.length; i++) buf.append(i == 0? "":"、").append(nodes[i].getName());
      list.add(buf.toString());
    }
    if (maxDepth >= 0) list.add("階層：" + maxDepth);
    return list.toArray(new String[0]);
  }

  public String getWarning() {
    compute();
    return message;
  }

  public int size() {
    compute();
    return slots.length;
  }

  public Slot getSlot(int index) {
    compute();
    return slots[index];
  }

  public Slot getTotal() {
    compute();
    return total;
  }

  public String getSummary() {
    Slot t = getTotal();
    return "商品合計：" + t.bodyPrice.roundToMoney().toString() + "　税額合計：" + t.taxPrice.roundToMoney().toString() + "　運賃(込)合計："
        + t.carfare.roundToMoney().toString();
  }

  public void reset() {
    // A null slots array is the only signal to recompute; the next getter rebuilds the message,
    // rows and total.
    slots = null;
  }

  private void compute() {
    if (slots != null) {
      return;
    }
    message = "";
    total = new Slot();
    // Both early exits store an empty array, so getters do not recompute until reset, and total
    // stays zero.
    if (tree == null || nodes.length == 0) {
      slots = new Slot[0];
      message = "分類あるいは項目が指定されていません";
      return;
    }
    if (goodsInvMap == null) {
      slots = new Slot[0];
      message = "指定日付の在庫データがありません";
      return;
    }
    ArrayList<Slot> slotList = new ArrayList<>();

    for (final Node node : nodes) {
      Slot nt = new Object() {
        protected Slot aggregate(int level, Node node) {

          // 当該ノードに該当するノードの作成
          Slot nt = new Slot(level, node);
          // Rows deeper than maxDepth are not listed, but their sums still reach their ancestors.
          // With maxDepth 1, a grandchild's items count in its parent's row, yet no grandchild row
          // appears. A negative maxDepth lists every level.
          if (maxDepth < 0 || level <= maxDepth) {
            slotList.add(nt);
          }

          // まず当該ノードにおける総計を取得する
          for (Long itemId : node.getItemIds()) {
            // Items with no inventory entry for the date add nothing.
            GoodsInv gi = goodsInvMap.get(itemId);
            if (gi == null) {
              continue;
            }
            nt.add(gi);
          }

          // 再帰呼び出しにより下位ノードの集計を行う
          for (int i = 0; i < node.getChildCount(); i++) {
            Slot tt = aggregate(level + 1, node.getChild(i));
            nt.add(tt);
          }
          return nt;
        }
      }.aggregate(0, node);
      // The grand total adds only the top-level node totals, which already include their
      // descendants.
      total.add(nt);
    }

    slots = slotList.toArray(new Slot[0]);
    // For a tree marked duplicatable, the message warns that the totals are not correct.
    if (tree.ctr_duplicatable) {
      message = "※重複可能分類です。集計値は正しくありません";
    }
  }

  public class Slot {

    private final int level; // 深さ
    private final Node node; // 集計対象となっているノード

    // ノードの総値
    private GsPrice bodyPrice = GsPrice.ZERO;
    private GsPrice taxPrice = GsPrice.ZERO;
    private GsPrice carfare = GsPrice.ZERO;

    /**
     * Used only for the grand total, with level -1 and no node.
     */
    private Slot() {
      this.level = -1;
      this.node = null;
    }

    private Slot(int level, Node node) {
      this.level = level;
      this.node = node;
    }

    public GsPrice getGoodsPrice() {
      return bodyPrice;
    }

    public GsPrice getTax() {
      return taxPrice;
    }

    public GsPrice getCarfare() {
      return carfare;
    }

    public GsPrice getTotal() {
      return bodyPrice.add(taxPrice).add(carfare);
    }

    private void add(GoodsInv gi) {
      bodyPrice = bodyPrice.add(gi.bodyPrice);
      taxPrice = taxPrice.add(gi.taxPrice);
      carfare = carfare.add(gi.carfare);
    }

    private void add(Slot tt) {
      bodyPrice = bodyPrice.add(tt.bodyPrice);
      taxPrice = taxPrice.add(tt.taxPrice);
      carfare = carfare.add(tt.carfare);
    }

    public String getTitle() {
      // Indents by one padding character per recursion level, then shows the node's own level plus
      // one and its name. For example, level 2 with node level 2 and name A gives two padding
      // characters followed by "3.A".
      return ("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000".substring(0, level)) + (node.getLevel() + 1) + "." + node.getName();
    }
  }

}
