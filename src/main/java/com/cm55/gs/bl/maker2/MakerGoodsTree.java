/*
 * Shows goods sorted under the maker tree built by the base class, and turns moves of goods items
 * into changes of each goods' maker ID. adjustItems attaches one item per goods ID to the node of
 * its maker and puts goods without a maker on the root. cloneItems limits where items may be
 * dropped. onTransfer writes the new maker ID to each moved goods record inside the session's
 * entity-cache transaction.
 */
package com.cm55.gs.bl.maker2;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;

public class MakerGoodsTree extends MakerTreeBase {

  private static final Logger log = LoggerFactory.getLogger(MakerGoodsTree.class);

  public MakerGoodsTree(ClassTree classTree) {
    super(classTree);

    // Each goods record has a single maker ID, so each goods item appears at most once and the
    // tree must not allow duplicates.
    assert !classTree.isDuplicatable();
    label = "メーカー別商品分類";
  }

  @Override
  protected void adjustItems(Node thisRoot) {

    if (log.isTraceEnabled()) log.trace("adjustItems");

    GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
    
    // メーカーIDがキーになった、商品IDリスト
    final Map<Long, ArrayList<Long>> maker2Goods = goodsStore.mapIdsByMaker();
    if (log.isTraceEnabled()) log.trace("maker2Goods "+maker2Goods.size());
    // 各ノードに対して商品を追加
    new Object() {
      public void traverse(Node n) {

        // Group nodes have a null id and are skipped, but their children are still visited, so
        // goods reach maker nodes at any depth.
        if (n.id != null && maker2Goods.containsKey(n.id)) {
          // nのメーカーIDに対応する商品IDについて
          ArrayList<Long> goodsIds = maker2Goods.get(n.id);          
          for (Long goodsId: goodsIds.toArray(new Long[0])) {
            // そのIDをキーとする商品Itemを作成
            Item item = new Item(classTree, goodsId);
            // nに追加
            n.getItems().add(item);
          }
        }
        for (Node child: n.children()) traverse(child);
      }
    }.traverse(thisRoot);
    
    // メーカーの無い商品はルートに表示
    ArrayList<Long> unknownGoodsIds = maker2Goods.get(null);
    // No null key means every goods already has a maker, so the root gets no extra items.
    if (unknownGoodsIds == null) return;
    for (Long goodsId: unknownGoodsIds) {
      Item item = new Item(classTree, goodsId);
      thisRoot.getItems().add(item);
    }
  }

  @Override
  public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
    if (log.isTraceEnabled()) log.trace("cloneItems "+srcNode+","+items+","+dstNode);
    // A non-root node with a null id is a group rather than a maker, so it cannot become a goods'
    // maker; such drops are refused with a message and a null result.
    if (dstNode != classTree.getRoot() && dstNode.id == null) {
      notifyMessage(false, "そこには移動できません");
      return null;      
    }
    return super.cloneItems(srcNode, items, dstNode);
  }

  @Override
  public void onTransfer(Transfer2[] transfers) {
    if (log.isTraceEnabled()) log.trace("endTransferItem ");
    Transaction savePt = session.setSavePoint();
    try {      
      GoodsStore goodsStore = (GoodsStore)session.getRelated(Goods.class);
      for (Transfer2 t: transfers) {
        if (log.isTraceEnabled()) log.trace("  "+t);
        // t.item.idは商品IDになっている。
        Goods goods = goodsStore.getRecord(t.item.id);
        // A goods record that no longer exists is skipped instead of failing the whole batch.
        if (goods == null) continue;
        Long src = null;
        if (t.srcNode != null) src = t.srcNode.id;
        Long dst = null;
        if (t.dstNode != null) dst = t.dstNode.id;
        if (log.isTraceEnabled()) log.trace("change maker src:"+src+" dst:"+dst);

        // Only the destination decides the new maker; a transfer with no destination node, or one
        // between nodes that both lack a maker id (such as a new goods put in the root), is skipped.
        if (t.dstNode == null || (src == null && dst == null)) continue;
        
        // Example: goods 12 dropped onto maker node 5 gets gds_maker_id 5 and is written back.
        goods.gds_maker_id = dst;
        goods.write(null);
      }      
      
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }
  

}
