/*
 * Carries the session to column generators and annotated-name lookups.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.orm.Session;

public class VarColContext {
  
  public final Session session;
  
  public VarColContext(Session session) {
    this.session = session;
  }

}
