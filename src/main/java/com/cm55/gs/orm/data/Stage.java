/*
 * Base for data stages tied to a SchemaSet: init must run first, storing the set and its session,
 * and subclasses implement loadChunk to fill a DataCache using them.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Session;

/**
 * セッションとデータリストを持つステージ。
 */
public abstract class Stage {

	/** セッション */
	protected Session session;

	/** データリスト */
	protected SchemaSet dataList;

	/**
	 * 初期化。データリストとそのセッションを保持する。
	 */
	protected void init(SchemaSet dataList, Stage[] formers) {
		session = dataList.getSession();
		this.dataList = dataList;
	}

	/**
	 * データチャンクを取得する。
	 * 
	 * @param cache
	 */
	protected abstract void loadChunk(DataCache cache);
}
