/*
 * Run first at startup, before any logger is taken: routes the program's LoggerFactory through
 * Commons Logging, so its output follows the log4j settings that LogConfigurator applies.
 */
package com.cm55.gs.log;

public class LogInitializer {

  public static void initialize() {
    CommonsLogger.install();
  }
}
