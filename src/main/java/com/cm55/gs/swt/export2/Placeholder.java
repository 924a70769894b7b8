/*
 * Declares an empty public class with no fields or methods.
 */
package com.cm55.gs.swt.export2;

public class Placeholder {
}
