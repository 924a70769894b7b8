/*
 * Holds the in-store JAN configuration: numeric prefixes that reserve 13-digit JAN ranges for
 * goods, customers, receipts, lending and non-PLU goods, the digit count of the non-PLU price
 * part, and ten letters for disguising prices. Each setting is a plain field reached through a
 * lazily created transient accessor, so after deserialization the accessors are rebuilt from
 * whatever the fields hold. Head accessors validate a prefix, build a JAN by padding a code to 12
 * digits after the prefix and appending a check digit, and parse such a JAN back. getError
 * validates all settings together, and load reads the stored instance through a session.
 */
package com.cm55.gs.db.config;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;
import com.cm55.util.JanCode;
import com.cm55.util.Pair;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;

/**
 * 店内JAN。
 */
@Persistent
public class InstoreJan implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(InstoreJan.class);
  
  /**
   * JANコードの全長
   */
  public static final int JAN_LENGTH = 13;
  
  /**
   * チェックコードを除くJANコード長
   */
  public static final int JAN_BODY_LENGTH = JAN_LENGTH-1;
  
  /**
   * コード開始部の最小長
   */
  public static final int MIN_HEAD_LENGTH = 2;
  
  /**
   * コード開始部の最大長
   */
  public static final int MAX_HEAD_LENGTH = 5;
  
  /**
   * 商品ヘッド
   */
  protected String goodsHead = "";

  /**
   * 顧客ヘッド
   */
  protected String customerHead = "";

  /**
   * 価格文字列
   */
  protected String priceLetters;

  /**
   * お客さんの情報を表示するとき
   */
  
  protected boolean showCustomerInfo;
  
  /**
   * レシートヘッド
   */
  protected String receiptHead;

  /**
   * 貸出ヘッド
   */
  protected String lendingHead;
  
  /**
   * 非PLU商品開始部
   */
  protected String nonpluGoodsHead;

  /**
   * NONPLUJAN・価格部最小桁数
   */
  public static final int MIN_NONPLU_PRICE_DIGITS = 2;
  
  /**
   * NONPLUJAN・価格部デフォルト桁数
   */
  public static final int DEFAULT_NONPLU_PRICE_DIGITS = 4;
  
  /**
   * NONPLUJAN・価格部最大桁数
   */
  public static final int MAX_NONPLU_PRICE_DIGITS = 8;
  
  /**
   * NONPLU・価格部の桁数
   */
  protected int nonpluGoodsPriceNumber = DEFAULT_NONPLU_PRICE_DIGITS;

  /**
   * 商品ヘッド
   */
  private transient HeadField goodsHeadAccessor;
  
  /**
   * 顧客ヘッド
   */
  private transient HeadField customerHeadAccessor;
  
  /**
   * レシートヘッド
   */
  private transient HeadField receiptHeadAccessor;

  /**
   * 貸出ヘッド
   */
  private transient HeadField lendingHeadAccessor;

  /**
   * NONPLUヘッド
   */
  private transient NonpluHead nonpluHeadAccessor;
    
  /**
   * 店内価格文字
   */
  private transient PriceLetters priceLettersAccessor;
  
  /**
   * The getError methods return these messages unchanged, so callers can display them or compare
   * against these constants.
   */
  public static final String MSG_HEAD_NOT_NUMERIC = "インストアコード開始は数字のみです。";
  public static final String MSG_HEAD_TOO_SHORT = "インストアコード開始桁数が小さすぎます。最小2桁です。";
  public static final String MSG_HEAD_TOO_LONG = "インストアコード開始桁数が大きすぎます。最大5桁です。";
  public static final String MSG_HEAD_OVERLAP = "インストアコード領域が重なっています。";
  public static final String MSG_PRICE_LETTERS_INVALID = "価格文字列は１０個の異なる文字を指定してください。";
  public static final String MSG_NONPLU_PRICE_LENGTH = "NONPLU価格桁数が不適切です";

  /**
   * 商品ヘッドアクセッサ
   */
  public HeadField getGoodsHeadAccessor() {
    // The accessor is built on first use and cached. The field is transient, so after
    // deserialization a fresh HeadField re-reads goodsHead from this object.
    if (goodsHeadAccessor == null) goodsHeadAccessor = new HeadField("goodsHead");
    return goodsHeadAccessor;
  }

  /**
   * 顧客ヘッドアクセッサ
   */
  public HeadField getCustomerHeadAccessor() {
    if (customerHeadAccessor == null) customerHeadAccessor = new HeadField("customerHead");
    return customerHeadAccessor;
  }
  
  /**
   * レシートヘッドアクセッサ
   */
  public HeadField getReceiptHeadAccessor() {
    if (receiptHeadAccessor == null) receiptHeadAccessor = new HeadField("receiptHead");
    return receiptHeadAccessor;
  }

  /**
   * 貸出ヘッドアクセッサ
   */
  public HeadField getLendingHeadAccessor() {
    if (lendingHeadAccessor == null) lendingHeadAccessor = new HeadField("lendingHead");
    return lendingHeadAccessor;
  }

  /**
   * Unlike HeadField, NonpluHead keeps no copy of the head and reads and writes nonpluGoodsHead
   * directly.
   */
  public NonpluHead getNonpluHeadAccessor() {
    if (nonpluHeadAccessor == null) nonpluHeadAccessor = new NonpluHead();
    return nonpluHeadAccessor;
  }
  
  /**
   * 価格文字列アクセッサ
   */
  public PriceLetters getPriceLettersAccessor() {
    if (priceLettersAccessor == null) priceLettersAccessor = new PriceLetters();
    return priceLettersAccessor;
  }
  
  public boolean isShowCustomerInfo() {
    return showCustomerInfo;
  }
  public void setShowCustomerInfo(boolean value) {
    this.showCustomerInfo = value;
  }
  /**
   * 全体のチェックを行う
   */
  public String getError() {
    
    /*
     * 各々の領域設定がきちんとしているか
     */
    HeadBase[] heads = new HeadBase[] {getGoodsHeadAccessor(), getCustomerHeadAccessor(), getReceiptHeadAccessor(), getLendingHeadAccessor(), getNonpluHeadAccessor()};
    // Each head's own check runs first and the first error found is returned. An overlap is
    // therefore reported only when every head is well-formed on its own.
    for (int i=0; i<heads.length; i++) {
      String error = heads[i].getError();
      if (error != null) return error;
    }
    
    // 各々の領域設定に重なりがないか
    for (int i=0; i<heads.length; i++) {
      // Empty heads are skipped as prefixes. They never collide as targets either, because a
      // non-empty head is never a prefix of an empty string.
      String iHead = heads[i].getHead();
      if (iHead.length() == 0) continue;
      for (int j=0; j<heads.length; j++) {
        if (i == j) continue;
        String jHead = heads[j].getHead();
        // A head that begins with another head overlaps it, for example goods "20" and customer
        // "201". Two equal heads are caught in both directions.
        if (jHead.startsWith(iHead)) return MSG_HEAD_OVERLAP;
      }
    }
    
    // 価格文字列のチェック
    String error = getPriceLettersAccessor().getLettersError();
    // Price letters are checked last, and only when all heads have passed.
    if (error != null) return error;
    
    return null;
  }
  
  public abstract class HeadBase {
    
    /**
     * 格納された開始部
     */
    abstract public String getHead();
    
    abstract public void setHead(String head);
    
    /**
     * An empty head means the range is unused and is accepted. Otherwise it must parse as a long
     * and be 2 to 5 characters long, so "2" is too short and "123456" too long.
     */
    public String getError() { 
      
      String head = getHead();
      
      // 無ければチェックなし。無いのは正しいとする。
      if (head.length() == 0) return null;
      
      // 開始数値か
      try {
        Long.parseLong(head);
      } catch (Exception ex) {
        return MSG_HEAD_NOT_NUMERIC;
      }
      
      // 長さ・下限
      if (head.length() < MIN_HEAD_LENGTH) return MSG_HEAD_TOO_SHORT;
      
      // 長さ・上限
      if (head.length() > MAX_HEAD_LENGTH) return MSG_HEAD_TOO_LONG;
      
      return null;
    }

    /**
     * 格納されたヘッドが正しいか
     * @return 正しい場合にtrue
     */
    public boolean isValid() {
      // Stricter than getError: an empty head is not valid here, so formatting and parsing refuse
      // an unused range.
      String head = getHead();
      
      // 無ければfalse.
      if (head.length() == 0) return false;
      
      // エラーがあれば、false
      if (getError() != null) return false;
      
      return true;
    }
  }
  
  /**
   * 開始部のフィールドアクセッサ
   */
  public class HeadField extends HeadBase {
       
    // 対象フィールド
    protected Field headField;
    
    // ヘッド
    protected String head;
    
    /**
     * Reads the named String field of the enclosing InstoreJan by reflection and caches its value,
     * storing null as an empty string. A missing field name surfaces as InternalError.
     */
    private HeadField(String fieldName) {
      try {
        headField = InstoreJan.class.getDeclaredField(fieldName);
        head = (String)headField.get(InstoreJan.this);
      } catch (Exception ex) { ex.printStackTrace(); throw new InternalError();}
      if (head == null) head = "";
    }    
    
    /**
     * 格納された開始部
     */
    @Override
    public String getHead() {
      return head;
    }
    
    /**
     * 内部変数のヘッド設定
     * @param head ヘッド
     */
    @Override
    public void setHead(String head) {
      try {
        // Writes the cache and the real field together, so getHead and the stored field stay equal
        // as long as changes go through this method.
        headField.set(InstoreJan.this, this.head = head);
      } catch (Exception ex) { throw new InternalError(); }
    }
    
    /**
     * 明示的なコードから、チェックデジットも含めて１３桁のJANを作成する
     * @param code コード。桁はコードない容による
     * @return チェックデジット付きJANコード
     */
    @Deprecated
    public String formatJan(int code) {
      // Returns the INVALID_JAN marker rather than null for an unusable head; formatJanOrNull
      // converts that marker to null.
      if (!isValid()) return INVALID_JAN;
      try {
        
        Formatter f = new Formatter();
        // The code is zero-padded to fill the 12-digit body after the head. For example, head "20"
        // gives width 10, and code 123 becomes "200000000123" before the check digit is appended.
        int rest = JAN_BODY_LENGTH - head.length();
        f.format(head+"%0"+rest+"d", code);
        String body = f.toString();
        String result = body + JanCode.computeCheckDigit(body);
        // A code with more digits than the remaining width makes the body longer, so this length
        // test rejects it. Any exception is also swallowed and ends in INVALID_JAN.
        if (result.length() == JAN_LENGTH) return result;
      } catch (Exception ex) {
      }
      return INVALID_JAN;
    }
    
    public String formatJanOrNull(int code) {
      String jan = formatJan(code);
      if (jan.equals(INVALID_JAN)) return null;
      return jan;
    }

    /**
     * ＪＡＮ全体からコードを取得する。ＪＡＮが適用外のときにはnullが返る。
     */
    public Integer parseCode(String jan) {
      
      if (!isValid()) return null;
      
      int headLen = head.length();
      // Needs room for at least the head, one code digit and the check digit.
      if (jan.length() < headLen+1+1) return null;
      
      // Everything between the head and the final check digit is taken as the code. A value beyond
      // int range makes parseInt throw, which gives null.
      String codeString = jan.substring(headLen, jan.length()-1);
      int code;
      try {
        code = Integer.parseInt(codeString);
      } catch (Exception ex) {
        return null;
      }
      
      // Rebuilding the JAN from the parsed code and comparing whole strings checks head, length,
      // padding and check digit at once. A JAN from another range therefore yields null.
      if (!formatJan(code).equals(jan)) return null;
      
      return code;
    }
  }
  
  /**
   * NONPLU商品の開始部と価格部桁数
   */
  public class NonpluHead extends HeadBase {

    public NonpluHead() {
      // Turns a null head into an empty string so getHead never hands null to the overlap check.
      if (nonpluGoodsHead == null) nonpluGoodsHead = "";
    }
    
    @Override
    public String getHead() {
      return nonpluGoodsHead;
    }

    @Override
    public void setHead(String head) {
      nonpluGoodsHead = head;
    }

    /**
     * 価格部桁数を返す
     */
    public int getPriceNumber() {
      return nonpluGoodsPriceNumber;
    }

    /**
     * 価格桁数を設定する。
     */
    public void setPriceNumber(int length) {
      nonpluGoodsPriceNumber = length;
    }
    
    @Override
    public String getError() {
      
      // 先に親のエラーを
      String error = super.getError();
      // Head rules come first; after them the price digit count must lie between 2 and 8.
      if (error != null) return error;
      
      // 価格部桁数が適切か
      if ((MIN_NONPLU_PRICE_DIGITS <= getPriceNumber()) && (MAX_NONPLU_PRICE_DIGITS >= getPriceNumber()) && (getCodeLength() > 0)) {
      } else return MSG_NONPLU_PRICE_LENGTH;
      
      return null;
    }
    
    /**
     * コード部桁数を返す
     */
    public int getCodeLength() {
      // With head "21" and 4 price digits, 12 - 2 - 4 leaves a 6-digit code part.
      return JAN_BODY_LENGTH - nonpluGoodsHead.length() - nonpluGoodsPriceNumber;
    }
    
    /**
     * 最大コードを返す
     */
    public int getMaxCode() {
      // Computes 10 to the power of the code length, minus one, so 6 code digits give 999999.
      // getMaxPrice does the same with the price digit count, where 4 digits give 9999.
      int result = 1;
      for (int i=getCodeLength(); i>0; i--) result *= 10;
      return result - 1;
    }
    
    /**
     * 最大価格を返す
     */
    public int getMaxPrice() {
      int result = 1;
      for (int i=getPriceNumber(); i>0; i--) result *= 10;
      return result-1;
    }
    
    /**
     * コードと金額からJANを作成する
     * @param code コード
     * @param price 金額
     * @return JANコード。ただしヘッドが不正の場合やコード・金額が長さに収まりきらない場合にはnull。
     */
    public String codePriceToJan(int code, int price) {
      
      if (LOG.isTraceEnabled()) LOG.trace("NonplusGoodsHead.codePriceToJan "+code+", "+price);
      
      // Only the lengths of the decimal strings are checked; a code or price too long for its part
      // gives null.
      if (!isValid()) return null;
      
      String cString = code + "";
      String pString = price + "";
      
      int codeLength = getCodeLength();
      if (cString.length() > codeLength) return null;
      if (pString.length() > nonpluGoodsPriceNumber) return null;
      
      if (LOG.isTraceEnabled())LOG.trace(cString+", "+codeLength+", "+pString+", "+nonpluGoodsPriceNumber);
      // Each part is left-padded with zeros to its fixed width. Head "21", code 123 and price 980,
      // with widths 6 and 4, give "210001230980", and then the check digit follows.
      String result = nonpluGoodsHead + StringUtil.repeat('0', codeLength-cString.length())+cString
          + StringUtil.repeat('0', nonpluGoodsPriceNumber-pString.length())
          +pString;
      return result + JanCode.computeCheckDigit(result);
    }
    
    /**
     * JANコードからコードを取得する。
     * @param jan JANコード
     * @return コード。ただしJAN文字列形式不適切やヘッドが一致しない場合などないはJAN文字列中のコード部分が数値ではないときにはnull。
     */
    public Integer parseCode(String jan) {
      // A non-numeric code part makes parseInt throw, and that is turned into null.
      Pair<String, String> content = splitJan(jan);
      if (content == null) return null;
      try {
        return Integer.parseInt(content.first);
      } catch (RuntimeException ex) {
        return null;
      }
    }
    
    /**
     * JANコードから値段を取得する。
     * @param jan JANコード
     * @return 値段。ただしJAN文字列形式不適切やヘッドが一致しない場合などないはJAN文字列中の価格部分が数値ではないときにはnull。
     */
    public Integer parsePrice(String jan) {
      Pair<String, String> content = splitJan(jan);
      if (content == null) return null;
      try {
        return Integer.parseInt(content.second);
      } catch (Exception ex) {
        return null;
      }
    }
    
    /**
     * JANをコード文字列と価格文字列に分割する
     */
    private Pair<String, String> splitJan(String jan) {

      // Accepts only a full 13-character JAN that begins with the non-PLU head.
      if (!isValid()) return null;
      
      // JAN全体の長さ
      if (jan.length() != JAN_LENGTH) return null;
      
      // JANがヘッドで始まっているか
      if (!jan.startsWith(nonpluGoodsHead)) return null;
      int headLen = nonpluGoodsHead.length();
      
      // チェックデジットをカットした中身を取り出す
      String content = jan.substring(headLen, JAN_BODY_LENGTH);
      // The characters after the head, up to but not including the last one, are split so that the
      // final nonpluGoodsPriceNumber of them form the price. The check digit is dropped without
      // being compared.
      Pair<String, String> result = new Pair<String, String>(
          content.substring(0, content.length()-nonpluGoodsPriceNumber),
          content.substring(content.length()-nonpluGoodsPriceNumber)
          );
      if (LOG.isTraceEnabled()) LOG.trace("getContent "+jan+", "+result);
      return result;
    }
    
  }
  
  /**
   * 価格を文字列で表す際の変換文字
   */
  public class PriceLetters {
    
    public boolean isValid() {
      
      
      // Needs exactly ten characters, one per decimal digit, all distinct so the mapping can be
      // read back. The set size equals the length only when nothing repeats.
      if (priceLetters == null || priceLetters.length() != 10) return false;
      
      // 個々の文字が異なるか
      char[] chars = priceLetters.toCharArray();
      Set<Character> set = new HashSet<Character>();
      for (char c: chars) set.add(c);
      if (chars.length != set.size()) return false;
      
      return true;
    }
    
    public void set(String letters) {
      priceLetters = letters;
    }
    
    public String get() {
      if (priceLetters == null) return "";
      return priceLetters;
    }
    
    /**
     * Returns an empty string when the letters are not usable.
     */
    public String mapPrice(GsPrice price) {
      
      if (!isValid()) return "";
      
      char[] psChars = price.toString().toCharArray();
      char[] plChars = priceLetters.toCharArray();
      StringBuilder result = new StringBuilder();
      for (char c: psChars) {
        if (Character.isDigit(c)) {
          // Digit d is replaced by the letter at index d. With letters "ABCDEFGHIJ", a price text
          // of "1,280" becomes "BCIA": commas are removed and any other character is kept.
          result.append(plChars[c-'0']);
        } else {
          if (c == ',') continue;
          result.append(c);
        }
      }
      return result.toString();
    }
    
    public String describeMapping() {
      if (LOG.isTraceEnabled()) LOG.trace("mapping");
      
      // Empty letters show nothing and invalid ones show a warning. Otherwise each letter is
      // listed with its digit, as "A=0 B=1 ..." with a trailing space.
      if (priceLetters == null || priceLetters.length() == 0) return "";
      if (!isValid()) return "※無効：１０個の異なる文字が必要です";
      char[] chars = priceLetters.toCharArray();
      StringBuilder s = new StringBuilder();
      for (int i=0;i<10;i++) {
        s.append(chars[i]+"="+i+" ");
      }
      return s.toString();
    }
    
    public String getLettersError() {      
      // Letters are optional: null or empty text gives no error, but any non-empty text must pass
      // isValid.
      if (priceLetters == null || priceLetters.length() == 0) return null;
      if (!isValid()) return MSG_PRICE_LETTERS_INVALID;
      return null;
    }
    
  }
  
  /**
   * ロードする
   */
  public static InstoreJan load(Session session) {
    // Obtains the stored instance through DbUtil for the given session.
    return DbUtil.getInstance(session, InstoreJan.class, true);
  }
  
  /**
   * Thirteen dashes, the same length as a real JAN, used by formatJan as its failure marker.
   * Callers detect it with equals.
   */
  public static final String INVALID_JAN = "-------------";
}
