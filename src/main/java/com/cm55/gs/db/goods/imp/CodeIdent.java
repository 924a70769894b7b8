/*
 * Resolves up to three codes entered for one item (a goods code, a JAN code and a supplier item
 * number) to registered goods records, and rates each code as absent, invalid, unmatched, single
 * or multiple. Each CodeIdent subclass does its lookup once, in its constructor, storing the
 * matched goods ids and a CodeStatus, and afterwards only reads that state to build display, usage
 * and registration messages. CodeResolver takes at most one ident of each kind, all of which must
 * be set before its first query. It then combines them lazily into one goods id, with a
 * single-match goods code taking priority over JAN and supplier matches.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.ForcedCodeContext;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.WriteContext;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品はただ一つの商品コードを持つが、それに加えて仕入先コード、JANコードを指定することができる。
 * それらが指定された場合、正しいものであるか？
 *
 */
public abstract class CodeIdent {

  /**
   * Every trace call below is guarded by isTraceEnabled, so the message strings are only built
   * when tracing is on.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CodeIdent.class);

  /**
   * Result of one code lookup; the subclasses pick the value from how many goods ids matched, and
   * describe() prefixes its text with desc.
   */
  public enum CodeStatus {

    /** 指定なし */
    NODATA("－"),

    /** 有効でない */
    NOTVALID("－"),

    /** ゼロ台帳に一致するものなし */
    NONE("×"),

    /** 単一登録 */
    SINGLE("○"),

    /** 複数登録 */
    MULTIPLE("？");

    /**
     * NODATA and NOTVALID share the same desc, so the prefix alone cannot tell them apart; the
     * text after it does.
     */
    public final String desc;

    private CodeStatus(String desc) {
      this.desc = desc;
    }
  }

  /** OrmSession */
  protected Session session;

  private String code;

  /**
   * Starts as an empty array rather than null, so getSingleGoodsId and joinGoodsCodes work
   * unchanged for NODATA, NOTVALID and NONE.
   */
  protected Long[] goodsIds = new Long[0];

  /**
   * Stays NODATA when the constructor returns early, for example on a null code.
   */
  protected CodeStatus status = CodeStatus.NODATA;

  protected CodeIdent(Session session, String code) {
    this.session = session;
    this.code = code;
  }

  public CodeStatus getStatus() {
    return status;
  }

  /**
   * Returns an id only when exactly one goods matched, which the subclasses pair with SINGLE; for
   * zero or several matches it returns null, which CodeResolver reads as undecided.
   */
  public Long getSingleGoodsId() {
    if (goodsIds.length == 1) {
      assert status == CodeStatus.SINGLE;
      return goodsIds[0];
    }
    return null;
  }

  public abstract String describe();

  public abstract String getUsageMessage(ForcedCodeContext gc);

  public abstract String getRegistrationMessage(WriteContext gc);

  /** goodsCodesを連結して得る */
  protected String joinGoodsCodes() {
    // Loads each goods record through the session and joins their gds_code values with single
    // spaces, e.g. ids for codes 101 and 205 give "101 205"; with no ids the result is the empty
    // string.
    StringBuilder s = new StringBuilder();
    for (Long goodsId: goodsIds) {
      Goods goods = (Goods) session.getById(goodsId);
      if (s.length() > 0)
        s.append(" ");
      s.append(goods.gds_code);
    }
    return s.toString();
  }

  /** ゼロ台帳商品ベース */
  public static class GoodsCodeIdent extends CodeIdent {
    public GoodsCodeIdent(Session session, String code) {
      super(session, code);

      if (LOG.isTraceEnabled()) LOG.trace("GoodsCodeIdent " + code);

      // A null code leaves status NODATA with no ids.
      if (code == null) return;

      // The code must parse as an int; it is not trimmed first, so surrounding spaces or letters
      // make it NOTVALID, while "0123" is looked up as 123.
      int codeValue;
      try {
        codeValue = Integer.parseInt(code);
      } catch (Exception e) {
        status = CodeStatus.NOTVALID;
        return;
      }

      GoodsStore store = (GoodsStore) session.getRelated(Goods.class);
      // At most one goods record comes back, so this ident can only be SINGLE or NONE, never
      // MULTIPLE.
      Goods goods = store.findByCodeFiltered(codeValue, false);
      if (goods != null) {
        goodsIds = new Long[] {goods.f_id};
        status = CodeStatus.SINGLE;
      } else {
        status = CodeStatus.NONE;
      }

      if (LOG.isTraceEnabled()) LOG.trace("ackType " + status);
    }

