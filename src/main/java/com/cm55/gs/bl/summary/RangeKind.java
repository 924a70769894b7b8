/*
 * Lists the kinds of summary range, each with a display label; DESCRIPTIONS collects those labels
 * from values() through Converter.
 */
package com.cm55.gs.bl.summary;

import com.cm55.util.Converter;

/**
 * 集計範囲の種類
 *
 */
public enum RangeKind {
	
	SUM_RANGE("集計ﾚﾝｼﾞ"),
	DAILY("曜日別"),
	HOURLY("時間別"),
	DAILY_HOURLY("曜日時間");
	
	public final String desc;
	RangeKind(String desc) {
		this.desc = desc;
	}
	
	public static final String DESCRIPTIONS[] = new Converter<RangeKind, String>(String.class) {
		public String convert(RangeKind value) {
			return value.desc;
		}
	}.toTypedArray(RangeKind.values());
	
}
