/*
 * Locks a preference, named by a key such as a setting class's name, for one session. The lock is
 * handed to the session's listener, which tracks it for the other terminals; a session with no
 * listener works alone, so its lock always succeeds.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.synch.SessionErr;

/**
 * 設定値のロックを行う。
 */
public class PreferenceStore {

  /** 指定キーの設定をロックする。ロックできなければそのエラーを返す。 */
  public SessionErr lock(DbSession session, String key) {
    SessionListener listener = session.getListener();
    if (listener == null) return null;
    return listener.lockPreference(session, key);
  }
}
