/*
 * log4j appender base that turns each logging event into a ClientLogEntry (time, the message
 * formatted by the layout, and the throwable's stack trace lines as details) and hands both to the
 * subclass.
 */
package com.cm55.gs.log;

import com.cm55.util.ETimestamp;

import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public abstract class LogEventAppender extends AppenderSkeleton {

  @Override
  protected void append(LoggingEvent event) {
    String message = layout != null ? layout.format(event) : event.getRenderedMessage();
    String[] details = event.getThrowableStrRep();
    if (details == null) details = new String[0];
    append(event, new ClientLogEntry(new ETimestamp(new Date(event.getTimeStamp())), message, details));
  }

  /** 一つのログイベントを処理する */
  protected abstract void append(LoggingEvent log4jEvent, ClientLogEntry entry);

  @Override
  public boolean requiresLayout() {
    return true;
  }

  @Override
  public void close() {
    closed = true;
  }
}
