/*
 * An item as the display needs it: only its reading text.
 */
package com.cm55.gs.dev.cd;

public interface Goods {

  String getYomi();
  
}
