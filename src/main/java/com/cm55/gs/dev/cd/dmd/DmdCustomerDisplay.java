/*
 * Formats customer-display events as two 20-character rows and sends them to a DmdOutput as one
 * string. The first row describes the event: an item, a deletion, a discount or a cash deposit.
 * The second row usually shows the amount to pay, built by formatPayment. formatRow and formatLine
 * pad each row with spaces or cut it to fit, and return ERROR_TEXT when a row cannot be fitted.
 * Item names pass through convertName before display.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.cd.CustomerDisplay;
import com.cm55.gs.dev.cd.Goods;
import com.cm55.util.furigana.HalfwidthConverter;
import com.cm55.util.furigana.HankakuConverter;

public class DmdCustomerDisplay implements CustomerDisplay {

  //１行の最大文字数
  private static final int MAX_LINE_LENGTH = 20;

  /**
   * Exactly 20 spaces; padding is cut from this string, so a padding length above 20 or below zero
   * would throw.
   */
  private static final String SPACES = "                    ";

  /**
   * Used in place of a row whose parts cannot be fitted into 20 characters.
   */
  private static final String ERROR_TEXT = "***** ｵｰﾊﾞｰﾌﾛｰ *****";

  protected DmdOutput device;
  
  public DmdCustomerDisplay(DmdOutput device) {
    assert device != null;
    this.device = device;
  }
  
  public void close() {
    device.close();
  }
  
  //支払額
  public void onPayment(GsMoney payPrice) {
    StringBuilder sb = new StringBuilder();
    //消去
    sb.append("                    ");
    sb.append(formatPayment(payPrice));
    //出力
    device.output(sb.toString());
  }
  
  //商品登録
  public void onGoodsSold(GsMoney payPrice, Goods goods, GsQuantity quantity, GsPrice sellPrice) {
    StringBuilder sb = new StringBuilder();

    String str = " " + sellPrice.toString();
    // The quantity is shown only when its magnitude differs from one: a quantity of 3 puts " 3ｹ"
    // before the price, while 1 or -1 shows only the price.
    if (!quantity.abs().hasSameSignificant(GsQuantity.ONE)) str = " " + quantity + "ｹ" + str;

    sb.append(formatRow(convertName(goods.getYomi()), str));
    sb.append(formatPayment(payPrice));
    device.output(sb.toString());
  }
 
  //商品削除
  public void onItemDeleted(GsMoney payPrice, GsPrice deletePrice) {
    StringBuilder sb = new StringBuilder();
    // The deleted price is shown negated.
    sb.append(formatLine("ｻｸｼﾞｮ", deletePrice.negate()));
    sb.append(formatPayment(payPrice));
    device.output(sb.toString());
  }

  //無商品登録
  public void onFreeItem(GsMoney payPrice, String name, String yomi, GsPrice price) {
    StringBuilder sb = new StringBuilder();
    sb.append(formatLine(convertName(yomi), price));
    sb.append(formatPayment(payPrice));
    device.output(sb.toString());
  }

  //掛け率指定
  public void onDiscountRate(GsMoney payPrice, int discountRate, GsPrice discountPrice) {
    StringBuilder sb = new StringBuilder();
    String row;
    // A 0% rate shows a fixed label instead of an amount. Any other rate shows the rate with the
    // negated discount price.
    if (discountRate == 0) row = formatRow("ﾜﾘﾋﾞｷ", "ﾅｼ");
    else row = formatLine("ﾜﾘﾋﾞｷ " + (discountRate) + "%", discountPrice.negate());
    sb.append(row);
    sb.append(formatPayment(payPrice));
    device.output(sb.toString());
  }
  
  //値引き指定
  public void onDiscountPrice(GsMoney payPrice, GsPrice discountPrice) {
    StringBuilder sb = new StringBuilder();
    String row;
    // A zero discount shows a fixed label; any other discount is shown negated.
    if (discountPrice.isZero()) row = formatRow("ﾈﾋﾞｷ", "ﾅｼ");
    else row = formatLine("ﾈﾋﾞｷ", discountPrice.negate());
    sb.append(row);
    sb.append(formatPayment(payPrice));
    device.output(sb.toString());
  }

  //現金精算
  public void onCashTrade(GsMoney deposit, GsMoney change) {
    StringBuilder sb = new StringBuilder();
    // Both rows are amounts here, so no payment row is added. The money values are converted to
    // prices for formatLine.
    sb.append(formatLine("ｵｱｽﾞｶﾘ", deposit.toPrice()));
    sb.append(formatLine("ｵﾂﾘ", change.toPrice()));
    device.output(sb.toString());
  }
  
  //クリア
  public void clear() {
    StringBuilder sb = new StringBuilder();
    char[] cArray;
    cArray = new char[MAX_LINE_LENGTH*2];
    // 40 spaces, which blank both 20-character rows.
    for (int i = 0; i< MAX_LINE_LENGTH*2; i++) cArray[i] = ' ';
    sb.append(cArray);
    device.output(sb.toString());  
  }
  
  //各行の編集
  private String formatLine(String titleStr, GsPrice price) {
    int titleLen = titleStr.length();

    String priceStr = price.toString();
    int priceLen = priceStr.length();

    String ret;
    // When title and price together exceed 20 characters, the title is dropped and fitWidth
    // right-aligns or cuts the price alone. Otherwise the gap is filled with spaces: a 5-character
    // title and a 6-character price get 9 spaces.
    if ((titleLen + priceLen) > MAX_LINE_LENGTH) {
      //金額に幅を合わせる
      try {
        ret = fitWidth(priceStr);
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    } else {
      //スペースでパディング
      try {
        //タイトル + 適用スペース数 + 金額
        ret = titleStr + SPACES.substring(0, MAX_LINE_LENGTH - titleLen - priceLen) + priceStr;
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    }
    return ret;
  }

  //支払金額の編集
  private String formatPayment(GsMoney payPrice) {
    String priceRow;
    // A negative amount means change is owed. It is shown as a positive amount with a leading
    // backslash under the change label.
    if (payPrice.isNegative()) {
      priceRow = formatRow("ｵﾂﾘ", " \\" + payPrice.negate().toString());
    } else if (payPrice.isZero()) {
      priceRow = formatRow("ｵｼﾊﾗｲ", " ﾅｼ");
    } else {
      priceRow = formatRow("ｵｼﾊﾗｲ", " \\" + payPrice.toString());
    }
    return priceRow;
  }

  //２つの指定文字列から各行を編集する
  private String formatRow(String leftStr, String rightStr) {
    int leftLen = leftStr.length();
    int rightLen = rightStr.length();

    // When the two parts exceed 20 characters, the left part is cut to make room: a left part of
    // 18 and a right part of 6 keeps the first 14 characters of the left. A right part longer than
    // 20 gives a negative index, and ERROR_TEXT is returned.
    if ((leftLen + rightLen) > MAX_LINE_LENGTH) {
      //右側に幅を合わせる
      //左側を適切にトリムする。
      try {
        return leftStr.substring(0, MAX_LINE_LENGTH - rightLen) + rightStr;
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    } else {
      //スペースでパディング
      try {
        //左 + 適用スペース数 + 右
        return leftStr + SPACES.substring(0, (MAX_LINE_LENGTH - leftLen - rightLen)) + rightStr;
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    }
  }

  //文字列の幅をディスプレイに合わせて変更する
  private String fitWidth(String str) {
    int len = str.length();
    // A shorter string is right-aligned with spaces, and a longer one keeps its last 20
    // characters: a 23-character string loses its first 3.
    if (len < MAX_LINE_LENGTH) {
      //右寄せ(左スペース追加)
      str = SPACES.substring(0, MAX_LINE_LENGTH - len) + str;
    } else if (len > MAX_LINE_LENGTH) {
      //左側をトリム
      str = str.substring((len - MAX_LINE_LENGTH), (len - MAX_LINE_LENGTH) + MAX_LINE_LENGTH);
    }
    return str;
  }
  
  public String convertName(String name) {
    return HankakuConverter.convert(HalfwidthConverter.convert(name));
  }

}
