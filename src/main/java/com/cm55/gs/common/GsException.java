/*
 * Unchecked exception for errors the program itself detects, such as a bad value in a setting.
 */
package com.cm55.gs.common;

public class GsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public GsException(String message) {
    super(message);
  }
}
