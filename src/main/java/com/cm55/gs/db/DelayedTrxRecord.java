/*
 * Abstract record that stores a delayed operation and restores it as a DelayedTrx for the
 * processing that runs after the entry was written (InventoryMove).
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.Record;

public abstract class DelayedTrxRecord extends Record {

  /** 保存された処理オブジェクトを復元する */
  public abstract DelayedTrx toDelayedTrx();

  /** 処理済みであればtrue */
  public abstract boolean isDone();
}
