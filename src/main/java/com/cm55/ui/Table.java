/*
 * A table or drawing view that fills the space it is given.
 */
package com.cm55.ui;

public interface Table extends Control2 {
}
