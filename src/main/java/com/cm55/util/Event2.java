/*
 * Runs the delivery work that EventBus.dispatch hands it, for example on another thread.
 */
package com.cm55.util;

public interface Event2 {

  /** イベントの配信動作を実行する */
  void handle(Runnable runnable);
}