    @Override
    public String describe() {
      switch (status) {
        case NODATA:
          return null; // データ無しなら表示しないでよい
        case NOTVALID:
          return CodeStatus.NOTVALID.desc + "有効な商品コードデータではありません";
        case NONE:
          // 商品コードとしてどの仕入価格情報にも重複しないのはOK
          return status.desc + "商品コードに一致する商品はありません";
        case MULTIPLE:
          // If assertions are off, MULTIPLE falls out of the switch and describe returns null.
          assert false; // ゼロ台帳コードは必ず単一だ
          break;
        case SINGLE:
          Goods goods = (Goods) session.getById(goodsIds[0]);
          return CodeStatus.SINGLE.desc + "商品コード登録　" + goods.gds_code + "：" + goods.getFullName();
      }
      return null;
    }

    /**
     * 商品コードが明示的に指定されたとして使えるかどうか。
     */
    @Override
    public String getUsageMessage(ForcedCodeContext gc) {
      switch (status) {
        case NODATA:
          return null;
        case NOTVALID:
          return null;
        case NONE:
          // 商品コードとしてどの仕入価格情報にも重複しないのはOK
          return null;
        case MULTIPLE:
          assert false; // ゼロ台帳コードは必ず単一だ
          break;
        case SINGLE:
          break;
      }
      // Reached for SINGLE, and also for MULTIPLE when assertions are off: the entered code
      // already belongs to a goods record.
      return "この商品コードは使用されています。";
    }

    /**
     * 商品コードは存在しなければならない。
     */
    @Override
    public String getRegistrationMessage(WriteContext gc) {
      // Only NONE yields a message; a SINGLE match is what registration needs.
      switch (status) {
        case NODATA:
          return null; // データ無しなら当たり前にOK
        case NOTVALID:
          return null; // すべてのNOTVALIDメッセージは個々で決定される。

        case NONE:
          return "指定された商品コードに一致する登録済商品はありません。";

        case MULTIPLE:
          assert false; // ゼロ台帳コードは必ず単一だ
          break;

        case SINGLE:
          break;
      }
      return null;
    }
  }

  /** JANコードベース */
  public static class JanCodeIdent extends CodeIdent {
    public JanCodeIdent(final Session session, String code) {
      super(session, code);

      if (LOG.isTraceEnabled()) LOG.trace("JanCodeIdent " + code);

      // A null code leaves status NODATA with no ids.
      if (code == null) {
        return;
      }

      // トリムする
      code = code.trim();
      // Only the local copy is trimmed, so the code field keeps the original text with its spaces.
      if (LOG.isTraceEnabled()) LOG.trace("trimmed " + code);

      // 数字のみで構成されなければならない。とりあえず64bitで表現できる可能性の数字の数は20桁以下だ。
      {
        // The parsed value is not used later; the block only checks that the trimmed text is a
        // long integer. Anything else returns with status NOTVALID.
        long value;
        try {
          value = Long.parseLong(code);
          if (LOG.isTraceEnabled()) LOG.trace("value " + value);
        } catch (Exception e) {
          status = CodeStatus.NOTVALID;
          return; // LongParseできないからリターン
        }
      }

      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);

      // ばらせば商品コードがとれる？
      InstoreJan.HeadField janBy = InstoreJan.load(session).getGoodsHeadAccessor();

      // JANコードが商品コードとして解釈できるならそれでやる。
      Integer goodsCode = janBy.parseCode(code);
      // When the instore JAN layout yields a goods code, only that goods code is looked up and
      // findByJan is never called, so the result is SINGLE or NONE.
      if (goodsCode != null) {
        Goods goods = goodsStore.findByCodeFiltered(goodsCode, false);
        if (goods != null) {
          status = CodeStatus.SINGLE;
          goodsIds = new Long[] {goods.f_id};
        } else {
          status = CodeStatus.NONE;
          goodsIds = new Long[0];
        }
      } else {
        // ばらせなかった場合、JANコードで検索
        Goods[] goodses = goodsStore.findByJan(code);

        // Maps each matched goods record to its f_id, producing the Long[] that the status switch
        // counts.
        goodsIds = new Converter<Goods, Long>(Long.class) {
          @Override
          public Long convert(Goods g) {
            return g.f_id;
          }
        }.toTypedArray(goodses);

        // The match count picks the status, e.g. two goods sharing one JAN give MULTIPLE, and the
        // message methods then list both goods codes.
        switch (goodsIds.length) {
          case 0:
            status = CodeStatus.NONE;
            break;
          case 1:
            status = CodeStatus.SINGLE;
            break;
          default:
            status = CodeStatus.MULTIPLE;
            break;
        }
      }

