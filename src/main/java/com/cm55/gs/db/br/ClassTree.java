/*
 * Keeps a classification tree as one database record: a tree of nodes, each holding an ordered
 * list of items that stand for record IDs of a target table. The node structure and the per-node
 * item lists are stored in two separate byte columns. getRoot restores the structure on first use,
 * and loadItems attaches the item lists, triggered from Node.getItems. Editing methods set the
 * modified flag, change the item lists, drop per-node and tree-wide soft caches, report Transfer2
 * records to the pluggable ClassTreeHandler, and dispatch events through a lazily created
 * EventBus. ClassTreeStore serializes before writing, holds back updates while a tree is locked,
 * attaches handlers to predefined trees, and forwards target-record inserts, changes and deletions
 * to cached trees.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 分類ツリーを表すレコード
 */
@Table2(name = "br_class_tree", store = ClassTree.ClassTreeStore.class, prefix = "ctr")
public class ClassTree extends Record {

  private static final long serialVersionUID = 7973089689784091476L;

  private static final Logger log = LoggerFactory.getLogger(ClassTree.class);

  /**
   * 一つのターゲットが複数のノードに現れても良いなら真
   */
  @Column(comment = "一つのターゲットが複数のノードに現れても良い")
  public boolean ctr_duplicatable;

  /**
   * ツリーの名称
   */
  @Column(size = 80, comment = "分類名称")
  public String ctr_name = "";

  /**
   * この分類がシステムの使用にあるなら真
   */
  @Column(comment = "システム使用フラグ")
  public boolean ctr_system_use;

  /**
   * 定義済み番号。-1の場合は標準分類
   */
  @Column(comment = "定義済み番号。-1の場合は標準分類")
  public int ctr_predefined = -1;

  /**
   * ターゲットとなるレコードの属するtable<br>
   * 通常、ツリーにはターゲットとなる商品やロケーションなどのレコードが並ぶ。<br>
   * このフィールドはそれを意味し、ターゲットとなるレコードの属する table を格納する
   */
  @Column(comment = "標準分類の際のターゲットのテーブル番号")
  public int ctr_target_table = -1;

  /**
   * ノード番号。次にツリーに追加されるノードに付けるノード番号
   */
  @Column(comment = "ノード番号。作成されるノードにはノード番号がつけられる。ルートは必ず０")
  public int ctr_node_number;

  /**
   * Holds the root Node, written by serializeData through MapCodec and read back in getRoot
   * through ByteCodec. Null means no structure is stored yet, and getRoot then builds a fresh
   * root.
   */
  @Column(comment = "ノードの圧縮データ：ノードだけが必要な場合のためにアイテムとは別に格納する", large = true)
  public byte[] ctr_node_data;

  /**
   * Holds a map from node number to that node's item list, kept apart from the node bytes so the
   * structure can be restored without the items. serializeData rewrites it only after items were
   * loaded; otherwise the previous bytes are kept.
   */
  @Column(comment = "アイテムの圧縮データ：ノードだけが必要な場合のためにノードとは別に格納する。", large = true)
  public byte[] ctr_item_data;

  /**
   * Holds the in-memory tree, built by the first getRoot call and reused after that; clearData
   * drops it and reloadNodes replaces it.
   */
  private transient Node rootNode;

  /**
   * Set by the editing methods and cleared by serializeData. unlock writes the record when the
   * lock count returns to zero while this is set.
   */
  private transient boolean modified;
  /**
   * Counts nested lock calls; while it is above zero, ClassTreeStore.update only marks the tree
   * modified and skips the write.
   */
  private transient int lockCount;
  /**
   * True once loadItems has run or markItemsLoaded was called. It stops a second load, tells
   * serializeData whether to rewrite the item bytes, and makes the store's record notifications
   * skip trees whose items are not in memory.
   */
  private transient boolean itemsLoaded;
  /**
   * Cache for getTargetStore, filled on its first successful lookup.
   */
  private transient Store<? extends Record> targetStore;

  /**
   * Null until setHandler, getPredefinedTree or readRecord assigns it, or until getHandler creates
   * the default handler.
   */
  private transient ClassTreeHandler handler;

  /**
   * Created by the first addListener; until then fireEvent does nothing.
   */
  private transient EventBus listeners;

  /**
   * Soft-referenced set of items that appear in more than one node, so the collector may drop it;
   * Node.invalidateCaches and clearData clear it, and getDuplicateItems rebuilds it.
   */
  transient SoftReference<Set<Item>> duplicateItemCache;

  /**
   * Not persisted; it is copied from TreeDef.virtual. A virtual tree gets its root from the
   * handler's adjustNodes(null), and the store refuses to save it.
   */
  public transient boolean virtual;

  public transient Long depotId;

  /**
   * Maps an item ID to the nodes that hold it; built by buildItemNodeMap and cleared by any
   * Node.invalidateCaches call.
   */
  protected transient SoftReference<Map<Long, ArrayList<Node>>> nodeByItemCache;

  public boolean isVirtual() {
    return virtual;
  }
  
  public boolean isDuplicatable() {
    return ctr_duplicatable;
  }

  /**
   * Marks the items as loaded without reading ctr_item_data, so a later ensureItemsLoaded does
   * nothing and serializeData writes whatever lists are in memory.
   */
  public void markItemsLoaded() {
    this.itemsLoaded = true;
  }

  /**
   * 変更済みフラグを立てる
   */
  public void markModified() {
    modified = true;
  }

  public boolean isModified() {
    return modified;
  }

  public void lock() {
    lockCount++;
  }

  /**
   * The write happens only when the outermost unlock is reached and something was changed in
   * between, so nested lock/unlock pairs collect their edits into a single write.
   */
  public void unlock() {
    assert (lockCount > 0);
    lockCount--;
    if (lockCount == 0 && modified) {
      write(null);
    }
  }

  /**
   * Resets the tree to an empty state with the node counter at zero, so the next getRoot builds a
   * new root numbered 0; the modified flag, the handler and the listeners are left as they are.
   */
  public void clearData() {
    this.rootNode = null;
    this.ctr_node_data = null;
    this.ctr_item_data = null;
    this.ctr_node_number = 0;
    this.itemsLoaded = false;
    this.duplicateItemCache = null;
  }

  @Override
  public String toString() {
    return ctr_name;
  }

  /**
   * ノード番号を取得する
   * 
   * @return ノード番号
   */
  int getNodeNumber() {
    // Post-increment returns the current counter and then advances it: with the counter at 5 the
    // call returns 5 and leaves 6. Every Node constructor calls this, and the counter is a
    // persisted column, so numbers stay distinct across saves.
    return ctr_node_number++;
  }

  /**
   * Appends the system-use marker and then the duplicatable marker, in that order, to the stored
   * name; with neither flag set the result equals ctr_name.
   */
  public String getDisplayName() {
    StringBuilder name = new StringBuilder(ctr_name);
    if (ctr_system_use) {
      name.append("[システム使用]");
    }
    if (ctr_duplicatable) {
      name.append("[重複可能]");
    }
    return name.toString();
  }

  public void setDuplicatable(boolean value) {
    this.ctr_duplicatable=value;
  }
   
  /**
   * ツリーの名前を設定する
   * 
   * @param name
   *          名前
   */
  public void setName(String name) {
    // Once the root exists the handler may veto the rename; before that the name is set
    // unconditionally. The root node's name mirrors the tree name, so it is updated as well and a
    // NodeChangedEvent follows the NameChangeEvent.
    if (rootNode != null && !getHandler().canEdit())
      return;
    this.ctr_name = name;
    modified = true;
    fireEvent(new NameChangeEvent(name));
    if (rootNode != null) {
      rootNode.setName(name);
      fireEvent(new NodeChangedEvent(rootNode));
    }
  }

  /**
   * ツリーの名前を取得する
   * 
   * @return 名前
   */
  public String getName() {
    return this.ctr_name;
  }

  /**
   * ハンドラーを登録する
   * 
   * @param handler
   *          ハンドラー
   */
  public void setHandler(ClassTreeHandler handler) {
    this.handler = handler;
  }

  /**
   * ハンドラーを取得する
   * 
   * @return
   */
  public ClassTreeHandler getHandler() {
    // 未設定の場合はデフォルトハンドラーを使用する
    if (handler == null)
      handler = new ClassTreeHandler(this);
    return handler;
  }

  /**
   * ターゲットとなるレコードのクラスを取得する。未定義の場合は<code>null</code>を戻す
   * 
   * @return
   */
  public Class<? extends Record2> getTargetClass() {
    // A negative table number means the tree has no target; otherwise the number is resolved
    // through TableMapping to the record class.
    if (ctr_target_table < 0)
      return null;
    TableMapping mapping = TableMapping.getMappingByNumber(ctr_target_table);
    return mapping.getRecordClass();
  }

  /**
   * ターゲットのStoreを取得する。未定義の場合は<code>null</code>を戻す
   * 
   * @return
   */
  public Store<? extends Record> getTargetStore() {
    // Returns the cached store if there is one; a tree without a target keeps returning null and
    // never fills the cache.
    if (targetStore != null)
      return targetStore;
    if (ctr_target_table < 0)
      return null;
    // テーブルからマッピングを得る
    TableMapping mapping = TableMapping.getMappingByNumber(ctr_target_table);

    // storeを登録しておく
    targetStore = (Store) getSession().getStore(mapping.getRecordClass());
    return targetStore;
  }

  /**
   * Called by ClassTreeStore.save and update just before writing, so the byte columns match
   * memory. Node bytes are rebuilt only if the root was built, and item bytes only if items were
   * loaded. The item map is keyed by node number: a root 0 holding [a] with child 3 holding [b]
   * gives {0:[a], 3:[b]}.
   */
  protected void serializeData() {
    modified = false;
    if (rootNode != null) {
      ctr_node_data = MapCodec.serializeToBytes(getRoot());
    }
    if (itemsLoaded) {
      // getRoot is called inside the walk, so if items were marked loaded before any root existed,
      // this step builds the root first.
      Map<Integer, ArrayList<Item>> nodeNumberToItems = new HashMap<>();
      new Object() {
        public void collectItems(Node node) {
          nodeNumberToItems.put(node.number, node.items);
          for (Node childNode : node.children()) {
            collectItems(childNode);
          }
        }
      }.collectItems(getRoot());
      ctr_item_data = MapCodec.serializeToBytes(nodeNumberToItems);
    }
  }

