/*
 * Depot rows in gs_depot each own a set of locations and expose two classification trees built
 * from them. One tree is stored: its nodes are groups and its items are the depot's locations. It
 * is created on first request, and its id is written back into the depot. The other tree is
 * virtual and read-only. It copies the stored tree's groups, adds one leaf per location, and fills
 * the leaves with goods read from gs_goods_loc. Item transfers on that virtual tree become
 * inserts, deletes or updates of GoodsLocation rows. DepotStore looks depots up by number or
 * display flag, and ensureDepot guarantees at least one depot exists.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.MultiMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * デポ。
 * デポ・ロケをnodeとし、商品をitemとするような分類ツリーとして操作することができる
 */
@Table2(entityType=Depot.DepotStore.class,
tableName="gs_depot",
schema="一つのサーバ内で管理される倉庫や店棚",
primaryKey="0:dpt_number",
sequence="dpt")
public class Depot extends Record {

  private static final Logger log = LoggerFactory.getLogger(Depot.class);

  /**
   * Number and name pair consumed by getOrCreateFromDefinition; it carries no display flag, so
   * that field is never set from it.
   */
  public static class DepotDefinition {
    public int number;
    public String name;
    public DepotDefinition(int number, String name) {
      this.number = number; this.name = name;
    }
  }

  /**
   * Kind of a depot (store, warehouse, sub-warehouse) with its number and display name.
   */
  public static class LocationType {
    public final int type;
    public final String name;
    public LocationType(int type, String name) {
      this.type = type; this.name = name;
    }
  }

  public Depot() {}

  /** デポ番号の最大値 */
  public static final int MAX_NUMBER = 999;

  /** デポがまだない場合のデフォルトのデポ番号 */
  public static final int DEFAULT_NUMBER = 1;

  /**
   * Lookup key for the DepotStore finders and prefix of location labels such as "2-5 name" in the
   * stock tree.
   */
  @Column(comment="このデポの番号")
  public int dpt_number;

  @Column(comment="この倉庫あるいは店棚の名称", size=30)
  public String dpt_name;

  /**
   * Stays null until getClassTree is first called on this depot.
   */
  @Column(refer=ClassTree.class, comment="デポをノードとして、ロケをアイテムとする分類ツリー",nullable=true)
  public Long dpt_depot_class_tree_id;

  @Column(refer=ClassTree.class, comment="デポ・ロケをノードとし、商品をアイテムとする分類ツリー",nullable=true)
  public Long dpt_goods_class_tree_id;

  /**
   * 陳列用デポかどうか。
   * trueなら陳列用、falseならそれ以外のデポ
   */
  @Column(comment="陳列用デポ")
  public boolean dpt_display;

  @Override
  public String toString() {
    return dpt_name;
  }


  /**
   * デポの中のロケを取得あるいは作成する
   */
  public DepotLocation createLocation(int locNum, String name) {
    // Delegates to DepotLocationStore.getOrCreate with this depot's f_id as the owner, so the
    // location belongs to this record.
    DepotLocation.DepotLocationStore locStore = (DepotLocation.DepotLocationStore)getSession().getStore(DepotLocation.class);
    return locStore.getOrCreate(f_id,locNum,name);
  }

  /**
   * デポをノード、ロケをアイテムとする分類ツリーを返す。
   * まだ無ければ作成して記録する。
   */
  public ClassTree getClassTree() {
    // The first call builds a tree targeting the DepotLocation table and writes it so it gets an
    // f_id. It then stores that id and rewrites this depot, so later calls reload the same tree.
    // The root name is reset from dpt_name on every call, so a renamed depot shows its new name,
    // and the handler is attached on every call, including reloads.
    ClassTreeStore store = (ClassTreeStore)getSession().getStore(ClassTree.class);
    ClassTree classTree;
    if (dpt_depot_class_tree_id != null) {
      classTree = store.getRecord(dpt_depot_class_tree_id);
    } else {
      classTree = store.newRecord();
      classTree.ctr_target_table = TableMapping.getMapping(DepotLocation.class).getTableNumber();
      // The tree must be written before its f_id is read on the next line.
      classTree.write(null);
      dpt_depot_class_tree_id = classTree.f_id;
      write(null);
    }
    classTree.getRoot().setName(dpt_name);
    classTree.setHandler(new DepotLocationIds(this,classTree));
    return classTree;
  }