      if (LOG.isTraceEnabled()) LOG.trace("ackType " + status);
    }

    /**
     * Builds one display line with the status symbol in front; SINGLE shows the matched goods'
     * code and full name.
     */
    @Override
    public String describe() {
      switch (status) {
        case NODATA:
          return null; // データ無しなら表示しないでよい
        case NOTVALID:
          return status.desc + "有効なJANコードではありません";
        case NONE:
          // ゼロに一致するものがなければよい
          return status.desc + "JANコードに一致する商品はありません";
        case MULTIPLE:
          // ゼロに一致する複数台帳があること　通常はあり得ない
          return status.desc + "JAN複数登録  商品コード：" + joinGoodsCodes();
        case SINGLE:
          Goods goods = (Goods) session.getById(goodsIds[0]);
          return CodeStatus.SINGLE.desc + "JAN登録　" + goods.gds_code + "：" + goods.getFullName();
      }
      return null;
    }

    /**
     * 指定されたJANコードが使用できるのは、他の商品で使用されていないもののみである。
     */
    @Override
    public String getUsageMessage(ForcedCodeContext gc) {

      // Any existing match, single or multiple, makes the JAN unusable for a new goods, and the
      // message lists the goods codes that already hold it.
      switch (status) {
        case NODATA:
          // データ無しは当たり前にOK
          return null;
        case NOTVALID:
          return "指定されたJANコードは無効です。";
        case NONE:
          // JANコードが商品コードとして解釈された場合、その商品コードは未使用であること
          // ここに飛ぶということは、ゼロ台帳でのJANコード未登録時
          // ゼロ台帳での登録可能ならこのJANコードは他商品では使用されていないからそれはOK
          return null;
        case MULTIPLE:
        case SINGLE:
          // 重複あり
          return "指定されたJANコードは既に使用されています。商品コード：" + joinGoodsCodes();
      }

      return null;
    }

