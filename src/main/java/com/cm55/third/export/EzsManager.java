/*
 * Collects an ordered list of goods to export and writes them out as a master file plus one JPEG
 * per goods. Goods are added by ID as ExportSlot entries, and a set of the same IDs gives quick
 * membership checks. Each slot reloads its goods record from the session when asked. export uses
 * the current Setting to write a Windows-31J text file under homeDir/MST and images under
 * homeDir/BMP, skipping slots that fail isExportable. setConverter must be called before export,
 * because every data line passes the goods reading through it.
 */
package com.cm55.third.export;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 本サービス用の、商品エクスポートを扱うクラス
 *
 */
public class EzsManager {

  private static final Logger log = LoggerFactory.getLogger(EzsManager.class);

  private Session session;

  /** 商品コードからJANを生成する */
  private InstoreJan.HeadField janGenerator;

  /** 設定 */
  private Setting setting = new Setting();

  /** スロットリスト */
  private List<ExportSlot> slots = new ArrayList<>();

  /** 格納の重複チェックのためのIDセット */
  private Set<Long> goodsIds = new HashSet<>();

  /** 指定した日付に基づいて価格を求める */
  private EDate date = new EDate();

  public EzsManager(Session session) {
    this.session = session;
    // The accessor is loaded once and generates JANs for goods whose stored JAN is not 13
    // characters.
    janGenerator = InstoreJan.load(session).getGoodsHeadAccessor();
  }

  public Setting getSetting() {
    // Returns a copy, so a caller's edits only take effect once handed back through setSetting;
    // Setting holds only strings and primitives, so a shallow clone is enough.
    return (Setting) setting.clone();
  }

  public void setSetting(Setting setting) {
    // Stores the given object itself, not a copy, so later changes to it affect the next export.
    this.setting = setting;
  }

  /**
   * 商品を指定順にマスタリストに追加する。
   * @param ids　商品IDの配列
   */
  public void addGoods(Long[] ids) {

    // 指定された配列順に追加する。
    for (int i = 0; i < ids.length; i++) {

      Long goodsId = ids[i];

      // 既に格納されている場合は、末尾に移動する。
      int row = indexOfGoods(ids[i]);
      // Example: with slots A,B,C, addGoods({A,D}) moves A to the end and appends D, giving
      // B,C,A,D; an ID repeated in the array is moved to the end again.
      if (row < 0) { // 未追加
        slots.add(new ExportSlot(goodsId));
        goodsIds.add(goodsId);
      } else { // 追加済みなので順番変更
        slots.add(slots.remove(row));
      }
    }
  }

  /**
   * 指定されたスロットを削除する
   * @param row　行番号
   */
  public void removeSlot(int row) {
    ExportSlot slot = slots.remove(row);
    // Keeps goodsIds in step with slots; a row outside the list throws IndexOutOfBoundsException
    // from List.remove.
    goodsIds.remove(slot.goodsId);
  }