  /**
   * Builds a new, unwritten tree on every call. It is virtual and marked for system use, and
   * ctr_duplicatable lets the same goods sit under several locations. Its name is the depot name
   * plus "在庫", and depotId ties it back to this depot.
   */
  public ClassTree createStockTree() {
    ClassTreeStore store = (ClassTreeStore)getSession().getStore(ClassTree.class);
    ClassTree classTree = store.newRecord();
    classTree.ctr_target_table = TableMapping.getMapping(Goods.class).getTableNumber();
    classTree.ctr_system_use=true;
    classTree.ctr_duplicatable=true;
    classTree.ctr_name=dpt_name+"在庫";
    classTree.virtual = true;
    classTree.depotId = this.f_id;
    classTree.setHandler(new DepotTreeHandler(this,classTree));
    return classTree;
  }

  /**
   * Handler for the stored location tree; loadRealIds reports the f_ids of every location that
   * currently exists for this depot, read directly from gs_depot_loc.
   */
  private static class DepotLocationIds extends ClassTree.ClassTreeHandler {

    private Depot depot;

    private DepotLocationIds(Depot depot,ClassTree classTree) {
      super(classTree);
      this.depot = depot;
    }

    @Override
    protected Set<Long> loadRealIds() {
      DepotLocation.DepotLocationStore locStore = (DepotLocation.DepotLocationStore)session.getStore(DepotLocation.class);
      QueryResult qr = session.queryResult(
          "select f_id from gs_depot_loc where dpl_depot_id="+depot.f_id
      );
      Set<Long> ids = new HashSet<>();
      // Closing in finally releases the result even when reading a row throws.
      try {
        while (qr.next()) ids.add((Long)qr.getObject(0));
      } finally {
        qr.close();
      }
      return ids;
    }
  }

  /**
   * Itemが商品の仮想的なツリーハンドラ。
   * virtual=trueのtree専用。
   */
  public static class DepotTreeHandler extends ClassTreeHandler {

    protected Session session;

    protected Depot depot;

    public DepotTreeHandler(Depot depot,ClassTree classTree) {
      super(classTree);
      this.depot = depot;
      // Accepts only virtual trees, i.e. those made by createStockTree.
      assert classTree.isVirtual();
      this.session = classTree.getSession();
    }

    @Override
    public boolean canEdit() {
      return false;
    }

