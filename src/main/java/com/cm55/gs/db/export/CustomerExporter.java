/*
 * Builds printable export tables of customers from an array of customer IDs, with columns taken
 * from a configurable variable-column array. In plain mode each selected customer becomes one row.
 * In joint-name mode, customers whose person belongs to a household are grouped into one slot per
 * household; that row shows one member's customer data, and extra columns list the members' other
 * names. createSlots does the grouping, and HouseholdSlot orders members by the household's member
 * list and can drop a shared family name.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.gui.varcol.CustomerVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Persistent
public abstract class CustomerExporter<D> extends Exporter<D> {
	
	private static final Logger LOG = LoggerFactory.getLogger(CustomerExporter.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Default column set used by createDefault: only the customer name column.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<VarColumn<?,?>> customerColumnTypes[] = new Class[] {
		CustomerVarColumn.Name.class, 
	};
	
	@Persistent
	public static class General extends CustomerExporter<Long []> {
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public Table2[] createTables(ProgressInfo progRoot, Session session, Long selection[]) {
			if (LOG.isTraceEnabled()) LOG.trace("getTables "+selection.length);
			if (progRoot == null) progRoot = new ProgressInfo();
			// Only the first column array of the configuration is used, and it is given the
			// session before any row data is read.
			VarColArray varColArray = columns.getFirst();
			varColArray.setSession(session);
			Table2 table;
			if (useJointName) {
				table = createJointTable(progRoot, session, varColArray, selection);
			} else {
				table = createTable(progRoot, session, varColArray, selection);
			}
			progRoot.done();
			return new Table2[] {table};
		}
		
		private Table2 createJointTable(ProgressInfo progRoot, Session session, VarColArray varColArray, Long selection[]) {
			ProgressInfo progArray = progRoot.addChild(null, 2);
			Table2 table = new Table2();
			CustomerSlot slots[] = createSlots(progArray.addChild("顧客スロット作成", 1), session, selection);
				
			// 個人についての最大連名数を求める
			int itemCount = 1;
			for (CustomerSlot slot: slots) {
				itemCount = Math.max(itemCount, slot.getIndividualCount());
			}
			
			ArrayList<Column>colList = new ArrayList<>();
			for (VarColumn<?,?> col: varColArray) colList.add(
				new Column(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal())
			);
			// 連名列
			for (int i = 0; i < itemCount - 1; i++) {
				colList.add(new Column("連名"+(i+1), -100, 0));
			}
			table.setColumns(colList.toArray(new Column[0]));
			ProgressInfo progCounter = progArray.addChild("エクスポート行作成", slots.length);
			for (CustomerSlot slot: slots) {
				progCounter.inc();
				Row row = table.addRow();
				Object values[] = varColArray.getRowData(slot.getCustomerId(session));
				for (Object value: values) row.addCell().setObject(value);
				// getNames returns an empty array for a single member and otherwise every name in
				// member order; starting at index 1 skips the first name, which belongs to the
				// member whose customer data fills the row.
				if (slot instanceof HouseholdSlot) {
					HouseholdSlot householdSlot = (HouseholdSlot)slot;
					String names[] = householdSlot.getNames(session, omitFamilyName);
					for (int i = 1; i < names.length; i++) row.addCell().setObject(names[i]);
				}
			}
			progRoot.done();

			return table;
		}
		
		private Table2 createTable(ProgressInfo progRoot, Session session, VarColArray varColArray, Long selection[]) {		
			Table2 table = new Table2();
			ArrayList<Column>colList = new ArrayList<>();
			for (VarColumn<?,?> col: varColArray) colList.add(
				new Column(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal())
			);
			table.setColumns(colList.toArray(new Column[0]));
			ProgressInfo progCounter = progRoot.addChild(null, selection.length);
			// Each selected ID goes straight to the column array, so rows keep selection order and
			// a repeated ID gives a repeated row.
			for (Long customerId: selection) {
				progCounter.inc();
				Row row = table.addRow();
				Object values[] = varColArray.getRowData(customerId);
				for (Object value: values) row.addCell().setObject(value);
			}
			
			return table;
		}
	}
	
	/**
	 * When true, General groups household members into one row with joint-name columns.
	 */
	public boolean useJointName;
	
	/**
	 * When true, and every member's name splits into two blank-separated parts with the same first
	 * part, only the second parts are exported.
	 */
	public boolean omitFamilyName;
	
	@Persistent
	public static class Columns extends Exporter.Columns {
		private static final long serialVersionUID = 1L;
		
		Columns() {
		}
		
		@Override
		public VarColArray createDefault() {
			return new VarColArray(VarColumn.createColumns(customerColumnTypes));
		}
		
		@Override
		protected void initColumns() {}

		@Override
		public ColumnSet createDbColumns(VarColContext ctx) {
			return CustomerVarColumn.buildRoot(ctx);
		}
		
	}

	protected CustomerExporter() {
		this.columns = new Columns();
	}

	/**
	 * 顧客IDから、世帯ごとにまとめたスロットを作成する。
	 * 世帯に属さない顧客は一件ずつのスロットになる。
	 */
	protected CustomerSlot[] createSlots(ProgressInfo progRoot, Session session, Long customerIds[]) {
		if (progRoot == null) progRoot = new ProgressInfo();
		List<CustomerSlot>slotList = new ArrayList<>();

		Map<Long, HouseholdSlot>slotMap = new HashMap<>();
		ProgressInfo progCounter = progRoot.addChild(null, customerIds.length);
		// A customer with a person joins the slot for that person's household ID, so a household
		// seen again adds to one slot that keeps its first-seen position. A customer without a
		// person becomes its own slot and must have a group, since group.f_id is read directly.
		for (Long id: customerIds) {
			progCounter.inc();
			Customer customer = session.getById(id);
			Person person = customer.getPerson();
			if (person != null) {
				HouseholdSlot householdSlot = slotMap.get(person.psn_household_id);
				if (householdSlot == null) {
					householdSlot = new HouseholdSlot(person.psn_household_id);
					slotMap.put(person.psn_household_id, householdSlot);
					slotList.add(householdSlot);
				}
				householdSlot.addPerson(person.f_id);
			} else {
				Group2 group = customer.getGroup();
				slotList.add(new SingleSlot(customer.f_id, group.f_id));
			}
		}
		progRoot.done();
		return slotList.toArray(new CustomerSlot[0]);
	}
	
	protected static abstract class CustomerSlot {
		protected abstract Long getCustomerId(Session session);
		protected int getIndividualCount() {
			return 1;
		}
	}
	
	protected static class SingleSlot extends CustomerSlot {
		protected Long customerId;
		protected Long groupId;
		private SingleSlot(Long customerId, Long groupId) {
			this.customerId = customerId;
			this.groupId = groupId;
		}
		
		@Override
		protected Long getCustomerId(Session session) {
			return customerId;
		}
	}
	
	protected static class HouseholdSlot extends CustomerSlot {
		
		protected Long householdId;
		/**
		 * A set, so the same person added twice counts once in getIndividualCount.
		 */
		protected Set<Long> personIds = new HashSet<>();
		protected Long personIdsCache[];
		
		private HouseholdSlot(Long householdId) {
			this.householdId = householdId;
		}
		
		/**
		 * 世帯員を追加する。キャッシュはクリアされる。
		 */
		private void addPerson(Long personId) {
			personIds.add(personId);
			// Clearing the cache makes the next getPersonIds rebuild the ordered array, including
			// the new member.
			personIdsCache = null;
		}
		
		/**
		 * 先頭の世帯員に対応する顧客IDを得る。
		 */
		@Override
		protected Long getCustomerId(Session session) {
			// Uses the first selected member in household order, then that person's customer
			// record.
			Long ids[] = getPersonIds(session);
			Person person = session.getById(ids[0]);
			return person.findCustomer().f_id;
		}
		
		@Override
		protected int getIndividualCount() {
			return personIds.size();
		}
		
		protected Long[] getPersonIds(Session session) {
			
			// The cached array follows the household's member order, filtered to the selected
			// persons; for example, members [7, 5, 9] with selected {9, 7} give [7, 9].
			if (personIdsCache != null) return personIdsCache;
			
			List<Long> selections = new ArrayList<>();
			Household household = session.getById(householdId);
			for (Long personId: household.getMemberIds()) {
				if (personIds.contains(personId)) {
					selections.add(personId);
				}
			}
			
			personIdsCache = selections.toArray(new Long[0]);
			return personIdsCache;
		}
		
		private final static String BLANK_PREFIX = "[\\s|　]*";
		private final static String BLANK_SEPARATOR = "[\\s|　]+";
		private final static String BODY = "([^\\s　]+)";
		/**
		 * Matches a name of exactly two blank-free parts separated by whitespace or a full-width
		 * space, with optional blanks around them; for example, "山田 太郎" gives groups 山田 and 太郎.
		 */
		private final static Pattern NAME_PATTERN = Pattern.compile("^"+BLANK_PREFIX+BODY+BLANK_SEPARATOR+BODY+BLANK_PREFIX+"$");
		
		/**
		 * エクスポートにおける、連名列。連名がなければ0個になる。
		 */
		protected String[] getNames(Session session, boolean omitFamilyName) {
						
			getPersonIds(session);
			// The getPersonIds call above fills personIdsCache, which the rest of the method reads
			// directly; a single member yields no joint names.
			if (personIdsCache.length == 1) return new String[0];
			assert personIdsCache.length > 1;
			
			String names[] = new String[personIdsCache.length];
			for (int i = 0; i < names.length; i++) {
				Person person = session.getById(personIdsCache[i]);
				names[i] = person.psn_name;
			}
			
			if (!omitFamilyName) return names;
			
			String firsts[] = new String[names.length];
			String seconds[] = new String[names.length];
			boolean match = true;
			for (int i = 0; i < names.length; i++) {
				Matcher nameMatcher = NAME_PATTERN.matcher(names[i]);
				if (!nameMatcher.matches()) {
					match = false;
					break;
				}
				firsts[i] = nameMatcher.group(1);
				seconds[i] = nameMatcher.group(2);
			}
			
			// Family names are dropped only if every name matched and every first part equals the
			// first member's; otherwise the full names are returned unchanged.
			if (match) {
				for (int i = 1; i < names.length; i++) {
					if (!firsts[0].equals(firsts[i])) {
						match = false;
						break;
					}
				}
			}

			if (match) {
				for (int i = 0; i < names.length; i++) names[i] = seconds[i];
			}
			return names;
		}
	}
}
