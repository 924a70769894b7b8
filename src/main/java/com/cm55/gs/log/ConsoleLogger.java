/*
 * Logger that prints the level, logger name and message to standard output, with any stack trace.
 * Instances come only from the provider that install registers. install does nothing if a
 * LoggerFactory provider is already set, so whichever install runs first wins.
 */
package com.cm55.gs.log;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

/**
 * 標準出力に出力するのみのロガーアダプタ。
 */
public class ConsoleLogger implements Logger {
  
  private ConsoleLogger(Class<?> clazz) {
    this(clazz.getName());
  }

  private ConsoleLogger(String name) {
    this.name = name;
  }

  @Override
  public void error(String s) {
    error(s, null);
  }

  public void error(String s, Throwable t) {
    write("ERROR", s, t);
  }

  private String name;

  @Override
  public void debug(String s) {
    fatal(s, null);
  }

  @Override
  public void fatal(String s, Throwable t) {
   write("FATAL", s, t);
  }

  @Override
  public void info(String s) {
    write("INFO", s, null);
  }

  @Override
  public boolean isTraceEnabled() {
    // Always true, so callers build trace messages even though write drops them unless debug is
    // on.
    return true;
  }

  @Override
  public void trace(String s) {
    trace(s, null);
  }

  @Override
  public void trace(String s, Throwable t) {
    write("TRACE", s, t);
  }

  @Override
  public void warn(String s) {
    warn(s, null);
  }

  @Override
  public void warn(String s, Throwable t) {
    write("WARN", s, t);
  }

  private void write(String level, String message, Throwable t) {
    // debug starts false on every instance, so nothing prints until setDebug(true) is called on
    // that logger.
    if (!debug) return;
    System.out.println(level + " " + name + " " + message);
    if (t != null) t.printStackTrace(System.out);
  }

  private boolean debug = false;
  public void setDebug(boolean v) {
    this.debug = v;
  }

  public static void install() {
    if (LoggerFactory.getProvider() != null) return;
    LoggerFactory.setProvider(new LoggerFactory.Provider2() {
      @Override
      public Logger getLogger(Class<?> clazz) {
        return new ConsoleLogger(clazz);
      }

      @Override
      public Logger getLogger(String s) {
        return new ConsoleLogger(s);
      }
    });
  }

}
