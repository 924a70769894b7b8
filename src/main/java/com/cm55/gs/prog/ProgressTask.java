/*
 * A serializable unit of work that runs against a session, reports progress, and returns a result.
 */
package com.cm55.gs.prog;

import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;

public interface ProgressTask<T> extends Serializable {
  public T execute(ProgressInfo p, Session s);
}
