/*
 * A listener that EventDispatcher.addListener(Listener) registers for every event. The implementing
 * method carries EventHandler, as EventBus requires.
 */
package com.cm55.util;

public interface Listener {

  void processEvent(Object event);
}
