/*
 * Maps time-slot rows, each holding a name and an integer sort position, and provides a store that
 * returns every row ordered by that position.
 */
package com.cm55.gs.db.timeslot;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 時間帯定義
 */
@Table2(tableName="gs_time_slot", schema="時間帯定義", entityType=TimeSlot.TimeSlotStore.class, sequence="tsl")
public class TimeSlot extends Record {

	/** 名称 */
	@Column(comment="名称", size=40)
	public String tsl_name;

	/** 順番 */
	@Column(comment="ソート順")
	public int tsl_order;
	
	public static class TimeSlotStore extends Store<TimeSlot> {
		public TimeSlotStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}
		/**
		 * Loads every row with no condition and sorts the array in place, ascending by tsl_order;
		 * for example, orders 3, 1, 2 come back as 1, 2, 3.
		 */
		public TimeSlot[] findAllSorted() {
			TimeSlot[] result = getAll(null);
			Arrays.sort(result, new Comparator<TimeSlot>() {
				@Override
				public int compare(TimeSlot a, TimeSlot b) {
					return a.tsl_order - b.tsl_order;
				}
			});
			return result;
		}
	}
}
