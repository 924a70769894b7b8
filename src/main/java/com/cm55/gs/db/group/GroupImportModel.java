/*
 * Imports rows of group data, turning each row into a group record with its location, phone, fax
 * and mail records, a customer and an optional reward entry. getTypeName first checks that the
 * template can be used. parseInto searches existing customers by each row's name and keeps the
 * matching ids on the row. createValidation offers the names for conversion into readings and
 * writes the results back into the Yomi column, and storeRow finally writes one row's records.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.bl.search.CustomerSearch;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Mail;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.imp.CustomerImportModel;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupImportModel extends CustomerImportModel<GroupImportModel.Row> {


	public GroupImportModel() {
		// Sets the inherited extraColumnCount to 1 for this model.
		extraColumnCount = 1;
	}
	
	private static final Logger log = LoggerFactory.getLogger(GroupImportModel.class);
	
	@Override
	public String getTypeName() {
		// Returns a message when the import cannot go ahead and null when the template has at
		// least a Name column.
		if (template == null) return "読込設定がありません";
		if (!template.hasFunc(GroupColumnFunc.Name.class)) return "少なくとも名前を指定してください";
		return null;
	}
	
	@Override
	public void parseInto(ProgressInfo progRoot) {
		if (progRoot == null) progRoot = new ProgressInfo();
		
		// Two progress units: one for the customer code check and one for the name search over all
		// rows.
		ProgressInfo progArray = progRoot.addChild(null, 2);
		
		if (template.hasFunc(CustomerColumnFunc.Code.class)) {
			super.checkCustomerCodes(progArray.addChild(null, 1));
		} else {
			// Without a Code column there is nothing to check, so its unit is consumed here to
			// keep the total at 2.
			progArray.inc();
		}
		
		CustomerSearch searcher = new CustomerSearch(session);
		ProgressInfo progCounter = progArray.addChild(null, this.rows.length);
		for (Row row: rows) {
			String str = row.getStringValueByClass(GroupColumnFunc.Name.class);
			// A row with no name still advances the counter and gets an empty id array, so every
			// row ends with ids set.
			if (str == null) {
				progCounter.inc();
				row.setIds(new Long[0]);
				continue;
			}
			searcher.search(progCounter.addChild(null, 1), str);
			if (log.isTraceEnabled()) {
				log.trace(" "+str);
			}
			// The ids of customers the name search found are kept on the row as its warning codes.
			row.setIds(searcher.getResultIds().toArray(new Long[0]));
		}
		progRoot.done();
	}
	
	/**
	 * 名前列のデータを集め、変換したふりがなを「よみ」列に設定する検証結果を返す。
	 */
	@Override public ValidationResult createValidation() {
		final List<String> warningList = new ArrayList<>();
		
		if (template.hasFunc(GroupColumnFunc.Name.class) && template.hasFunc(GroupColumnFunc.Yomi.class)) {
			final List<String> dataList = new ArrayList<>();
			// Maps a position in dataList to its row index. For example, names [A, null, B] give
			// dataList [A, B] and the map {0→0, 1→2}.
			final Map<Integer, Integer> convIndexToRow = new HashMap<>();
			
			int rowIndex = 0;
			for (Row row: rows) {
				String data = row.getStringValueByClass(GroupColumnFunc.Name.class);
				if (data != null) {
					convIndexToRow.put(dataList.size(), rowIndex);
					dataList.add(data);
				}
				rowIndex++;
			}
			
			// With no names to convert, the result carries only an error.
			if (dataList.size() == 0) {
				// 検索対象となるものが無い
				return new ValidationResult() {
					@Override public String getError() {
						return "ふりがなをつけるべきものがありません";
					}
				};
			}
			
			// Existing readings would be overwritten, so the user is warned first.
			if (hasValueInAnyRow(GroupColumnFunc.Yomi.class)) {
				warningList.add("「よみ」列にデータがありますが、無視してよいのですね？");
			}
			
			return new ValidationResult() {
				@Override public String[] getWarningLines() {return warningList.toArray(new String[0]);}
				// The names to convert are offered as the error lines, in dataList order.
				@Override public String[] getErrorLines() {return dataList.toArray(new String[0]);}
				
				// 変換したふりがなを該当する行のよみに設定する。
				@Override
				public void setWarningLines(String[] result) {
					// result must match getErrorLines in order and length, one reading for each
					// name.
					assert (result.length == dataList.size());
					
					// 変換結果をindexに対応する行の「よみ」列に設定する。
					for (int i = 0; i < result.length; i++) {
						int row = convIndexToRow.get(i);
						if (log.isTraceEnabled()) log.trace("result "+i+" = "+result[i]+", row "+row);
						getRow(row).setStringValue(GroupColumnFunc.Yomi.class, result[i]);
					}
				}			
			};
			
		}
			
		// Reached when either the Name or the Yomi column is missing from the template.
		return new ValidationResult() {
			@Override public String getError() {
				return "「名前」あるいは「よみ」列が指定されていません";
			}
		};
	}
	
	@Override
	protected void processRow(Row row) {
		Group2.GroupStore groupStore = (Group2.GroupStore)session.getRelated(Group2.class);
		Household.HouseholdStore hhStore = (Household.HouseholdStore)session.getRelated(Household.class);
		Location.LocationStore locStore = (Location.LocationStore)session.getRelated(Location.class);
		
		Mail.MailStore mailStore = (Mail.MailStore)session.getRelated(Mail.class);
		Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getRelated(Phone.class);
		
		Integer customerCode = row.getIntegerByClass(CustomerColumnFunc.Code.class);
		String name = row.getStringValueByClass(GroupColumnFunc.Name.class);
		String yomi = row.getStringValueByClass(GroupColumnFunc.Yomi.class);
		String zipCode = row.getStringValueByClass(GroupColumnFunc.ZipCode.class);
		String address1 = row.getStringValueByClass(GroupColumnFunc.Address1.class);
		String address2 = row.getStringValueByClass(GroupColumnFunc.Address2.class);
		String phoneNo = row.getStringValueByClass(GroupColumnFunc.Phone.class);
		String faxNo = row.getStringValueByClass(GroupColumnFunc.Fax.class);
		String mailAddr = row.getStringValueByClass(GroupColumnFunc.Mail.class);
		String urlAddr = row.getStringValueByClass(GroupColumnFunc.URL.class);
		Integer rewards = row.getIntegerByClass(GroupColumnFunc.Rewards.class);
		
		// Only non-null fields are copied, so absent columns leave the new record's defaults in
		// place.
		Location loc = locStore.newRecord();
		if (zipCode != null) loc.loc_zip_code = zipCode;
		if (address1 != null) loc.loc_address1 = address1;
		if (address2 != null) loc.loc_address2 = address2;
		
		// Phone, fax and mail are each written as their own record first so that their f_id exists
		// before it is linked from the location.
		if (phoneNo != null) {
			Phone phone = phoneStore.newRecord();
			phone.phn_number = phoneNo;
			phone.write(null);
			loc.loc_phone_id = phone.f_id;
		}
		
		if (faxNo != null) {
			Phone fax = phoneStore.newRecord();
			fax.phn_number = faxNo;
			fax.write(null);
			loc.loc_fax_id = fax.f_id;
		}
		
		if (mailAddr != null) {
			Mail mail = mailStore.newRecord();
			mail.mal_address = mailAddr;
			mail.write(null);
			loc.loc_mail_id = mail.f_id;
		}
		
		if (urlAddr != null) {
			loc.loc_url = urlAddr;
		}
		
		// The location is written before the group so that loc.f_id is set when grp_location_id
		// takes it.
		loc.write(null);

		Group2 group = groupStore.newRecord();
		if (name != null) group.grp_name = name;
		if (yomi != null) group.setYomi(yomi);
		
		group.grp_location_id = loc.f_id;
		// customerCode is null when the row has no code value, and the returned customer is needed
		// for the reward link below.
		Customer customer = groupStore.saveWithCustomer(this, group, customerCode);
		
		// A reward is written only when the row has a value, as an amount tied to the new customer
		// and a freshly constructed YearMonth.
		if (rewards != null) {
			CustomerReward.CustomerRewardStore rStore = (CustomerReward.CustomerRewardStore)session.getRelated(CustomerReward.class);
			CustomerReward rec = rStore.newRecord();
			rec.crd_amount = new GsMoney(rewards);
			rec.crd_customer_id = customer.f_id;
			rec.setYearMonth(new YearMonth());
			rec.write(null);
		}
	}

	@Override
	protected Row[] createRows(int rows) {
		// Returns an array of nulls, and the rows are filled in through createRow.
		return new Row[rows];
	}
	
	@Override
	protected Row createRow(int colsPerRow) {
		return new Row(this, colsPerRow);
	}
	
	
	public class Row extends CustomerImportModel.ImportRow<GroupImportModel> {

		private Row(GroupImportModel dataModel, int cols) {
			super(dataModel, cols);
		}
		
		/**
		 * The ids found by parseInto are stored in the inherited warningCodes field.
		 */
		private void setIds(Long[] value) {
			warningCodes = value;
		}
	}
}
