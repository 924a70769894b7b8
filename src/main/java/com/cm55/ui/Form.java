/*
 * A two-column flow: the items are taken in pairs, label then field.
 */
package com.cm55.ui;

public interface Form extends Flow {
}
