/*
 * Display columns that turn one field of a row's record into cell text. Each column keeps the
 * Table2 it reads from. The typed getters look the row up through the shared cache of the column
 * set, delegating to ColumnDef's field helpers. Each nested class overrides format for one value
 * kind and mostly renders missing values as an empty string. The shift given to a constructor is
 * stored in the inherited shift field. Object, money and quantity cells fix it at 2, and serial
 * and boolean cells override getShift instead.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * レコードセットを参照するテーブルカラム
 */

public abstract class TradeColumn extends ColumnDef {
	private static final Logger log = LoggerFactory.getLogger(TradeColumn.class);
	/** 参照するレコードセット */
	protected Table2<?> recordSet;

	/**
	 * コンストラクタ
	 * 
	 * @param name
	 * @param recExt
	 */
	protected TradeColumn(String name, Table2<?> recExt) {
		super(name);
		this.recordSet = recExt;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param name
	 * @param recExt
	 * @param shift
	 */
	protected TradeColumn(String name, Table2<?> recExt, int shift) {
		this(name, recExt);
		this.shift = shift;
	}

	/**
	 * 行に対応するレコードを得る。
	 * 
	 * @param <T>
	 * @param row
	 * @return
	 */
	protected <T> T getRecord(int row) {
		// Reads through columnSet.cache, so the column must already belong to a column set whose
		// cache holds recordSet's data for that row.
		return columnSet.cache.getValue(recordSet, row);
	}

	protected Object getValueObject(int row, String fieldName) {
		return getFieldValue(row, recordSet, fieldName);
	}

	protected String getString(int row, String fieldName) {
		return getFieldString(row, recordSet, fieldName);
	}

	protected Integer getInteger(int row, String fieldName) {
		return getFieldInteger(row, recordSet, fieldName);
	}

	protected boolean getBoolean(int row, String fieldName) {
		return getFieldBoolean(row, recordSet, fieldName);
	}

	protected EDate getDate(int row, String field) {
		return getFieldDate(row, recordSet, field);
	}

	protected ETime getTime(int row, String field) {
		return getFieldTime(row, recordSet, field);
	}

	protected ETimestamp getTimestamp(int row, String field) {
		return getFieldTimestamp(row, recordSet, field);
	}

	@Override
	public String format(int rowNum) {
		return "";
	}

	/**
	 * フィールドセル
	 */
	public static abstract class FieldCell extends TradeColumn {
		/**
		 * Null when the cell is built by a constructor that takes no field name; the getters then
		 * receive null as the field.
		 */
		protected String fieldName;

		public FieldCell(String name, Table2<?> dataExt, String fieldName, int shift) {
			super(name, dataExt, shift);
			this.fieldName = fieldName;
		}

		public FieldCell(String name, Table2<?> dataExt, String fieldName) {
			this(name, dataExt, fieldName, 0);
		}
	}

	/**
	 * オブジェクトカラム
	 */
	public static class ObjectCell extends TradeColumn.FieldCell {

		public ObjectCell(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName, 2);
		}

		public ObjectCell(String name, Table2<?> dataExt) {
			super(name, dataExt, null, 2);
		}

		@Override
		public String format(int rowNum) {
			Object obj = getValueObject(rowNum, fieldName);
			if (obj == null)
				return "";
			return obj.toString();
		}
	}

	/**
	 * 文字列カラム
	 */
	public static class NameColumn extends TradeColumn.FieldCell {

		public NameColumn(String name) {
			// Built with neither table nor field, so every lookup passes a null recordSet and a
			// null field name.
			super(name, null, null);
		}

		public NameColumn(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		public NameColumn(String name, Table2<?> dataExt, String fieldName, int shift) {
			super(name, dataExt, fieldName, shift);
		}

		@Override
		public String format(int rowNum) {
			return getString(rowNum, fieldName);
		}
	}

	/**
	 * 値段カラム
	 */
	public static class MoneyColumn extends TradeColumn.FieldCell {

		public MoneyColumn(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName, 2);
		}

		public MoneyColumn(String name, Table2<?> dataExt) {
			super(name, dataExt, null, 2);
		}

		@Override
		public String format(int rowNum) {
			// The value is read through the protected getObject, so an override there changes what
			// is formatted. A null gives an empty cell, a GsValue is used as is, a plain Number is
			// wrapped as GsPrice, and any other type also renders empty.
			Object obj = getObject(rowNum);
			if (log.isTraceEnabled())
				log.trace("PriceField#getCellString " + obj);
			if (obj == null)
				return "";
			GsValue<?> pr = null;
			if (obj instanceof GsValue)
				pr = (GsValue<?>) obj;
			else if (obj instanceof Number)
				pr = new GsPrice((Number) obj);
			else
				return "";
			return pr.formatNonZero();
		}

