/*
 * Installs CommonsLogger, applies the default log configuration with trace level added for two UI
 * classes, then hands its arguments to AloneStarter.main.
 */
package com.cm55.gs.alone;

import com.cm55.gs.log.CommonsLogger;
import com.cm55.gs.log.LogConfigurator;

public class LogLauncher {
  static {
    CommonsLogger.install();
  }
  public static void main(String[] args) {
    LogConfigurator.config(LogConfigurator.defaultConfig() +
      "log4j.logger.com.cm55.nui.swt.NLabelImpl=trace\n" +
      "log4j.logger.com.cm55.nui.swing.NWindowImpl=trace\n"
    );
    AloneStarter.main(args);
  }
}
