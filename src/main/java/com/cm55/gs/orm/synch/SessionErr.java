/*
 * The error a session reports when a lock, synchronization or commit can't be done; null means
 * success. It travels between terminal and server, so it is serializable, and its string form is
 * the message shown to the user.
 */
package com.cm55.gs.orm.synch;

import java.io.Serializable;

public class SessionErr implements Serializable {
  private static final long serialVersionUID = 1L;

  /** メッセージ */
  public final String message;

  public SessionErr(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
