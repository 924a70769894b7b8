/*
 * Enumerates a person's move status, each with a full label and a short label.
 */
package com.cm55.gs.db.br;

/**
 * ユーザの移動状況
 */
public enum MoveType {

	NONE("", ""),
	
	DEAD("死亡", "廃業"),
	
	MOVE("転出", "転出");
	
	public final String label;

	public final String shortLabel;

	/**
	 * Entries follow constant declaration order: NONE, DEAD, MOVE.
	 */
	public static final String hiraganaLabels[] = new String[] {
		"なし", "死亡", "転出"
	};

	public static final String labels[] = new String[] {
		"なし", "廃業", "転出"
	};

	MoveType (String label, String shortLabel) {
		this.label = label;
		this.shortLabel = shortLabel;
	}
}
