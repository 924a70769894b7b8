/*
 * Shows a read-only maker tree, built by the base class, where each maker node holds one item per
 * supplier linked to that maker. Moving those items changes the maker–supplier links. adjustItems
 * walks the tree recursively and attaches items from the store's maker-keyed supplier-ID map.
 * cloneItems refuses drops onto group nodes. onTransfer applies each move to the store inside the
 * session's entity-cache transaction.
 */
package com.cm55.gs.bl.maker2;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;
import java.util.Map;

public class MakerSupplierTree extends MakerTreeBase {

  private static final Logger log = LoggerFactory.getLogger(MakerSupplierTree.class);

  public MakerSupplierTree(ClassTree classTree) {
    super(classTree);

    // A duplicatable tree is required because a supplier ID listed under several makers in the map
    // becomes an Item under each of those maker nodes.
    assert classTree.isDuplicatable();
    label = "メーカー/仕入先対応";
  }

  @Override
  protected void adjustItems(Node thisRoot) {

    if (log.isTraceEnabled()) log.trace("adjustItems");

    MakerSupplierStore store = (MakerSupplierStore)session.getRelated(MakerSupplier.class);
    
    // メーカーIDがキーになった、仕入先IDリスト
    final Map<Long, List<Long>> map = store.getSupplierIdsByMakerSorted();
    // 各ノードに対して仕入先を追加
    new Object() {
      public void traverse(Node n) {
        if(log.isTraceEnabled()) log.trace("traverse "+n.id);
        // Group nodes copied by the base class have a null id, and makers without suppliers are
        // absent from the map, so neither gets items; recursion into children still happens for
        // both.
        if (n.id != null && map.containsKey(n.id)) {
          // nのメーカーIDに対応する仕入先IDについて
          List<Long> supSet = map.get(n.id);
          for (Long id : supSet) {
            // そのIDをキーとするItemを作成する
            Item item = new Item(classTree, id);
            // nに追加する
            n.getItems().add(item);
          }
        }
        for (Node child: n.children()) traverse(child);
      }
    }.traverse(thisRoot);
  }

  @Override
  public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
    // A non-root node with a null id is a group, not a maker, so the drop is refused with a
    // message and null is returned; the root itself is accepted.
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
      
      MakerSupplierStore store = (MakerSupplierStore)session.getRelated(MakerSupplier.class);
      for (Transfer2 t: transfers) {
        if (log.isTraceEnabled()) log.trace("  "+t);
        Long src = null;
        if (t.srcNode != null) src = t.srcNode.id;
        Long dst = null;
        if (t.dstNode != null) dst = t.dstNode.id;
        // When neither end of a move is a maker node there is no link to change, so the store is
        // not called.
        if (src == null && dst == null) continue;
        // Example: moving supplier 7 from maker node 3 to maker node 5 calls
        // changeMakerForSupplier(7, 3, 5); a drop onto the root passes dst as null.
        store.changeMakerForSupplier(t.item.id, src, dst);
      }      
      
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }
  

}
