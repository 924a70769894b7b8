/*
 * Tracks which data-access permissions are granted, as a static registry keyed by ticket objects.
 * Callers register a permission set under a ticket and remove it later. hasPermission answers
 * against the union of all registered sets, which is cached until the next add or remove.
 */
package com.cm55.gs.db.permission;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * データ参照・操作権限種別.
 * <p>
 * 本クラスは、個々のデータについて参照権限、編集権限を設定するためのクラスである。
 *
 * <pre>
 * クラスはenumとなっている。この場合、一つのenum定数＝一つの権限に対応する。
 * 参照・編集権限がある系列のデータ項目はひとまとめとして一つのenum定数にまとめること。
 * たとえば原価関係のデータ項目はすべてCOSTに対応するものとする。
 * </pre>
 *
 */

public enum AccessControl {

  /** 個人情報 */
  PERSON_INFO("個人情報"),

  /** 原価（仕入価格、運賃） */
  COST("原価（仕入価格、運賃）"),

  /** 粗利及び粗利率 */
  GROSS_PROFIT("粗利及び粗利率");

  private static final Logger logger = LoggerFactory.getLogger(AccessControl.class);

  /**
   * マスクされた文字列
   */
  public final static String MASK = "◆◆◆";

  public String desc;

  AccessControl(String desc) {
    this.desc = desc;
  }

  /**
   * Shared across the whole process; each ticket owns one set, and with no tickets every check
   * returns false.
   */
  private static Map<Object, EnumSet<AccessControl>> ticketPermissions = new HashMap<Object, EnumSet<AccessControl>>();

  // 全チケットの権限の和集合。変更時にクリアされる
  private static EnumSet<AccessControl> cachedUnion = null;

  public static void addPermissions(Object ticket, EnumSet<AccessControl> permissions) {
    if (logger.isTraceEnabled()) logger.trace("addPermissions " + ticket + "," + permissions);
    assert !ticketPermissions.containsKey(ticket);
    ticketPermissions.put(ticket, permissions);
    cachedUnion = null;
  }

  public static void removePermissions(Object ticket) {
    if (logger.isTraceEnabled()) logger.trace("removePermissions " + ticket);
    assert ticket != null && ticketPermissions.containsKey(ticket);
    ticketPermissions.remove(ticket);
    cachedUnion = null;
  }

  public static boolean hasPermission(AccessControl ap) {
    // Recomputed lazily: tickets holding {COST} and {PERSON_INFO} give a union of both, so
    // GROSS_PROFIT is denied until some ticket adds it.
    if (cachedUnion == null) {
      cachedUnion = EnumSet.noneOf(AccessControl.class);
      for (EnumSet<AccessControl>s: ticketPermissions.values()) cachedUnion.addAll(s);
    }
    return (cachedUnion.contains(ap));
  }
}