    /**
     * JANコードは登録商品と一致するものがちゃんとあること。
     * 複数は不可。
     */
    @Override
    public String getRegistrationMessage(WriteContext gc) {
      // Registration needs exactly one matching goods, so both NONE and MULTIPLE produce a
      // message.
      switch (status) {
        case NODATA:
          // データ無しは当たり前にOK
          return null;
        case NOTVALID:
          return "JANコードが無効です。";
        case NONE:
          return "指定されたJANコードに一致する登録済商品はありません。";
        case SINGLE:
          // 一つのみ該当。問題なし
          return null;
        case MULTIPLE:
          // 複数該当=>条件違反
          return "指定されたJANコードに一致する登録済商品が複数あります。商品コード：" + joinGoodsCodes();
      }
      return null;
    }
  }

  /** 仕入先品番ベース */
  public static class SuppCodeIdent extends CodeIdent {

    public SuppCodeIdent(Session session, Supplier supplier, String suppCode) {
      super(session, suppCode);
      if (LOG.isTraceEnabled()) LOG.trace("SuppCodeIdent");
      // Both a supplier and a code are required; if either is null the status stays NODATA and no
      // lookup runs.
      if (supplier == null || suppCode == null) return;

      PurchasePriceStore suppInfoStore = (PurchasePriceStore) session.getRelated(PurchasePrice.class);

      // Purchase price rows are searched by the supplier's f_id and the item number, and each
      // row's pcp_goods_id becomes one entry in goodsIds.
      PurchasePrice[] purchasePrices = suppInfoStore.getByGoodsCode(supplier.f_id, suppCode);

      goodsIds = new Converter<PurchasePrice, Long>(Long.class) {
        @Override
        public Long convert(PurchasePrice spi) {
          return spi.pcp_goods_id;
        }
      }.toTypedArray(purchasePrices);

      // Two price rows for the same supplier item give MULTIPLE even if both point at the same
      // goods id, since the ids are not deduplicated.
      switch (goodsIds.length) {
        case 0:
          status = CodeStatus.NONE;
          break;
        case 1:
          status = CodeStatus.SINGLE;
          break;
        default:
          status = CodeStatus.MULTIPLE;
          break;
      }
    }

    /**
     * Supplier item numbers never block usage or registration; both checks always return null.
     */
    @Override
    public String getUsageMessage(ForcedCodeContext gc) {
      return null;
    }

    @Override
    public String getRegistrationMessage(WriteContext gc) {
      return null;
    }

    @Override
    public String describe() {
      // NODATA and NOTVALID return null, so no line is shown for them.
      switch (status) {
        case NONE:
          return status.desc + "仕入先品番に一致する商品がありません";
        case SINGLE:
          Goods goods = (Goods) session.getById(goodsIds[0]);
          return CodeStatus.SINGLE.desc + "仕入先品番登録　" + goods.gds_code + "：" + goods.getFullName();
        case MULTIPLE:
          return status.desc + "仕入先品番重複登録  商品コード：" + joinGoodsCodes();
      }
      return null;
    }
  }

  /**
   * 商品コードが単一の商品を指す場合はその商品に決まる。
   * <p>
   * 商品コードは指定されていないが、JANと仕入先品番が合っているものがあればそれに決まる。
   */
  public static class CodeResolver {

    /**
     * Each ident may be set at most once, and only before ensureStatus has run; the setters assert
     * both.
     */
    private GoodsCodeIdent goodsCodeIdent;
    private JanCodeIdent janCodeIdent;
    private SuppCodeIdent suppCodeIdent;

    public void setGoodsCodeIdent(GoodsCodeIdent gcIdent) {
      assert goodsCodeIdent == null && !statusEnsured;
      goodsCodeIdent = gcIdent;
    }

    public void setJanCodeIdent(JanCodeIdent jcIdent) {
      assert janCodeIdent == null && !statusEnsured;
      janCodeIdent = jcIdent;
    }

    public void setSuppCodeIdent(SuppCodeIdent scIdent) {
      assert suppCodeIdent == null && !statusEnsured;
      suppCodeIdent = scIdent;
    }

    private boolean statusEnsured;
    private Long uniqueGoodsId;
    private boolean conflicting;

    /** 必要なステータスケースが揃うまで確定しない */
    private void ensureStatus() {
      if (statusEnsured) return;
      statusEnsured = true;
      if (LOG.isTraceEnabled()) LOG.trace("ensureStatus");
      // 商品コードが有効である場合、それは変更できない。ステータスをみて分岐する。
      if (goodsCodeIdent != null && goodsCodeIdent.getStatus() == CodeStatus.SINGLE) {
        // 商品コードが指定されていてそれが単一商品コード
        uniqueGoodsId = goodsCodeIdent.getSingleGoodsId();
        if (LOG.isTraceEnabled()) LOG.trace("Specified by goodsCode " + uniqueGoodsId);
        return;
      }

      // ここまで来ると、商品コードが有効な場合と、無い場合
      // *jcIdentが使えるかつ*scIdentが使えるなら、そのJANと品番は同じ商品を指すはずだ
      // どちらかだけが使える場合はそれに決まる。
      // どちらも無いケースは戻る。
      // その場合、商品コード指定があったとしても、それはなんかの事情があるのだろう。

      if (janCodeIdent == null && suppCodeIdent == null) {
        if (LOG.isTraceEnabled()) LOG.trace("No janCodeIdent nor suppCodeIdent");
        return;
      }

      // JAN・品番共に指定された場合
      if (janCodeIdent != null && suppCodeIdent != null) {
        // JANコード・品番コードそれぞれについて一意なら、
        // それらが一致すればそれに決まるし違うなら決まらない。

        // JANコード・品番コードそれぞれについて指定されている場合、
        // それに該当する商品リストはそれぞれ単一でなければならない
        if (janCodeIdent.getStatus() == CodeStatus.MULTIPLE || suppCodeIdent.getStatus() == CodeStatus.MULTIPLE) return;

        Long uniJan = janCodeIdent.getSingleGoodsId();
        Long uniSupp = suppCodeIdent.getSingleGoodsId();

        // JANと品番とそれぞれが一意な場合、
        if (uniJan != null && uniSupp != null) {
          // それが同じ商品を指すなら確定
          if (uniJan.equals(uniSupp))
            uniqueGoodsId = uniJan;
          else
            conflicting = true;
        } else if (uniJan != null) {
          // どちらか一つだけそれぞれが指す商品が一意なら、それに確定する
          uniqueGoodsId = uniJan;
        } else if (uniSupp != null) {
          uniqueGoodsId = uniSupp;
        }
        if (LOG.isTraceEnabled()) LOG.trace("JanCodeIdent and SuppCodeIdent " + uniqueGoodsId);
        return;
      }

      // 以下は、JANまたは品番のみが指定されている場合、それに従う
      if (janCodeIdent != null) {
        // Null unless the JAN matched exactly one goods.
        uniqueGoodsId = janCodeIdent.getSingleGoodsId();
        if (LOG.isTraceEnabled()) LOG.trace("janCodeIdent only " + uniqueGoodsId);
        return;
      }
      if (suppCodeIdent != null) {
        uniqueGoodsId = suppCodeIdent.getSingleGoodsId();
        if (LOG.isTraceEnabled()) LOG.trace("suppCodeIdent only " + uniqueGoodsId);
        return;
      }
      if (LOG.isTraceEnabled()) LOG.trace("end " + uniqueGoodsId);
    }

    /**
     * 以下のいずれかのケースで決定する可能性があるとしている
     * <li>商品コードが単一商品を指す場合はそれで決まる。そうでない場合にはJAN＋品番コードで決まる。
     * <li>JAN＋品番コードで決まる
     */
    public Long getUniqueGoodsId() {

      // The first call freezes the result, so any ident set after this point is never considered.
      ensureStatus();

      // 決定している・していないにかかわらず、登録目標となるべきゼロ台帳の商品情報がある場合、それをここで返す。

      return uniqueGoodsId;
    }

    /**
     * Returns NODATA both when no goods-code ident was set and when one was set with a null code.
     */
    public CodeStatus getGoodsCodeStatus() {
      if (goodsCodeIdent == null) return CodeStatus.NODATA;
      return goodsCodeIdent.getStatus();
    }

    public CodeStatus getJanCodeStatus() {
      if (janCodeIdent == null) return CodeStatus.NODATA;
      return janCodeIdent.getStatus();
    }

    public CodeStatus getSuppCodeStatus() {
      if (suppCodeIdent == null) return CodeStatus.NODATA;
      return suppCodeIdent.getStatus();
    }

    /**
     * Collects describe() lines in goods, JAN, supplier order, skipping unset idents and null
     * results; returns an empty list when nothing applies.
     */
    public List<String> getMessages() {
      List<String> list = new ArrayList<>();
      if (goodsCodeIdent != null) {
        String s = goodsCodeIdent.describe();
        if (s != null) list.add(s);
      }
      if (janCodeIdent != null) {
        String s = janCodeIdent.describe();
        if (s != null) list.add(s);
      }
      if (suppCodeIdent != null) {
        String s = suppCodeIdent.describe();
        if (s != null) list.add(s);
      }
      return list;
    }

    /**
     * Same order and null skipping as getMessages, but with the usage checks; an empty list means
     * no code is blocked.
     */
    public final List<String> getUsageMessages(ForcedCodeContext gc) {
      List<String> list = new ArrayList<>();
      if (goodsCodeIdent != null) {
        String s = goodsCodeIdent.getUsageMessage(gc);
        if (s != null) list.add(s);
      }
      if (janCodeIdent != null) {
        String s = janCodeIdent.getUsageMessage(gc);
        if (s != null) list.add(s);
      }
      if (suppCodeIdent != null) {
        String s = suppCodeIdent.getUsageMessage(gc);
        if (s != null) list.add(s);
      }
      return list;
    }

    /**
     * An empty result means every ident that was set passes its registration check.
     */
    public List<String> getRegistrationMessages(WriteContext gc) {
      List<String> list = new ArrayList<>();
      if (goodsCodeIdent != null) {

        String s = goodsCodeIdent.getRegistrationMessage(gc);
        if (s != null) list.add(s);
      }
      if (janCodeIdent != null) {
        String s = janCodeIdent.getRegistrationMessage(gc);
        if (s != null) list.add(s);
      }
      if (suppCodeIdent != null) {
        String s = suppCodeIdent.getRegistrationMessage(gc);
        if (s != null) list.add(s);
      }
      return list;
    }

  }
}
