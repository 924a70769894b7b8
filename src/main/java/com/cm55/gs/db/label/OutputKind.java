/*
 * Lists the label output formats, each with a lowercase name used in design headers. fromName
 * finds a kind by that name through a map built once, and NAMES holds the names in declaration
 * order.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Converter;

import java.util.HashMap;
import java.util.Map;

/**
 * ラベル出力種別
 */
public enum OutputKind {

  GENERAL("general"), //
  SBPL("sbpl"), //
  ESCPOS("escpos");

  public final String desc;

  private OutputKind(String desc) {
    this.desc = desc;
  }

  /** 名前マップ */
  private static final Map<String, OutputKind> map = new HashMap<String, OutputKind>();

  // 名前でマッピング
  static {
    for (OutputKind kind : values()) map.put(kind.desc, kind);
  }

  /** 出力種別名表示配列 */
  public static String[] NAMES = new Converter<OutputKind, String>(String.class) {
    public String convert(OutputKind s) {
      return s.desc;
    }
  }.toTypedArray(OutputKind.values());

  /** 名前から出力種別を割り出し */
  public static OutputKind fromName(String name) {
    // Returns null for an unknown name.
    return map.get(name);
  }
}
