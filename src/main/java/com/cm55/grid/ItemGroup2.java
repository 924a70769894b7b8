/*
 * Named group holding an array of NamedTextSpec items.
 */
package com.cm55.grid;

/**
 * Item グループ定義
 *
 */
public abstract class ItemGroup2 {
  public String name;
  public NamedTextSpec[] items;


 public ItemGroup2(String name,  NamedTextSpec[] items) {
   this.name = name;
   this.items = items;
 }

}
