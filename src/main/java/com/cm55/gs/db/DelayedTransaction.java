/*
 * Abstract record whose subclasses expose a pending DelayedTrx and a way to clear it.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.Record;

public abstract class DelayedTransaction extends Record {

  public abstract DelayedTrx getDelayedTrx();
  public abstract void clearDelayedTrx();

}