  /**
   * 指定された商品IDが格納された行番号を得る。未登録の場合、-1を返す。
   * @param goodsId
   */
  public int indexOfGoods(Long goodsId) {
    // goodsIdが存在しなければ、-1とする
    if (!goodsIds.contains(goodsId))
      return -1;
    // The set check skips this linear scan for absent IDs. addGoods and removeSlot keep the set
    // and the list in step, so a present ID is found here.
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).goodsId.equals(goodsId)) {
        return i;
      }
    }
    assert (false);
    return -1;
  }

  /**
   * 商品IDの配列を得る
   */
  public Long[] getGoodsIds() {
    Converter<ExportSlot, Long> conv = new Converter<EzsManager.ExportSlot, Long>(Long.class) {
      @Override
      public Long convert(ExportSlot slot) {
        return slot.goodsId;
      }
    };
    return conv.convertArray(slots);
  }

  /**
   * スロット数を返す
   */
  public int size() {
    return slots.size();
  }

  /**
   * 指定したrowのスロットを得る
   * @param row
   */
  public ExportSlot getSlot(int row) {
    return slots.get(row);
  }

  /**
   * 有効商品数
   */
  public int countExportable() {
    int count = 0;
    for (ExportSlot slot : slots) {
      // isExportable reloads the goods record, so counting costs at least one session lookup per
      // slot.
      if (slot.isExportable())
        count++;
    }
    return count;
  }

  /**
   * 画像有無。有効無効関係なく、画像の有無だけを数える
   * @return　画像数
   */
  public int countWithImage() {

    int count = 0;
    for (ExportSlot slot : slots) {

      // 画像が存在
      if (slot.hasImage) {
        count++;
      }
    }
    return count;
  }

  /**
   * 画像存在かつ有効商品数
   */
  public int countExportableWithImage() {
    int count = 0;
    for (ExportSlot slot : slots) {
      // Uses the same filter as export when hasImageOnly is set, so the count line and the written
      // lines agree.
      if (!slot.isExportable() || !slot.hasImage)
        continue;
      count++;
    }
    return count;
  }

  /**
   * 内部クラス：スロット
   */
  public class ExportSlot {

    /** 商品ID */
    public final Long goodsId;

    /** 画像の有無 */
    public final boolean hasImage;

    private ExportSlot(Long goodsId) {
      this.goodsId = goodsId;
      GoodsRecord.GoodsImageDao store = (GoodsRecord.GoodsImageDao) session.getRelated(GoodsRecord.class);
      // Sampled once at construction, so an image added or removed later is not reflected in this
      // slot.
      hasImage = store.hasImage(goodsId);
    }

    /**
     * Goodsを得る
     */
    public Goods getGoods() {
      // The goods record is fetched from the session on every call rather than cached in the slot.
      return (Goods) session.getById(goodsId);
    }

    /**
     * 画像はバイト配列で得られる。
     * @return 格納された画像。バイト配列を返す。存在しない場合はnull.
     */
    public byte[] getImageBytes() {
      GoodsRecord.GoodsImageDao store = (GoodsRecord.GoodsImageDao) session.getRelated(GoodsRecord.class);
      GoodsRecord rec = store.findByGoodsId(goodsId);
      if (rec == null) {
        return null;
      }
      return rec.goi_image_data;
    }

    /**
     * 様々なチェックによる、当商品のエクスポート可否判定。
     * <li>JANは正しいか
     * <li>ゼロで無い有効な寸法データがあるか
     * @return　可能ならtrue
     */
    public boolean isExportable() {
      Goods goods = getGoods();

      // JANが有効でなければ無理
      String janCode = getJanCode();
      // A generated JAN of another length also fails here, because getJanCode falls back to the
      // generator.
      if (janCode.length() != 13)
        return false;

      // 何れかに値が無ければ無理。
      if (goods.gds_height == 0 || goods.gds_width == 0 || goods.gds_depth == 0)
        return false;

      return true;
    }

    /**
     * 当商品のJANコード。
     * <li>設定されたJANがあれば、それを返す
     * <li>無い場合、所定のルールに従って自動生成されたものを返す
     * @return　JAN.
     */
    public String getJanCode() {
      Goods goods = getGoods();
      String janCode = goods.getJanString();
      // A stored JAN is used only if it has 13 characters; any other length is replaced by one
      // generated from gds_code.
      if (janCode.length() == 13)
        return janCode;
      return janGenerator.formatJan(goods.gds_code);
    }

    /**
     * 画像をJPEGファイルとして書き出す
     * @param bmpDir
     * @throws IOException
     */
    private void writeImage(File bmpDir) throws IOException {

      // 画像が存在しなければ、書き出さない
      byte[] imageBytes = getImageBytes();
      if (imageBytes == null)
        return;

      // 画像はbyte配列情報を格納している。これをイメージとして読み込む
      InputStream in = new ByteArrayInputStream(imageBytes);
      // ImageIO decodes whatever format the stored bytes hold, and the result is re-encoded as
      // JPEG below.
      BufferedImage image = ImageIO.read(in);
      in.close();
      if (image == null)
        throw new IOException("Cannot decode image of goods " + goodsId);
      if (image.getColorModel().hasAlpha()) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = rgb.getGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        image = rgb;
      }

      // Jan前方
      String janCode = getJanCode();

      // 指定ディレクトリの下のJan先頭7桁のサブディレクトリがなければ作成
      File janDir = new File(bmpDir, janCode.substring(0, 7));
      if (!janDir.exists()) {
        // mkdir creates only this one level; bmpDir itself is made by export.
        janDir.mkdir();
      }

      // Jan後方6桁に"10.jpg"を付けたファイル
      if (!ImageIO.write(image, "jpg", new File(janDir, janCode.substring(7) + "10.jpg")))
        throw new IOException("No JPEG writer for image of goods " + goodsId);

    }

    private void writeLine(PrintWriter lines) {
      Goods goods = getGoods();
      OrderPolicy orderPolicy = goods.getPolicy();
      PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
      // Looks up the selling price at the manager's date field, which is assigned once when the
      // manager is built.
      Price price = priceStore.valueOfKind(goods, PriceKind.Selling, date);

      // Each field is written with a trailing comma, so the line ends with a comma after field 28.
      // Field 05 uses konv, so setConverter must have been called first.
      Formatter f = new Formatter();

      // 01から順に
      f.format("\"%s\",", getJanCode()); // 01:JAN

      // 02:0固定
      f.format("%d,", 0);

      // 03:商品コード
      f.format("\"%d\",", goods.gds_code);

      // 04:商品名
      f.format("\"%s\",", goods.getFullName());

      // 05:商品名よみ。変換器を通して出力する
      f.format("\"%s\",", konv.convert(goods.gds_yomi));

      // 06:ケース入数
      f.format("%d,", goods.gds_qty_per_case); 

      // 07:寸法4
      f.format("%d,", goods.gds_height);

      // 08:寸法5
      f.format("%d,", goods.gds_width);

      // 09:寸法6
      f.format("%d,", goods.gds_depth);

      // 10:販売価格
      if (price != null) {
        f.format(price.getTotal().getNumber() + ",");
      } else {
        // No selling price was found for the date, so the field is written as 0.
        f.format("0,");
      }

      // 11-18:0固定
      for (int i = 0; i < 8; i++) {
        f.format("%d,", 0);
      }
      // 19:空文字列
      f.format("\"%s\",", "");
      // 20-25:-1固定
      for (int i = 0; i < 6; i++) {
        f.format("-1,");
      }

      // 26:発注単位
      f.format("%d,", (orderPolicy != null) ? orderPolicy.gop_order_unit.toInteger().intValue() : 0);
      // 27:1固定
      f.format("%d,", 1);

      // 28:空文字列
      f.format("\"%s\",", "");

      // println adds the line separator after the final comma.
      lines.println(f.toString());
    }
  }
  
  /**
   * Converts the goods reading (gds_yomi) for field 05; export fails with a NullPointerException
   * if it was never set.
   */
  private EzsConverter konv;
  public void setConverter(EzsConverter converter) {
  	this.konv = converter;
  }

  /**
   * Subdirectory names under Setting.homeDir for the master file and the images.
   */
  private static final String mstDirName = "MST";
  private static final String bmpDirName = "BMP";

  /**
   * マスタデータの生成
   * @param progRoot　進捗情報。nullの場合は新規に作成する
   * @throws IOException
   */
  public void export(ProgressInfo progRoot) throws IOException {

    // A fresh root lets callers pass null when they don't track progress.
    if (progRoot == null)
      progRoot = new ProgressInfo();

    // MASTERディレクトリ
    File homeDir = new File(setting.homeDir);
    File mstDir = new File(homeDir, mstDirName);
    if (!mstDir.exists())
      mstDir.mkdir();

    // マスターファイルを開く
    Formatter masterName = new Formatter();
    // Example: masterNumber 7 gives syouhin.007; numbers of four or more digits are written in
    // full.
    masterName.format("syouhin.%03d", setting.masterNumber);// 000連番

    // The master file is written in the Windows-31J charset, and an existing file with the same
    // name is truncated.
    PrintWriter master = new PrintWriter(new File(mstDir, masterName.toString()), "Windows-31J");
    try {

    // マスターファイルへ書き込みする行を生成する。まずヘッダ
    master.println("\"Ver 5.20\",2002,01,28,23,16"); // 固定のヘッダ行

    // 有効商品数を出力
    int count = countExportable();
    // Example: with 5 exportable slots of which 3 have images and hasImageOnly set, the line
    // written is 3,"title".
    if (setting.hasImageOnly)
      count = countExportableWithImage();
    master.println(count + ",\"" + setting.masterTitle + "\"");

    // BMPディレクトリ
    File bmpDir = new File(homeDir, bmpDirName);
    // Called even when the directory exists; mkdir then just returns false.
    bmpDir.mkdir();

    // 各商品情報
    ProgressInfo progCounter = progRoot.addChild(null, countExportable());

    for (ExportSlot slot : slots) {

      // 有効でないものは無視
      if (!slot.isExportable())
        continue;

      // 画像ありのみ設定の時、直ちに画像なしを飛ばす
      if (setting.hasImageOnly && !slot.hasImage)
        continue;

      // 画像を出力する
      progCounter.inc();
      // A slot without image bytes writes no file, but it still gets its master line when
      // hasImageOnly is off.
      slot.writeImage(bmpDir);

      // 商品ＩＤ等を出力する
      slot.writeLine(master);
    }
    } finally {
      // マスターファイルを閉じる
      master.close();
    }
    progRoot.done();
  }

  /**
   * 出力などに関する設定
   *
   */
  @Persistent
  public static class Setting implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /*** ホームディレクトリ。文字列で記録 */
    public String homeDir = "C:\\DS";

    /** マスターファイル等に付与される番号 */
    public int masterNumber = 0;

    /** マスタータイトル */
    public String masterTitle = "(無題)";

    /** 画像ありのみ出力 */
    public boolean hasImageOnly = true;

    /**
     * Makes a field-wise copy through Object.clone; Setting implements Cloneable, so the catch is
     * not reached.
     */
    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e1) {
        throw new InternalError();
      }
    }

  }
  
  /**
   * Supplies the text transformation applied to each goods reading before it is quoted in the
   * master file.
   */
  public interface EzsConverter {
  	public String convert(String s);
  }
}