  /**
   * 指定されたIDをツリー順に並べる
   * 
   * @param ids
   *          IDの集合
   * @return ツリー順に並べられたID
   */
  public Long[] filterIds(Long[] ids) {
    // IDの集合を構成
    Set<Long> idSet = new HashSet<>(Arrays.asList(ids));
    // ソート結果を格納するコレクション
    ArrayList<Long> result = new ArrayList<>(ids.length);
    // ツリーを深さ優先で走査しながら順番にIDを取得する
    new Object() {
      // Pre-order walk: a node's own items in list order, then its children in order. Each found
      // ID is removed from idSet, so in a duplicatable tree only the first occurrence counts.
      // Example: ids {5,9,7}, root items [9], child items [7,5] gives [9,7,5]. Once idSet is
      // empty, the return skips the rest of this node and its children.
      void collect(Node node) {
        for (Item item : node.getItems()) {
          if (idSet.size() == 0)
            return;
          if (idSet.contains(item.id)) {
            result.add(item.id);
            idSet.remove(item.id);
          }
        }
        for (Node childNode : node.children()) {
          collect(childNode);
        }
      }
    }.collect(getRoot());
    // 残ったIDは、ツリーに登録されていなかった。順不同で最後に追加する
    for (Long id : idSet) {
      result.add(id);
    }
    // 結果を戻す
    return result.toArray(new Long[0]);
  }

  /**
   * ツリーのルートを取得する
   * <p>
   * ツリーは最初に取得された時点でByteCodecで復元され、それ以降はツリーのメモリー上の状態を保持する。<br>
   * ノードデータが未定義の場合はルートのみを含んだ状態が生成される。
   * 仮想ツリーの場合はハンドラーによって作られる。<br>
   * </p>
   * 
   * @return ツリーのルート
   */
  public Node getRoot() {
    // Every later call returns the same object until clearData or reloadNodes replaces it.
    if (rootNode != null)
      return rootNode;
    if (log.isTraceEnabled()) {
      log.trace("getRoot " + ctr_name + ", id:" + f_id);
    }

    // 仮想ツリーの場合
    if (isVirtual()) {
      // The handler builds the whole tree from null. Its nodes are returned as they are, without
      // the back-reference walk used for stored trees further down.
      return rootNode = getHandler().adjustNodes(null);
    }
    
    // ノードデータを持っていない場合
    if (ctr_node_data == null) {
      if (log.isTraceEnabled())
        log.trace("no root ... creating one");
      // Creating the node consumes the first number, so the assertion holds only while the counter
      // starts at zero, as it does after clearData or for a new record.
      rootNode = getHandler().createNode();
      rootNode.name = ctr_name;
      assert (rootNode.number == 0);
      // ツリーの調整を行う
      rootNode = getHandler().adjustNodes(rootNode);
      return rootNode;
    }
    // Nodeとして復元
    rootNode = (Node) ByteCodec.deserialize(ctr_node_data);

    // 何らかの理由でロードに失敗した場合
    if (rootNode != null) {
    }
    else {
      System.err.println("Could not load from ctr_node_data");
      // The counter is reset so the replacement root gets number 0, which is the key loadItems
      // uses for root items.
      ctr_node_number = 0;
      rootNode = getHandler().createNode();
      rootNode.name = ctr_name;
      assert (rootNode.number == 0);
    }

    // ノードの調整を行う
    rootNode = getHandler().adjustNodes(rootNode);
    // 各ノードにこのclassTreeを設定する
    new Object() {
      // Node.classTree is transient, so restored nodes carry no back reference until this walk
      // sets one. Node.getItems and invalidateCaches dereference that field, so the walk must
      // finish before any item access.
      public void attach(Node rootNode) {
        rootNode.classTree = ClassTree.this;
        for (Node childNode : rootNode.children()) {
          attach(childNode);
        }
      }
    }.attach(rootNode);
    return rootNode;
  }

  /**
   * Depth-first pre-order search that returns the first node with the number, or null. Because
   * numbers come from a single counter, at most one node should match.
   */
  public Node findNodeByNumber(int number) {
    Node top = getRoot();
    return new Object() {
      private Node find(Node node) {
        if (node.number == number)
          return node;
        for (Node child : node.getChildArray()) {
          Node result = find(child);
          if (result!=null) return result;
        }
        return null;
      }
    }.find(top);      
  }
  
  /**
   * ノード情報を再ロードする
   */
  public void reloadNodes() {
    // Replaces the in-memory tree with the stored bytes without calling the handler's adjustNodes.
    // The item lists are then reloaded from ctr_item_data without adjustItems, so the tree shows
    // exactly what was saved.
    this.rootNode = (Node)ByteCodec.deserialize(ctr_node_data);
    // 各ノードにこのclassTreeを設定する
    new Object() {
      public void attach(Node rootNode) {
        rootNode.classTree = ClassTree.this;
        for (Node childNode : rootNode.children()) {
          attach(childNode);
        }
      }
    }.attach(rootNode);

    // アイテムを再ロードするが、調整は行わない
    itemsLoaded = false;
    // itemsLoaded is cleared first; otherwise loadItems would return at its guard and the new
    // nodes would keep empty item lists.
    loadItems(false);
  }

  /**
   * アイテムがロードされていることを保証する
   */
  public void ensureItemsLoaded() {
    // Safe to call repeatedly; Node.getItems calls it on every access, so any item read loads the
    // items of the whole tree first.
    loadItems(true);
  }
  
  private void loadItems(boolean adjust) {
    // 既にアイテムマップはロードされている
    if (itemsLoaded)
      return;
    // The flag is set before any work because the walks below call Node.getItems, which calls back
    // into this method; the early return above stops that recursion.
    itemsLoaded = true;

    if (log.isTraceEnabled()) {
      log.trace("ensureItemsLoaded body ... ctr_item_data " + ctr_item_data);
    }

    // アイテムをロードする
    if (ctr_item_data != null) {
      // Maps node number to item list. A node whose number is missing keeps its current list, and
      // a null list later becomes an empty one in getItems.
      Map<Integer, ArrayList<Item>> nodeToItems =
          (Map<Integer, ArrayList<Item>>) ByteCodec.deserialize(ctr_item_data);
      if (nodeToItems != null) {
        if (log.isTraceEnabled()) {
          ArrayList<Item> rootItems = nodeToItems.get(0);
          if (rootItems != null) {
            log.trace(" root count " + rootItems.size());
          }
        }
        // ノードごとにアイテムを割り当てる
        new Object() {
          // The deserialized list object itself becomes the node's list, so later edits change the
          // same list that serializeData will write.
          public void assignItems(Node node) {
            ArrayList<Item> items = nodeToItems.get(node.number);
            if (items != null)
              node.items = items;
            for (Node childNode : node.children()) {
              assignItems(childNode);
            }
          }
        }.assignItems(getRoot());
      }
    }

    // 調整
    if (adjust)
      getHandler().adjustItems(getRoot());

    // アイテムとクラスツリーを関連づける
    new Object() {
      // Item.classTree is transient as well; this walk restores the back reference, and because it
      // uses getItems it also turns null lists into empty ones.
      public void bindItems(Node node) {
        for (Item item : node.getItems()) {
          item.classTree = ClassTree.this;
        }
        for (Node childNode : node.children()) {
          bindItems(childNode);
        }
      }
    }.bindItems(getRoot());
  }

  /**
   * ノードを作成する
   * 
   * @return ノード
   */
  public Node createNode() {
    return getHandler().createNode();
  }

  /**
   * アイテムを作成する
   * 
   * @return アイテム
   */
  public Item createItem() {
    return getHandler().createItem();
  }

  /**
   * 指定されたitemIdを含むノードの列
   * 
   * @param itemId
   *          アイテムID
   * @return ノードの配列
   */
  public Node[] findNodesByItemId(Long itemId) {
    // Wraps the single ID in a set so the lookup shares the cached ID-to-node map.
    HashSet<Long> set = new HashSet<>();
    set.add(itemId);
    return findNodesByIds(set);
  }

  // 指定されたitemIdを含むノードを検索する
  public Node findNode(Long itemId) {
    // Returns null when the item sits in no node or in several nodes, so in a duplicatable tree a
    // duplicated item has no single node.
    Node[] nodes = findNodesByItemId(itemId);
    if (nodes.length != 1)
      return null;
    return nodes[0];
  }

  /**
   * 指定されたIDのアイテムを検索する
   * 
   * @param itemId
   *          ID
   * @return アイテムの配列
   */
  public Item[] findItemsById(Long itemId) {
    // The result is parallel to the nodes array, holding the first item in each node whose ID
    // equals itemId. Node order comes from a HashSet and is unspecified.
    Node[] nodes = findNodesByItemId(itemId);
    Item[] items = new Item[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      for (Item item : nodes[i].getItemArray()) {
        if (item.id.equals(itemId)) {
          items[i] = item;
          break;
        }
      }
      assert (items[i] != null);
    }
    return items;
  }

  /**
   * 指定されたIDを含むノードの列
   * 
   * @param targetIds
   *          IDの集合
   * @return ノードの配列
   */
  public Node[] findNodesByIds(Set<Long> targetIds) {

    // The map is soft-referenced and may already be collected. In that case, or after any
    // invalidateCaches, it is rebuilt with one full traversal and cached again.
    Map<Long, ArrayList<Node>> itemIdToNodeCache = null;

    if (nodeByItemCache != null) {
      itemIdToNodeCache = nodeByItemCache.get();
    }
    if (itemIdToNodeCache == null) {
      itemIdToNodeCache = buildItemNodeMap();
      nodeByItemCache = new SoftReference<>(itemIdToNodeCache);
    }

    // A set removes nodes reached through several IDs, so the result holds each node once in
    // unspecified order; IDs held by no node are ignored, giving an empty array when none match.
    Set<Node> nodeSet = new HashSet<>();
    for (Long id : targetIds) {
      ArrayList<Node> nodes = itemIdToNodeCache.get(id);
      if (nodes != null) {
        nodeSet.addAll(nodes);
      }
    }

    // マップから検索して戻す
    return nodeSet.toArray(new Node[0]);
  }

