/*
 * Turns a postal code typed by the user into address text. It keeps only the digits, fetches the
 * stored addresses for that code, lets the user pick one when there are several, and splits the
 * chosen entry into an array of at least two elements.
 */
package com.cm55.gs.swt.zipcode;

import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.zip.ZipCodeList;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.StringUtil;
import com.cm55.util.furigana.HankakuConverter;

import org.eclipse.swt.widgets.Control;

public class ZipCodeLookup {

  private static final Logger logger = LoggerFactory.getLogger(ZipCodeLookup.class);

  public static String[] lookupAddress(Control control, Session session, String zipCode) throws LookupException {

    // 数字のみにする
    StringBuilder buf = new StringBuilder();
    // Character.isDigit also accepts non-ASCII digits such as full-width ones, so the kept text
    // goes through HankakuConverter before its length is checked.
    for (char c : zipCode.toCharArray()) {
      if (Character.isDigit(c)) {
        buf.append(c);
      }
    }
    zipCode = HankakuConverter.convert(buf.toString());

    // A wrong length and a cancelled choice both return null after the dialog; only a failed or
    // empty lookup throws.
    if (zipCode.length() != 7) {
      MessageDialogs.showWarning(control, "郵便番号の桁数が違います");
      return null;
    }

    String theAddress;
    {

      // 対応する住所を引いてくる
      WaitCursor cursor = new WaitCursor(control.getShell());
      String[] addressArray;
      try {
        addressArray = ZipCodeList.lookupAddresses(session, Integer.parseInt(zipCode));
        if (addressArray == null) {
          throw new LookupException("見つかりません");
        }
      } catch (Exception ex) {
        // The not-found exception thrown above is also caught here and rewrapped with the same
        // message.
        throw new LookupException(ex.getMessage());
      } finally {
        cursor.dispose();
      }

      theAddress = addressArray[0];

      // 住所が複数ある場合
      if (addressArray.length > 1) {
        int index = new StringChoiceDialog(control, "住所選択", addressArray).showAndGetIndex();
        if (index < 0)
          return null;
        theAddress = addressArray[index];
      }

      if (logger.isTraceEnabled()) {
        logger.trace("theAddress:" + theAddress);
      }
    }
    // For example, "A/B/C|D" yields {"ABC", "D"}, and an entry without '|' such as "A/B" is padded
    // to {"AB", ""}, so callers can always read index 1.
    String [] result = theAddress.split("\\|");
    if (logger.isTraceEnabled()) {
      for (String r: result) logger.trace(" " + r);
    }
    result[0] = StringUtil.removeChar(result[0], '/');

    if (result.length == 1) {
      String [] newArray = new String[2];
      System.arraycopy(result, 0, newArray, 0, 1);
      newArray[1] = "";
      result = newArray;
    }
    return result;
  }

  public static class LookupException extends Exception {

    private LookupException(String message) {
      super(message);
    }

  }

}
