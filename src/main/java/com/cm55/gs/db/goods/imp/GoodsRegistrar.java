/*
 * Writes one import row into a goods record and its related records, and keeps the goods class
 * tree up to date across rows. registerRow creates a goods record when no ID is given, using
 * either the row's forced code or the next code from the counter. It then lets each enabled column
 * function write through a GoodsWriter, which loads or creates related records on demand and holds
 * them until flush. After the columns, it overwrites the main supplier, the maker and the
 * class-tree placement. The class tree is locked on first use and tracked by a state field that
 * lasts across rows, so flushClassTree should be called once after all rows. The caller's
 * RegistrationContext supplies the root class node, the effective dates, the update flags and an
 * optional column filter.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.db.goods.GoodsRecord.GoodsImageDao;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceHistory;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.GoodsImportRow;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.usercol.UserColDefTable.UserColumnDefStore;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotFill.DepotFillStore;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 商品を登録するクラス
 *
 */
class GoodsRegistrar {

  /**
   * Declares nothing beyond RegistrationContext.
   */
  public interface WriteContext extends RegistrationContext {

  }

  public interface RegistrationContext {
    Node getClassNode();
    boolean shouldUpdateMainSupplier();
    boolean shouldUpdateMaker();
    EDate getTomorrow();
    EDate getToday();
    Set<Class<? extends GoodsColumnFunc>> getTargetColumnFuncs();
  }

  /**
   * registerRow casts the context to this type whenever it creates a new goods record. A context
   * that does not implement it fails with a ClassCastException on that path.
   */
  public interface ForcedCodeContext extends RegistrationContext {
    boolean isCodeForced();
  }

  private static final Logger LOG = LoggerFactory.getLogger(GoodsRegistrar.class);

  private Session                session;
  private ImportTemplate        template;

  private RegistrationContext        context;

  public GoodsRegistrar(Session session, ImportTemplate template, RegistrationContext parameter) {
    if (LOG.isTraceEnabled()) LOG.trace("GoodsRegistrar");
    this.session = session;
    this.template = template;
    this.context = parameter;
  }

  // 分類ツリーへの保存を試みる
  public void flushClassTree() {
    // The tree is written only when some row moved or added an item. A DbException from the write
    // is logged and passed on to the caller.
    if (state == State.WRITTEN) {
      try {
        context.getClassNode().getClassTree().write(null);
      } catch (DbException ex) {
        LOG.error("class tree write failed", ex);
        throw ex;
      }
    }
  }

  // ライター
  public class GoodsWriter implements GoodsColumnFunc.ColumnWriter {
    /**
     * Holds one row's writes. A new writer is built for each registerRow call, so the cached
     * records below never carry over between rows.
     */
    private GoodsImportRow row;
    private Long goodsId;
    /**
     * Null when the row's data model has no supplier. The supplier-price lookup then uses a null
     * supplier key.
     */
    private Long supplierId;

    /**
     * 行、商品ID、仕入先IDを保持する
     * @param row
     * @param goodsId
     * @param supplierId
     */
    private GoodsWriter(GoodsImportRow row, Long goodsId, Long supplierId) {
      this.row = row;
      this.goodsId = goodsId;
      this.supplierId = supplierId;
    }

    /**
     * 文字列を読み出す
     */
    public String readString(ColumnFunc func) {
      return row.getStringValue(func);
    }

    /**
     * Integerを読み出す
     */
    public Integer readInteger(ColumnFunc func) {
      return row.getInteger(func);
    }

    /**
     * Doubleを読み出す
     */
    public Double readDouble(ColumnFunc func) {
      return row.getDouble(func);
    }

    /**
     * トリム付きDoubleを読み出す
     */
    public Double readPrice(ColumnFunc func) {
      return row.getDoubleTrimmed(func);
    }

    public Long getSupplierId() {return supplierId;}

    public byte[] loadImage(String name) {
      return row.loadImage(name);
    }


    private Goods goods;
    private PurchasePrice supplierInfo;
    private OrderPolicy orderPolicy;
    private GoodsRecord imageRecord;


    /**
     * One record per depot ID, so repeated writes to the same depot within a row go to a single
     * record.
     */
    private Map<Long, DepotFill> depotRecords = new HashMap<>();

