/*
 * A goods' JAN code as a value, made from the code string the goods record stores.
 */
package com.cm55.gs.db.value;

import java.io.Serializable;

/**
 * JANコード値
 */
public class JanCode implements Serializable {

  private static final long serialVersionUID = 1L;

  protected final String code;

  public JanCode(String code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return code;
  }
}
