/*
 * A top-level window that adds show to the common window operations.
 */
package com.cm55.ui;

public interface Dialog extends Shell2<Dialog> {

  Dialog show();

}