    /**
     * フラッシュする
     */
    private void flush() {

      if (LOG.isTraceEnabled()) LOG.trace("MyWriter.flush");
      if (goods != null) {
        if (LOG.isTraceEnabled()) LOG.trace("goods:" + goods.formatFields("", ""));
        goods.write(null);
      }

      if (supplierInfo != null) {
        if (LOG.isTraceEnabled()) LOG.trace("suppGoodsInfo:" + supplierInfo);
        supplierInfo.write(null);
      }

      if (orderPolicy != null) {
        if (LOG.isTraceEnabled()) LOG.trace("orderPolicy:" + orderPolicy);
        orderPolicy.write(null);
      }

      if (imageRecord != null) {
        if (LOG.isTraceEnabled()) LOG.trace("imageRec:" + imageRecord);
        imageRecord.write(null);
      }

      for (DepotFill rec: depotRecords.values()) {
        if (LOG.isTraceEnabled()) LOG.trace("depotFill:" + rec);
        rec.write(null);
      }
    }

    public Goods getGoods() {
      if (goods != null) return goods;
      // Loaded by ID even for a goods record that registerRow has just written, so column changes
      // go to the stored instance.
      return goods = session.getById(goodsId);
    }

    public PurchasePrice getSupplierGoods() {
      if (supplierInfo != null) return supplierInfo;
      PurchasePriceStore psr = session.getRelated(PurchasePrice.class);
      // The lookup key is the pair of supplier ID and goods ID. When nothing is found, a new
      // record is keyed to that same pair.
      supplierInfo = psr.findRecord(supplierId, goodsId);
      if (supplierInfo == null) {
        // 何も無かった場合は新規作成
        supplierInfo = psr.newRecord();
        supplierInfo.pcp_supplier_id = supplierId;
        supplierInfo.pcp_goods_id = goodsId;
      }
      return supplierInfo;
    }

    public OrderPolicy getGoodsPolicy() {
      if (orderPolicy != null) return orderPolicy;
      OrderPolicyStore gps = session.getRelated(OrderPolicy.class);
      // One policy per goods record. When none is found, a new record is keyed to this goods ID
      // and saved only on flush.
      orderPolicy = gps.findByGoodsId(goodsId);
      if (orderPolicy == null) {
        // 何も無かった場合は新規作成
        orderPolicy = gps.newRecord();
        orderPolicy.gop_goods_id = goodsId;
      }
      return orderPolicy;
    }

    public GoodsRecord getGoodsImage() {
      if (imageRecord != null) return imageRecord;
      GoodsImageDao gps = session.getRelated(GoodsRecord.class);
      imageRecord = gps.findByGoodsId(goodsId);
      if (imageRecord == null) {
        if (LOG.isTraceEnabled()) LOG.trace("not found new image");
        // 何も無かった場合は新規作成
        imageRecord = gps.newRecord();
        imageRecord.goi_goods_id = goodsId;
      }
      return imageRecord;
    }

    /**
     * Loads or creates the record for this depot and this goods, then caches it so flush writes it
     * once.
     */
    public DepotFill getDepotInventory(Long depId) {
      DepotFill rec = depotRecords.get(depId);
      if (rec == null) {
        DepotFillStore gps = session.getRelated(DepotFill.class);
        rec = gps.findByDepotAndGoods(depId, goodsId);
        if (rec == null) {
          rec = gps.newRecord();
          rec.dfl_depot_id = depId;
          rec.dfl_goods_id = goodsId;
        }
        depotRecords.put(depId, rec);
      }
      return rec;
    }

    public void setPrice(PriceKind kind, GsPrice price, boolean withTax) {
      // Uses tomorrow's date from the context, whereas setPriceExc below uses today's date.
      getPriceSlot(kind).forcePrice(context.getTomorrow(), price, withTax);
    }

    public void setPriceExc(PriceKind kind, GsPrice price, boolean withTax) {
      getPriceSlot(kind).forcePrice(context.getToday(), price, withTax);
    }

    /**
     * Fetched fresh on every call; price histories are not cached in the writer.
     */
    private PriceHistory getPriceSlot(PriceKind kind) {
      PriceSlotDao gt = session.getRelated(PriceSlot.class);
      return gt.getHistory(goodsId, kind);
    }


    public void setUserValue(int index, String v) {
      UserColumnDefStore utd = session.getRelated(UserColDefTable.class);
      // Written straight through the user-column store, outside flush.
      utd.setValueByTable(Goods.class, goodsId, index, v);
    }
  }

