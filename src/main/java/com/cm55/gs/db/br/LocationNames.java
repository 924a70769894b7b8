/*
 * Describes who uses a location through three variants: a household, a group, or a vacant
 * placeholder when neither is assigned. create chooses among them by checking the location's
 * household first, then its group. The household variant keeps only the id and reads the household
 * from the session on every call. The group variant copies name and yomi at construction and
 * returns those copies until refresh.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;

/**
 * 場所の利用者。直接指定の場合は、世帯あるいはグループである。
 */
public abstract class LocationNames {

	// セッション
	protected Session session;

	// コンストラクタ
	protected LocationNames(Session session) {
		this.session = session;
	}

	/**
	 * 最新状態に更新する
	 */
	public void refresh() {
	}

	public abstract String getYomi();

	/**
	 * メンバーのCustomerIdの配列を返す
	 * @return CustomerIdの配列
	 */
	public abstract Long[] getMemberIds();

	public static class VacantLocationUser extends LocationNames {

		public VacantLocationUser(Session session2) {
			super(session2);
		}

		public String toString() {
			return "？住所のみ？";
		}

		@Override
		public String getYomi() {
			return "";
		}

		@Override
		public Long[] getMemberIds() {
			return new Long[0];
		}

	}

	public static class HouseholdLocationUser extends LocationNames {

		protected Long householdId;

		public HouseholdLocationUser(Session session, Long householdId) {
			super(session);
			this.householdId = householdId;
		}

		public Long getHouseholdId() {
			return householdId;
		}

		public Household getHousehold() {
			return (Household) session.getById(householdId);
		}

		public String toString() {
			Household household = (Household)session.getById(householdId);
			// Looks the household up anew on each call, so the text reflects the session's current
			// member names.
			return "[世帯] " + household.getMemberNames();
		}

		public String getYomi() {
			Household household = (Household)session.getById(householdId);
			return "[世帯] " + household.getMemberYomiNames();
		}

		@Override
		public Long[] getMemberIds() {
			return new Converter<Person, Long>(Long.class) {
				@Override
				public Long convert(Person person) {
					// Maps each household member to the f_id of the customer found for that
					// person, in getMembers order.
					return person.findCustomer().f_id;
				}
			}.toTypedArray(getHousehold().getMembers());
		}
	}

	public static class GroupLocationUser extends LocationNames {

		private Long groupId;

		private String name;

		private String yomi;

		public GroupLocationUser(Session session, Long groupId, String name, String yomi) {
			super(session);
			this.groupId = groupId;
			this.name = name;
			this.yomi = yomi;
		}

		Long getGroupId() {
			return groupId;
		}

		Group2 getGroup() {
			return (Group2) session.getById(groupId);
		}

		public String toString() {
			return "[ｸﾞﾙｰﾌﾟ] " + name;
		}

		public String getYomi() {
			return "[ｸﾞﾙｰﾌﾟ] " + yomi;
		}

		public void refresh() {
			Group2.GroupStore groupStore = (Group2.GroupStore) session.getRelated(Group2.class);
			Group2 rec = groupStore.getRecord(groupId);
			// Both name and yomi are reloaded.
			this.name = rec.grp_name;
			this.yomi = rec.grp_yomi;
		}

		@Override
		public Long[] getMemberIds() {
			// A group contributes exactly one id, that of its customer.
			return new Long[] { getGroup().getCustomer().f_id };
		}
	}

	public static LocationNames create(Location location) {
		Household household = location.getHousehold();
		if (household != null) return new HouseholdLocationUser(location.getSession(), household.f_id);
		Group2 group = location.getGroup();
		// Reached only when the location has no household, so a location with both yields the
		// household variant.
		if (group != null) return new GroupLocationUser(location.getSession(), group.f_id, group.grp_name, group.grp_yomi);
		return new LocationNames.VacantLocationUser(location.getSession());
	}
}
