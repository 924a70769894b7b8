/*
 * Builds price totals over a class tree: each node's goods are matched to their inventory records
 * and the body, tax and carfare amounts are summed per node and over all nodes. setSource picks
 * the nodes and clears the cached result; size, getSlot, getTotal and describeTotals all call
 * load, which computes once and keeps the result until reset. load collects every goods ID under
 * the nodes, fetches the matching GoodsInventory records keyed by goods ID, then walks each node
 * recursively. The walk fills a flat list of TreeSlot rows, with each parent placed before its
 * children, plus one grand total.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoodsTreeSummary {

  private static final Logger log = LoggerFactory.getLogger(GoodsTreeSummary.class);

  protected Session session;

  protected ClassTree tree;

  protected ClassTree.Node[] nodes = new ClassTree.Node[0];

  /**
   * Null means not computed yet; load fills it and reset clears it. Rows run parent first, then
   * each child subtree in order, so a row's level gives its indent.
   */
  protected TreeSlot[] slots;

  /**
   * Sum of the top-level node slots only, so each child amount is counted once, through its
   * parent.
   */
  protected TreeSlot total;

  public GoodsTreeSummary(Session session) {
    this.session = session;
  }

  public void setSource(ClassTree tree, ClassTree.Node[] nodes) {
    this.tree = tree;
    this.nodes = nodes;
    // Clearing the cache makes the next accessor rebuild the sums for the new nodes.
    reset();
  }

  public ClassTree getTree() {
    return tree;
  }

  public ClassTree.Node[] getNodes() {
    return nodes;
  }

  public int size() {
    load(null);
    return slots.length;
  }

  public TreeSlot getSlot(int index) {
    load(null);
    return slots[index];
  }

  public TreeSlot getTotal() {
    load(null);
    return total;
  }

  public String describeTotals() {
    // Called to make sure load has run before total is read.
    getTotal();
    return "商品合計：" + total.bodyPrice.roundToMoney().toString()
        + "　税額合計：" + total.taxPrice.roundToMoney().toString()
        + "　運賃(込)合計：" + total.carfare.roundToMoney().toString();
  }

  public void reset() {
    slots = null;
  }

  /**
   * Does nothing while slots is cached; a null progInfo is replaced with a throwaway one so the
   * progress calls below need no null checks.
   */
  public void load(ProgressInfo progInfo) {
    if (slots != null)
      return;
    if (progInfo == null)
      progInfo = new ProgressInfo();

    // Three child stages follow: collect IDs, fetch records, then sum.
    ProgressInfo progressArray = progInfo.addChild(null, 3);
    // 対象となる在庫集計を得る ---------------------------------------------------
    Set<Long> idSet = new HashSet<Long>();// 商品ID一覧

    ProgressInfo nodeCounter = progressArray.addChild("対象商品集合取得", nodes.length);
    for (ClassTree.Node node : nodes) {
      nodeCounter.inc();
      // A set is used, so a goods item reached through several nodes is fetched only once.
      idSet.addAll(node.collectAllIds());
    }
    nodeCounter.done();

    // 対象となる在庫集計をすべて取得する
    // 商品IDをキーとして集計を取り出したい。
    final Map<Long, GoodsInventory> recMap = new HashMap<Long, GoodsInventory>(idSet.size());

    // メインキーを取得してから、レコードを個々に取得する。
    final GoodsInventory.GoodsInventoryStore invStore = (GoodsInventory.GoodsInventoryStore) session.getRelated(GoodsInventory.class);
    Set<Long> targetIds = session.querySet("select giv_goods_id from gs_goods_inventory");
    // Keeps only IDs that have an inventory row; its size sets the progress count for the fetch
    // stage.
    targetIds.retainAll(idSet);
    
    
    final ProgressInfo invProgress = progressArray.addChild("在庫記録取得", targetIds.size());
    // Each returned f_id is loaded through the store and filed under its goods ID, so a later row
    // with the same goods ID replaces an earlier one.
    session.queryAsync(null, "select f_id from gs_goods_inventory where giv_goods_id in ([)", new Object[] {idSet.toArray(new Long[0])},
        new QueryResult.RowCallback() {
      public void onRow(QueryResult qr) {
        invProgress.inc();
        Long id = (Long) qr.getObject(0);
        GoodsInventory rec = invStore.getRecord(id);
        recMap.put(rec.giv_goods_id, rec);
      }
    });
    invProgress.done();
    // 集計を実行する
    // すべてのツリーを対象とする
    final ArrayList<TreeSlot> slotList = new ArrayList<TreeSlot>();

    {

      final ProgressInfo nodeCounter1 = progressArray.addChild("集計中", nodes.length);

      total = new TreeSlot();

      for (ClassTree.Node node : nodes) {
        nodeCounter1.inc();
        // An anonymous object supplies a recursive helper, since load itself cannot recurse per
        // node.
        TreeSlot nodeSlot = new Object() {

          protected TreeSlot buildSlot(int level, ClassTree.Node parent) {
            TreeSlot parentSlot = new TreeSlot(level, parent.getName());
            // The row is added before recursing into children, which gives the parent-first order
            // of slots.
            slotList.add(parentSlot);

            // この階層の直接ぶら下がるもの
            for (Long itemId : parent.getItemIds()) {
              nodeCounter1.activity();
              GoodsInventory rec = recMap.get(itemId);
              // Goods with no inventory record add nothing to the sums.
              if (rec != null)
                parentSlot.addRecord(rec);
            }

            // 子ノード
            for (int i = 0; i < parent.getChildCount(); i++) {
              nodeCounter1.activity();
              TreeSlot childSlot = buildSlot(level + 1, parent.getChild(i));
              // The child's sums already include its own subtree, so adding them here rolls totals
              // up level by level.
              parentSlot.addSlot(childSlot);
            }
            return parentSlot;
          }
        }.buildSlot(0, node);
        total.addSlot(nodeSlot);
      }
      nodeCounter1.done();
    }
    slots = slotList.toArray(new TreeSlot[0]);
    progressArray.done();
  }

  public class TreeSlot {
    public int level = -1;
    public String name = "";
    public GsPrice bodyPrice = GsPrice.ZERO;
    public GsPrice taxPrice = GsPrice.ZERO;
    public GsPrice carfare = GsPrice.ZERO;

    /**
     * Used only for the grand total, which keeps level -1 and an empty name.
     */
    private TreeSlot() {}

    private TreeSlot(int level, String name) {
      this.level = level;
      this.name = name;
    }

    /**
     * Unit prices are multiplied by the quantity; for example body 100 with quantity 3 adds 300 to
     * bodyPrice.
     */
    private void addRecord(GoodsInventory rec) {
      bodyPrice = bodyPrice.add(rec.giv_body_price.multiplyBy(rec.giv_quantity));
      taxPrice = taxPrice.add(rec.giv_tax_price.multiplyBy(rec.giv_quantity));
      carfare = carfare.add(rec.giv_carfare.multiplyBy(rec.giv_quantity));
    }

    private void addSlot(TreeSlot slot) {
      bodyPrice = bodyPrice.add(slot.bodyPrice);
      taxPrice = taxPrice.add(slot.taxPrice);
      carfare = carfare.add(slot.carfare);
    }

    public String toIndentedString() {
      // Prefixes level padding characters to the name, so level must not exceed the padding
      // string's length.
      return "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000".substring(0, level) + name;
    }
  }
}