  /**
   * 行を登録する
   * @param row
   * @param goodsId 既存商品IDか、null (新規商品）
   */
  public void registerRow(GoodsImportRow row, Long goodsId) {
    // Each row commits its own transaction. The finally rollback runs on every exit, so a failure
    // in one row does not reach commit.
    Transaction st = session.setSavePoint();
    try {
      if (goodsId == null) {
        GoodsStore gs = session.getRelated(Goods.class);
        Goods goods = gs.newRecord();

        Integer forcedCode = null;
        // The forced code is read only when the context enables it. A row with no code still falls
        // back to the counter.
        if (((ForcedCodeContext)context).isCodeForced()) {
          forcedCode = row.getIntegerByClass(GoodsColumnFunc.Code.class);
        }
        if (forcedCode != null) {
          /*
           * 商品コード強制の場合
           * - 指定された商品コードを使用する
           * - 商品コードカウンタを同期する
           */
          gs.syncCounter(forcedCode);
          goods.gds_code = forcedCode;
        } else {
          /*
           * カウンタから利用できる商品コードを取得する
           */
          goods.gds_code = gs.nextCode();
        }
        // The goods record must be written first, because every related record and the class-tree
        // item is keyed by its generated ID.
        goods.write(null); // 登録してIDを得る
        goodsId = goods.f_id; // 商品IDを取得
      }
      Supplier supplier = row.getDataModel().getSupplier();
      GoodsWriter myWriter = new GoodsWriter(row, goodsId, supplier != null ? supplier.f_id : null);

      for (ColumnFunc cf: template.getAllColumnFuncs()) {
        // Every template column is cast to GoodsColumnFunc, so a template holding any other kind
        // of ColumnFunc throws here.
        GoodsColumnFunc gcf = (GoodsColumnFunc)cf;

        if (!isColumnEnabled(gcf)) continue;
        gcf.apply(myWriter);
      }

      /*
       * 仕入先カラムの扱いは、普通は上書き
       * ただし、仕入先を選択していない場合は、上書きしない
       */
      if (context.shouldUpdateMainSupplier()) {
        Goods goods = myWriter.getGoods();
        // The main supplier is overwritten only when the row's model has a supplier and that
        // supplier differs from the stored one. With no supplier selected, the stored value is
        // kept.
        if (row.getDataModel().getSupplier() != null && !ObjectUtil.equals(goods.gds_main_supplier_id, row.getDataModel().getSupplier().f_id)) {
          goods.gds_main_supplier_id = row.getDataModel().getSupplier().f_id;
        }
      }

      // 製造元上書きが有効な場合は、製造元の上書きを行う
      if (context.shouldUpdateMaker() && row.getMakerId() != null) {
        Goods goods = myWriter.getGoods();
        if (!ObjectUtil.equals(goods.gds_maker_id, row.getMakerId())) {
          goods.gds_maker_id = row.getMakerId();
        }
      }

      // 商品分類カラムは明示的に上書き処理を行う
      if (template.findUniqueColumn(GoodsColumnFunc.Class1.class) != null) {
        Goods goods = myWriter.getGoods();
        writeClassNode(row, goods);
      }
      // The flush happens after the supplier, maker and class steps, so their edits to the cached
      // goods record are saved with it.
      myWriter.flush();
      st.commit();
    } finally {
      st.rollback();
    }
  }

  /**
   * NONE means the tree has not been locked yet. LOCKED means it is held but unchanged, and
   * WRITTEN means at least one item was added or moved. FAILED means the lock was refused, and
   * every later row then skips class handling.
   */
  private enum State {
    NONE, FAILED, LOCKED, WRITTEN
  }

  private State state = State.NONE;

