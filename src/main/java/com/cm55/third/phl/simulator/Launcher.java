/*
 * Installs the logger bridge at class load, enables trace logging for com.cm55.nui, then opens the
 * TerminalPanel test window.
 */
package com.cm55.third.phl.simulator;

import com.cm55.gs.log.CommonsLogger;
import com.cm55.gs.log.LogConfigurator;

public class Launcher {

  static {
    CommonsLogger.install();
  }
  public static void main(String[] args) {
    LogConfigurator.config(LogConfigurator.defaultConfig() + "log4j.logger.com.cm55.nui=trace");
    TerminalPanel.main(args);
  }
}
