/*
 * Handles each client log entry. It first forwards the entry to the server's admin interface when
 * AppContext.sendLogToServer is set and a remote is available. It then dispatches the entry on a
 * shared static EventBus.
 */
package com.cm55.gs.log;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.util.EventBus;

import org.apache.log4j.spi.LoggingEvent;

public class ClientLogEventAppender extends LogEventAppender {

  @Override
  protected void append(LoggingEvent log4jEvent, ClientLogEntry entry) {
    // リモートプログラムロガーにログ処理させる
    if (AppContext.sendLogToServer) {

      ServerAdmin remote = AppContext.rmiClient.getServerAdmin();
      if (remote != null) remote.clientLog(entry);
    }
    try {
      // Exceptions from bus listeners are swallowed, so a failing listener cannot break logging.
      tracer.dispatch(entry);
    } catch (Exception e) {
    }
  }
  
  private static EventBus tracer = new EventBus();
  
  public static void traceMethod(Object obj, String methodName) {
    tracer.addWeakListener(ClientLogEntry.class, obj, methodName);
  }
  
  public static void traceObject(Object obj) {
    tracer.removeListener(ClientLogEntry.class, obj);
  }

  
}
