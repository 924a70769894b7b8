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

  public void trace(String paramString);

  void trace(String paramString, Throwable paramThrowable);

  public void info(String paramString);

  public void warn(String paramString);

  void warn(String paramString, Throwable paramThrowable);

  void error(String paramString);

  void error(String paramString, Throwable paramThrowable);

  public void debug(String paramString);

  void fatal(String paramString, Throwable paramThrowable);

  public static class NullLogger implements Logger {
    /**
     * Always false, so the guarded trace calls in ObjectWalker, EventBus and the other classes
     * never even build their messages under a NullLogger.
     */
    public boolean isTraceEnabled() {
      return false;
    }

    public void trace(String paramString) {}

    public void trace(String paramString, Throwable paramThrowable) {}

    public void info(String paramString) {}

    public void warn(String paramString) {}

    public void warn(String paramString, Throwable paramThrowable) {}

    public void error(String paramString) {}

    public void error(String paramString, Throwable paramThrowable) {}

    public void debug(String paramString) {}

    public void fatal(String paramString, Throwable paramThrowable) {}
  }

}
