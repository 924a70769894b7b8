/*
 * Thrown when a print layout definition holds a value that can't be used.
 */
package com.cm55.gs.print;

import com.cm55.gs.common.GsException;

public class SettingException extends GsException {

  private static final long serialVersionUID = 1L;

  public SettingException(String message) {
    super(message);
  }
}
