/*
 * Mutable holder pairing a name with its yomi, both set at construction.
 */
package com.cm55.gs.swt.person;

public class NameYomi {
  public String name;
  public String yomi;
  public NameYomi(String name, String yomi) {
    this.name = name;
    this.yomi = yomi;
  }
  
}
