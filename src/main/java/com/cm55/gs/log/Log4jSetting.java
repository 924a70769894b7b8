/*
 * Stored log4j setup made of the subclass's default lines plus class names raised to trace,
 * rendered as properties text by toString.
 */
package com.cm55.gs.log;

import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public abstract class Log4jSetting implements Serializable {
  
  private static final long serialVersionUID = 1L;

  public abstract String[] getDefaultStrings();
  
  public Log4jSetting() {
    // Runs after the field initializers, so it replaces the empty basicStrings array.
    basicStrings = getDefaultStrings();
  }
  
  public boolean sendLogToServer;
  public String[] basicStrings = new String[] {};
  public String[] traceClasses = new String[] {};
  
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (String s: basicStrings) {
      buf.append(s+"\n");
    }
    for (String s: traceClasses) {
      // An entry com.cm55.gs.db adds log4j.logger.com.cm55.gs.db=trace.
      buf.append("log4j.logger."+s+"=trace\n");
    }
    return buf.toString();    
  }
 
}
