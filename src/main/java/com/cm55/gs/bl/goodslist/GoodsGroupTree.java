/*
 * Presents goods groups as a read-only virtual classification tree: adjustNodes builds a root
 * labelled with the title plus one child per goods group record, and adjustItems then hangs each
 * goods on the node whose id equals its group id. Goods without a group are put on the root. The
 * node structure can't be edited, but items moved between nodes are saved by onTransfer, which
 * rewrites each goods' group id to the destination node's id inside a save point.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;

public class GoodsGroupTree extends ClassTreeHandler {
  
  private final static Logger logger = LoggerFactory.getLogger(GoodsGroupTree.class);
  
  protected Session session;
  protected String title;
  
  /**
   * The tree must be virtual (checked only with assertions on); its session is kept for every
   * store lookup below.
   */
  public GoodsGroupTree(ClassTree classTree) {
    super(classTree);
    assert classTree.isVirtual();
    this.session = classTree.getSession();
    this.title = "グループ別商品分類";
  }

  /**
   * Nodes come only from the goods group table, so the tree reports them as not editable.
   */
  @Override
  public boolean canEdit() { return false; }
  
	/**
   * 商品グループテーブルを読み込んで、ノードを作成する。
   * 商品グループテーブルは参照だけである。
   * @param aRoot null
   * @return ルートノード
   */
  @Override
  public Node adjustNodes(Node aRoot) {
    assert aRoot == null;
    
    if (logger.isTraceEnabled()) logger.trace("adjustNodes ... ");
    // All groups are read in one call and the tree is two levels deep: a root with a null id and
    // the title as name, and one child per group carrying that group's id and name.
    GoodsGroup.GoodsGroupStore groupStore = session.getStore(GoodsGroup.class);
    GoodsGroup[] recs = groupStore.getAll(null);
    
    // ルートノード
    aRoot = new GroupNode(classTree, null, title);
   
    for (GoodsGroup rec: recs) {
      Node node = new GroupNode(classTree, rec.f_id, rec.ggr_name);
      aRoot.addChild(node);
    }
    return aRoot;
  }
  
  public static class GroupNode extends Node {
    /**
     * Private, so group nodes are built only by adjustNodes; id is the goods group id, or null for
     * the root.
     */
    private GroupNode(ClassTree tree, Long id, String name) {
      super(tree);
      this.id = id; this.name = name;
    }
  }
  
	/**
	 * 既に設定されたノードに対して、Itemを割り当てる。
	 */
  @Override
  protected void adjustItems(final Node thisRoot) {
    if (logger.isTraceEnabled()) logger.trace("adjustItems");
		final Goods.GoodsStore goodsStore = session.getStore(Goods.class);
		final Map<Long, ArrayList<Long>> group2Goods = goodsStore.mapIdsByGroup();
    if (logger.isTraceEnabled()) logger.trace("group2Goods " + group2Goods.size());

    // Recursive depth-first walk via an anonymous object; a node gets one Item per goods id only
    // when its id is non-null and is a key in the map, so the null-id root gets nothing here.
    new Object() { public void assign(Node node) {
      if (node.id != null && group2Goods.containsKey(node.id)) {
        ArrayList<Long> goodsList = group2Goods.get(node.id);
        for (Long id: goodsList.toArray(new Long[0])) {
          Item item = new Item(classTree, id);
          node.getItems().add(item);
        }
      }
      for (Node child: node.children()) assign(child);
    }}.assign(thisRoot);
    
    // 値なしも追加
		ArrayList<Long> goodsList = group2Goods.get(null);
		// Goods listed under the null key are attached directly to the root, so goods without a
		// group still show in the tree.
		if (goodsList != null) {
		  for (Long id: goodsList) {
		    Item item = new Item(classTree, id);
		    thisRoot.getItems().add(item);
		  }
		}
  }

  @Override
  public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
    // A drop onto a non-root node without an id yields null; the root is exempt although its id is
    // null, because a transfer to it clears the goods' group in onTransfer.
    if (dstNode != classTree.getRoot() && dstNode.id == null) return null;
    return super.cloneItems(srcNode, items, dstNode);
  }
  
  /**
   * ノードが変更になったら、所属を変更したものとみなす。
   */
  @Override
	public void onTransfer(Transfer2[] transfers) {
	  if (logger.isTraceEnabled()) logger.trace("endTransferItem ");
	  // All writes share one save point; commit is reached only if every transfer is processed
	  // without an exception, and rollback in finally runs on both paths.
	  Transaction savePt = session.setSavePoint();
	  try {
	    Goods.GoodsStore store = session.getStore(Goods.class);
	    for (Transfer2 transfer: transfers) {
	      if (logger.isTraceEnabled()) logger.trace("  " + transfer);
	      Long srcId = null, dstId = null;
	      if (transfer.srcNode != null) srcId = transfer.srcNode.id;
	      if (transfer.dstNode != null) dstId = transfer.dstNode.id;
        if (logger.isTraceEnabled()) logger.trace("change group src:"+srcId+" dst:"+dstId);
	      // A null id comes from the root or a missing node. Example: group 7 to root writes null,
	      // root to group 7 writes 7; null to null changes nothing and is skipped.
	      if (srcId == null && dstId == null) continue;
	      Goods goods = store.findById(transfer.item.id);
	      // A goods no longer found by id is skipped rather than aborting the batch.
	      if (goods == null) continue;
	      goods.gds_goods_group_id = dstId;
	      goods.write(null);
	    }
	    savePt.commit();
	  } finally {
	    savePt.rollback();
	  }
	}
}
