/*
 * Named text spec carrying a nested array of child specs.
 */
package com.cm55.grid;

public class CascadeItem extends NamedTextSpec {

  public NamedTextSpec[] cascadeItems;
  
  public CascadeItem(String varname, String text, NamedTextSpec[] cascadeItems) {
    super(varname, text, null);
    this.cascadeItems = cascadeItems;
  }

}
