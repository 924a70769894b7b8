/*
 * Defines the goods import columns: each nested subclass of GoodsColumnFunc stands for one column,
 * labelled by its @ImportColumn name. Its apply method reads that column's cell through a
 * ColumnWriter and writes the value into the Goods, OrderPolicy, PurchasePrice, GoodsRecord or
 * DepotFill object that the writer hands back. A null from the writer's read methods always means
 * nothing is written, and several columns also skip the write when the stored value already
 * matches. Static arrays group the column classes into sets for purchase, order, bargain, EDLP,
 * location, price and full goods imports, and ColumnFunc.buildTree turns each set into a
 * ColumnSet. Depot and numbered price columns are produced by the Generator handlers named in
 * their annotations: one instance per depot, or one per price slot.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportColumn;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.Converter;
import com.cm55.util.ObjectUtil;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

/**
 * Base for every goods column. Its apply is a no-op, so a subclass that does not override it, such
 * as MakerName or the 分類 columns, is accepted as a column but never changes any record.
 */
@Persistent
public class GoodsColumnFunc extends ColumnFunc {
  private static final long serialVersionUID = 1L;

  /**
   * Builds one DepotMinQty column per depot, in the order findAllSorted returns them, by passing
   * each Depot's f_id to the column constructor as its depot id.
   */
  public static class DepotMinQtyType extends Generator<DepotMinQty> {
    @Override
    public DepotMinQty[] generate(ImportContext ctx) {
      // The depot store is fetched from the import session on every call rather than held in a
      // field.
      DepotStore depotStore = (DepotStore) ctx.session.getStore(com.cm55.gs.db.server.Depot.class);
      return new Converter<com.cm55.gs.db.server.Depot, DepotMinQty>(DepotMinQty.class) {
        @Override
        public DepotMinQty convert(com.cm55.gs.db.server.Depot depot) {
          return new DepotMinQty(depot.f_id);
        }
      }.toTypedArray(depotStore.findAllSorted());
    }
  }

  /**
   * Same mapping as DepotMinQtyType, but it produces the 適正展示数 columns, one per depot taken from
   * findAllSorted.
   */
  public static class DepotShowQtyType extends Generator<DepotShowQty> {
    @Override
    public DepotShowQty[] generate(ImportContext ctx) {
      DepotStore depotStore = (DepotStore) ctx.session.getStore(com.cm55.gs.db.server.Depot.class);
      return new Converter<com.cm55.gs.db.server.Depot, DepotShowQty>(DepotShowQty.class) {
        @Override
        public DepotShowQty convert(com.cm55.gs.db.server.Depot depot) {
          return new DepotShowQty(depot.f_id);
        }
      }.toTypedArray(depotStore.findAllSorted());
    }
  }

  /**
   * Always yields exactly ten PriceSeq columns numbered 0 to 9, whatever the context holds;
   * PriceSeq.getName turns these into the labels 価格1 to 価格10.
   */
  public static class PriceSeqType extends Generator<PriceSeq> {
    @Override
    public PriceSeq[] generate(ImportContext ctx) {
      PriceSeq[] prices = new PriceSeq[10];
      for (int i = 0; i < prices.length; ++i) {
        prices[i] = new PriceSeq(i);
      }
      return prices;
    }
  }

  /**
   * Values passed to ColumnFunc as shift and group. The tax-included price columns use LEVEL_ONE
   * as their group and the tax-excluded ones use LEVEL_TWO; QtyPerBoard and QtyPerCase are the
   * only columns with group LEVEL_THREE.
   */
  private static final int LEVEL_ONE = 1;
  private static final int LEVEL_TWO = 2;
  private static final int LEVEL_THREE = 3;

  /**
   * Subclasses pass only a shift here (0 or LEVEL_TWO in this class); the two-argument form below
   * also sets a group.
   */
  protected GoodsColumnFunc(int shift) {
    super(shift);
  }

  protected GoodsColumnFunc(int shift, int group) {
    super(shift, group);
  }
  
