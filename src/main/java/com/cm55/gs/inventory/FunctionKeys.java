/*
 * Constants for function handling: four odd index values 1, 3, 5 and 7, and short aliases for
 * PhlKey keys, so that implementing classes can use them unqualified. Each alias is the same
 * PhlKey value it names.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.PhlDefs.PhlKey;

/**
 * 機能。
 * 
 */
public interface FunctionKeys {

  public static final int FUNC_INDEX_1 = 1;

  public static final int FUNC_INDEX_3 = 3;

  public static final int FUNC_INDEX_5 = 5;

  public static final int FUNC_INDEX_7 = 7;

  public static final PhlKey KEY_Q1 = PhlKey.Q1;
  
  public static final PhlKey KEY_Q2 = PhlKey.Q2;

  public static final PhlKey KEY_F5 = PhlKey.F5;

  public static final PhlKey KEY_F6 = PhlKey.F6;

  public static final PhlKey KEY_F7 = PhlKey.F7;

  public static final PhlKey KEY_F8 = PhlKey.F8;
  
  public static final PhlKey KEY_CLR = PhlKey.CLR;
}
