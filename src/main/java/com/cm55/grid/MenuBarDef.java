/*
 * Menu bar definition: DialogBuilder.createMenu installs it on the shell.
 */
package com.cm55.grid;

public class MenuBarDef extends ItemGroup2 {
  public MenuBarDef(String name, NamedTextSpec[] items) {
    super(name, items);
  }
  public MenuBarDef(NamedTextSpec... items) {
    super(null, items);
  }
}
