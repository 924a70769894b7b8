/*
 * Unchecked error for an invalid report layout, so check methods and setters can throw it without
 * declaring it.
 */
package com.cm55.gs.report;

public class LayoutException extends RuntimeException {
  public LayoutException(String s) {
    super(s);
  }
}