		protected Object getObject(int row) {
			return getValueObject(row, fieldName);
		}
	}

	/**
	 * 数量カラム
	 */
	public static class QuantityCell extends TradeColumn.FieldCell {

		public QuantityCell(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName, 2);
		}

		public QuantityCell(String name, Table2<?> dataExt) {
			super(name, dataExt, null, 2);
		}

		@Override
		public String format(int rowNum) {
			Object obj = getValueObject(rowNum, fieldName);
			try {
				// Any exception renders an empty cell, including a non-GsQuantity value
				// (ClassCastException) and a null value (NullPointerException from formatNonZero).
				GsQuantity qu = (GsQuantity) obj;
				return qu.formatNonZero();
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * 日付カラム
	 */
	public static class DateColumn extends TradeColumn.FieldCell {

		public DateColumn(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		public DateColumn(String name, Table2<?> dataExt, String fieldName, int shift) {
			super(name, dataExt, fieldName, shift);
		}

		@Override
		public String format(int rowNum) {
			// A null date renders as an empty cell; otherwise the text is whatever EDate.toString
			// produces.
			EDate date = getDate(rowNum, fieldName);
			if (date == null)
				return "";
			return date.toString();
		}
	}

	/**
	 * 時間カラム
	 */
	public static class TimeColumn extends TradeColumn.FieldCell {

		public TimeColumn(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		@Override
		public String format(int rowNum) {
			ETime time = getTime(rowNum, fieldName);
			if (time == null)
				return "";
			return time.toString();
		}
	}

	/**
	 * タイムスタンプカラム
	 */
	public static class TimestampCell extends TradeColumn.FieldCell {

		public TimestampCell(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		@Override
		public String format(int rowNum) {
			ETimestamp ts = getTimestamp(rowNum, fieldName);
			if (ts == null)
				return "";
			return ts.toString();
		}
	}

	/**
	 * シリアルカラム
	 */
	public static class SerialColumn extends TradeColumn.FieldCell {

		public SerialColumn(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		public SerialColumn(String name, Table2<?> recExt) {
			super(name, recExt, null);
		}

		/**
		 * format reads the number only through this method, so overriding it changes the source
		 * without touching the formatting.
		 */
		protected Integer getIntegerCell(int row) {
			return getInteger(row, fieldName);
		}

		@Override
		public String format(int row) {
			Integer integer = getIntegerCell(row);
			if (integer == null)
				return "";
			return integer.toString();
		}

		/**
		 * Reports 2 regardless of the stored shift, which these constructors leave at 0.
		 */
		@Override
		public int getShift() {
			return 2;
		}
	}

	/**
	 * stateカラム
	 */
	public static class StateColumn extends TradeColumn.FieldCell {
		/** stateのenumクラス */
		protected Class<? extends Enum<?>> clazz;

		public StateColumn(String name, Table2<?> dataExt, String fieldName, Class<? extends Enum<?>> clazz) {
			super(name, dataExt, fieldName);
			this.clazz = clazz;
		}

		@Override
		public String format(int rowNum) {
			// The stored integer is used as an ordinal: for example, state 1 picks the second
			// constant of clazz's values(), and that constant's field named desc becomes the cell
			// text.
			Integer state = getInteger(rowNum, fieldName);
			if (state == null)
				return "";
			try {
				// values() is called reflectively because clazz is only known as Class<? extends
				// Enum<?>>. An out-of-range ordinal, a missing or inaccessible desc field, or a
				// non-String desc all surface as a RuntimeException wrapping the cause.
				Method valuesMethod = clazz.getMethod("values");
				Object[] data = (Object[]) valuesMethod.invoke(null);
				Object obj = data[state];
				Field descField = clazz.getDeclaredField("desc");
				return (String) descField.get(obj);
			} catch (Throwable th) {
				throw new RuntimeException(th);
			}
		}
	}

	public static class BooleanCell extends TradeColumn.FieldCell {

		public BooleanCell(String name, Table2<?> dataExt, String fieldName) {
			super(name, dataExt, fieldName);
		}

		@Override
		public String format(int rowNum) {
			// True shows a circle mark and false an empty cell; getShift below reports 1 for every
			// boolean cell.
			boolean b = getBoolean(rowNum, fieldName);
			if (b)
				return "○";
			return "";
		}

		@Override
		public int getShift() {
			return 1;
		}
	}
}
