/*
 * Stores staple kinds, which are named categories with a display order, and keeps a goods
 * classification tree in step with them. The store lists kinds by stk_order and groups non-system
 * goods ids by their gds_staple_id. The tree handler adds one node per kind under the root and
 * makes each node's items match the goods recorded for that kind. Unclassified goods are placed
 * directly under the root. Items moved, added or removed in the tree become updates of each goods
 * row's gds_staple_id. When the tree is adjusted the records win; when items are transferred the
 * tree wins.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定番区分
 */
@Table2(
  tableName="gs_staple_kind", 
  entityType=Staple.StapleKindStore.class,
  sequence="stk"
)
public class Staple extends Record {

  private static final Log log = LogFactory.getLog(Staple.class);
  
  public static class StapleKindStore extends Store<Staple> {
    public StapleKindStore(Session gm, TableMapping st) {
      super(gm, st);
    }

    @Override
    public Staple[] getAll(ProgressInfo progRoot) {
      // The progress argument is not used, and the order comes from stk_order.
      return getRecordsBySql((ProgressInfo)null, "select f_id from gs_staple_kind order by stk_order");
    }
    
    /**
     * 定番毎の商品IDセットマップを取得する。システム商品は対象とならない。 <br/>
     * 
     * Map<stapleId,Set<goodsId>>
     */
    public Map<Long,Set<Long>> getGoodsIdsByStaple() {
      Map<Long,Set<Long>> map = new HashMap<Long,Set<Long>>();
      QueryResult qr = session.queryResult("select gds_staple_id,f_id from gs_goods where gds_system is null");
      try {
        while (qr.next()) {
          // Goods without a staple kind give a null stapleId, which HashMap accepts as a key, so
          // those goods are gathered under the null key.
          Long stapleId = (Long)qr.getObject(0);
          Long goodsId = (Long)qr.getObject(1);
          // Each kind's set is created on the first goods seen for it, so a kind with no goods
          // gets no entry at all.
          Set<Long> ids = map.get(stapleId);
          if (ids == null) {
            ids = new HashSet<Long>();
            map.put(stapleId, ids);
          }
          ids.add(goodsId);
        }
        return map;
      } finally {
        qr.close();
      }
    }
    
    /**
     * 定番区分に分類されていない商品のIDを取得する
     */
    public Set<Long> getUnstapledGoodsIds() {
      // System goods are excluded here, as in getGoodsIdsByStaple.
      return session.querySet("select f_id from gs_goods where gds_staple_id is null and gds_system is null");
    }
  }

  /** 定番区分の名称 */
  @Column(size=80, comment="定番区分の名称")
  public String stk_name;

  @Column(comment="メニュー等での表示順序")
  public int stk_order;

  /**
   * 定番ツリーハンドラ
   *
   */
  public static class StapleTreeHandler extends Goods.GoodsTargetHandler {

    public StapleTreeHandler(ClassTree ct) {
      super(ct);
      if (log.isTraceEnabled()) log.trace("CTHandler");
    }

    /**
     * 定番ごとのノードをルートに追加する
     */
    @Override
    public ClassTree.Node adjustNodes(ClassTree.Node thisRoot) {
      if (log.isTraceEnabled()) log.trace("CTHandler.adjustNodes ... ");
      // 現在の定番を取得
      final Set<Long> ids = session.querySet("select f_id from gs_staple_kind");
      
      // StapleTreeAdjuster runs with the current kind ids before the loop below appends a new node
      // for each id, named from that kind's record.
      new StapleTreeAdjuster(this, ids).adjust(thisRoot);
      
      for (Long id: ids) {
        Staple record = (Staple)session.getById(id);
        ClassTree.Node newNode = createNode();
        newNode.id = id;
        newNode.setName(record.stk_name);
        thisRoot.addChild(newNode);
      }
      return thisRoot;
    }
    
