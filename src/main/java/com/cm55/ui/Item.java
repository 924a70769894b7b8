/*
 * A UI node that knows its parent and its enclosing shell, and can dispatch events.
 */
package com.cm55.ui;

import com.cm55.util.EventDispatcher;

public interface Item extends EventDispatcher {

  Item getParent();

  Shell2 getShell();

}
