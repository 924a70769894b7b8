/*
 * Named item pairing a caption text with one child item and an optional margin. The shorter
 * constructors leave varname and margin null.
 */
package com.cm55.grid;

public class LabeledItem extends NamedItem {

  public String text;
  public Item item;
  public Margin margin;
 
  public LabeledItem(String text, Item item) {
    this(null, text, item, null);
  }
    
  public LabeledItem(String varname, String text, Item item) {
    this(varname, text, item, null);
  }
  
  public LabeledItem(String varname, String text, Item item, Margin margin) {
    super(varname);
    this.text = text;
    this.item = item;
    this.margin = margin;
  }
    


}