  /**
   * Each item adds its node to the list under its ID, so a node holding the same ID twice is
   * listed twice. Children are visited in reverse order, so list order is not tree order.
   */
  private Map<Long, ArrayList<Node>> buildItemNodeMap() {

    Map<Long, ArrayList<Node>> map = new HashMap<>();
    new Object() {
      public void visit(Node node) {
        for (Item item : node.getItems()) {
          ArrayList<Node> list = map.get(item.id);
          if (list == null) {
            list = new ArrayList<Node>();
            map.put(item.id, list);
          }
          list.add(node);
        }
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
          visit(node.getChild(i));
        }
      }
    }.visit(getRoot());
    return map;
  }

  /**
   * node.id指定のノードを検索する
   * 
   * @param nodeId
   *          ID
   * @return 存在しない場合、null
   */
  public Node findNodeById(Long nodeId) {
    // Pre-order search by node.id. nodeId must not be null because equals is called on it, while
    // nodes whose id is null simply never match.
    return new Object() {
      public Node find(Node node) {
        if (nodeId.equals(node.id))
          return node;
        for (Node childNode : node.children()) {
          Node result = find(childNode);
          if (result != null)
            return result;
        }
        return null;
      }
    }.find(ClassTree.this.getRoot());
  }

  /**
   * ノード名を変更する。
   * 
   * @param node
   *          ノード
   * @param name
   *          名称
   */
  public void renameNode(Node node, String name) {
    // The handler may veto the rename; a vetoed call changes nothing and fires no event.
    if (!getHandler().canEdit())
      return;
    this.modified = true;
    node.setName(name);
    fireEvent(new NodeChangedEvent(node));
  }

  /**
   * サブツリーを移動する。移動されるノードはすべて同じ親の直下になければならない
   * 
   * @param movingNodes
   *          移動されるノード（複数）
   * @param targetNode
   *          移動先のノード
   * @param x
   *          0なら子として移動、負なら前に、正なら後に兄弟として移動する
   */
  public void moveNodes(Node[] movingNodes, Node targetNode, int x) {

    // movingNodes must be non-empty and share one parent (asserted); all of them are detached
    // first. The target's index is read after the detach, so it already reflects the removals.
    if (!getHandler().canEdit())
      return;

    modified = true;

    // movingNodeは移動ノードだが直下にある
    Node fromParent = movingNodes[0].getParent();
    for (Node movingNode : movingNodes) {
      assert (fromParent == movingNode.getParent());
      fromParent.indexOfChild(movingNode);
      fromParent.removeChild(movingNode);
    }

    if (x == 0) {
      // 子ノードへの移動
      for (Node movingNode : movingNodes) {
        // With x of 0, the nodes become the target's last children in the order given.
        targetNode.addChild(movingNode);
      }

      // The handler hears about the new structure before listeners get the move event.
      getHandler().onRootChanged(getRoot());
      fireEvent(new NodesMovedEvent(fromParent, targetNode, movingNodes));
      return;
    }
    // 兄弟ノードへの移動
    Node targetParent = targetNode.getParent();
    int idx;
    idx = targetParent.indexOfChild(targetNode);
    assert (idx >= 0);
    if (x < 0) {
      for (Node movingNode : movingNodes) {
        // Inserting before the target: idx grows after each insert, so the moved nodes keep their
        // order and the target shifts right. With children [A,T,B] and moving [X,Y], X goes in at
        // 1 and Y at 2, giving [A,X,Y,T,B].
        targetParent.insertChild(idx++, movingNode);
      }
    }
    else {
      for (Node movingNode : movingNodes) {
        // Inserting after the target: idx grows before each insert. With [A,T,B], X goes in at 2
        // and Y at 3, giving [A,T,X,Y,B].
        targetParent.insertChild(++idx, movingNode);
      }
    }

    getHandler().onRootChanged(getRoot());
    fireEvent(new NodesMovedEvent(fromParent, targetParent, movingNodes));
  }

  /**
   * ノードを削除する。存在チェックを行ってから削除を行う
   * 
   * @param nodes
   *          削除されるノード
   */
  public void deleteNodes(Node[] nodes) {

    // nodes must be non-empty and share one non-root parent (asserted). A vetoed call changes
    // nothing.
    if (!getHandler().canEdit())
      return;

    modified = true;
    Node parentNode = nodes[0].getParent();
    assert (parentNode != null);

    // 親を確認する
    for (Node node : nodes) {
      assert (node.getParent() == parentNode);
    }

    /*
     * 削除されるアイテムをルートに加える
     */
    if (!isDuplicatable()) {

      final Node root = getRoot();
      final ArrayList<Item> rootList = root.getItems();

      new Object() {
        public void collectNodes(Node[] nodes) {
          for (Node node : nodes) {
            addItemsOf(node);
          }
        }

        public void addItemsOf(Node node) {
          rootList.addAll(node.getItems());
          for (int i = 0; i < node.getChildCount(); i++) {
            addItemsOf(node.getChild(i));
          }
        }
      }.collectNodes(nodes);

      // The root's own set cache and the tree-wide caches are cleared, because the root list was
      // changed directly.
      root.invalidateCaches();
      fireEvent(new NodeRefreshEvent(root));
    }

    // 実際に削除を行う
    for (Node node : nodes) {
      parentNode.removeChild(node);
    }
    handler.onRootChanged(getRoot());
    fireEvent(new ChildrenEvent(parentNode, nodes));
  }

  /**
   * IDで指定されたアイテムを移動する
   * 
   * @param fromNode
   *          移動元ノード
   * @param moveItems
   *          移動対象アイテムのID
   * @param toNode
   *          移動先ノード
   * @param idx
   *          移動先インデックス
   */

  public void moveItemsByIds(Node fromNode, Long[] moveItems, Node toNode, int idx) {
    // 一時アイテム配列を構成
    Item[] items = new Item[moveItems.length];
    // Placeholder items carry only an ID. Item equality and hashing use the ID alone, so they
    // match the real items in the source list.
    for (int i = 0; i < items.length; i++) {
      items[i] = getHandler().createItem();
      items[i].id = moveItems[i];
    }
    // 移動する
    moveItems(fromNode, items, toNode, idx);
  }

  /**
   * アイテムの変化の種類
   */
  public enum ItemChange {
    /**
     * The four kinds follow from which side of a Transfer2 is null, as getChangeKind shows.
     */
    APPEAR,
    DISAPPEAR,
    MOVED,
    NOTHING
  }

  /**
   * アイテムの転送を表す情報
   */
  public static class Transfer2 {

    /** 転送されるアイテム */
    public Item item;

    /** 転送元ノード */
    public Node srcNode;

    /** 転送先ノード */
    public Node dstNode;

    /**
     * コンストラクタ
     * @param item
     */
    private Transfer2(Item item) {
      // Only ClassTree builds transfers, and both nodes start null until the calling method fills
      // them in.
      this.item = item;
    }

    /**
     * この転送の種類を得る
     * 
     * @return 種類
     */
    public ItemChange getChangeKind() {
      // 転送元がない
      if (srcNode == null)
        return (dstNode == null) ? ItemChange.NOTHING : ItemChange.APPEAR;
      // 転送元があり転送先がない場合はアイテムは消滅
      if (dstNode == null)
        return ItemChange.DISAPPEAR;
      // 上記以外は移動
      return ItemChange.MOVED;
    }

    @Override
    public String toString() {
      return getChangeKind() + "," + item + "," + srcNode + "," + dstNode;
    }
  }

  /**
   * アイテムを移動する
   * 
   * @param srcNode
   *          移動元ノード
   * @param moveItems
   *          アイテム
   * @param dstNode
   *          移動先ノード。
   * @param dstIndex
   *          移動先インデックス
   */
  public void moveItems(Node srcNode, Item[] moveItems, Node dstNode, int dstIndex) {

    if (log.isTraceEnabled()) {
      log.trace("moveItems " + srcNode + "," + moveItems.length + "," + dstNode + "," + dstIndex);
    }

    // 自分のノードでなければならない
    assert (dstNode.getClassTree() == this);
    assert (srcNode.getClassTree() == this);
    // Itemのハンドリングを行う
    moveItems = getHandler().cloneItems(srcNode, moveItems, dstNode);
    if (moveItems == null)
      return;

    /*
     * 移動関係のリストを作成。
     */
    ArrayList<Transfer2> transferList = new ArrayList<>(moveItems.length);
    // Membership below is decided by item ID through Item.equals and hashCode.
    Set<Item> moveItemSet = new HashSet<>(moveItems.length);
    for (Item item : moveItems) {
      Transfer2 transferItem = new Transfer2(item);
      transferItem.srcNode = srcNode;
      transferList.add(transferItem);
      moveItemSet.add(item);
    }

    // 変更済みフラグ
    this.modified = true;

    // 移動元リストから移動対象を削除する。同時に、インデックス調整を行う
    ArrayList<Item> srcItems = srcNode.getItems();
    // インデックス調整
    for (int i = srcItems.size() - 1; i >= 0; i--) {
      Item item = srcItems.get(i);
      if (moveItemSet.contains(item)) {
        srcItems.remove(i);
        if (srcNode == dstNode && dstIndex >= 0 && i < dstIndex) {
          dstIndex--;
          if (log.isTraceEnabled()) {
            log.trace("adjustIndex to " + dstIndex);
          }
        }
      }
    }
    // Clears the source node's set cache before the destination set is read, so for a move inside
    // one node that set no longer holds the moved items.
    srcNode.invalidateCaches();

    int insertCount = 0;
    int skipCount = 0;
    // 重複可能ツリーでルートへ移動する場合
    if (ctr_duplicatable && dstNode.isRoot()) {
      // 全てのアイテムを削除扱いとする
      skipCount = transferList.size();
    }
    else {

      ArrayList<Item> dstItems = dstNode.getItems();

      // Items already in the destination are not inserted a second time. Their source copy is
      // still gone, so they count as deleted.
      Set<Item> existItemSet = dstNode.getItemSet();

      // インデックスは0からリスト内のアイテム数まで。限度を超える場合は最後に
      if (dstIndex < 0) {
        dstIndex = dstItems.size();
      }
      else {
        dstIndex = Math.min(dstItems.size(), dstIndex);
      }

      for (Transfer2 transfer : transferList) {
        Item targetItem = transfer.item;
        // 移動先にすでに存在する場合、挿入は行わない
        if (existItemSet.contains(targetItem)) {
          skipCount++;
          continue;
        }
        transfer.dstNode = dstNode;
        dstItems.add(dstIndex++, targetItem);
        insertCount++;
      }
      dstNode.invalidateCaches();
    }
    // The handler receives every transfer, including the skipped ones whose destination stayed
    // null.
    getHandler().onTransfer(transferList.toArray(new Transfer2[0]));

    /*
     * どのイベントを送信するか？
     */
    if (dstNode == srcNode) {
      fireEvent(new NodeRefreshEvent(dstNode));
    }
    else {
      fireEvent(new NodeRefreshEvent(dstNode));
      fireEvent(new NodeRefreshEvent(srcNode));
    }

    // メッセージ
    if (insertCount == 0) {
      notifyMessage(false, skipCount + "個のアイテムを削除しました");
    }
    else {
      if (skipCount > 0) {
        notifyMessage(false, insertCount + "個のアイテムを移動し、" + skipCount + "個のアイテムを削除しました");
      }
      else {
        notifyMessage(false, insertCount + "個のアイテムを移動しました");
      }
    }

  }

  /**
   * アイテムをコピーする
   * 
   * @param extSrcNode
   *          元ノード。もしこのツリーのものならば同じツリー内でのコピー
   * @param copyItems
   *          アイテム
   * @param dstNode
   *          先ノード
   * @param dstIndex
   *          先インデックス
   */
  public void copyItems(Node extSrcNode, Item[] copyItems, Node dstNode, int dstIndex,
      boolean enableNotify) {
    // 自分のノードでなければならない
    assert (dstNode.getClassTree() == this);
    // A source node from another tree marks an external copy; here the flag only appears in the
    // trace output.
    boolean external = (extSrcNode.getClassTree() != this);

    if (log.isTraceEnabled()) {
      log.trace(
          "copyItems dstNode:" + dstNode + ", dstIndex:" + dstIndex + ", copyItems:"
              + copyItems.length + ", srcNode:" + extSrcNode + ", external:" + external);
    }

    /*
     * 重複可能ツリーの場合、rootへのコピーは不可
     */
    if (ctr_duplicatable && dstNode.isRoot())
      return;

    /*
     * アイテムのコピーを行わせる
     */
    Item[] clonedItems = getHandler().cloneItems(extSrcNode, copyItems, dstNode);
    // The handler may filter the items; a null or empty result ends the copy without a message.
    if (clonedItems==null || clonedItems.length == 0)
      return;

    // 挿入を行う
    doInsertItems(clonedItems, dstNode, dstIndex, enableNotify);

    // The message compares requested and cloned counts, not the number actually inserted after
    // duplicates were skipped.
    if (copyItems.length != clonedItems.length) {
      notifyMessage(false, "指定された" + copyItems.length + "個のアイテムのうち" + clonedItems.length + "個のアイテムをコピーしました");
    }
    else {
      notifyMessage(false, clonedItems.length + "個のアイテムをコピーしました");
    }
  }

  /**
   * 指定したIDのアイテムを挿入する
   * @param insertIds
   * @param dstNode
   * @param dstIndex
   * @param enableNotify
   */
  public void insertItemIds(Long[] insertIds, Node dstNode, int dstIndex, boolean enableNotify) {
    // Builds fresh items from the IDs; equality by ID lets them stand for any existing items with
    // those IDs.
    Item[] insertItems = new Item[insertIds.length];
    for (int i = 0; i < insertIds.length; i++) {
      Item item = createItem();
      item.id = insertIds[i];
      insertItems[i] = item;
    }
    insertItems(insertItems, dstNode, dstIndex, enableNotify);
  }
  
  /**
   * アイテムを挿入する。挿入先に既に存在する場合、無視される
   * 
   * @param insertItems 挿入されるアイテム
   * @param dstNode 挿入先ノード
   * @param dstIndex 挿入先インデックス。負の場合は最後
   */
  public void insertItems(Item[] insertItems, Node dstNode, int dstIndex, boolean enableNotify) {
    
    
    if (log.isTraceEnabled()) {
      log.trace("insertItems " + insertItems + "," + dstNode + "," + dstIndex);
    }

    // 挿入を行う
    Item[] actualItems = doInsertItems(insertItems, dstNode, dstIndex, enableNotify);

    if (log.isTraceEnabled()) {
      log.trace("result " + actualItems.length);
    }

    StringBuilder sb = new StringBuilder();
    sb.append((actualItems.length + "個のアイテムを挿入しました"));
    // Items not inserted were already in the destination: for 5 requested and 3 inserted, the
    // message reports 2 ignored.
    int moreCount = insertItems.length - actualItems.length;
    if (moreCount > 0) {
      sb.append("(重複による無視 " + moreCount + " 個");
    }
    notifyMessage(false, sb.toString());
  }

  /**
   * Works in two phases: take the items out of their current nodes, then insert them at the
   * destination. It returns the items actually inserted, in insertion order.
   */
  private Item[] doInsertItems(Item[] insertItems, Node dstNode, int dstIndex, boolean enableNotify) {
    if (log.isTraceEnabled()) {
      log.trace("doInsertItems " + insertItems.length + "," + dstNode + "," + dstIndex);
    }
    final ArrayList<Item> actualItems = new ArrayList<Item>();
    /*
     * 移動元のTransferを準備する
     */
    this.modified = true;
    ArrayList<Transfer2> transferList = new ArrayList<Transfer2>();
    // Keyed by item equality, so any existing item with the same ID finds its transfer here.
    Map<Item, Transfer2> transferRef = new HashMap<Item, Transfer2>();
    for (Item item : insertItems) {

      Transfer2 transferItem = new Transfer2(item);
      transferRef.put(item, transferItem);
      transferList.add(transferItem);

    }

    // ----- 重複不許可ツリーでは既存のノードからアイテムを除去する ------
    final Set<Node> srcNodes = new HashSet<Node>();
    // In a non-duplicatable tree every existing copy is removed first, including copies in the
    // destination, so those items are put back at the new index instead of being skipped.
    if (!ctr_duplicatable) {
      new Object() {

        protected void removeTransfers(Node node) {
          ArrayList<Item> items = node.getItems();
          boolean hasSrc = false;
          // Backwards, so removals leave the indices still to be visited intact.
          for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Transfer2 transfer = transferRef.get(item);
            // 挿入対象でなければnullが帰ってくる
            if (transfer == null)
              continue;
            // 全てのTransferの移動元はまだnullのはず
            assert (transfer.srcNode == null);
            transfer.srcNode = node;
            items.remove(i);
            hasSrc = true;
          }
          if (hasSrc) {
            node.invalidateCaches();
            srcNodes.add(node);
          }
          for (Node child : node.getChildArray()) {
            removeTransfers(child);
          }
        }
      }.removeTransfers(getRoot());
    }

    // ----- dstNodeにアイテムを挿入する ------
    Set<Item> dstSet = new HashSet<Item>(dstNode.getItemSet());
    ArrayList<Item> dstItems = dstNode.getItems();

    // インデックスは0からリスト内のアイテム数まで。限度を超える場合は最後に
    if (dstIndex < 0) {
      dstIndex = dstItems.size();
    }
    else {
      dstIndex = Math.min(dstItems.size(), dstIndex);
    }

    // 移動情報を用いて実際に挿入する
    int actualInsertIndex = dstIndex;
    for (Transfer2 transfer : transferList) {
      if (dstSet.contains(transfer.item))
        continue;
      transfer.dstNode = dstNode;
      dstItems.add(dstIndex++, transfer.item);
      actualItems.add(transfer.item);
    }
    dstNode.invalidateCaches();

    if (log.isTraceEnabled()) {
      log.trace("transferList ... ");
      for (Transfer2 transfer : transferList) {
        log.trace("  " + transfer);
      }
    }

    // transferListをhandlerに通知する
    getHandler().onTransfer(transferList.toArray(new Transfer2[0]));

    // dstNodeに対して再描画イベントを送信する
    fireEvent(new NodeRefreshEvent(dstNode));

    // 移動元ノードを対象としてイベントを発行する
    if (srcNodes != null) {
      for (Node srcNode : srcNodes) {
        fireEvent(new NodeRefreshEvent(srcNode));
      }
    }

    Item[] actualItemArray = actualItems.toArray(new Item[0]);
    // Refresh events fire whatever the flag says; only the insert event depends on enableNotify.
    if (enableNotify)
      fireEvent(new ItemsInsertedEvent(dstNode, actualInsertIndex, actualItemArray.length, actualItemArray));
    return actualItemArray;
  }

  /**
   * アイテムの変更。何も行わない
   * 
   * @param id
   *          アイテムID
   */
  public void onItemModified(Long id) {
  }

  /**
   * アイテムが削除される際に呼び出される。レコードIDのみが伝達される。
   * 
   * @param itemId
   *          アイテムあるいはモデルレコードID
   */
  public void onItemDeleted(Long itemId) {
    // Called by ClassTreeStore before a target record is deleted. Every copy of the ID is removed
    // from every node holding it, and each removal becomes a transfer with no destination
    // (DISAPPEAR).
    if (log.isTraceEnabled()) {
      log.trace("itemIdWillBeDeleted " + itemId);
    }
    // 指定されたIDのアイテムを含むノードを検索する
    Node[] nodes = findNodesByItemId(itemId);
    // An ID absent from the tree leaves the modified flag and the handler untouched.
    if (nodes.length == 0)
      return;
    modified = true;
    // 削除を通知する
    ArrayList<Transfer2> transferList = new ArrayList<Transfer2>();
    for (Node node : nodes) {
      ArrayList<Item> items = node.getItems();
      // Backwards, so several copies of the ID in one node can be removed without skipping any.
      for (int i = items.size() - 1; i >= 0; i--) {
        if (items.get(i).id.equals(itemId)) {
          Item item = items.remove(i);
          Transfer2 transferItem = new Transfer2(item);
          transferItem.srcNode = node;
          transferList.add(transferItem);
        }
      }
      node.invalidateCaches();
    }

    // transferListをhandlerに通知する
    if (log.isTraceEnabled()) {
      log.trace(" notify to handler");
    }
    getHandler().onTransfer(transferList.toArray(new Transfer2[0]));

    // ノードに対して再描画イベントを送信する
    for (Node node : nodes) {
      if (log.isTraceEnabled()) {
        log.trace(" dispatching event of node:" + node);
      }
      fireEvent(new NodeRefreshEvent(node));
    }
  }

  /**
   * Keeps the rule of a non-duplicatable tree that every target record sits in some node: a new
   * record's ID goes to the end of the root's list and is reported as APPEAR.
   */
  public void onItemInserted(Long itemId) {

    // 重複可能ツリーの場合は対象外
    if (isDuplicatable())
      return;

    // もし既に存在する場合は挿入を行わない
    if (findNodesByItemId(itemId).length > 0)
      return;

    // Only reached when the ID was in no node, so nothing is duplicated.
    this.modified = true;

    // 新しくアイテムを作成する
    Item newItem = getHandler().createItem();
    newItem.id = itemId;

    // ルートに加える
    Node rootNode = getRoot();
    rootNode.getItems().add(newItem);
    rootNode.invalidateCaches();

    // ハンドラーに通知し、ノードに対して再描画イベントを送信する
    Transfer2 transferItem = new Transfer2(newItem);
    transferItem.dstNode = rootNode;
    getHandler().onTransfer(new Transfer2[] {transferItem});
    fireEvent(new NodeRefreshEvent(rootNode));
  }

  /**
   * 子ノードを追加する
   * 
   * @param parent
   *          親ノード
   * @param child
   *          追加される子ノード
   */
  public void addChild(Node parent, Node child) {
    // Unlike moveNodes, there is no handler veto and no onRootChanged call; listeners get a
    // ChildAddedEvent.
    this.modified = true;
    parent.addChild(child);
    fireEvent(new ChildAddedEvent(parent, child));
  }

  /**
   * 子ノードをソートする
   * 
   * @param parent
   *          親ノード
   * @param comparator
   *          子ノードの順番
   */
  public void sortChildren(Node parent, Comparator<Node> comparator) {
    // Only the order of children changes; listeners get a NodeParentEvent for the parent.
    this.modified = true;
    parent.sortChildren(comparator);
    fireEvent(new NodeParentEvent(parent));
  }

  /**
   * ノードアイテムをソートする
   * 
   * @param node
   *          ノード
   * @param comparator
   *          比較する
   */
  public void sortItems(Node node, Comparator<Item> comparator) {
    // Node.sortItems clears the caches itself.
    this.modified = true;
    node.sortItems(comparator);
    fireEvent(new NodeRefreshEvent(node));
  }

  /**
   * ノードアイテムを指定されたIDの順に並べ替える
   * 
   * @param node
   *          ノード
   * @param ids
   *          新しい順番のID
   */
  public void reorderItems(Node node, final Long[] ids) {
    // 現在のリストをMap化する
    ArrayList<Item> oldList = node.getItems();
    // Keyed by ID. Items named in ids come first in that order, and the rest follow in HashMap
    // order. Example: items with IDs [1,2,3] and ids [3,1] gives 3, 1, then 2.
    Map<Long, Item> itemMap = new HashMap<>(oldList.size());
    for (Item item : oldList) {
      itemMap.put(item.id, item);
    }

    // 新しい順番にリストを構成する
    ArrayList<Item> newList = new ArrayList<>(oldList.size());
    for (long id : ids) {
      Item item = itemMap.remove(id);
      newList.add(item);
    }

    // IDリストにないアイテムはリストの後に加える
    for (Item item : itemMap.values()) {
      newList.add(item);
    }

    this.modified = true;
    // Replaces the list object instead of editing it, so caches are cleared right after.
    node.items = newList;
    node.invalidateCaches();
    fireEvent(new NodeRefreshEvent(node));
  }

  /**
   * ノードにアイテムを追加する
   * 
   * @param toNode
   *          ノード
   * @param item
   *          アイテム
   */
  public void addItem(Node toNode, Item item) {
    // Appends directly: unlike insertItems, no other copies are removed, no handler transfer is
    // reported and no event fires.
    this.modified = true;
    toNode.getItems().add(item);
  }

  /**
   * ツリーをダンプする
   */
  public void dumpTree(Logger log) {
    // Writes at trace level to the given logger: the node name and id, then its item IDs, with the
    // indent growing by two spaces per level.
    new Object() {
      public void dumpNode(String prefix, Node node) {
        log.trace(prefix + node.getName() + "," + node.id);
        StringBuilder sb = new StringBuilder();
        for (Item item : node.getItems()) {
          sb.append(item.id + " ");
        }
        log.trace(prefix + "(" + sb.toString() + ")");
        for (int i = 0; i < node.getChildCount(); i++) {
          dumpNode(prefix + "  ", node.getChild(i));
        }
      }
    }.dumpNode("", getRoot());
  }

  /**
   * A non-duplicatable tree returns a new empty set without traversing.
   */
  protected Set<Item> getDuplicateItems() {

    // 重複不可であれば無条件に空
    if (!ctr_duplicatable)
      return new HashSet<>();

    Set<Item> duplicates = null;
    if (this.duplicateItemCache != null) {
      duplicates = duplicateItemCache.get();
    }
    if (duplicates != null)
      return duplicates;

    // 無ければ作成
    final Set<Item> existing = new HashSet<>();
    final Set<Item> duplicate = new HashSet<>();

    // An item counts as a duplicate when an earlier visited node already held its ID; the first
    // node holding it is not flagged. For ID 5 in both the root and one child, the set is {5}.
    // Copies within one node merge in getItemSet and do not count.
    new Object() {
      public void collectDuplicates(Node node) {
        Set<Item> itemIds = node.getItemSet();
        for (Item id : itemIds) {
          if (existing.contains(id)) {
            duplicate.add(id);
          }
        }
        existing.addAll(itemIds);
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
          collectDuplicates(node.getChild(i));
        }
      }
    }.collectDuplicates(getRoot());

    // キャッシュする
    this.duplicateItemCache = new SoftReference<Set<Item>>(duplicate);
    return duplicate;
  }

  /**
   * 指定されたアイテムが重複しているかを判定する
   * 
   * @param item
   * @return
   */
  public boolean isDuplicate(Item item) {
    // Item equality is by ID, so any item carrying a duplicated ID matches.
    return getDuplicateItems().contains(item);
  }

  protected void notifyMessage(boolean error, String message) {
    // Messages go out as events; with no listener registered they are dropped.
    fireEvent(new MessageEvent(error, message));
  }

  /**
   * リスナーをセットする
   * 
   * @param event
   *          イベントクラス
   * @param target
   *          リスナー
   * @param m
   *          メソッド名
   */
  public void addListener(Class<?> event, Object target, String m) {
    // The bus is created on first registration; the event class, target and method name are passed
    // on unchanged.
    if (listeners == null) {
      listeners = new EventBus();
    }
    listeners.addListener(event, target, m);
  }

  public void removeListener(Class<?> class1, Object target) {
    if (listeners == null) {
      return;
    }
    listeners.removeListener(class1, target);
  }

  protected void fireEvent(Object event) {
    if (listeners == null) {
      return;
    }
    listeners.dispatch(event);
  }

  /**
   * イベントディスパッチ対象
   */
  public static class Event2 {
    
  }

  public static class ChangeEvent extends Event2 {
    
  }
  
  /**
   * error tells listeners whether the text reports a failure; every message sent from this class
   * passes false.
   */
  public static class MessageEvent extends Event2 {
    public final String message;
    public final boolean error;

    protected MessageEvent(boolean error, String message) {
      this.message = message;
      this.error = error;
    }
  }

  /**
   * 名前変更
   */
  private static class NameChangeEvent extends ChangeEvent {
    public final String name;

    private NameChangeEvent(String name) {
      this.name = name;
    }
  }

  public static class NodeEvent extends Event2 {

    
  }

  /**
   * 子供
   */
  public static class NodeParentEvent extends NodeEvent {

    public final Node parent;

    public NodeParentEvent(Node parent) {
      this.parent = parent;
    }
  }

  public static class ChildAddedEvent extends NodeParentEvent {

    public final Node child;

    public ChildAddedEvent(Node parent, Node child) {
      super(parent);
      this.child = child;
    }
  }

  /**
   * 子供
   */
  public static class ChildrenEvent extends NodeParentEvent {

    public final Node[] nodes;

    public ChildrenEvent(Node parent, Node[] nodes) {
      super(parent);
      this.nodes = nodes;
    }

  }

  /**
   * ノードの変更
   */
  public static class NodeChangedEvent extends NodeEvent {

    public final Node node;

    public NodeChangedEvent(Node node) {
      this.node = node;
    }
  }

  /**
   * ノード群の移動イベント
   */
  public static class NodesMovedEvent extends NodeEvent {

    public final Node srcParent;
    public final Node dstParent;
    public final Node[] nodes;

    public NodesMovedEvent(Node srcParent, Node dstParent, Node[] nodes) {
      this.srcParent = srcParent;
      this.dstParent = dstParent;
      this.nodes = nodes;
    }
  }

  public static class NodeRefreshEvent extends Event2 {

    public final Node node;

    public NodeRefreshEvent(Node node) {
      this.node = node;
    }
  }

  /**
   * アイテムの挿入
   */
  public static class ItemsInsertedEvent extends Event2 {
    /**
     * start is the list index of the first inserted item, and count equals items.length.
     */
    public final Node node;
    public final int start;
    public final int count;
    public final Item[] items;

    public ItemsInsertedEvent(Node node, int start, int count, Item[] items) {
      this.node = node;
      this.items = items;
      this.start = start;
      this.count = count;
    }
  }

  /**
   * ツリーのノード
   */
  @Persistent
  public static class Node extends TreeNode<Node> {

    private static final long serialVersionUID = 1L;

    protected String name = "";

    /**
     * Taken from the tree's counter in the constructor; it is the key for this node's items in
     * ctr_item_data.
     */
    public int number;

    /**
     * Compared by findNodeById; the shown code never assigns it.
     */
    public Long id;

    /**
     * Transient because item lists are stored apart in ctr_item_data; null until loadItems assigns
     * a list or getItems creates an empty one.
     */
    public transient ArrayList<Item> items;

    /**
     * Transient; set by the constructor, by insertChild, or by the attach walks in getRoot and
     * reloadNodes.
     */
    protected transient ClassTree classTree;

    /**
     * Each construction consumes a node number from the tree, so building throwaway nodes still
     * advances the persisted counter.
     */
    public Node(ClassTree classTree) {
      this.classTree = classTree;
      number = classTree.getNodeNumber();
    }

    protected transient SoftReference<Set<Item>> itemSetCache = null;

    public ArrayList<Item> getItems() {
      // Loads the items of the whole tree before returning this node's list, so the result
      // reflects stored data.
      classTree.ensureItemsLoaded();
      if (items == null) {
        items = new ArrayList<>();
      }
      return items;
    }

    // このノードを含むサブツリーのアイテム数
    public int countAllItems() {
      // Reads the field directly and never triggers loading; a node with a null list counts 0.
      // getTotalItemCount counts the same items but loads first.
      int count = (items == null) ? 0 : items.size();
      for (int i = getChildCount() - 1; i >= 0; i--) {
        count += getChild(i).countAllItems();
      }
      return count;
    }

    // このノードを含むサブツリーのノード数
    public int count() {
      // Counts this node plus every descendant; a leaf gives 1.
      int count = 1;
      for (int i = getChildCount() - 1; i >= 0; i--) {
        count += getChild(i).count();
      }
      return count;
    }

    @Override
    public String toString() {
      return name;
    }

    public ClassTree getClassTree() {
      return classTree;
    }

    @Override
    public Node[] getChildArray() {
      return toChildArray(new Node[0]);
    }

    public void setName(String value) {
      name = value;
    }

    public String getName() {
      return name;
    }

    @Override
    public void insertChild(int index, Node child) {
      // Resets the back reference so a node inserted under this parent points at this parent's
      // tree.
      child.classTree = classTree;
      super.insertChild(index, child);
    }

    public Item[] getItemArray() {
      return getItems().toArray(new Item[0]);
    }

    public Long[] getItemIds() {
      Item[] itemArray = getItemArray();
      Long[] ids = new Long[itemArray.length];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = itemArray[i].id;
      }
      return ids;
    }

    public Set<Long> getItemIdSet() {
      return new HashSet<>(Arrays.asList(getItemIds()));
    }

    public int getItemCount() {
      return getItems().size();
    }

    // サブツリー全体のアイテム数
    public int getTotalItemCount() {
      int result = getItemCount();
      for (int i = getChildCount() - 1; i >= 0; i--) {
        result += getChild(i).getTotalItemCount();
      }
      return result;
    }

    // サブツリー全体のアイテムIDの集合
    public Set<Long> collectAllIds() {
      Set<Long> result = new HashSet<>(getItemIdSet());
      for (int i = getChildCount() - 1; i >= 0; i--) {
        result.addAll(getChild(i).collectAllIds());
      }
      return result;
    }

    public int indexOfItem(Long id) {
      // Called for its effect of loading items and making the list non-null, so the field can be
      // read directly below.
      getItems();
      for (int i = 0; i < items.size(); i++) {
        // Returns the index of the first item with the ID, or -1 when none has it.
        if (items.get(i).id.equals(id)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Returns the cached set object itself, so callers must not change it (doInsertItems copies
     * it). Code that changes items must call invalidateCaches, or this set goes stale.
     */
    public Set<Item> getItemSet() {
      Set<Item> itemSet = null;
      if (itemSetCache != null) {
        itemSet = itemSetCache.get();
      }
      if (itemSet != null) {
        return itemSet;
      }
      itemSet = new HashSet<>(getItems());
      itemSetCache = new SoftReference<>(itemSet);
      return itemSet;
    }

    public void sortItems(Comparator<Item> comparator) {
      Item[] sorted = getItems().toArray(new Item[0]);
      // Arrays.sort on objects is stable, so items the comparator treats as equal keep their
      // order.
      Arrays.sort(sorted, comparator);
      this.items = new ArrayList<>(sorted.length);
      for (Item item : sorted) {
        this.items.add(item);
      }
      invalidateCaches();
    }

    /**
     * Tree-wide caches are cleared too, because a change in one node can alter the duplicate set
     * and the ID-to-node map.
     */
    public void invalidateCaches() {
      itemSetCache = null;
      classTree.duplicateItemCache = null;
      classTree.nodeByItemCache = null;
    }
  }

  /**
   * ノードに含まれるアイテム
   */
  @Persistent
  public static class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 値 */
    public Long id;

    /**
     * Transient; set by the constructors or restored by loadItems' bind walk.
     */
    protected transient ClassTree classTree;

    public ClassTree getClassTree() {
      return classTree;
    }

    public Item(ClassTree classTree) {
      this.classTree = classTree;
    }

    public Item(ClassTree classTree, Long id) {
      this(classTree);
      this.id = id;
    }

    // IDが等しければ同一とみなす
    @Override
    public boolean equals(Object obj) {
      // Equality and hashing use the ID alone, which is what lets placeholder items match real
      // ones in lists, sets and maps; id must be non-null on both sides.
      if (!(obj instanceof Item))
        return false;
      Item i = (Item) obj;
      return i.id.equals(id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }

  /**
   * TreeDef keeps identity equality, so the registry maps find a definition only through the same
   * instance that was registered.
   */
  public static class TreeDef {
    public String name;
    public Class<?> handlerClass;
    public Class<? extends Record> targetTableClass;
    public boolean duplicatable;
    public boolean virtual;
    
    public TreeDef(String name, Class<?> handlerClass, Class<? extends Record> targetTableClass, boolean duplicatable) {
      this(name, handlerClass, targetTableClass, duplicatable, false);
    }
    
    public TreeDef(String name, Class<?> handlerClass, Class<? extends Record> targetTableClass,
        boolean duplicatable, boolean virtual) {
      this.name = name;
      this.handlerClass = handlerClass;
      this.targetTableClass = targetTableClass;
      this.duplicatable = duplicatable;
      this.virtual = virtual;
    }
  }

  /**
   * Static registry of predefined definitions. The numbers are what ctr_predefined stores, so a
   * stored tree depends on its number keeping the same definition.
   */
  private static Map<TreeDef, Integer> defToNumber = new HashMap<>();

  private static Map<Integer, TreeDef> numberToDef = new HashMap<>();

  /**
   * Numbers are given out consecutively from startNumber, and a null entry uses up a number: start
   * 10 with [A, null, B] registers A as 10 and B as 12. The assertion checks only the
   * number-to-definition map.
   */
  public static void registerDefs(int startNumber, TreeDef... defs) {
    int i=startNumber;
    for (TreeDef def:defs) {
      // すでにある場合INVALID
      assert(!numberToDef.containsKey(i));
      // nullの定義は番号だけを消費する
      if (def!=null) {
        defToNumber.put(def, i);
        numberToDef.put(i, def);
      }
      i++;
    }
  }
  
  /**
   * 地域プリセット
   */
  public static final TreeDef regionDef = new TreeDef(
      "地域分類", ClassTreeHandler.class, Location.class, false);

  /**
   * グループプリセット
   */
  public static final TreeDef groupDef = new TreeDef(
      "グループ分類", Group2.GroupHandler.class, Person.class, true);

  /**
   * 個人による地域別プリセット
   */
  public static final TreeDef personalDef = new TreeDef(
      "地域個人分類", PersonalHandler.class, Person.class, false, true);

  static {

    // Numbers 0 to 2 are taken by the built-in definitions before any registerDefs call.
    defToNumber.put(regionDef, 0);
    defToNumber.put(groupDef, 1);
    defToNumber.put(personalDef, 2);

    numberToDef.put(0, regionDef);
    numberToDef.put(1, groupDef);
    numberToDef.put(2, personalDef);
  }

  /**
   * 定義済みツリーを登録する
   */
  public static void registerPredefined(Session store) {
    // getPredefinedTree creates and writes any non-virtual predefined tree that is missing; the
    // HashMap iteration order is unspecified.
    ClassTreeStore treeStore = (ClassTreeStore) store.getStore(ClassTree.class);
    for (Map.Entry<TreeDef, Integer> e : defToNumber.entrySet()) {
      treeStore.getPredefinedTree(e.getKey());
    }
  }

  /**
   * 分類木セット
   * <p>
   * 定義済みの分類木と対象クラスをセットにして含むことで、定義済みの分類木だけでなく、対象に纏わる分類木も
   * 取得できるようにする
   * </p>
   */
  public static class TreeDefSet implements TreeDefProvider {

    /**
     * Predefined trees listed first by getTrees, in array order.
     */
    private ClassTree.TreeDef[] definitions;
    private Class<? extends Record> defaultTarget;
    private boolean incUnique;
    /**
     * Together with incUnique, filters the non-predefined trees found for defaultTarget by their
     * duplicatable flag.
     */
    private boolean incDuplicatable;

    /**
     * 定義から構成する。ツリーとターゲットテーブル
     * 
     * @param treeDefs
     *          定義済みツリー
     * @param defaultTarget
     *          対象とする分類木のターゲットテーブル
     */
    public TreeDefSet(ClassTree.TreeDef[] treeDefs, Class<? extends Record> defaultTarget) {
      this(treeDefs, defaultTarget, true, true);
    }

    /**
     * 定義から構成する。<br>
     * 
     * @param treeDefs
     *          分類木定義
     * @param defaultTarget
     * @param incUnique
     *          ユニークな分類木を含む
     * @param incDuplicatable
     *          重複可能な分類木を含む
     */
    public TreeDefSet(ClassTree.TreeDef[] treeDefs, Class<? extends Record> defaultTarget,
        boolean incUnique,
        boolean incDuplicatable) {
      this.definitions = treeDefs;
      this.defaultTarget = defaultTarget;
      this.incUnique = incUnique;
      this.incDuplicatable = incDuplicatable;
    }

    /**
     * {@inheritDoc}
     */
    public Class<? extends Record> getDefaultTarget() {
      return defaultTarget;
    }

    /**
     * {@inheritDoc}
     */
    public ClassTree[] getTrees(Session store) {

      if (log.isTraceEnabled()) {
        log.trace("TreeDefSet.getTrees " + this);
      }
      // Predefined trees come first in definition order, then the other trees on defaultTarget; a
      // set of f_id values keeps any tree from appearing twice.
      ClassTreeStore treeStore = (ClassTreeStore) store.getStore(ClassTree.class);
      ArrayList<ClassTree> treeList = new ArrayList<ClassTree>();
      Set<Long> treeSet = new HashSet<Long>();

      for (ClassTree.TreeDef def : definitions) {
        assert (def != null);
        ClassTree tree = treeStore.getPredefinedTree(def);
        if (treeSet.contains(tree.f_id))
          continue;
        treeList.add(tree);
        treeSet.add(tree.f_id);
      }

      if (defaultTarget != null) {
        for (ClassTree tree : treeStore.getTreesByTargetClass(defaultTarget)) {
          if (treeSet.contains(tree.f_id))
            continue;
          // Example: with incUnique false and incDuplicatable true, only duplicatable trees on the
          // target are added after the predefined ones.
          if (tree.ctr_duplicatable) {
            if (!incDuplicatable)
              continue;
          }
          else {
            if (!incUnique)
              continue;
          }
          treeList.add(tree);
          treeSet.add(tree.f_id);
        }
      }
      if (log.isTraceEnabled()) {
        log.trace("treeList count " + treeList.size());
      }
      return treeList.toArray(new ClassTree[0]);
    }
  }

  public static class ClassTreeStore extends Store<ClassTree> {

    public ClassTreeStore(Session store, TableMapping table) {
      super(store, table);
    }

    /**
     * アイテムレコードが変更された際に呼び出される。<br>
     * もしいずれかのツリーがこの変更の対象であれば実際の操作はそのツリーに委譲される
     * 
     * @param record
     *          変更されたレコード
     */
    public void onRecordModified(Record record) {

      // Only trees currently in the store's cache are visited, and only those whose items are
      // loaded; the others pick up changes through adjustItems when they load.
      if (log.isTraceEnabled()) {
        log.trace("itemRecordModified " + record);
      }

      // 変更されたレコードのテーブルを得る
      TableMapping table = record.getMapping();

      // 現在キャッシュにあるClassTreeを全て得る
      Collection<ClassTree> trees = cachedRecords();
      for (ClassTree tree : trees) {
        // 対象ツリーがターゲットとしたレコードタイプを持たない場合には行わない
        if (tree.ctr_target_table != table.getTableNumber()) {
          continue;
        }
        // 未初期化の場合は処理を飛ばす
        if (!tree.itemsLoaded)
          continue;

        if (log.isTraceEnabled()) {
          log.trace("target " + tree.ctr_name);
        }

        // onItemModifiedを通知する
        tree.onItemModified(record.f_id);
      }
    }

    /**
     * アイテムレコードが生成された際に呼び出される。<br>
     * もしいずれかの分類木がこの変更の対象であれば実際の操作はそのツリーに委譲される
     * 
     * @param record
     *          生成されたレコード
     */
    public void onRecordInserted(Record record) {

      // Skips duplicatable trees, which onItemInserted would ignore anyway; matching
      // non-duplicatable trees add the new ID to their root.
      if (log.isTraceEnabled()) {
        log.trace("itemRecordInserted " + record);
      }

      // 生成されたレコードのテーブルを得る
      TableMapping table = record.getMapping();

      // キャッシュにある全てのClassTreeを対象とする
      Collection<ClassTree> trees = cachedRecords();
      for (ClassTree tree : trees) {

        // 対象ツリーがターゲットとしたレコードタイプを持たない場合には行わない
        if (tree.ctr_target_table != table.getTableNumber())
          continue;

        // 未初期化である場合
        if (!tree.itemsLoaded)
          continue;

        // 重複可能ツリーは対象外
        if (tree.isDuplicatable())
          continue;

        if (log.isTraceEnabled()) {
          log.trace("target " + tree.ctr_name);
        }

        // onItemInsertedを通知する
        tree.onItemInserted(record.f_id);
      }

    }

    /**
     * アイテムレコードが削除される際に呼び出される。<br>
     * もしいずれかの分類木がこの変更の対象であれば実際の操作はそのツリーに委譲される
     * 
     * @param record
     *          削除されるレコード
     */
    public void onRecordWillBeDeleted(Record record) {

      // Runs before the record is gone, letting each loaded tree remove the ID and report the
      // transfers to its handler.
      if (log.isTraceEnabled()) {
        log.trace("itemRecordWillBeDeleted " + record);
      }
      // 削除されるレコードのテーブルを得る
      TableMapping table = record.getMapping();

      // 現在キャッシュにあるClassTreeを全て得る
      Collection<ClassTree> trees = cachedRecords();
      for (ClassTree tree : trees) {

        if (log.isTraceEnabled()) {
          log.trace("  checking tree:" + tree.ctr_name);
        }
        // 対象ツリーがターゲットとしたレコードタイプを持たない場合には行わない
        if (tree.ctr_target_table != table.getTableNumber()) {
          if (log.isTraceEnabled()) {
            log.trace(" ignored by item type " + tree.ctr_target_table + "," + table.getTableNumber());
          }
          continue;
        }
        // 未初期化である場合
        if (!tree.itemsLoaded) {
          if (log.isTraceEnabled()) {
            log.trace(" not deserialized");
          }
          continue;
        }

        if (log.isTraceEnabled()) {
          log.trace("target " + tree.ctr_name);
        }

        // onItemDeletedを通知する
        tree.onItemDeleted(record.f_id);
      }

    }

    @Override
    public boolean save(Object source, ClassTree r) {
      // 仮想ツリーはセーブしない
      if (r.isVirtual()) return false;
      
      
      // Serializing first makes the byte columns match the in-memory tree; a virtual tree returns
      // false without writing.
      r.serializeData();
      return super.save(source, r);
    }

    @Override
    public int update(Object source, ClassTree r) {
      
      // A virtual tree reports 1 without writing anything.
      if (r.isVirtual()) return 1;
      
      // ロックされている場合は保存しない
      if (r.lockCount > 0) {
        r.markModified();
        return 0;
      }

      r.serializeData();
      return super.update(source, r);
    }

    @Override
    public boolean insert(Object source, ClassTree r) {
      // Building the root here lets listeners see the new tree's root as an added child with no
      // parent before the row is inserted.
      r.fireEvent(new ChildrenEvent(null, new Node[] {r.getRoot()}));
      return super.insert(source, r);
    }
    
    /**
     * 指定されたクラスを対象とした分類木の列
     * 
     * @param target
     *          対象クラス
     * @return 分類木
     */
    public ClassTree[] getTreesByTargetClass(Class<? extends Record> target) {
      // targetTableを得る
      int targetNumber = -1;
      // A null target leaves -1, which the next method reads as "all trees".
      if (target != null) {
        TableMapping table = TableMapping.getMapping(target);
        targetNumber = table.getTableNumber();
      }
      return getTreesByTargetTable(targetNumber);
    }

    public ClassTree[] getTreesByTargetTable(int targetTableNumber) {
      // 負の場合はすべてを得る
      if (targetTableNumber < 0) {
        if (log.isTraceEnabled()) {
          log.trace("getRecordsByConstruction ALL");
        }
        return getAll(null);
      }
      // Matches stored rows by their target table number.
      return getWhere(null, "ctr_target_table=" + targetTableNumber);
    }

    /**
     * 定義済み分類木を得る
     * 
     * @param definedNumber
     *          定義番号
     * @return 分類木。定義が無い場合はnull
     */
    public ClassTree getPredefinedByNumber(int definedNumber) {
      TreeDef def = numberToDef.get(definedNumber);
      if (def == null)
        return null;
      return getPredefinedTree(def);
    }

    public ClassTree getPredefinedTree(TreeDef def) {
      // 取得できなかったなら作成する
      if (log.isTraceEnabled()) {
        log.trace("getPredefinedTree " + def);
      }
      // def must be a registered instance; an unknown one makes the unboxing here throw
      // NullPointerException.
      int typeNumber = defToNumber.get(def);

      ClassTree r = null;
      
      // 仮想でなければDBから検索する
      if (!def.virtual) {
        if (log.isTraceEnabled()) {
          log.trace("Not virtual, loading");
        }
        // At most one stored tree per predefined number is expected; more than one trips the
        // assertion.
        ClassTree[] rs = getWhere(null, "ctr_predefined=" + typeNumber);
        if (rs.length == 1) {
          r = rs[0];
        }
        else if (rs.length == 0) {
          r = null;
        }
        else
          assert (false);
      }

      // まだ存在しない場合には作成する。
      boolean created = false;
      // Builds a new record marked for system use, with its name, flag, target table and virtual
      // state copied from the definition.
      if (r == null) {
        created = true;
        if (log.isTraceEnabled()) {
          log.trace("No existense, creating");
        }
        // 新規に必要な情報を設定する事になる
        r = newRecord();
        r.ctr_predefined = typeNumber;
        // 対象テーブル番号を得る
        if (def.targetTableClass != null) {
          r.ctr_target_table = TableMapping.getMapping(def.targetTableClass).getTableNumber();
        }
        else {
          r.ctr_target_table = -1;
        }
        r.ctr_system_use = true;
        r.ctr_duplicatable = def.duplicatable;
        r.ctr_name = def.name;
        r.virtual = def.virtual;
      }

      try {
        if (log.isTraceEnabled()) {
          log.trace("setting up");
        }
        // handler
        Constructor<?> con = def.handlerClass.getConstructor(new Class<?>[] {ClassTree.class});
        r.handler = (ClassTreeHandler) con.newInstance(new Object[] {r});
      } catch (Exception e) {
        System.err.println("Could not create " + def.handlerClass);
        e.printStackTrace();
        assert (false);
      }

      // A new stored tree is built, reconciled with the real records through adjustItems, and
      // written at once. Virtual trees are never looked up or written, so each call returns a new
      // one.
      if ((!def.virtual) && created) {
        // ルートを生成する
        r.getRoot();
        // アイテムをロードする
        r.ensureItemsLoaded();
        // そして保存
        r.write(null);
      }
      return r;
    }

    @Override
    public ClassTree readRecord(QueryResult rs) {
      // Rows with a predefined number get the handler named in its definition; that number must be
      // in numberToDef.
      ClassTree r = super.readRecord(rs);
      if (r.ctr_predefined >= 0) {
        TreeDef def = numberToDef.get(r.ctr_predefined);
        try {
          Constructor<?> con = def.handlerClass.getConstructor(new Class<?>[] {ClassTree.class});
          r.handler = (ClassTreeHandler) con.newInstance(new Object[] {r});
        } catch (Exception e) {
          e.printStackTrace();
          assert (false);
        }
      }
      return r;
    }

  }

  public static class ClassTreeHandler {

    protected final ClassTree classTree;

    protected final Session store;

    /** storeと同じセッション。ハンドラはこの名前で読む */
    protected final Session session;

    /**
     * store and session are the same session taken from the tree, so the tree must already be
     * attached to one.
     */
    public ClassTreeHandler(ClassTree classTree) {
      this.classTree = classTree;
      this.store = classTree.getSession();
      this.session = store;
    }

    /**
     * The default allows editing; setName, renameNode, moveNodes and deleteNodes check it before
     * changing anything.
     */
    public boolean canEdit() {
      return true;
    }

    public boolean canView() {
      return true;
    }

    protected void notifyMessage(boolean error, String message) {
      classTree.notifyMessage(error, message);
    }

    /**
     * ノードを新規作成する。
     * 
     * @return ノード
     */
    public Node createNode() {
      return new Node(classTree);
    }

    /**
     * アイテムを新規作成する。
     * 
     * @return アイテム
     */
    public Item createItem() {
      // Items made here carry no ID until the caller sets one.
      return new Item(classTree);
    }


    /**
     * ノード構成を調整する
     * <p>ツリーがルートノードを取得する際に呼び出される。仮想ツリーの場合、rootNodeはnullである。
     * 
     * @param rootNode
     *          ルートノード
     * @return 調整されたルート
     */
    protected Node adjustNodes(Node rootNode) {
      // Default keeps the structure unchanged; for a virtual tree it returns the null it receives.
      if (log.isTraceEnabled()) {
        log.trace(getClass() + ":adjustNodes " + rootNode);
      }
      return rootNode;
    }

    /**
     * アイテムを調整する。
     * このデフォルトでは、実際に存在するレコードと一致させ、重複なしのツリーでは重複を排除し、
     * どのノードにも無いレコードをルートに加える。
     * 
     * @param rootNode
     *          ルートノード
     */
    protected void adjustItems(Node rootNode) {

      // Called from loadItems when items load through ensureItemsLoaded. It makes the tree agree
      // with the records in the target table.
      if (log.isTraceEnabled()) {
        log.trace("Handler.adjustItems " + rootNode);
      }

      long start = System.currentTimeMillis();

      try {
        // つまり対象を持っていない場合
        if (classTree.getTargetClass() == null)
          return;

        // 重複を排除する
        ensureUnique(rootNode);

        // 全アイテムのIDを得る
        Set<Long> realSet = loadRealIds();
        if (log.isTraceEnabled()) {
          log.trace("realSet " + realSet.size());
        }

        // 現在ノード構造が所持しているアイテム
        Set<Long> existingItems = rootNode.collectAllIds();

        // Fast exits: a duplicatable tree only needs every ID to exist, while a non-duplicatable
        // tree must hold exactly the existing IDs. Example: real {1,2,3} against tree {1,2,4} goes
        // on; 4 is removed below and 3 is added to the root.
        if (classTree.ctr_duplicatable) {
          // 重複のあるツリーではすべてが実在すればよい
          if (realSet.containsAll(existingItems))
            return;
        }
        else {
          // 重複がないツリーでは完全に一致しなければならない
          if (realSet.equals(existingItems))
            return;
        }

        // 実際に存在しないアイテムを除去する
        // ツリー内に現れたアイテムの集合を構成する
        final Set<Long> matchedItems = new HashSet<Long>();

        new Object() {
          public void removeUnmatched(Node topNode) {
            ArrayList<Item> topItems = topNode.getItems();
            // 後ろから走査する
            for (int i = topItems.size() - 1; i >= 0; i--) {
              Item item = topItems.get(i);
              // 存在しないアイテムの場合
              if (item == null) {
                topItems.remove(i);
                continue;
              }
              // 現れたアイテムとして記録し、実在しなければ除去する
              matchedItems.add(item.id);
              if (!realSet.contains(item.id)) {
                topItems.remove(i);
              }
            }
            topNode.invalidateCaches();

            // topNodeの子にも同じことを行う
            for (Node childNode : topNode.children()) {
              removeUnmatched(childNode);
            }
          }
        }.removeUnmatched(rootNode);

        // ツリーに現れたアイテムを除去する
        realSet.removeAll(matchedItems);

        // 重複可能ツリーの場合ここで処理を終了する
        if (classTree.ctr_duplicatable)
          return;
        if (realSet.size() == 0)
          return;

        // ツリーに現れなかったアイテムをroot直下に追加する
        if (rootNode.items == null) {
          rootNode.items = new ArrayList<Item>(realSet.size());
        }
        // Missing records are appended to the root's list, each as a new Item with that ID.
        for (Long id : realSet) {
          rootNode.items.add(new Item(classTree, id));
        }
        return;

      } finally {
        if (log.isTraceEnabled()) {
          long finish = System.currentTimeMillis();
          log.trace("adjustItems time " + ((finish - start) / 1000.0));
        }
      }
    }

    // 重複不可のツリーでノード間のアイテムの重複を排除する
    protected void ensureUnique(Node rootNode) {

      // In pre-order, the first occurrence wins (root items before children); later copies are
      // removed through the iterator, and the changed node's caches are cleared.
      if (classTree.ctr_duplicatable)
        return;

      if (log.isTraceEnabled()) {
        log.trace("Handler.ensureUnique");
      }
      // すでに存在するIDの集合
      final Set<Long> existingIds = new HashSet<Long>();
      new Object() {

        /**
         * 重複を排除する
         * 
         * @param node
         */
        void removeDuplicates(Node node) {
          int removed = 0;
          // アイテムを走査して、
          for (Iterator<Item> it = node.getItems().iterator(); it.hasNext();) {
            Item item = it.next();
            if (existingIds.contains(item.id)) {
              it.remove();
              removed++;
            }
            else {
              existingIds.add(item.id);
            }
          }
          if (removed > 0) {
            if (log.isTraceEnabled()) {
              log.trace("removed " + removed + " at node:" + node);
            }
            node.invalidateCaches();
          }
          // すべての子に対して排除を行う
          for (Node child : node.getChildArray()) {
            removeDuplicates(child);
          }
        }
      }.removeDuplicates(rootNode);

    }

    /**
     * 実際のレコードIDを得る。対象テーブルからすべてを得てくる
     * 
     * @return レコードIDの集合
     */
    protected Set<Long> loadRealIds() {

      Set<Long> realSet;
      // Returns an empty set when the tree has no target store.
      Store<? extends Record> targetStore = classTree.getTargetStore();

      // 対象が無い場合は空
      if (targetStore == null) {
        return new HashSet<Long>();
      }

      // Goodsは専用の方法で取得する
      if (targetStore.getRecordClass() == Goods.class) {
        Goods.GoodsStore goodsStore = (Goods.GoodsStore) store.getStore(Goods.class);
        return goodsStore.idSet();
      }

      // QueryResultを得る
      QueryResult result = store.queryResult("select f_id from " + targetStore.getTableName());

      // 対象のIDの集合
      realSet = new HashSet<Long>();

      // 対象のIDの集合を構成する
      try {
        for (;;) {
          // The cursor reads column 0 as a Long for each row and is closed in the finally block
          // even if a cast fails.
          if (!result.next())
            break;
          Object obj = result.getObject(0);
          Long id = (Long) obj;
          realSet.add(id);
        }
        return realSet;
      } finally {
        result.close();
      }
    }

    /**
     * アイテムをクローンする
     * 
     * @param srcNode
     *          移動元ノード
     * @param items
     *          アイテムの配列
     * @param dstNode
     *          移動先ノード
     * @return 各アイテムの複製
     */
    protected Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
      // The default keeps every item and gives each clone the same ID. A subclass may return fewer
      // items or null: moveItems stops on null, and copyItems stops on null or empty.
      ArrayList<Item> clonedItems = new ArrayList<Item>();
      for (Item item : items) {
        clonedItems.add(new Item(classTree, item.id));
      }
      return clonedItems.toArray(new Item[0]);
    }

    /**
     * Called after items move, are inserted or are deleted, with every transfer of that operation,
     * including those of kind NOTHING; the default does nothing.
     */
    protected void onTransfer(Transfer2[] transfers) {

    }
    
    /**
     * Called after moveNodes and deleteNodes change the structure; the default does nothing.
     */
    public void onRootChanged(Node root) {
      
    }
  }

  public static interface TreeDefProvider {
    public ClassTree[] getTrees(Session store);

    public Class<? extends Record> getDefaultTarget();
  }

  // 指定された複数の木に関して、含まれるIDのSetを得る。
  public static Set<Long> collectIds(Node[] tree) {
    // Union of item IDs over several subtrees; an ID held in many nodes appears once.
    final Set<Long> idSet = new HashSet<Long>();
    for (final Node topNode : tree) {
      new Object() {
        void collectItemIds(Node parentNode) {
          ArrayList<Item> items = parentNode.getItems();
          for (Item item : items) {
            idSet.add(item.id);
          }
          for (Node node : parentNode.getChildArray()) {
            collectItemIds(node);
          }
        }
      }.collectItemIds(topNode);
    }
    return idSet;
  }

  public static Set<Long> toIdSet(Item[] items) {
    // Duplicate IDs merge, so the set can be smaller than the array.
    Set<Long> set = new HashSet<Long>();
    for (Item item : items) {
      set.add(item.id);
    }
    return set;
  }

  public static Set<Long> toIdSetOf(Collection<Item> items) {
    // Same as toIdSet, for any collection of items.
    Set<Long> set = new HashSet<Long>();
    for (Item item : items) {
      set.add(item.id);
    }
    return set;
  }

}
