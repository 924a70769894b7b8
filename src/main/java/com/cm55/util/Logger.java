/*
 * A logging interface with trace, debug, info, warn, error and fatal levels. Callers test
 * isTraceEnabled before building trace messages, so the string concatenation is skipped when
 * tracing is off. NullLogger accepts every call and outputs nothing.
 */
package com.cm55.util;

/**
 * ロガーのインターフェース。
 * NullLoggerは何も出力しない実装である。
 */

public interface Logger {

  boolean isTraceEnabled();

  public void trace(String message);

  void trace(String message, Throwable throwable);

  public void info(String message);

  public void warn(String message);

  void warn(String message, Throwable throwable);

  void error(String message);

  void error(String message, Throwable throwable);

  public void debug(String message);

  void fatal(String message, Throwable throwable);

  public static class NullLogger implements Logger {
    /**
     * Always false, so the guarded trace calls in ObjectWalker, EventBus and the other classes
     * never even build their messages under a NullLogger.
     */
    public boolean isTraceEnabled() {
      return false;
    }

    public void trace(String message) {}

    public void trace(String message, Throwable throwable) {}

    public void info(String message) {}

    public void warn(String message) {}

    public void warn(String message, Throwable throwable) {}

    public void error(String message) {}

    public void error(String message, Throwable throwable) {}

    public void debug(String message) {}

    public void fatal(String message, Throwable throwable) {}
  }

}
