/*
 * Lets a caller edit height, width and depth for a list of goods IDs and save them together. The
 * constructor builds one DimensionSlot per ID, each seeded from the current Goods record looked up
 * through the session. The set methods then overwrite one dimension on every slot. write walks the
 * slots and writes only those that differ from the stored record.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;

/**
 * goodsテーブルのheight,width,depthを商品IDリストに基づいて編集する。
 *
 */
public class GoodsDimensions {

	/** セッション */
	private Session session;

	/** DimensionSlot配列 */
	private DimensionSlot[]slots;

	/**
	 * Slots keep the order of ids, so getSlot(row) matches the row-th ID. Each ID is looked up
	 * immediately, so every ID must resolve to a Goods.
	 */
	public GoodsDimensions(Session session, Long[]ids) {
		this.session = session;
		slots = new Converter<Long, DimensionSlot>(DimensionSlot.class) {
			@Override
			public DimensionSlot convert(Long goodsId) {
				return new DimensionSlot(goodsId);
			}
		}.toTypedArray(ids);
	}

	public int size() {
		return slots.length;
	}

	public DimensionSlot getSlot(int row) {
		return slots[row];
	}

	public void setHeight(int height) {
		for (DimensionSlot slot: slots) slot.height = height;
	}

	public void setWidth(int width) {
		for (DimensionSlot slot: slots) slot.width = width;
	}

	public void setDepth(int depth) {
		for (DimensionSlot slot: slots) slot.depth = depth;
	}

	public void write() {
		Transaction savept = session.setSavePoint();
		try {
			for (DimensionSlot slot:slots) {
				slot.write();
			}
			savept.commit();
		} finally {
			savept.rollback();
		}
	}

	public class DimensionSlot {
		private Long goodsId;

		public int height;
		public int width;
		public int depth;

		private DimensionSlot(Long goodsId) {
			this.goodsId = goodsId;
			Goods goods = getGoods();
			this.height = goods.gds_height;
			this.width = goods.gds_width;
			this.depth = goods.gds_depth;
		}

		public Goods getGoods() {
			return (Goods)session.getById(goodsId);
		}

		/**
		 * Compares against the record fetched now rather than a copy, so a slot edited back to its
		 * stored values counts as unmodified and is not written.
		 */
		public boolean isModified() {
			Goods goods = getGoods();
			if (
				goods.gds_height == height &&
				goods.gds_width == width &&
				goods.gds_depth == depth
			) return false;
			return true;
		}

		public void write() {
			if (!isModified()) return;
			Goods goods = getGoods();
			goods.gds_height = height;
			goods.gds_width = width;
			goods.gds_depth = depth;
			try {
				goods.write(null);
			} catch (DbException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