  /**
   * Default does nothing, so columns without an override are read by the import but leave every
   * record untouched.
   */
  public void apply(ColumnWriter writer) {
  }

  /**
   * Has no apply override, so it writes nothing through this class; it is the first column class
   * in every column set below.
   */
  @ImportColumn(name = "商品コード")
  @Persistent
  public static class Code extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Code() { super(LEVEL_TWO); }
  }
  
  /**
   * Normalizes whitespace before the null check, so the check tests the normalized text. gds_name
   * is assigned directly, and only when it differs from that text.
   */
  @ImportColumn(name = "商品名称")
  @Persistent
  public static class Name extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Name() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String name = writer.readString(this);
      name = StringUtil.normalizeWhitespace(name);
      if (name == null) return;
      Goods goods = writer.getGoods();
      if (name.equals(goods.gds_name)) return;
      goods.gds_name = name; 
    }
  }

  /**
   * Same pattern as Name, but the change goes through goods.setYomi instead of a direct field
   * assignment.
   */
  @ImportColumn(name = "商品名よみ")
  @Persistent
  public static class Yomi extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Yomi() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String yomi = writer.readString(this);
      yomi = StringUtil.normalizeWhitespace(yomi);
      if (yomi == null) return; 
      Goods goods = writer.getGoods();
      if (yomi.equals(goods.gds_yomi)) return;
      goods.setYomi(yomi);
    }
  }

  /**
   * Same pattern as Yomi, using setSpec. Unlike Name and Yomi it passes LEVEL_TWO as shift, and it
   * appears only in the bargain, EDLP and full sets.
   */
  @ImportColumn(name = "規格")
  @Persistent
  public static class Spec extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Spec() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      String spec = writer.readString(this);
      spec = StringUtil.normalizeWhitespace(spec);
      if (spec == null) return;
      Goods goods = writer.getGoods();
      if (spec.equals(goods.gds_spec)) return;
      goods.setSpec(spec);
    }
  }

  /**
   * No whitespace normalization here: the raw string is compared with getJanString and passed to
   * setJanString only when the two differ.
   */
  @ImportColumn(name = "JANコード")
  @Persistent
  public static class JanCode extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public JanCode() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      String janCode = writer.readString(this);
      if (janCode == null) return;
      Goods goods = writer.getGoods();
      if (janCode.equals(goods.getJanString())) return;
      goods.setJanString(janCode);
    }
  }

  /**
   * No apply override; the maker name is listed in most sets but never written through this class.
   */
  @ImportColumn(name = "メーカー名称")
  @Persistent
  public static class MakerName extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerName() { super(0); }
  }

  /**
   * A null from readInteger leaves the record alone. Otherwise gds_qty_per_board is overwritten
   * when it differs from the new value; for example, a cell of 24 against a stored 12 sets the
   * field to 24.
   */
  @ImportColumn(name = "ボール入数")
  @Persistent
  public static class QtyPerBoard extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public QtyPerBoard() { super(LEVEL_TWO,LEVEL_THREE); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer qtyPerBoard = writer.readInteger(this);
      if (qtyPerBoard == null) return;
      Goods goods = writer.getGoods();
      if (qtyPerBoard == goods.gds_qty_per_board) return;
      goods.gds_qty_per_board = qtyPerBoard;
    }
  }
  
  /**
   * Case counterpart of QtyPerBoard, with the same group LEVEL_THREE and the same skip-if-equal
   * rule on gds_qty_per_case.
   */
  @ImportColumn(name = "ケース入数")
  @Persistent
  public static class QtyPerCase extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public QtyPerCase() { super(LEVEL_TWO,LEVEL_THREE); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer qtyPerCase = writer.readInteger(this);
      if (qtyPerCase == null) return;
      Goods goods = writer.getGoods();
      if (qtyPerCase == goods.gds_qty_per_case) return;
      goods.gds_qty_per_case = qtyPerCase;
    }
  }

  /**
   * Height, Width and Depth follow one pattern: read an integer, skip on null or when equal,
   * otherwise assign the matching gds_ field.
   */
  @ImportColumn(name = "高さ")
  @Persistent
  public static class Height extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Height() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer height = writer.readInteger(this);
      if (height == null) return;
      Goods goods = writer.getGoods();
      if (height == goods.gds_height) return;
      goods.gds_height = height;
    }
  }

  @ImportColumn(name = "幅")
  @Persistent
  public static class Width extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Width() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer width = writer.readInteger(this);
      if (width == null) return;
      Goods goods = writer.getGoods();
      if (width == goods.gds_width) return;
      goods.gds_width = width;
    }
  }

  @ImportColumn(name = "奥行き")
  @Persistent
  public static class Depth extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Depth() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer depth = writer.readInteger(this);
      if (depth == null) return;
      Goods goods = writer.getGoods();
      if (depth == goods.gds_depth) return;
      goods.gds_depth = depth;
    }
  }

  /**
   * Writes into the order policy rather than the goods record, with no change check. A cell of 12
   * always stores a new GsQuantity(12) in gop_order_point, even when 12 is already there.
   */
  @ImportColumn(name = "発注点")
  @Persistent
  public static class OrderPoint extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderPoint() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer orderPoint = writer.readInteger(this);
      if (orderPoint == null) return;
      OrderPolicy orderPolicy = writer.getGoodsPolicy();
      orderPolicy.gop_order_point = new GsQuantity(orderPoint);
    }
  }
  
  /**
   * Same unconditional write as OrderPoint, targeting gop_adequate_stock.
   */
  @ImportColumn(name = "適正在庫数")
  @Persistent
  public static class AdequateStock extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public AdequateStock() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer adequateStock = writer.readInteger(this);
      if (adequateStock == null) return;
      OrderPolicy policyRec = writer.getGoodsPolicy();
      policyRec.gop_adequate_stock = new GsQuantity(adequateStock);
    }
  }

  /**
   * Same unconditional write as OrderPoint, targeting gop_order_unit.
   */
  @ImportColumn(name = "発注単位")
  @Persistent
  public static class OrderUnit extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderUnit() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      Integer orderUnit = writer.readInteger(this);
      if (orderUnit == null) return;
      OrderPolicy policyRec = writer.getGoodsPolicy();
      policyRec.gop_order_unit = new GsQuantity(orderUnit);
    }
  }

  /**
   * Writes the supplier's goods code only when both the cell and writer.getSupplierId() are
   * non-null, and skips the write when the purchase-price record already holds the same code.
   */
  @ImportColumn(name = "仕入先品番")
  @Persistent
  public static class SuppCode extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SuppCode() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) {
      String mainSuppCode = writer.readString(this);
      if (mainSuppCode == null) return;
      Long supplierId = writer.getSupplierId();
      // Without a supplier id the code is dropped and getSupplierGoods is never reached.
      if (supplierId == null) return;
      
      writer.getGoods();
      PurchasePrice goodsInfo = writer.getSupplierGoods();
      if (ObjectUtil.equals(goodsInfo.pcp_goods_code,  mainSuppCode)) return;
      goodsInfo.pcp_goods_code = mainSuppCode;
    }
  }

  /**
   * Inventory and Location have no apply override and are listed only in LOCATION_FUNCS.
   */
  @ImportColumn(name = "在庫数量")
  @Persistent
  public static class Inventory extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Inventory() { super(LEVEL_TWO); }
  }

  @ImportColumn(name = "デポ番号")
  @Persistent
  public static class Depot extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Depot() { super(LEVEL_TWO); }
  }

  @ImportColumn(name = "ロケ番号")
  @Persistent
  public static class Location extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Location() { super(LEVEL_TWO); }
  }

  /**
   * Has two skips: a null path, then a null result from loadImage. Only a loaded byte array
   * replaces goi_image_data, with no comparison against the stored image.
   */
  @ImportColumn(name = "画像パス")
  @Persistent
  public static class ImagePath extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public ImagePath() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String imagePath = writer.readString(this);
      if (imagePath == null) return;
      
      byte[] bytes = writer.loadImage(imagePath);
      if (bytes == null) return;
      
      GoodsRecord goodsImage= writer.getGoodsImage();
      goodsImage.goi_image_data = bytes;
    }
  }

  /**
   * Reads the column as a price and forwards it, wrapped in GsPrice, to setPrice with the given
   * tax flag. Returns false when the cell held no price and true after a write; the apply methods
   * below discard the result.
   */
  private static boolean writePrice(ColumnWriter writer, GoodsColumnFunc columnFunc, PriceKind kind, boolean taxInc) {
    Double price = writer.readPrice(columnFunc);
    if (price == null) return false;
    writer.setPrice(kind, new GsPrice(price), taxInc);
    return true;
  }

  /**
   * Tax-included maker price. getGeneratorClass names MakerPriceExc, and MakerPriceExc names this
   * class back, so each of the four price kinds forms a two-way Inc/Exc pair. apply passes taxInc
   * true.
   */
  @ImportColumn(name = "メーカー価格(込)")
  @Persistent
  public static class MakerPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerPriceInc() { super(LEVEL_TWO, LEVEL_ONE); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return MakerPriceExc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Maker, true); }
  }

  /**
   * Tax-included display price, paired with DisplayPriceExc; writes PriceKind.Display with taxInc
   * true.
   */
  @ImportColumn(name = "表示価格(込)")
  @Persistent
  public static class DisplayPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DisplayPriceInc() { super(LEVEL_TWO, LEVEL_ONE); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return DisplayPriceExc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Display, true); }
  }
  
  /**
   * Tax-included selling price, paired with SellingPriceExc; writes PriceKind.Selling with taxInc
   * true.
   */
  @ImportColumn(name = "売上価格(込)")
  @Persistent
  public static class SellingPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SellingPriceInc() { super(LEVEL_TWO, LEVEL_ONE); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return SellingPriceExc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Selling, true); }
  }
  
  /**
   * Tax-included discount price, paired with DiscountPriceExc; writes PriceKind.Discount with
   * taxInc true.
   */
  @ImportColumn(name = "値引価格(込)")
  @Persistent
  public static class DiscountPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DiscountPriceInc() { super(LEVEL_TWO, LEVEL_ONE); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return DiscountPriceExc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Discount, true); }
  }

  /**
   * Tax-excluded twin of MakerPriceInc. It uses group LEVEL_TWO instead of LEVEL_ONE and passes
   * taxInc false to the same setPrice path.
   */
  @ImportColumn(name = "メーカー価格(別)")
  @Persistent
  public static class MakerPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerPriceExc() { super(LEVEL_TWO, LEVEL_TWO); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return MakerPriceInc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Maker, false); }
  }

  @ImportColumn(name = "表示価格(別)")
  @Persistent
  public static class DisplayPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DisplayPriceExc() { super(LEVEL_TWO, LEVEL_TWO); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return DisplayPriceInc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Display, false); }
  }

  @ImportColumn(name = "売上価格(別)")
  @Persistent
  public static class SellingPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SellingPriceExc() { super(LEVEL_TWO, LEVEL_TWO); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return SellingPriceInc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Selling, false); }
  }

  @ImportColumn(name = "値引価格(別)")
  @Persistent
  public static class DiscountPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DiscountPriceExc() { super(LEVEL_TWO, LEVEL_TWO); }
    @Override
    public Class<? extends ColumnFunc> getGeneratorClass() {
      return DiscountPriceInc.class;
    }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Discount, false); }
  }
  
  /**
   * Overload for the three-argument calls from StdPurchasePrice and Carfare. taxInc is fixed at
   * false, and the price goes to setPriceExc instead of setPrice.
   */
  private static boolean writePrice(ColumnWriter writer, GoodsColumnFunc columnFunc, PriceKind kind) {
    boolean taxInc = false;
    Double price = writer.readPrice(columnFunc);
    if (price == null) return false;
    writer.setPriceExc(kind, new GsPrice(price), taxInc);
    return true;
  }
  
  /**
   * Unlike the Inc/Exc price pairs, this class does not override getGeneratorClass, so it names no
   * counterpart column.
   */
  @ImportColumn(name = "標準仕入価格(別)")
  @Persistent
  public static class StdPurchasePrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public StdPurchasePrice() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.StdPurchase); }
  }

  /**
   * Same path as StdPurchasePrice, writing PriceKind.Carfare through setPriceExc.
   */
  @ImportColumn(name = "標準運賃(別)")
  @Persistent
  public static class Carfare extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Carfare() { super(LEVEL_TWO); }
    @Override
    public void apply(ColumnWriter writer) { GoodsColumnFunc.writePrice(writer,  this, PriceKind.Carfare); }
  }

  /**
   * Base for columns tied to one depot. depotId is fixed at construction (from the depot's f_id,
   * by the generators) and drives both the displayed name and equality.
   */
  @Persistent
  public abstract static class DepotFunc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    protected Long depotId;
    protected DepotFunc(Long id) { 
      super(LEVEL_TWO);
      depotId = id;
    }

    @Override
    public String getName(ImportContext ctx) {
      // Looks the depot up by id on every call. If findById returns null the name is (デポ消去済);
      // otherwise it is label plus depot name, so label 補充点 with dpt_name 本店 gives 補充点(本店).
      com.cm55.gs.db.server.Depot depot = (com.cm55.gs.db.server.Depot) ctx.session.getById(depotId);
      if (depot == null) return "(デポ消去済)";
      return getLabel() + "(" + depot.dpt_name + ")";
    }
    
    protected abstract String getLabel();
    
    /**
     * Two depot columns are equal only when they have the same concrete class and the same depot
     * id, so DepotShowQty and DepotMinQty for one depot stay distinct.
     */
    @Override
    public boolean equals(Object o) {
      if (getClass()!= o.getClass()) return false;
      return depotId.equals(((DepotFunc)o).depotId);
    }
  }
  
  /**
   * Instances come from DepotShowQtyType. apply overwrites dfl_show_qty on the DepotFill returned
   * for this depot id, without a change check.
   */
  @ImportColumn(name = "デポ適正展示数", handlerClass=DepotShowQtyType.class)
  @Persistent
  public static class DepotShowQty extends DepotFunc {
    private static final long serialVersionUID = 1L;    
    public DepotShowQty(Long id) { super(id); }
    @Override
    protected String getLabel() { return "適正展示数"; }
    @Override
    public void apply(ColumnWriter writer) {
      Integer value = writer.readInteger(this);
      if (value == null) return;
      writer.getDepotInventory(depotId).dfl_show_qty = new GsQuantity(value);
    }    
  }
    
  /**
   * Instances come from DepotMinQtyType. apply overwrites dfl_min_qty on the DepotFill for this
   * depot id, without a change check.
   */
  @ImportColumn(name = "デポ補充点", handlerClass=DepotMinQtyType.class)
  @Persistent
  public static class DepotMinQty extends DepotFunc {
    private static final long serialVersionUID = 1L;    
    public DepotMinQty(Long id) { super(id); }
    @Override
    protected String getLabel() { return "補充点"; }
    @Override
    public void apply(ColumnWriter writer) {
      Integer value = writer.readInteger(this);
      if (value == null) return;
      writer.getDepotInventory(depotId).dfl_min_qty = new GsQuantity(value);
    }    
  }

  /**
   * The five 分類 columns keep the no-op apply; they are gathered in CLASS_FUNCS and under the 分類
   * label of ALL_FUNCS.
   */
  @ImportColumn(name = "分類1")
  @Persistent
  public static class Class1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class1() { super(0); }
  }

  @ImportColumn(name = "分類2")
  @Persistent
  public static class Class2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class2() { super(0); }
  }

  @ImportColumn(name = "分類3")
  @Persistent
  public static class Class3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class3() { super(0); }
  }

  @ImportColumn(name = "分類4")
  @Persistent
  public static class Class4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class4() { super(0); }
  }

  @ImportColumn(name = "分類5")
  @Persistent
  public static class Class5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class5() { super(0); }
  }
  
  /**
   * Each user column passes its fixed slot number (1 for User1 up to 5 for User5) and the raw
   * string to setUserValue, with no whitespace normalization and no change check.
   */
  @ImportColumn(name = "ユーザ1")
  @Persistent
  public static class User1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User1() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String value = writer.readString(this);
      if (value == null) return;
      writer.setUserValue(1,  value); 
    }
  }
  
  @ImportColumn(name = "ユーザ2")
  @Persistent
  public static class User2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User2() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String value = writer.readString(this);
      if (value == null) return;
      writer.setUserValue(2,  value); 
    }
  }

  @ImportColumn(name = "ユーザ3")
  @Persistent
  public static class User3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User3() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String value = writer.readString(this);
      if (value == null) return;
      writer.setUserValue(3,  value); 
    }
  }

  @ImportColumn(name = "ユーザ4")
  @Persistent
  public static class User4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User4() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String value = writer.readString(this);
      if (value == null) return;
      writer.setUserValue(4,  value); 
    }
  }

  @ImportColumn(name = "ユーザ5")
  @Persistent
  public static class User5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User5() { super(0); }
    @Override
    public void apply(ColumnWriter writer) {
      String value = writer.readString(this);
      if (value == null) return;
      writer.setUserValue(5,  value); 
    }
  }
  
  /**
   * A raw Class array assigned to a generic array type, which Java allows with an unchecked
   * warning.
   */
  static Class<GoodsColumnFunc>[] CLASS_FUNCS = new Class[] { 
    Class1.class, Class2.class, Class3.class, Class4.class, Class5.class
  };
  
  static Class<GoodsColumnFunc>[] USER_FUNCS = new Class[] { 
    User1.class, User2.class, User3.class, User4.class, User5.class
  };
  
  /**
   * BuyingPrice and BuyingQuantity have no apply override and appear only in PURCHASE_FUNCS.
   */
  @ImportColumn(name="仕入価格")
  @Persistent
  public static class BuyingPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public BuyingPrice() { super(LEVEL_TWO); }
  }
  
  @ImportColumn(name="仕入数量")
  @Persistent
  public static class BuyingQuantity extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public BuyingQuantity() { super(LEVEL_TWO); }
  }
  /** 商品仕入の列 */
  static Class<GoodsColumnFunc>[] PURCHASE_FUNCS = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    BuyingPrice.class,
    BuyingQuantity.class
  };
  
  
  /**
   * Builds the purchase ColumnSet by handing PURCHASE_FUNCS and the context to
   * ColumnFunc.buildTree.
   */
  public static ColumnSet purchaseColumns(ImportContext ctx) {
    return ColumnFunc.buildTree(ctx, PURCHASE_FUNCS);
  }
  
  /**
   * OrderPrice and OrderQuantity have no apply override and appear only in ORDER_FUNCS.
   */
  @ImportColumn(name="発注価格")
  @Persistent
  public static class OrderPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderPrice() { super(LEVEL_TWO); }
  }
  
  @ImportColumn(name="発注数量")
  @Persistent
  public static class OrderQuantity extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderQuantity() { super(LEVEL_TWO); }
  }
  /** 商品発注の列 */
  static Class<GoodsColumnFunc>[] ORDER_FUNCS = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    OrderPrice.class,
    OrderQuantity.class
  };
  
  /**
   * Builds the order ColumnSet from ORDER_FUNCS, which differs from the purchase set only in its
   * last two columns.
   */
  public static ColumnSet orderColumns(ImportContext ctx) {
    return ColumnFunc.buildTree(ctx, ORDER_FUNCS);
  }
  
  /**
   * The bargain-only columns (BargainPrice, FlyerNumber, SpecialPrice1 to 3) have no apply
   * override.
   */
  @ImportColumn(name="特売価格")
  @Persistent
  public static class BargainPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public BargainPrice() { super(LEVEL_TWO); }
  }
  
  @ImportColumn(name="チラシ番号")
  @Persistent
  public static class FlyerNumber extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public FlyerNumber() { super(LEVEL_TWO); }
  }
  
  @ImportColumn(name="日替・時間限定１")
  @Persistent
  public static class SpecialPrice1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice1() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="日替・時間限定２")
  @Persistent
  public static class SpecialPrice2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice2() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="日替・時間限定３")
  @Persistent
  public static class SpecialPrice3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice3() { super(LEVEL_TWO); }
  }

  /** 商品特売の列 */
  static Class<GoodsColumnFunc>[] BARGAIN_FUNCS = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    BargainPrice.class,
    FlyerNumber.class,
    SpecialPrice1.class,
    SpecialPrice2.class,
    SpecialPrice3.class
  };

  /**
   * Builds the bargain ColumnSet; unlike the purchase and order sets, it includes Spec.
   */
  public static ColumnSet bargainColumns(ImportContext ctx) {
    return ColumnFunc.buildTree(ctx, BARGAIN_FUNCS);
  }
  
  /**
   * Holds the same three special price classes that close BARGAIN_FUNCS.
   */
  static Class<GoodsColumnFunc>[] SPECIAL_PRICE_FUNCS = new Class[] {
    SpecialPrice1.class,
    SpecialPrice2.class,
    SpecialPrice3.class
  };
  
  /**
   * EDLP1 to EDLP5 have no apply override and appear only in EDLP_FUNCS.
   */
  @ImportColumn(name="EDLP1")
  @Persistent
  public static class EDLP1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP1() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="EDLP2")
  @Persistent
  public static class EDLP2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP2() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="EDLP3")
  @Persistent
  public static class EDLP3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP3() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="EDLP4")
  @Persistent
  public static class EDLP4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP4() { super(LEVEL_TWO); }
  }

  @ImportColumn(name="EDLP5")
  @Persistent
  public static class EDLP5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP5() { super(LEVEL_TWO); }
  }

  /**
   * Shares its first seven columns with BARGAIN_FUNCS and ends with the five EDLP columns.
   */
  static Class<GoodsColumnFunc>[] EDLP_FUNCS = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    EDLP1.class,
    EDLP2.class,
    EDLP3.class,
    EDLP4.class,
    EDLP5.class
  };
  
  /**
   * Builds the EDLP ColumnSet from EDLP_FUNCS.
   */
  public static ColumnSet edlpColumns(ImportContext ctx) {
    return ColumnFunc.buildTree(ctx, EDLP_FUNCS);
  }
  
  /**
   * Mixes String labels with column classes, which is why it is Object[] rather than Class[]. Each
   * label sits before the classes it heads; for example, 大きさ precedes Height, Width and Depth. The
   * depot columns are listed by class, with their handlers named in their annotations.
   */
  static Object[] ALL_FUNCS = new Object[] {
    "基本",
    Code.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    QtyPerBoard.class,
    QtyPerCase.class,
    ImagePath.class,
    
    "大きさ",
    Height.class,
    Width.class,
    Depth.class,
    
    "発注",
    OrderPoint.class,
    AdequateStock.class,
    OrderUnit.class,
    
    "価格",
    MakerPriceInc.class,
    DisplayPriceInc.class,
    SellingPriceInc.class,
    DiscountPriceInc.class,
    MakerPriceExc.class,
    DisplayPriceExc.class,
    SellingPriceExc.class,
    DiscountPriceExc.class,
    
    StdPurchasePrice.class,
    Carfare.class,
    
    "展示数",
    DepotShowQty.class,
    DepotMinQty.class,
    
    "分類",
    Class1.class,
    Class2.class,
    Class3.class,
    Class4.class,
    Class5.class,
    
    "ユーザ",
    User1.class,
    User2.class,
    User3.class,
    User4.class,
    User5.class
  };
    
  /**
   * Builds the full goods ColumnSet from ALL_FUNCS, labels included.
   */
  public static ColumnSet allColumns(ImportContext ctx) {
    return ColumnFunc.buildTree(ctx, ALL_FUNCS);
  }

  /**
   * The only set containing Location and Inventory.
   */
  static Class<GoodsColumnFunc>[] LOCATION_FUNCS = new Class[] {
      Code.class,
      Name.class,
      Yomi.class,
      MakerName.class,
      JanCode.class,
      SuppCode.class,
      Location.class,
      Inventory.class
    };
    
    /**
     * Builds the location ColumnSet from LOCATION_FUNCS.
     */
    public static ColumnSet locationColumns(ImportContext ctx) {
      return ColumnFunc.buildTree(ctx, LOCATION_FUNCS);
    }
    

    /**
     * One numbered price column. PRICE_FUNCS lists the class once, and its handler PriceSeqType
     * supplies ten instances. There is no apply override, so these columns write nothing through
     * this class.
     */
    @ImportColumn(name = "価格", handlerClass=PriceSeqType.class)
    @Persistent
    public static class PriceSeq extends GoodsColumnFunc {
      private static final long serialVersionUID = 1L;
      /**
       * Zero-based slot index, from 0 to 9 when created by PriceSeqType.
       */
      private int number;
      public PriceSeq(int number) {
        super(LEVEL_TWO);
        this.number = number;
      }
      public int getNumber() { return number; }
      @Override
      public String getName(ImportContext ctx) {
        // Shows the slot one-based, so number 0 gives 価格1 and number 9 gives 価格10.
        return "価格" + (number+1);
      }
      @Override
      public boolean equals(Object o) {
        // Equality depends on number alone, so any two PriceSeq with the same slot are equal.
        if (!(o instanceof PriceSeq)) return false;
        PriceSeq that = (PriceSeq)o;
        if (number == that.number) return true;
        return false;
      }
    }
    
    /** 商品価格の列 */
    static Object[] PRICE_FUNCS = new Object[] {
      "基本",
      Code.class,
      Name.class,
      Yomi.class,
      JanCode.class,
      SuppCode.class,
      
      "価格",
      PriceSeq.class
    };
    
    /**
     * Builds the price ColumnSet from PRICE_FUNCS, which has a 基本 group and a 価格 group.
     */
    public static ColumnSet priceColumns(ImportContext ctx) {
      return ColumnFunc.buildTree(ctx, PRICE_FUNCS);
    }
    
  /**
   * Gives every apply its values and targets. Each apply treats a null from the read methods as
   * nothing to write, and mutates the objects returned by the get methods by setting their fields
   * directly.
   */
  public static interface ColumnWriter {
    String readString(ColumnFunc column);
    Integer readInteger(ColumnFunc column);
    Double readDouble(ColumnFunc column);
    Double readPrice(ColumnFunc column);
    Long getSupplierId();
    byte[] loadImage(String path);
    Goods getGoods();
    PurchasePrice getSupplierGoods();
    OrderPolicy getGoodsPolicy();
    GoodsRecord getGoodsImage();
    /**
     * Takes the depot id held by a DepotFunc; the returned DepotFill gets its show or minimum
     * quantity set.
     */
    DepotFill getDepotInventory(Long depotId);
    
    /**
     * setPrice receives the column's own tax flag (true for Inc and false for Exc columns).
     * setPriceExc is reached only from the three-argument writePrice, always with false.
     */
    void setPrice(PriceKind kind, GsPrice price, boolean taxUse);
    void setPriceExc(PriceKind kind, GsPrice price, boolean taxUse);
    /**
     * In the calls shown here, n is always between 1 and 5, one value per User column.
     */
    void setUserValue(int n, String value);
  }
  
}
