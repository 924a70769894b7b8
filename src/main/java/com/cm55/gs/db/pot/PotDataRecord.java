/*
 * Records lines of POT data read from numbered files so that the same line in the same file can be
 * recognised later. PotDataStore keys each entry by file number and the String hash code of its
 * text. exists narrows its query by that pair and then compares the full text, while insert
 * writes a new timestamped row with the hash computed the same way.
 */
package com.cm55.gs.db.pot;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 読み込んだPOT情報を格納する。
 * ファイル番号、データのハッシュコード、読み込みデータ、有効フラグを持つ。
 */
@Table2(
	tableName="gs_pot_data", 
	entityType=PotDataRecord.PotDataStore.class, 
	uniqueKeys="0:ptd_fileno,ptd_hashcode",
	sequence = "ptd"
)
public class PotDataRecord extends Record {
	private static final Log log = LogFactory.getLog(PotDataRecord.class);

	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_8 = 8;
	public static final int KIND_9 = 9;
	public static final int KIND_10 = 10;
	
	/** 処理日時 */
	@Column(description="処理日時") 
	public ETimestamp ptd_timestamp;
	
	@Column(description="ファイル番号")
	public int ptd_fileno;
	
	@Column(description="ハッシュコード")
	public int ptd_hashcode;
	
	@Column(size=128, description="読み込みデータ")
	public String ptd_data;
	
	@Column(description="有効")
	public boolean ptd_valid;
	
	public static class PotDataStore extends Store<PotDataRecord> {
		public PotDataStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}
		
		/**
		 * The hash only narrows the query, and the text comparison below decides the answer. data
		 * must not be null.
		 */
		public boolean exists(int fileno, String data) {
			PotDataRecord[] recs = queryRecords(
				null, "ptd_fileno=? and ptd_hashcode=?", new Object[] {fileno, data.hashCode()}
			);
			if (log.isTraceEnabled()) log.trace("exists "+fileno+", "+data+","+recs.length);
			if (recs.length == 0) return false;
			for (PotDataRecord rec:recs) {
				// Equal hash codes do not mean equal text ("Aa" and "BB" both hash to 2112), so
				// each candidate's stored text is compared.
				if (rec.ptd_data.equals(data)) return true;
			}
			return false;
		}
		
		/**
		 * Shorthand for insert with valid set to true.
		 */
		public PotDataRecord insertValid(int fileno, String data) {
			return insert(fileno, data, true);			
		}
		
		public PotDataRecord insert(int fileno, String data, boolean valid) {
			PotDataRecord rec = newRecord();
			rec.ptd_timestamp = new ETimestamp();
			rec.ptd_fileno = fileno;
			// Must use the same String.hashCode as exists, or the lookup by ptd_hashcode would
			// never find this row.
			rec.ptd_hashcode = data.hashCode();
			rec.ptd_data = data;
			rec.ptd_valid = valid;
			rec.write(null);
			return rec;
		}
	}
}
