/*
 * Holds an empty persistent serializable Preference class, with only a serial version number.
 */
package com.cm55.gs.swt.imp;

import com.cm55.util.Persistent;

import java.io.Serializable;

public class ImportSettings {

  @Persistent
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
  }
}
