/*
 * Empty class with no members, holding no state or behavior.
 */
package com.cm55.gs.swt.goods;

public class GoodsMarker {
}
