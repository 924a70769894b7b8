/*
 * Applies log4j settings from a properties file, a properties-format string or a Properties
 * object, and all three paths end in configure. A static flag records whether log4j has been
 * configured, so each later call resets log4j before applying the new settings. defaultConfig
 * supplies a console-only setup.
 */
package com.cm55.gs.log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class LogConfigurator {

  public static String defaultConfig() {
    String prop = ""
      + "log4j.rootLogger=fatal,CONSOLE\n"
      + "log4j.appender.CONSOLE=org.apache.log4j.ConsoleAppender\n"
      + "log4j.appender.CONSOLE.layout=org.apache.log4j.PatternLayout\n"
      + "log4j.appender.CONSOLE.layout.ConversionPattern=%d{MM/dd HH:mm} %-5p %c{1} - %m%n\n"
      + "log4j.logger.com.cm55=info\n";
    return prop;
  }
  
  /**
   * ファイルからロギング設定を読み込む。
   */
  public static void configureFromFile(File file) {
    Properties props = new Properties();
    try {
      InputStream in = new FileInputStream(file);
      try {
        props.load(in);
        configure(props);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      System.err.println("IO Error:" + ex);
      // An unreadable file ends the JVM with status 1.
      System.exit(1);
    }

  }

  /**
   * プロパティの内容を元に設定を行う。
   */
  public static void config(String prop) {
    configure(toProperties(prop));
  }
  
  private static boolean configured = false;
  
  /**
   * プロパティを元に、設定を行う。
   */
  public static void configure(Properties props) {
    // Resetting first means loggers and levels set only by the earlier configuration do not carry
    // over.
    if (configured) LogManager.resetConfiguration();
    PropertyConfigurator.configure(props);
    configured = true;
  }

  public static Properties toProperties(String prop) {
    char[] propChars = prop.toCharArray();
    byte[] propBytes = new byte[propChars.length];
    // Each char is cut to its low byte; Properties.load(InputStream) reads bytes as ISO 8859-1, so
    // characters up to U+00FF pass through unchanged.
    for (int i = 0; i < propChars.length; i++) propBytes[i] = (byte) propChars[i];

    Properties props = new Properties();
    ByteArrayInputStream bin = new ByteArrayInputStream(propBytes);
    try {
      try {
        props.load(bin);
      } finally {
        bin.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    return props;
  }
  
}
