/*
 * The kind of a register cash movement: money received into the drawer, money paid out of it, or a
 * setting of the drawer's balance. RegisterActivity stores the ordinal in rac_type, and the screens
 * show desc.
 */
package com.cm55.gs.db.register;

/**
 * レジ入出金タイプ
 */
public enum RegisterType {
  RECEIVED("入金"),
  DISBURSED("出金"),
  SETTING("設定");

  public final String desc;

  private RegisterType(String desc) {
    this.desc = desc;
  }

  @Override
  public String toString() {
    return desc;
  }
}
