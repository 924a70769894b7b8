/*
 * Shows goods under their supplier in the supplier tree and writes drag moves back to the goods
 * records. adjustItems walks every node and attaches the goods ids mapped to that node's supplier
 * id. Goods mapped to a null supplier go on the root. cloneItems allows drops only on the root or
 * on supplier nodes. onTransfer sets each moved goods record's main supplier to the destination
 * node's id, inside one save point.
 */
package com.cm55.gs.bl.supplier.classify;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;

public class SupplierTreeAdjuster extends TreeAdjuster {
  
  private static final Logger log = LoggerFactory.getLogger(SupplierTreeAdjuster.class);
  
  protected Session session;
  
  public SupplierTreeAdjuster(ClassTree classTree) {
    super(classTree);
    // Requires a tree that reports itself as not duplicatable, the opposite of MakerTreeAdjuster.
    assert(!classTree.isDuplicatable());
    session = classTree.getSession();
    title="仕入先別商品分類";
  }
  
  @Override
  protected void adjustItems(Node thisRoot) {
    if (log.isTraceEnabled()) log.trace("adjustItems");
    
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Map<Long, ArrayList<Long>> supplier2Goods = goodsStore.mapIdsBySupplier();
    if (log.isTraceEnabled()) log.trace("supplier2Goods "+supplier2Goods.size());

    
    // 仕入先ごとに商品を追加する
    new Object() {
      public void addSupplierItems(Node node) {

        // Character nodes have a null id and never get goods, but the recursion still goes through
        // them to reach the supplier leaves below.
        if (node.id != null && supplier2Goods.containsKey(node.id)) {
          ArrayList<Long> goodsList = supplier2Goods.get(node.id);
          for (Long id: goodsList.toArray(new Long[0])) {
            Item item = new Item(classTree, id);
            node.getItems().add(item);
          }
        }
        for (Node child: node.children()) addSupplierItems(child);
      }
    }.addSupplierItems(thisRoot);
    
    // Goods under the null key have no supplier and are shown on the root; when there are none,
    // the method ends here.
    ArrayList<Long> goodsList = supplier2Goods.get(null);
    if (goodsList == null) return;
    for (Long id: goodsList) {
      Item item = new Item(classTree, id);
      thisRoot.getItems().add(item);
    }
    
  }
  
  @Override
  public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
    // ルートと仕入先以外にはコピーさせない
    if (dstNode != classTree.getRoot() && dstNode.id == null) return null;
    // Character nodes, which have a null id, refuse the drop by returning null; the root and
    // supplier nodes use the base behaviour.
    return super.cloneItems(srcNode, items, dstNode);
  }
   
  @Override
  public void onTransfer(Transfer2[] transfers) {
    if (log.isTraceEnabled()) log.trace("endTransferItem ");
    Transaction savePt = session.setSavePoint();
    try {
      Goods.GoodsStore store = session.getRelated(Goods.class);
      for (Transfer2 transfer: transfers) {
        
        if (log.isTraceEnabled()) log.trace("  "+transfer);

        Long srcId = null, dstId =null;
        // A null source or destination node leaves its id null.
        if (transfer.srcNode != null) srcId = transfer.srcNode.id;
        if (transfer.dstNode != null) dstId = transfer.dstNode.id;
        
        if (log.isTraceEnabled()) log.trace("change supplier src:"+srcId+" dst:"+dstId);
        if (srcId != null || dstId != null) {
          Goods goods = store.findById(transfer.item.id);
          if (goods != null) {
            // This runs when the source or the destination has an id, so a move from or onto a
            // supplier node changes a goods record; goods not found by id are skipped.
            goods.gds_main_supplier_id = dstId;
            goods.write(null);
          }
        }
      }
      // All goods writes commit together, and the rollback in finally runs on every exit.
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

}
