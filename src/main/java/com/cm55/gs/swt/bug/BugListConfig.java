/*
 * Keeps a per-terminal preference that holds a connection string: load fetches it from the current
 * Terminal record, and save stores it there and writes that record back.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persistent
public class BugListConfig implements Serializable {

  private static final Log log = LogFactory.getLog(BugListConfig.class); 
  
  private static final long serialVersionUID = 1L;

  public String connectionString;
  
  @Override
  public String toString() {
    return "BugListConfig:"+connectionString;
  }
  
  public static BugListConfig load(Session dbSession) {
    Terminal terminal = Terminal.loadCurrent(dbSession);
    var setting = terminal.getPref(BugListConfig.class);
    // The trace check stops the string concatenation from running when trace logging is off.
    if (log.isTraceEnabled()) log.trace("get "+setting);
    return setting;
  }
  
  public static void save(Session dbSession, BugListConfig setting) {
    if (log.isTraceEnabled()) log.trace("set "+setting);
    var terminal = Terminal.loadCurrent(dbSession);
    terminal.setPref(setting);
    terminal.write(null);
  }
  
}
