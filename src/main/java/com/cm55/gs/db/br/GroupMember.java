/*
 * Maps the br_group_member link table, keyed by group id plus person id, which records a person's
 * membership, title and sort order within a group. Records resolve their group and person through
 * the session's related stores. GroupMemberStore creates links and answers lookups by person or by
 * group, using SQL strings built by concatenating the id values. Queries that return rows read
 * them through a QueryResult that is closed in a finally block.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.MultiMap;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * グループとユーザに対して、ユーザがグループに属しているかを表す。
 */
@Table2(
	tableName="br_group_member",
	entityType=GroupMember.GroupMemberStore.class,
	primaryKey="0:grm_group_id,grm_person_id",
	schema =
		"どの個人がどのグループに所属しているかを表す。\n"+
		"個人は複数のグループに所属しうるし、階層構造グループの上と下の両方に所属することもできる。\n"+
		"付加的なデータとして、そのグループ内での肩書などが格納される。",
	sequence="grm"
)
public class GroupMember extends Record {
	
	private static final Log log = LogFactory.getLog(GroupMember.class);

	@Column(
		references = Group2.class, 
		description = "グループへの参照"
	)
	public Long grm_group_id;

	@Column(
		references = Person.class, 
		description = "個人への参照"
	)
	public Long grm_person_id;

	@Column(
		size = 80, 
		description = "グループ内での肩書",
		nullable = true
	)
	public String grm_title = "";

	@Column(
		description = "グループ内ソート順"
	)
	public int grm_order;
	
	public Group2 getGroup() {
		Group2.GroupStore groupStore = (Group2.GroupStore)getSession().getRelated(Group2.class);
		return groupStore.getRecord(grm_group_id);
	}
	
	public Person getPerson() {
		Person.PersonStore userStore = (Person.PersonStore)getSession().getRelated(Person.class);
		return userStore.getRecord(grm_person_id);
	}
	
	public static class GroupMemberStore extends Store<GroupMember> {
	
		public GroupMemberStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}

		public GroupMember create(Long groupId, Long userId, String title) {
			// All three arguments are required; grm_order is left at its default of 0.
			if (groupId == null || userId == null || title == null) throw new IllegalArgumentException("null not permitted");
			GroupMember rec = newRecord();
			rec.grm_group_id = groupId;
			rec.grm_person_id = userId;
			rec.grm_title = title;
			rec.write(null);
			return rec;
		}

		public GroupMember findByGroupAndPerson(Long groupId, Long userId) {
			return findOne("grm_group_id=" + groupId + " and grm_person_id=" + userId);
		}

		public GroupMember[] listByPerson(Long userId) {
			if (userId == null) return new GroupMember[0];
			return getRecordsBySql((ProgressInfo) null, "select f_id from br_group_member where grm_person_id=" + userId);
		}
		
		public String[] getGroupNamesByPerson(Long userId) {
			List<String> list = new ArrayList<String>();
			QueryResult qr = session.queryResult("select grp_name, grm_title from br_group_member GRM left outer join br_group GRP on GRP.f_id=grm_group_id where grm_person_id=" + userId);
			try {
				while (qr.next()) {
					String group = qr.getString(0);
					// Blank titles count as absent, so group 営業 with title 部長 becomes 営業（部長）,
					// while the same group with an empty title is just 営業.
					String title = StringUtil.blankToNull(qr.getString(1));
					if (title != null) {
						list.add(group + "（" + title + "）");
					} else {
						list.add(group);
					}
					
				}
			} finally {
				qr.close();
			}
			return list.toArray(new String[0]);
		}
		
		public GroupMember[] listByGroup(Long groupId) {
			// A null id returns an empty array without querying; otherwise results follow
			// grm_order.
			if (groupId == null) return new GroupMember[0];
			return getRecordsBySql((ProgressInfo) null, "select f_id from br_group_member where grm_group_id=" + groupId + " order by grm_order");
		}
	
		public void deleteByPerson(Long userId) {
			this.deleteWhere(null, "grm_person_id=" + userId);
		}

		/**
		 * グループID→個人IDのマップを返す。
		 */
		public MultiMap<Long, Long> getGroupPersonMap() {
			MultiMap<Long, Long> result = new MultiMap<Long, Long>(Long.class);
			// Rows arrive in grm_order, so persons are put into each group's entry in that order.
			QueryResult qr = session.queryResult("select grm_group_id, grm_person_id from br_group_member order by grm_order");
			try {
				while (qr.next()) {
					Long groupId = (Long)qr.getObject(0);
					Long userId = (Long)qr.getObject(1);
					result.put(groupId, userId);
				}
				// Returning inside try still runs the finally, so the result is closed on every
				// path.
				return result;
			} finally {
				qr.close();
			}
		}
	}
}
