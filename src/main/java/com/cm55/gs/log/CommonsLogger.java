/*
 * Adapter that passes each Logger call through to a Commons Logging Log obtained by class or by
 * name. Throwables go through ThrowableUtil.unwrap before they are logged. As with ConsoleLogger,
 * install does nothing if a LoggerFactory provider already exists, so the first install wins.
 */
package com.cm55.gs.log;

import com.cm55.util.ThrowableUtil;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Commons Loggingのアダプタ。
 */
public class CommonsLogger implements Logger {
  
  CommonsLogger(Class<?> clazz) {
    this.log = LogFactory.getLog(clazz);
  }

  CommonsLogger(String name) {
    this.log = LogFactory.getLog(name);
  }

  private Log log;

  @Override
  public boolean isTraceEnabled() {
    // Reflects the underlying Log's level, so callers can skip building trace text when it is off.
    return log.isTraceEnabled();
  }

  @Override
  public void trace(String s) {
    log.trace(s);
  }

  @Override
  public void trace(String s, Throwable t) {
    log.trace(s, ThrowableUtil.unwrap(t));
  }

  @Override
  public void info(String s) {
    log.info(s);
  }

  @Override
  public void warn(String s) {
    log.warn(s);
  }

  @Override
  public void warn(String s, Throwable t) {
    log.warn(s, ThrowableUtil.unwrap(t));
  }

  @Override
  public void error(String s) {
    log.error(s);
  }

  @Override
  public void error(String s, Throwable t) {
    log.error(s, ThrowableUtil.unwrap(t));
  }

  @Override
  public void debug(String s) {
    log.fatal(s);
  }

  @Override
  public void fatal(String s, Throwable t) {
    log.fatal(s, ThrowableUtil.unwrap(t));
  }

  public static void install() {
    if (LoggerFactory.getProvider() != null) return;
    LoggerFactory.setProvider(new LoggerFactory.Provider2() {
      @Override
      public Logger getLogger(Class<?> clazz) {
        return new CommonsLogger(clazz);
      }
      @Override
      public Logger getLogger(String s) {
        return new CommonsLogger(s);
      }
    });
  }

}