  /**
   * 商品分類ノードを設定する
   * @param row
   * @param goods
   */
  private void writeClassNode(GoodsImportRow row, Goods goods) {
    if (LOG.isTraceEnabled()) LOG.trace("writeClassTreeNode");
    // 商品分類1が利用可能でない場合、何もしない
    if (enabledColumnClass(GoodsColumnFunc.Class1.class) == null) return;

    if (state == State.FAILED) return;
    Node node = context.getClassNode();
    ClassTree tree = node.getClassTree();

    if (state == State.NONE) {
      // A non-null result from lock is treated as a refusal. The lock is attempted only once per
      // registrar.
      if (tree.getSession().lockRecords(Collections.singleton(tree.f_id)) != null) {
        if (LOG.isTraceEnabled()) LOG.trace("treeLockFailed");
        state = State.FAILED;
        return;
      }
      state = State.LOCKED;
    }

    // 入力から商品分類値の配列を取得する
    String[] classes = new String[GoodsColumnFunc.CLASS_FUNCS.length];
    for (int i = 0; i < classes.length; ++i) {
      classes[i] = row.getStringValueByClass(enabledColumnClass(GoodsColumnFunc.CLASS_FUNCS[i]));
    }

    // デバッグログ
    if (LOG.isTraceEnabled()) {
      StringBuilder str = new StringBuilder();
      for (int i = 0; i < classes.length; ++i) str.append(classes[i]+"　");
      LOG.trace("classes ... " + str);
    }

    Node dstNode = node;

    ClassTreeHandler ctHandler = tree.getHandler();
    // The path stops at the first empty level. For example, A, B, null, D places the goods under
    // root/A/B, and D is ignored.
    for (int i = 0; i < classes.length && classes[i] != null; ++i) {
      dstNode = findOrCreateNode(ctHandler, dstNode, classes[i]);
    }

    if (LOG.isTraceEnabled()) LOG.trace("dstNode:" + dstNode.getName() + " " + dstNode.countAllItems());

    /*
     * なんらかのノードに既に登録済みかどうかを調べる。
     * なんらかのノードにItem(goods)として登録済みの場合...
     *   そのノードが対象ノードと同じならこれ以上やることはない
     *   そのノードが対象ノードと異なるなら、そのノードから対象ノードへ移動する
     * なんらかのノードに登録されていない場合は...
     *   対象ノードに追加する
     */
    Node[] nodes = tree.findNodesByItemId(goods.f_id);

    // 対象ノードと同一のノードがあるか否か...同一なら、何もすべきことはない
    for (Node n: nodes) {
      if (n == dstNode) return;
    }

    // ここまで来るということは、対象ノードと異なるノードへの登録か、未登録か、である

    if (!tree.ctr_duplicatable) {
      // 重複禁止モードの場合

      if (nodes.length > 0) {
        // どこかのノードに登録済み

        // ひとつ目のノードから対象ノードに移動させる
        Node srcNode = nodes[0];
        if (LOG.isTraceEnabled()) LOG.trace("moving id " + srcNode + " to " + dstNode);
        // With duplicates forbidden, the item moves only from the first node found. Any further
        // nodes that hold it are left unchanged.
        tree.moveItemsByIds(srcNode, new Long[] {goods.f_id}, dstNode, -1);
      } else {
        // Itemを追加
        Item item = ctHandler.createItem();
        item.id = goods.f_id;
        dstNode.getItems().add(item);
      }
    } else {
      // 重複可能モードの場合、単に追加するのみ
      Item item = ctHandler.createItem();
      item.id = goods.f_id;
      dstNode.getItems().add(item);
    }
    // Reached only after an add or a move, which is what makes flushClassTree write the tree.
    state = State.WRITTEN;
  }

  /**
   * dstNode配下に、nameの子ノードを探すか作成する
   * @param ctHandler
   * @param dstNode
   * @param name
   */
  private Node findOrCreateNode(ClassTreeHandler ctHandler, Node dstNode, String name) {
    // Children are matched by exact, case-sensitive name, and the first match wins. A missing
    // child is created and attached, so later rows with the same name reuse it.
    for (Node n: dstNode.getChildArray()) {
      if (n.getName().equals(name)) return n;
    }
    // 無ければ作成
    Node newNode = ctHandler.createNode();
    newNode.setName(name);
    dstNode.addChild(newNode);

    if (LOG.isTraceEnabled()) LOG.trace("node creation:" + name);

    return newNode;
  }

  private boolean isColumnEnabled(GoodsColumnFunc cf) {
    if (enabledColumnClass(cf.getClass()) != null) {
      return true;
    }
    return false;
  }

  /**
   * 指定された商品カラムが利用可能ならそのクラスを、そうでなければnullを返す
   * @param cls
   */
  private Class<? extends GoodsColumnFunc> enabledColumnClass(Class<? extends GoodsColumnFunc> cls) {
    // Returns null when the template lacks the column. Otherwise the class is returned when the
    // context has no filter (null), or when the filter contains the class.
    if (template.lacksFunc(cls)) return null;
    if (context.getTargetColumnFuncs() == null) return cls;
    if (!context.getTargetColumnFuncs().contains(cls)) return null;
    return cls;
  }

}
