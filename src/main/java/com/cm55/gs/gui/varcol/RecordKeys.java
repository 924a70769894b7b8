/*
 * Key for a goods image id. A null id compares equal to 0 and prints as an empty string, so such
 * records sort among zero ids.
 */
package com.cm55.gs.gui.varcol;

/**
 * あるRecordに対して、キー値を得る。キー値がない場合に値nullとなり、キーに従ってソートできればよい。
 *
 */
public abstract class RecordKeys {
	
	public static class GoodsImage extends RecordKeys implements Comparable<GoodsImage> {
		public final Long imageId;
		public GoodsImage(Long imageId) { this.imageId = imageId;}
		public int compareTo(GoodsImage that) {
			Long thisId = this.imageId == null ? 0 : this.imageId;
			Long thatId = that.imageId == null ? 0 : that.imageId;
			return thisId.compareTo(thatId);
		}
		public String toString() {
			if (imageId == null) return "";
			return imageId + "";
		}

	}
}
