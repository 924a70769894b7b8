/*
 * Builds one CSV line from an array of values, writing numbers bare and quoting everything else.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.db.value.GsValue;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

public class CsvUtil {

  private static final Logger LOG = LoggerFactory.getLogger(CsvUtil.class);

  public static String join(Object [] objects) {
    StringBuilder buf = null;
    for (Object object: objects) {
      if (buf == null) buf = new StringBuilder(); else buf.append(",");
      String s = formatField(object);
      buf.append(s);
    }
    return buf == null ? "" : buf.toString();
  }

  /**
   * フィールドを整形して返す。
   */
  private static String formatField(Object object) {
    // null becomes an empty field, and GsValue instances are written through their unformatted
    // text.
    if (object == null) return "";

    if (object instanceof GsValue) {
      object = ((GsValue<?>)object).toUnformattedString();
    }

    String s = object.toString();
    try {
      // Any text Double.parseDouble accepts, such as 12, -3.5 or 1e3, is written unquoted.
      Double.parseDouble(s);              // 数値型に変換できるなら
      return s;                           // そのまま
    } catch (Exception ex) {
      // 数値型に変換できないなら、"で囲む。内部の"は二重にする
      char[] chars = object.toString().toCharArray();
      StringBuilder buf = new StringBuilder(chars.length);
      for (char c: chars) {
        buf.append(c);
        // Quotes are doubled inside the quoted field, so ab"c becomes "ab""c".
        if (c == '"') buf.append('"');
      }
      return new StringBuilder("\"").append(buf.toString()).append("\"").toString();
    }
  }

}
