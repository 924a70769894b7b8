/*
 * Carries a record id and the record version for a lock request; it is serializable so it can
 * travel between processes. Equality and hash code use only recordId, so two requests for the same
 * record with different versions count as equal and a set keeps just one.
 */
package com.cm55.gs.orm.synch;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * ロック要求のレコードIDとバージョン情報。
 */
@Persistent
public class LockRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** レコードのID */
	public final Long recordId;

	/** レコードバージョン */
	public final int recVersion;
	
	public LockRequest(Long recordId, int recVersion) {
		assert recordId != null;
		this.recordId = recordId;
		this.recVersion = recVersion;
	}
	
	public int hashCode() {
		return recordId.hashCode();
	}
	
	public boolean equals(Object o) {
	  if (!(o instanceof LockRequest)) return false;
	  LockRequest r = (LockRequest)o;
	  return r.recordId.equals(recordId);
	}
	
	public String toString() {
	  return "recordId:" +recordId +", recVersion:" +recVersion;
	}
}
