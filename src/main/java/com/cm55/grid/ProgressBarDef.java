/*
 * Progress bar definition running from 0 to max (100 unless given).
 */
package com.cm55.grid;

public class ProgressBarDef extends NamedItem {
  public int max;

  public ProgressBarDef(String varName, int max) {
    super(varName);
    this.max = max;
  }

  public ProgressBarDef(String varName) {
    this(varName, 100);
  }
}
