/*
 * Wraps one item and places it by the alignment codes of Placeable.
 */
package com.cm55.ui;

public interface Wrapper extends Placeable {
}
