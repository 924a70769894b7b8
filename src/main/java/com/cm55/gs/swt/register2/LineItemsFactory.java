/*
 * Turns a multi-line string into an item list with one spacer item per line, for display as static
 * text.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.SpacerItem;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class LineItemsFactory {

  public static Item createItems(String lines) {
    ArrayList<Item> items = new ArrayList<Item>();
    // `StringTokenizer` merges runs of newlines, so empty lines are dropped: "a\n\nb" yields two
    // items, not three.
    StringTokenizer tokenizer = new StringTokenizer( lines, "\n");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      items.add(new SpacerItem(null,token));
    }
    return new ItemList(items.toArray(new Item[0]));
  }
  
}
