/*
 * Log settings: a stored setting becomes log4j properties with its traced classes at trace level,
 * and applying another configuration drops what the earlier one set.
 */
package com.cm55.gs.log;

import static org.junit.Assert.*;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class LogSettingTest {

  @Test
  public void settingBecomesLog4jConfiguration() {
    // Only traceClasses is set; the root logger, appender and com.cm55 level asserted below come
    // from the setting's own defaults.
    ServerLog4jSetting setting = new ServerLog4jSetting();
    setting.traceClasses = new String[] { "com.cm55.gs.db" };
    // toString gives the stored text, and toProperties parses it back, so both directions are
    // checked together.
    Properties props = LogConfigurator.toProperties(setting.toString());
    assertEquals("fatal,EVENT,FILE,CONS", props.getProperty("log4j.rootLogger"));
    assertEquals("com.cm55.gs.log.RollingFileAppender", props.getProperty("log4j.appender.FILE"));
    assertEquals("info", props.getProperty("log4j.logger.com.cm55"));
    assertEquals("trace", props.getProperty("log4j.logger.com.cm55.gs.db"));

    // The default configuration plus one trace line for com.cm55.gs.db.
    LogConfigurator.config(LogConfigurator.defaultConfig() + "log4j.logger.com.cm55.gs.db=trace\n");
    assertEquals(Level.TRACE, Logger.getLogger("com.cm55.gs.db").getLevel());
    assertEquals(Level.INFO, Logger.getLogger("com.cm55").getLevel());
    // Applying the default alone must leave com.cm55.gs.db with no level of its own (null). This
    // shows config clears what the earlier call set instead of adding to it.
    LogConfigurator.config(LogConfigurator.defaultConfig());
    assertNull(Logger.getLogger("com.cm55.gs.db").getLevel());
    assertEquals(Level.INFO, Logger.getLogger("com.cm55").getLevel());
  }
}
