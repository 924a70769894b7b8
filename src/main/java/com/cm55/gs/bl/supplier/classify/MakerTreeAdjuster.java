/*
 * Lists makers under each supplier in the supplier tree and records moves as changes to the
 * maker–supplier links. adjustItems adds one item per maker id, in map order, to every node whose
 * id appears in the sorted map. Drops are limited to the root and supplier nodes. onTransfer
 * passes each item's maker id, with the source and destination supplier ids, to
 * changeSupplierForMaker inside one save point.
 */
package com.cm55.gs.bl.supplier.classify;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;
import java.util.Map;

public class MakerTreeAdjuster extends TreeAdjuster {
  
  private static final Logger log = LoggerFactory.getLogger(MakerTreeAdjuster.class);
  
  public MakerTreeAdjuster(ClassTree classTree) {
    super(classTree);
    // Requires a tree that reports itself as duplicatable, the opposite of SupplierTreeAdjuster.
    assert(classTree.isDuplicatable());
    title="仕入先/メーカー対応";
  }
  
  @Override
  protected void adjustItems(Node thisRoot) {
    
    if (log.isTraceEnabled()) log.trace("adjustItems");
    
    MakerSupplier.MakerSupplierStore store = session.getRelated(MakerSupplier.class);
    Map<Long, List<Long>> map = store.getMakerIdsBySupplierSorted();
    if (log.isTraceEnabled()) log.trace("map "+map.size());
    
    // 仕入先ごとにメーカーを追加する
    new Object() {
      public void addMakerItems(Node node) {
        if (log.isTraceEnabled()) log.trace("traverse "+node.id);
        // Only supplier ids appear as map keys, so character nodes and the root add nothing and
        // only pass the walk on to their children.
        if (node.id != null && map.containsKey(node.id)) {
          List<Long> makerSet = map.get(node.id);
          
          for (Long id: makerSet) {
            Item item = new Item(classTree, id);
            node.getItems().add(item);            
          }
        }
        for (Node child: node.children()) addMakerItems(child);
      }
    }.addMakerItems(thisRoot);
    
  }
  
  @Override
  public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
    // 仕入先以外はコピーさせない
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
      MakerSupplier.MakerSupplierStore store = session.getRelated(MakerSupplier.class);
      for (Transfer2 transfer: transfers) {
        if (log.isTraceEnabled()) log.trace("  "+transfer);
        
        Long srcId = null;
        // A missing node or the root gives a null id on that side. For example, moving a maker
        // from supplier 3 to the root passes 3 and null.
        if (transfer.srcNode != null) srcId = transfer.srcNode.id;
        
        Long dstId = null;
        if (transfer.dstNode != null) dstId = transfer.dstNode.id;
        
        // A move is skipped only when neither side is a supplier node.
        if (srcId != null || dstId != null) store.changeSupplierForMaker(transfer.item.id, srcId, dstId);
      }
      // All link changes commit together, and the rollback in finally runs on every exit.
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

}