    /**
     * ノードの構造をdbから新規に作成する。<br>
     * このtreeはvirtualであるので、渡されるrootは無し(null)となる。
     */
    @Override
    public Node adjustNodes(Node aRoot) {
      // Builds labels first, "depotNumber-locationNumber name": depot 2 with location 5 named A
      // gives "2-5 A". It then deep-copies the stored location tree. Every group node is rebuilt
      // with its name and children, and each location item becomes a leaf node whose id is the
      // location f_id. A location with no matching row gets a null name.
      assert(aRoot==null);
      if (log.isTraceEnabled()) log.trace("adjustNodes ... ");
      ClassTree classifiedTree=depot.getClassTree();

      QueryResult qr = session.queryResult(
          "select f_id,dpl_name,dpl_number from gs_depot_loc where dpl_depot_id="+depot.f_id
      );
      Map<Long,String> locMapBuilder = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          String name = (String)qr.getObject(1);
          int number = qr.getInt(2);
          locMapBuilder.put(id, depot.dpt_number+"-"+number+" "+name);
        }
      } finally {
        qr.close();
      }
      // The anonymous class below reads the labels through this captured reference.
      final Map<Long,String>locMap = locMapBuilder;
      return new Object() {

        // Children are copied before items, so within each node the location leaves follow the
        // subgroup nodes.
        Node copyTree(Node node) {
          Node newNode = new Node(classTree);
          newNode.setName(node.getName());
          for (Node child:node.children()) {
            newNode.addChild(copyTree(child));
          }
          copyItems(node,newNode);
          return newNode;
        }

        void copyItems(Node node,Node newNode) {
          for (Item item:node.getItemArray()) {
            Node subNode = new Node(classTree);
            // Only these leaves receive an id, which adjustItems and onTransfer later read as a
            // location f_id.
            subNode.id=item.id;
            subNode.setName(locMap.get(item.id));
            newNode.addChild(subNode);
          }
        }
      }.copyTree(classifiedTree.getRoot());
    }

    /** 各ノードのアイテムを再構築する */
    @Override
    protected void adjustItems(Node thisRoot) {
      // Reads every goods-location pair belonging to this depot and groups the goods ids by
      // location id. It then walks the tree and adds one Item per goods to the node whose id is
      // that location. Goods placed in two locations therefore appear twice.
      if (log.isTraceEnabled()) log.trace("adjustItems depot "+depot.f_id);

      GoodsLocation.GoodsLocationStore locStore = (GoodsLocation.GoodsLocationStore)session.getStore(GoodsLocation.class);
      QueryResult qr = session.queryResult(
          "select glc_depot_loc_id, glc_goods_id from gs_goods_loc G left outer join gs_depot_loc L on L.f_id=G.glc_depot_loc_id where L.dpl_depot_id="+depot.f_id
      );
      MultiMap<Long,Long> map = new MultiMap<>(Long.class);
      try {
        while (qr.next()) {
          Long locId = (Long)qr.getObject(0);
          Long goodsId = (Long)qr.getObject(1);
          map.put(locId,goodsId);
        }
      } finally {
        qr.close();
      }

      new Object() {
        public void collect(Node node) {
          for (Long id:map.getArray(node.id)) {
            Item item = new Item(classTree,id);
            node.getItems().add(item);
          }
          for (Node child:node.children()) collect(child);
        }
      }.collect(thisRoot);
    }

    /**
     * アイテムが移動によって変更された場合、以下の3のいずれかになる。<br>
     * 1. あるノードAに存在していたアイテムBが、ノードCへ移動した（AからBが消え、Cに存在する）<br>
     * 2. システム外のノードAからアイテムBが持ち込まれ、ノードCに存在するようになった<br>
     * 3. ノードAに存在していたアイテムBが無くなった<br>
     */
    @Override
    protected void onTransfer(Transfer2[] transfers) {

      // Each transfer becomes at most one gs_goods_loc change. APPEAR inserts a row for the
      // destination location and the goods, and DISAPPEAR deletes the row found by source location
      // and goods. MOVED rewrites that row's location id, and NOTHING changes nothing. Node ids
      // here are the location f_ids assigned in adjustNodes.
      if (log.isTraceEnabled()) {
        log.trace("Handler.endTranderItem");
        for (Transfer2 item:transfers) {
          log.trace(" "+item);
        }

      }

      Session session = classTree.getSession();
      GoodsLocation.GoodsLocationStore goodsLocStore = (GoodsLocation.GoodsLocationStore)session.getStore(GoodsLocation.class);
      for (Transfer2 transfer:transfers) {
        switch (transfer.getChangeKind()) {
          case APPEAR: {
            GoodsLocation goodsLoc = goodsLocStore.newRecord();
            goodsLoc.glc_depot_loc_id = transfer.dstNode.id;
            goodsLoc.glc_goods_id = transfer.item.id;
            goodsLoc.write(null);
            if (log.isTraceEnabled()) log.trace("create by APPEAR");
          }
          break; // case APPEAR
          case DISAPPEAR: {
            GoodsLocation goodsLoc =
                goodsLocStore.findByLocAndGoods(transfer.srcNode.id,transfer.item.id);
            goodsLoc.delete(null);
            if (log.isTraceEnabled()) log.trace("deleyed by DISAPPEAR");
          }
          break; // case DISAPPER:
          case MOVED: {
            // Reordering within the same location leaves the row untouched; for example, location
            // 7 to 7 writes nothing.
            if (!transfer.srcNode.id.equals(transfer.dstNode.id)) {
              GoodsLocation goodsLoc =
                  goodsLocStore.findByLocAndGoods(transfer.srcNode.id,transfer.item.id);
              goodsLoc.glc_depot_loc_id = transfer.dstNode.id;
              goodsLoc.write(null);
              if (log.isTraceEnabled()) log.trace("change locId by MOVED");
            }
          }
          break; // case: MOVED
          case NOTHING: {
            break; // case: NOTHING
          }
          default: {
            assert(false);
            break;
          }
        }
      }
    }
  }

  /**
   * Uses its own session, closed in finally. If gs_depot is empty, it writes depot number 1 named
   * "デフォルト" as a display depot, then calls getClassTree so its location tree is created and
   * linked. Otherwise it returns the first existing id.
   */
  public static Long ensureDepot() {
    if (log.isTraceEnabled()) log.trace("ensureDepot");
    Session session = AppContext.database.openSession(null);
    try {
      // Ordering by f_id makes the returned depot the one with the lowest id.
      Long[] depots = session.queryArray(Long.class,"select f_id from gs_depot order by f_id");
      if (depots.length==0) {
        DepotStore store = (DepotStore)session.getStore(Depot.class);
        Depot depot = store.newRecord();
        depot.dpt_number = DEFAULT_NUMBER;
        depot.dpt_name = "デフォルト";
        depot.dpt_display = true;
        depot.write(null);
        depot.getClassTree();

        session.commit(null);
        return depot.f_id;
      } else {
        return depots[0];
      }
    } finally {
      session.close();
    }
  }

  public static class DepotStore extends Store<Depot> {
    public DepotStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 陳列用デポが一つしか無い場合はそれを返す。それ以外はnull
     */
    public Depot findSingle() {
      // Returns null both when no display depot exists and when several do.
      Depot[] depots = findDisplayed();
      if (depots.length==1) return depots[0]; else return null;
    }

    /**
     * 陳列用に指定されたデポを列挙する。
     */
    public Depot[] findDisplayed() {
      // The display flag is matched as 1 or 0 in the query.
      return getWhere(null,"dpt_display=1");
    }

    /**
     * 陳列用でないデポを取得する
     */
    public Depot[] findHidden() {
      return getWhere(null,"dpt_display=0");
    }

    /**
     * One fresh virtual stock tree per depot, in getAll order; nothing is written.
     */
    public ClassTree[] getClassTrees() {
      Depot[] depots = getAll(null);
      ClassTree[] trees = new ClassTree[depots.length];
      for (int i=0;i<trees.length;i++) {
        trees[i]=depots[i].createStockTree();
      }
      return trees;
    }

    public Depot[] findAllSorted() {
      Depot[] depots = getAll(null);
      Arrays.sort(depots, new Comparator<Depot>() {
        @Override
        public int compare(Depot o1, Depot o2) {
          // Sorts ascending by dpt_number; for numbers within 0..MAX_NUMBER the difference cannot
          // overflow.
          return o1.dpt_number - o2.dpt_number;
        }
      });
      return depots;
    }

    public Depot getByNumber(int number) {
      Depot depot = findOne("dpt_number="+number);
      // Only the assertion checks presence; with assertions disabled, a missing number returns
      // null.
      assert(depot!=null);
      return depot;
    }

    /**
     * An existing depot is returned unchanged, so name and display are applied only when a new row
     * is written.
     */
    public Depot getOrCreate(int dpt_number, String name, boolean display) {
      Depot depot = findOne("dpt_number="+dpt_number);
      if (depot!=null) return depot;
      depot = newRecord();
      depot.dpt_number = dpt_number;
      depot.dpt_name = name;
      depot.dpt_display = display;
      depot.write(null);
      return depot;
    }

    public Depot getOrCreateFromDefinition(DepotDefinition definition) {
      Depot[] depots = getWhere(null," dpt_number="+definition.number);
      // Exactly one match is returned as is; otherwise none is expected, and a new depot is
      // written from the definition.
      if (depots.length==1) return depots[0];
      assert(depots.length==0);
      Depot newDepot = newRecord();
      newDepot.dpt_number = definition.number;
      newDepot.dpt_name = definition.name;
      newDepot.write(null);
      return newDepot;
    }
  }

  public String describeLocations(Long goodsId) {
    GoodsLocation[] locs = findLocations(goodsId);
    // With no location for the goods, the depot name plus "(ﾛｹ無指定)" is returned. Otherwise each
    // location's full number is followed by a space, trailing one included.
    if (locs.length==0) return dpt_name + "(ﾛｹ無指定)";
    StringBuilder buf = new StringBuilder();
    for (GoodsLocation loc:locs) buf.append(loc.getDepotLocation().getFullNumber()+" ");
    return buf.toString();
  }

  public GoodsLocation[] findLocations(Long goodsId) {
    GoodsLocation.GoodsLocationStore goodsLocStore = (GoodsLocation.GoodsLocationStore)getSession().getStore(GoodsLocation.class);
    return goodsLocStore.findByDepotAndGoods(f_id,goodsId);
  }

  public DepotLocation[] findLocationDepots(Long goodsId) {
    // Maps each GoodsLocation of this depot to its DepotLocation, keeping the order from
    // findLocations.
    return new Converter<GoodsLocation,DepotLocation>(DepotLocation.class) {
      @Override
      public DepotLocation convert(GoodsLocation l) {
        return l.getDepotLocation();
      }
    }.toTypedArray(findLocations(goodsId));
  }


}
