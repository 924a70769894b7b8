/*
 * A tree view control.
 */
package com.cm55.ui;

public interface Tree extends Control2 {
}
