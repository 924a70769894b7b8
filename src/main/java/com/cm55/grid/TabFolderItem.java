/*
 * Tab folder definition built from (tab name, item) panels; the same as GroupSpec, under the name
 * the screens use.
 */
package com.cm55.grid;

public class TabFolderItem extends GroupSpec {

  public TabFolderItem(String varName, String method, Panel... panels) {
    super(varName, method, panels);
  }

  /** タブ名とその中身 */
  public static class Panel extends GroupSpec.ItemDefinition {
    public Panel(String name, Item item) {
      super(name, item);
    }
  }
}
