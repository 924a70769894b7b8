/*
 * Declares an empty class with no fields or methods.
 */
package com.cm55.gs.bl.goodslist;

public class Placeholder {

}
