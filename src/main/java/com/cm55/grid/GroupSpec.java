/*
 * Describes a named group, pairing each name with an Item by index, plus a method name. One
 * constructor pairs arrays, one builds them from ItemDefinition pairs, and one gives a single Item
 * for all names.
 */
package com.cm55.grid;

/**
 * 名前ごとにアイテムを指定したグループの仕様。
 */
public class GroupSpec extends NamedItem {

  public final String[] names;
  public final Item[] items;
  public final String method;

  public GroupSpec(String varName, String[] names, String method, Item[] items) {
    super(varName);
    this.names = names;
    this.method = method;
    this.items = items;
    // Checked only when assertions are enabled.
    assert names.length == items.length;
  }

  public GroupSpec(String varName, String method, ItemDefinition... definition) {
    super(varName);
    names = new String[definition.length];
    items = new Item[definition.length];
    for (int i = 0; i < definition.length; i++) {
      // A null definition leaves null at that index in both arrays, so the indexes stay aligned.
      if (definition[i] == null) continue;
      names[i] = definition[i].name;
      items[i] = definition[i].item;
    }
    this.method = method;
  }

  public GroupSpec(String varName, String[] names, String method, Item item) {
    super(varName);
    this.names = names;
    this.method = method;
    // Here items has length 1 however many names there are.
    this.items = new Item[]{item};
  }

  public static class ItemDefinition {
    private final String name;
    private final Item item;
    public ItemDefinition(String name, Item item) {
      this.name = name;
      this.item = item;
    }
  }
}
