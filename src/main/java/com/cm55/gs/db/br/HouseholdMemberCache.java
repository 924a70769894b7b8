/*
 * Loads, for each household row of a data-cache chunk, the persons that belong to it and stores
 * them under this stage as an array that runs parallel to the households. init fetches the
 * household and person stores from the session. loadChunk then reads the household array put by
 * the source stage, queries all matching persons in one call, groups them by household id and
 * writes one MemberList per household. HouseholdMemberColumn formats a row by looking up that
 * stored entry.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 世帯ごとに、その世帯に属する個人のリストをロードする。
 */
public class HouseholdMemberCache extends Stage {

	protected IdSource householdTable;

	protected Household.HouseholdStore householdStore;

	protected Person.PersonStore userStore;

	public HouseholdMemberCache(IdSource originTable) {
		this.householdTable = originTable;
	}

	@Override
	protected void init(SchemaSet dataList, Stage[] formers) {
		super.init(dataList, formers);
		householdStore = (Household.HouseholdStore) this.session.getRelated(Household.class);
		userStore = (Person.PersonStore) this.session.getRelated(Person.class);
	}

	@Override
	protected void loadChunk(DataCache dataCache) {

		Household[] households = (Household[])dataCache.getData(householdTable);
		// With no household array in the cache there is nothing to load, and no entry is stored
		// for this stage.
		if (households == null) return;

		Set<Long> idSet = new HashSet<Long>(households.length);
		for (Household rec: households) idSet.add(rec.f_id);

		HashMap<Long, ArrayList<Person>> memberMap = new HashMap<Long, ArrayList<Person>>();
		if (idSet.size() > 0) {
			Person[] users = userStore.queryRecords(null, "psn_household_id in ([)", new Object[] { idSet.toArray() });
			// Sorting before grouping keeps each household's list in psn_order: sorted persons
			// A(h20), B(h10), C(h20) give 10→[B] and 20→[A, C].
			users = userStore.sortBy("psn_order", users);

			for (Person rec: users) {
				ArrayList<Person> list = memberMap.get(rec.psn_household_id);
				if (list == null) {
					list = new ArrayList<Person>();
					memberMap.put(rec.psn_household_id, list);
				}
				list.add(rec);
			}
		}

		ArrayList<MemberList> userList = new ArrayList<MemberList>(memberMap.size());
		// Walking the households rather than the map keeps result index i aligned with household
		// i, which format(row) relies on.
		for (Household rec: households) {
			ArrayList<Person> members = memberMap.get(rec.f_id);
			userList.add(new MemberList(members != null ? members : new ArrayList<Person>()));
		}
		dataCache.putData(this, userList.toArray(new MemberList[0]));
	}

	private static class MemberList {

		private Person[] members;

		private MemberList(ArrayList<Person> list) {
			this.members = list.toArray(new Person[0]);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < members.length; i++) {
				if (i > 0) builder.append("、");
				builder.append(members[i].psn_name);
			}
			return builder.toString();
		}
	}

	public class HouseholdMemberColumn extends ColumnDef {

		public HouseholdMemberColumn(String name) {
			super(name);
		}

		@Override
		public String format(int row) {

			MemberList rec = (MemberList) columnSet.cache.getValue(HouseholdMemberCache.this, row);

			return rec.toString();
		}
	}
}
