/*
 * Builds sessions that work on the primary database itself: normal mode and no session listener,
 * so, unlike the sessions a terminal's default builder makes, nothing they commit is passed on.
 */
package com.cm55.gs.server.primary;

import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session.SessionMode;
import com.cm55.gs.orm.SessionBuilder;

public class PrimarySessionBuilder extends SessionBuilder {

  @Override
  protected void onSessionCreated(DbSession session) {
    session.setMode(SessionMode.NORMAL);
    session.setListener(null);
  }
}
