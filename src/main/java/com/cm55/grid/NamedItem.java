/*
 * Item with a name and free data; withData stores data and returns this, unchecked-cast, for
 * chaining.
 */
package com.cm55.grid;

/**
 * 名前と任意のデータを持つ項目。
 */
public abstract class NamedItem extends Item {

  public String name;

  public Object data;

  protected NamedItem() {
  }
  public NamedItem(String name) {
    this.name = name;
  }

  public <T> T withData(Object data) {
    this.data = data;
    return (T)this;
  }
}
