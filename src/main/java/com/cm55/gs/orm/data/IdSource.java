/*
 * Record sources driven by an ordered list of ids. init publishes getIds() to the SchemaSet.
 * loadChunk later takes the slice of those ids that covers the cache window and fetches the
 * matching records in one findByIds call. The nested classes differ only in where the ids come
 * from: an SQL query, a given array, or a replaceable list that can also be loaded by query. Their
 * setters push the new ids into the set and then fire its reload event.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * IDリストをもとにテーブルのレコードを取得するソース。
 * <p>
 */
public abstract class IdSource<T extends Record> extends Table2<T> {

	private static final Logger log = LoggerFactory.getLogger(IdSource.class);

	public IdSource(Class<T> recordClass, Table2 originTable) {
		super(recordClass, originTable);
	}

	@Override
	protected void init(SchemaSet dataList, Stage[] formers) {
		super.init(dataList, formers);
		// ここでIDを設定する
		dataList.setIds(getIds());
	}

	/**
	 * ソースIDを返す。
	 * 
	 * @return ID
	 */
	public abstract Long[] getIds();


	@Override
	public void loadChunk(DataCache cache) {
		// 取得するレコードに対応するIDだけ取り出す
		ArrayList<Long> idList = new ArrayList<Long>(cache.count);
		Long[] ids = dataList.getIds();
    // The slice comes from the ids the set currently holds: with start 10 and count 5 it copies
    // ids[10] to ids[14], so start + count must not exceed their length.
    for (int i = 0; i < cache.count; ++i) idList.add(ids[cache.start + i]);

		// IDに対応するレコードを取得する
		cache.putData(this, recordDao.getRecordsByIds((ProgressInfo) null, idList));
	}

	/**
	 * SQLでIDを取得するタイプ
	 */
	public static class SqlIdSource<S extends Record> extends IdSource<S> {
		/** 取得用SQL */
		protected String sql;

		public SqlIdSource(Class<S> recordClass) {
			super(recordClass, null);
		}

		public SqlIdSource(Class<S> recordClass, String sql) {
			super(recordClass, null);
			this.sql = sql;
		}

		public void setSql(String sql) {
			this.sql = sql;
			// Needs init to have run first, since dataList and session are only set there; the
			// query runs at once and the set's listeners are told to reload.
			dataList.setIds(getIds());
			dataList.fireReloaded();
		}

		@Override
		public Long[] getIds() {
			if (sql == null) {
				return new Long[0];
			}
			QueryResult qr = session.queryResult(sql);
			ArrayList<Long> idList = new ArrayList<Long>();
			while (qr.next()) {
				// The first column of each row must already be a Long, or the cast throws
				// ClassCastException.
				idList.add((Long) qr.getObject(0));
			}
			return idList.toArray(new Long[0]);
		}
	}

	/**
	 * IDを直接指定するタイプ
	 */
	public static class ArrayIdSource<S extends Record> extends IdSource<S> {
		/** IDリスト */
		protected Long[] ids;

		public ArrayIdSource(Class<S> recordClass) {
			super(recordClass, null);
			// Starts with an empty array so getIds returns an empty list, not null, before setIds
			// is called.
			this.ids = new Long[0];
		}

		public ArrayIdSource(Class<S> recordClass, Long[] ids) {
			super(recordClass, null);
			this.ids = ids;
		}

		public void setIds(Long[] ids) {
			this.ids = ids;
			dataList.setIds(ids);
			dataList.fireReloaded();
		}

		@Override
		public Long[] getIds() {
			return ids;
		}
	}

	public static class SchemaEntry<S extends Record> extends IdSource<S> {
		/**
		 * Holds the ids last published, so getIds and size reflect the latest setIds, clear or
		 * loadIds call.
		 */
		protected Long[] ids = new Long[0];

		public SchemaEntry(Class<S> recordClass) {
			super(recordClass, null);
		}

		public void setIds(Long[] ids) {
			this.ids = ids;
			dataList.setIds(ids);
			dataList.fireReloaded();
		}

		public void clear() {
			setIds(new Long[0]);
		}

		public void setSql(String sql) {
			loadIds(sql,null);
		}

		public void loadIds(String sql, Object[] params) {
			QueryResult qr = session.queryResult(sql, params);
			ArrayList<Long> idList = new ArrayList<Long>();
			while (qr.next()) {
				idList.add((Long) qr.getObject(0));
			}
			// Stores the new array in the field and publishes the same array to the set in one
			// step, then notifies the set's listeners.
			dataList.setIds(ids = idList.toArray(new Long[0]));
			dataList.fireReloaded();
		}

		@Override
		public Long[] getIds() {
			return ids;
		}

		public int size() {
			return ids.length;
		}
	}
}
