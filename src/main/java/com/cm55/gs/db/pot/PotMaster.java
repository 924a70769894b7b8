/*
 * Table record for POT master data. PotMasterStore gives session access to the table, and Schema
 * lists records through a single IdSource stage.
 */
package com.cm55.gs.db.pot;

import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.util.ByteCodec;
import com.cm55.util.ETimestamp;

/**
 * POT用のマスタデータ。
 * 日時、分類パス、データ、商品数、バイト数を持つ。
 */
@Table2(tableName="gs_pot_master", description="POT用マスタデータ", entityType=PotMaster.PotMasterStore.class, sequence="ptm")
public class PotMaster extends Record {
	/** 処理日時 */
	@Column(description="日時") 
	public ETimestamp ptm_timestamp;
	
	/** 分類パス */
	@Column(size=128, description="分類パス")
	public String ptm_class_path;
	
	/** 読み込みデータ */
	@Column(description="データ") 
	public byte[] ptm_data;

	/** 商品数 */
	@Column(description="商品数")
	public int ptm_goods_count;
	/** バイト数 */
	@Column(description="バイト数")
	public int ptm_bytes_count;
	
	/**
	 * ptm_data holds a serialized form rather than the raw bytes, so reading goes through
	 * ByteCodec.deserialize and a cast to byte[]. A stored value of any other type fails that
	 * cast.
	 */
	public byte[] getDataBytes() {
		return (byte[])ByteCodec.deserialize(ptm_data);
	}
	
	/**
	 * Stores the serialized form produced by MapCodec.serializeToBytes instead of the array
	 * itself.
	 */
	public void setDataBytes(byte[] data) {
		this.ptm_data = MapCodec.serializeToBytes(data);
	}
	
	static public class PotMasterStore extends Store<PotMaster> {
		public PotMasterStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}
	}
	
	static public class Schema extends SchemaBase<PotMaster> {
		public Schema(Session session) {
			super(session, PotMaster.class);
			// The listing has one stage, an IdSource entry for PotMaster, which is also kept in
			// query.
			list = new SchemaSet(
				session, 
				new Stage[] {
					query = new IdSource.SchemaEntry<PotMaster>(PotMaster.class)
				}
			);
		};
	}
	
}
