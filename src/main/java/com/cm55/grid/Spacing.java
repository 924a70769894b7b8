/*
 * Holds a horizontal and vertical gap. NONE and DEFAULT are shared instances with public mutable
 * fields, so changing them affects everyone who uses them.
 */
package com.cm55.grid;

public class Spacing {

  public int hSpacing;
  public int vSpacing;

  public Spacing(int hSpacing, int vSpacing) {
    this.hSpacing = hSpacing;
    this.vSpacing = vSpacing;
  }

  public final static Spacing NONE = new Spacing(0, 0);

  public final static Spacing DEFAULT = new Spacing(5, 5);
}
