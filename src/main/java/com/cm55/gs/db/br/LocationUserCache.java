/*
 * Builds, for each location row of a data-cache chunk, an object naming who uses that location: a
 * household or group assigned to it, or a vacant placeholder. init fetches the needed stores.
 * loadChunk collects the chunk's location ids, runs two joined queries whose row callbacks fill a
 * map keyed by location id, then emits one LocationNames per location, in chunk order, under this
 * stage. LocationUserColumn formats a row from that stored array.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 場所ごとに、その場所に直接割り当てられた世帯あるいはグループを利用者としてロードする。
 * 割り当てのない場所には空の利用者を置く。
 */
public class LocationUserCache extends Stage {

	private static final Log log = LogFactory.getLog(LocationUserCache.class);

	private static final boolean enabled = false;

	protected Location.LocationStore locationStore;

	protected Household.HouseholdStore householdStore;

	protected Group2.GroupStore groupStore;

	protected IdSource locationTable;

	public LocationUserCache(IdSource originTable) {
		this.locationTable = originTable;
	}

	@Override
	protected void init(SchemaSet dataList, Stage[] formers) {
		super.init(dataList, formers);
		locationStore = (Location.LocationStore) this.session.getRelated(Location.class);
		householdStore = (Household.HouseholdStore) this.session.getRelated(Household.class);
		groupStore = (Group2.GroupStore) this.session.getRelated(Group2.class);
	}

	@Override
	protected void loadChunk(DataCache dataCache) {

		Location[] locations = (Location[]) dataCache.getData(locationTable);
		if (locations == null) return;

		// Converts the location array to its f_id values; the set drops duplicate ids before they
		// become the query's in-list parameter.
		Set<Long> locationIdSet = new HashSet<Long>(Arrays.asList(new Converter<Location, Long>(Long.class) {
			public Long convert(Location location) {
				return location.f_id;
			}
		}.toTypedArray(locations)));
		if (log.isTraceEnabled())
			log.trace("createCache locations:" + locationIdSet.size());
		Map<Long, LocationNames> locationUserMap = new HashMap<Long, LocationNames>();

		// 場所に直接にマッピングされた世帯
		this.session.queryAsync(null, "select L.f_id,H.f_id from br_location L left outer join br_household H on H.hsh_location_id=L.f_id where L.f_id in ([)",
			new Object[] { locationIdSet.toArray() }, new QueryResult.RowCallback() {
				public void onRow(QueryResult qr) {
					Long locationId = (Long) qr.getObject(0);
					Long householdId = (Long) qr.getObject(1);
					// The left outer join yields a row with a null household for a location that
					// has none; such rows add nothing.
					if (householdId == null) return;

					locationUserMap.put(locationId, new LocationNames.HouseholdLocationUser(session, householdId));
				}
			});

		// 場所に直接にマッピングされたグループ
		if (locationIdSet.size() > 0)
			this.session.queryAsync(null, "select L.f_id,G.f_id,G.grp_name, G.grp_yomi from br_location L left outer join br_group G on G.grp_location_id=L.f_id where L.f_id in ([)",
				new Object[] { locationIdSet.toArray() }, new QueryResult.RowCallback() {
					public void onRow(QueryResult qr) {
						Long locationId = (Long) qr.getObject(0);
						Long groupId = (Long) qr.getObject(1);
						if (groupId == null) return;
						// A household already mapped to the location takes precedence over a group.
						if (locationUserMap.get(locationId) instanceof LocationNames.HouseholdLocationUser) return;

						// put replaces any earlier group entry for the same location, so each location
						// keeps a single user, and among groups whichever row is handled last wins.
						locationUserMap.put(locationId, new LocationNames.GroupLocationUser(session, groupId, qr.getString(2), qr.getString(3)));
					}
				});

		ArrayList<LocationNames> userList = new ArrayList<LocationNames>(locations.length);
		// Walking the chunk's locations keeps output index i aligned with location i; unmatched
		// locations get a VacantLocationUser, so no slot is null.
		for (Location location : locations) {
			LocationNames locationUser = locationUserMap.get(location.f_id);
			if (locationUser != null) {
				userList.add(locationUser);
			} else {
				userList.add(new LocationNames.VacantLocationUser(this.session));
			}
		}
		dataCache.putData(this, userList.toArray(new LocationNames[0]));
	} 

	public class LocationUserColumn extends ColumnDef {

		public LocationUserColumn(String name) {
			super(name);
		}

		@Override
		public String format(int row) {

			LocationNames rec = (LocationNames) columnSet.cache.getValue(LocationUserCache.this, row);

			return rec.toString();
		}
	}

}
