/*
 * Holds the client's default log4j lines, which send com.cm55 logging at info and above to the
 * event appender and leave a console appender commented out. start reads the stored setting,
 * copies its sendLogToServer flag into AppContext and applies the text through LogConfigurator.
 */
package com.cm55.gs.log;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

@Persistent
public class ClientLog4jSetting extends Log4jSetting {

  private static final long serialVersionUID = 1L;

  @Override
  public String[] getDefaultStrings() {
    return new String[] {
        "log4j.rootLogger=fatal,EVENT",
        "\n",
        "log4j.appender.EVENT=com.cm55.gs.log.ClientLogEventAppender",
        "log4j.appender.EVENT.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.EVENT.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n",
        "\n",
        "#log4j.appender.CONS=org.apache.log4j.ConsoleAppender",
        "#log4j.appender.CONS.layout=org.apache.log4j.PatternLayout",
        "#log4j.appender.CONS.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n",
        "\n",
        "log4j.logger.com.cm55=info"
    };
  }

  public static void start() {
    Session session = AppContext.database.openSession(null);
    try {
      Log4jSetting setting = SettingsStore.getByClass(session, ClientLog4jSetting.class);
      AppContext.sendLogToServer = setting.sendLogToServer; 
      LogConfigurator.config(setting.toString());
    } catch (Exception ex) {
      // Failures are only printed, which leaves any earlier log4j configuration in place; the
      // session is closed either way.
      ex.printStackTrace();
    } finally {
      session.close();
    }
  }

}
