/*
 * Defines user columns attached to another table, keyed by that table's number and a per-table
 * column number, with a type and a display alignment stored as enum ordinals. Values are read and
 * written through the string store for UserColumnDefLink, keyed by this definition's f_id, for
 * the STRING and NUMERIC types alike. The definition store finds definitions by table class
 * or table number, and sets a value from a table, a target and a column number.
 */
package com.cm55.gs.db.usercol;

import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.db.usercol.UserColumnDefLink.UserColStringStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;

import java.util.Map;
import java.util.Set;

/**
 * ユーザ定義列
 */
@Table2(
	schema="ユーザ定義列", tableName="gs_user_col_def", 
	entityType=UserColDefTable.UserColumnDefStore.class, 
	sequence="ucd", 
	primaryKey="0:ucd_tableno,ucd_number"
)
public class UserColDefTable extends Record {

	/** 対象テーブル */
	@Column(comment="対象テーブル番号")
	public int ucd_tableno;
	
	/** タイトル */
	@Column(comment="タイトル", size=40)
	public String ucd_title;
	
	/** 型 */
	@Column(comment="タイプ")
	public int ucd_type;
	
	/**
	 * ucd_type is an ordinal of UserColType, so 0 gives STRING and 1 gives NUMERIC; any other
	 * stored number throws ArrayIndexOutOfBoundsException.
	 */
	public UserColType getType() { return UserColType.values()[ucd_type]; }
	
	/** シフト */
	@Column(comment="表示シフト")
	public int ucd_shift;
	
	/**
	 * ucd_shift likewise indexes Alignment's constants in declaration order.
	 */
	public Alignment getShift() { return Alignment.values()[ucd_shift]; }
	
	/** 番号 */
	@Column(comment="番号")
	public int ucd_number;
	
	/** 検索のためのルックアップが必要かどうか */
	@Column(comment="ルックアップ")
	public boolean ucd_lookup;

	public enum UserColType {
		STRING("文字列"),
		NUMERIC("数値");
		public final String desc;
		UserColType(String desc) {
			this.desc = desc;
		}
	}
	
	/* 値の取得、設定 */
	
	/**
	 * 対象レコードIDから、値を得る。
	 */
	public Object getValueForTarget(Long targetId) {
		// A NUMERIC column keeps its value as text in the same store as STRING.
		switch (getType()) {
		case STRING:
		case NUMERIC:
			UserColStringStore strStore = (UserColStringStore)getSession().getRelated(UserColumnDefLink.class);
			return strStore.getValue(f_id, targetId);
		}
		assert false;
		return null;
	}

	public Map<Long, String> getValuesForTargets(Set<Long> ids) {
		switch (getType()) {
		case STRING:
		case NUMERIC:
			UserColStringStore strStore = (UserColStringStore)getSession().getRelated(UserColumnDefLink.class);
			return strStore.findValuesByTargets(f_id, ids);
		}
		assert false;
		return null;
	}

	
	/**
	 * 対象レコードIDに対し、値を設定する。
	 */
	public void setValueForTarget(Long targetId, Object value) {
		switch (getType()) {
		case STRING:
		case NUMERIC:
			UserColStringStore strStore = (UserColStringStore)getSession().getRelated(UserColumnDefLink.class);
			strStore.setValue(f_id, targetId, (String)value);
			return;
		}
		assert false;
	}
	
	/**
	 * この列と対になる値の数を得る
	 */
	public int getValueCount() {
		return getSession().executeUpdate(""
			+ "select count(*) from gs_user_col_string"
			+ " where ucs_def_id="+f_id
		);
	}
	
	/**
	 * この列と対になる値を全削除し、本列定義も削除する。
	 */
	public void deleteWithValues(Object sender) {
		
		// The values are deleted before the definition itself, inside the session's entity-cache
		// transaction, which is committed once both deletes have run.
		UserColStringStore strStore = (UserColStringStore)getSession().getRelated(UserColumnDefLink.class);

		Transaction savept = getSession().setSavePoint();
		try {
			strStore.deleteByDef(this);
			delete(sender);
			savept.commit();
		} finally {
			savept.rollback();
		}
	}
	
	/**
	 * Holds a record class, a definition and a string value together in final fields.
	 */
	public static class UserColBinding {
		public final Class<? extends Record> table;
		public final UserColDefTable def;
		public final String value;
		public UserColBinding(Class<? extends Record> table, UserColDefTable def, String value) {
			this.table = table;
			this.def = def;
			this.value = value;
		}
	}
	
	public static class UserColumnDefStore extends Store<UserColDefTable> {
		
		public UserColumnDefStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}
		
		/**
		 * Turns the record class into its table number, so the match uses the same pair as the
		 * primary key: table number plus column number.
		 */
		public UserColDefTable findByTableAndNumber(Class<? extends Record> table, int number) { 
			int tableNo = TableMapping.getMapping(table).getTableNumber(); 
			return findOne("ucd_tableno="+tableNo+" and ucd_number="+number);
		}
		
		public UserColDefTable[] findAllForTable(Class<? extends Record> table) {
			return findAllForTableNo(TableMapping.getMapping(table).getTableNumber());
		}

		public UserColDefTable[] findAllForTableNo(int tableNo) {
			return getWhere(null, "ucd_tableno="+tableNo);
		}

		/**
		 * ユーザ定義列に値を設定する
		 * @param table テーブル
		 * @param targetId ユーザ定義列を持つレコードのID
		 * @param userColNumber ユーザ定義列の番号
		 * @param value 設定する値
		 */
		public boolean setValueByTable(Class<? extends Record> table, Long targetId, int userColNumber, String value) { 
			int tableNo = TableMapping.getMapping(table).getTableNumber();
			return setValueByTableNo(tableNo, targetId, userColNumber, value);
		}
		
		/**
		 * Returns false without writing when no definition has this table number and column
		 * number; otherwise setValue creates, updates or deletes the stored string by its own
		 * rules.
		 */
		public boolean setValueByTableNo(int tableNo, Long targetId, int userColNumber, String value) {
			UserColDefTable colDef = findOne("ucd_tableno="+tableNo+" and ucd_number="+userColNumber);
			if (colDef == null) return false;
			UserColStringStore stringStore = (UserColStringStore)session.getRelated(UserColumnDefLink.class);
			stringStore.setValue(colDef.f_id, targetId, value);
			return true;
		}
	}
	
}
