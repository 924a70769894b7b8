/*
 * The database service of this process. It is running where the process itself holds the database
 * and does the server's work (recounts, stocktake realization): the server, and the standalone
 * program, which is its own server.
 */
package com.cm55.gs.core;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.config.AppContext.AppMode;

public enum GS_SERVER {
  INSTANCE;

  public boolean isRunning() {
    return AppContext.mode == AppMode.SERVER || AppContext.mode == AppMode.STANDALONE;
  }
}
