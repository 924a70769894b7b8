/*
 * Serializable holder for one Log4jSetting, client or server, so the setting can be stored and
 * returned as a unit.
 */
package com.cm55.gs.log;

import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public class LogSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  private Log4jSetting log4jSetting;
  
  public LogSetting(Log4jSetting value) {
    this.log4jSetting = value;
  }
  
  public Log4jSetting getLog4jSetting() {
    return log4jSetting;
  }
    
}
