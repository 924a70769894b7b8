/*
 * Server default log4j lines. The root logger, at fatal, feeds an event appender, the fixed-path
 * rolling file appender and the console, all with the same minute-stamped pattern. com.cm55
 * loggers log at info and above. These lines become the starting basicStrings of a new
 * ServerLog4jSetting.
 */
package com.cm55.gs.log;

import com.cm55.util.Persistent;

@Persistent
public class ServerLog4jSetting extends Log4jSetting {

  private static final long serialVersionUID = 1L;

  @Override
  public String[] getDefaultStrings() {
    return new String[] {
        "log4j.rootLogger=fatal,EVENT,FILE,CONS",
        "",
        "log4j.appender.FILE=com.cm55.gs.log.RollingFileAppender",
        "log4j.appender.FILE.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.FILE.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n",
        "",
        "log4j.appender.EVENT=com.cm55.gs.server.log.ServerLogEventAppender",
        "log4j.appender.EVENT.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.EVENT.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n",
        "",
        "log4j.appender.CONS=org.apache.log4j.ConsoleAppender",
        "log4j.appender.CONS.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.CONS.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n",
        "",
        "log4j.logger.com.cm55=info"};
  }
  
}
