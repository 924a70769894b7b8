/*
 * Wraps a JDBC connection in a DbSession; subclasses can override onSessionCreated to prepare each
 * new session. A volatile static default, used by Database when no builder is given, lets
 * setDefault take effect across threads.
 */
package com.cm55.gs.orm;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.sql.Connection;

public class SessionBuilder {

  private static final Logger log = LoggerFactory.getLogger(SessionBuilder.class);

  public DbSession createSession(Database2 database, Connection connection) {
    if (log.isTraceEnabled()) log.trace("getSession");
    DbSession sessionImpl = new DbSession(connection);
    onSessionCreated(sessionImpl);
    return sessionImpl;
  }
  
  protected void onSessionCreated(DbSession sessionImpl) {}

  
  private static volatile SessionBuilder defaultBuilder = new SessionBuilder();
  public static SessionBuilder getDefault() {return defaultBuilder;}
  public static void setDefault(SessionBuilder builder) {defaultBuilder = builder;}

}