    /**
     * 指定ノード以下について、各ノードの商品を記録上の商品に合わせる
     */
    @Override
    protected void adjustItems(ClassTree.Node thisRoot) {
      if (log.isTraceEnabled()) log.trace("CTHandler.adjustItems");
      final StapleKindStore stapleKindStore = (StapleKindStore)session.getRelated(Staple.class);
      
      final Map<Long, Set<Long>> stapleIdToGoodsIds = stapleKindStore.getGoodsIdsByStaple();

      // 各定番ノードの商品IDを記録上のものに合わせる
      new Object() {
        // Visits only the children of the given node, so the root itself is skipped here and
        // handled after the walk.
        protected void visitChildren(ClassTree.Node node) {
          for (ClassTree.Node child: node.getChildArray()) checkNode(child);
        }
        
        protected void checkNode(ClassTree.Node node) {
          // Nodes without an id are not compared, but their subtrees still are.
          if (node.id != null) {
            Set<Long> goodsIds = stapleIdToGoodsIds.get(node.id);
            // A kind with no goods has no map entry, so it is treated as an empty set and its node
            // is emptied.
            if (goodsIds == null) goodsIds = new HashSet<Long>();
            Set<Long> itemIds = node.collectAllIds();
            // A node is rewritten only when its collected ids differ from the recorded set, so an
            // unchanged tree is left alone.
            if (!goodsIds.equals(itemIds)) {
              if (log.isTraceEnabled()) log.trace("difference between records and node:"+node.getName());
              forceItemIds(node, goodsIds);
            }
          }
          visitChildren(node);
        }
      }.visitChildren(thisRoot);
      
      // 定番区分のない商品はルート直下に置く
      Set<Long> noStapleItems = stapleKindStore.getUnstapledGoodsIds();
      Set<Long> alreadySetIds = thisRoot.collectAllIds();
      // The root follows the same rule, with the unclassified goods as its recorded set.
      if (!noStapleItems.equals(alreadySetIds)) {
        if (log.isTraceEnabled()) log.trace("difference between records and root");
        forceItemIds(thisRoot, noStapleItems);
      }
    }
    
    /**
     * node配下のItemsを、指定された商品IDのセットに強制する。
     * 
     * @param node 商品を強制したいノード。
     * @param forced 強制IDセット
     */
    protected void forceItemIds(ClassTree.Node node, Set<Long> forced) {
      if (log.isTraceEnabled()) log.trace("CTHandler.forceItemIds "+node.getName());
      
      forced = new HashSet<Long>(forced); // modifiableにするためコピーする
      
      ArrayList<ClassTree.Item> items = node.getItems();
      // Walks backwards so that removing index i does not shift the items still to be visited.
      // Example: items 1,2,3 with forced {2,4}: 3 and 1 are removed, 2 stays and leaves forced,
      // then 4 is appended, giving 2,4.
      for (int i = items.size()-1; i >= 0; i--) {
        ClassTree.Item item = items.get(i);
        // 強制IDセットに含まれているなら残し、セットからは除く
        if (!forced.remove(item.id)) {
          items.remove(i);
        }
      }
      // 残ったものを追加
      for (Long id: forced) {
        ClassTree.Item item = createItem(); // 新しいアイテム
        item.id = id;
        items.add(item);
      }
    }

    /**
    * ItemがNodeから別のNodeへ転送された時に呼ばれる
    * @param transfers
    */
    @Override
    protected void onTransfer(ClassTree.Transfer2[] transfers) {
      if (log.isTraceEnabled()) {
        log.trace("CTHandler.endTranderItem");
        for (ClassTree.Transfer2 item: transfers) log.trace(" "+item);
      }
      Session session = classTree.getSession();
      for (ClassTree.Transfer2 transfer2: transfers) {
        switch (transfer2.getChangeKind()) {
        case MOVED: 
          // A move within the same kind node changes nothing in the database.
          if (transfer2.srcNode.id == null ? transfer2.dstNode.id == null : transfer2.srcNode.id.equals(transfer2.dstNode.id)) {
            // 同じノードでの移動の場合は何もしない
          } else {
            Goods goods = (Goods)session.getById(transfer2.item.id);
            goods.gds_staple_id = transfer2.dstNode.id;
            // A DatabaseException from write is caught and dropped, so the remaining transfers are
            // still applied.
            try {goods.write(null);} catch (DatabaseException ex) {}
          }
          break;
        case APPEAR:
        {
          Goods goods = (Goods)session.getById(transfer2.item.id);
          // An item appearing in a node takes that node's kind.
          goods.gds_staple_id = transfer2.dstNode.id;
          try {goods.write(null);} catch (DatabaseException ex) {}
        }
          break;
        case DISAPPEAR:
        {
          Goods goods = (Goods)session.getById(transfer2.item.id);
          // An item leaving the tree loses its kind, and so counts as unclassified.
          goods.gds_staple_id = null;
          try {goods.write(null);} catch (DatabaseException ex) {}
        }
          break;
        case NOTHING:
          break;
        default:
          assert false;
        }
      }
    }
  }

}
