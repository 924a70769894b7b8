/*
 * Imports rows of a table as people with their households, locations, phones, mail addresses,
 * customer records and rewards. parseInto runs name similarity searches and stores the ids of
 * possibly duplicate existing people on each row. createValidation requires name and yomi columns
 * and gathers every name that needs a reading into one list. Through setWarningLines, it writes
 * the readings it receives back into the yomi cell of the row they came from. processRow then
 * builds, for one row, a location, a household at that location, the main person with a customer
 * record, and one more person in the same household for each filled joint name.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.bl.search.NameSearcher;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Mail;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerColumnFunc.Code;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.CustomerImportModel;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.person.PersonColumnFunc.Address1;
import com.cm55.gs.db.person.PersonColumnFunc.Address2;
import com.cm55.gs.db.person.PersonColumnFunc.HouseholdFax;
import com.cm55.gs.db.person.PersonColumnFunc.HouseholdPhone;
import com.cm55.gs.db.person.PersonColumnFunc.Name;
import com.cm55.gs.db.person.PersonColumnFunc.PersonMail;
import com.cm55.gs.db.person.PersonColumnFunc.PersonPhone;
import com.cm55.gs.db.person.PersonColumnFunc.PersonRewards;
import com.cm55.gs.db.person.PersonColumnFunc.Yomi;
import com.cm55.gs.db.person.PersonColumnFunc.ZipCode;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 人データを読み込む。
 *
 */
public class PersonImport extends CustomerImportModel<PersonImport.PersonRow> {

  private static final Logger log = LoggerFactory.getLogger(PersonImport.class);


  public PersonImport() {
    // One extra column plus one per joint name. For example, with three entries in jointNames this
    // gives 4.
    extraColumnCount = 1+PersonColumnFunc.jointNames.length;
  }

  @Override
  public String getTypeName() {
    // A null result means the template is usable. Otherwise the returned text explains what is
    // missing.
    if (template == null) return "読込設定がありません";
    if (!template.hasFunc(Name.class)) return "少なくとも名前を指定してください";
    return null;
  }

  /**
   * 個人名に類似した名前でsearch()し、見つかったIDを各行に保存する。
   */
  @Override
  public void parseInto(ProgressInfo ap) {
    if (ap == null) ap = new ProgressInfo();
    // The progress splits into two parts. The first is the customer code check, or a single step
    // when there is no code column. The second is the per-row name search, with one step per row.
    ProgressInfo pi = ap.addChild(null, 2);
    if (template.hasFunc(Code.class)) super.checkCustomerCodes(pi.addChild(null, 1));
    else pi.inc();
    NameSearcher nameSearcher = new NameSearcher(session);
    ProgressInfo progress = pi.addChild(null, rows.length);
    for (PersonRow row: rows) {
      progress.inc();
      // A set, so an id matched by both the main name and a joint name is kept only once.
      Set<Long> ids = new HashSet<>();
      String s = row.getStringValueByClass(Name.class);
      if (s != null) {
        // The searcher is reused, so its ids are collected right after each search, before the
        // next one replaces them.
        nameSearcher.search(null,  s);
        ids.addAll(nameSearcher.getIds());
      }

      for (int i = 0; i < PersonColumnFunc.jointNames.length; i++) {
        s = row.getStringValueByClass(PersonColumnFunc.jointNames[i]);
        if (s != null) {
          nameSearcher.search(null, s);
          ids.addAll(nameSearcher.getIds());
        }
      }
      // The matched ids become the row's warning codes. An empty array means no similar name was
      // found.
      row.setDuplicateIds(ids.toArray(new Long[0]));
    }
    ap.done();
  }

  public class PersonRow extends CustomerImportModel.ImportRow<PersonImport> {
    private PersonRow(PersonImport dataModel, int cellCount) {
      super(dataModel, cellCount);
    }
    private void setDuplicateIds(Long[] value) {
      warningCodes = value;
    }
  }

  @Override
  public ValidationResult createValidation() {
    ImportTemplate template = getTemplate();
    List<String> warningList = new ArrayList<>();

    // Both columns are needed, because the yomi column is where the generated readings are stored.
    if (!(template.hasFunc(Name.class) && template.hasFunc(Yomi.class))) return new ValidationResult() {

      @Override
      public String getError() {
        return "「名前」あるいは「よみ」列が指定されていません";
      }

    };
    ImportContext ctx = new ImportContext(session);
    // A joint name without its yomi column only causes a warning. Such names are skipped below and
    // get no reading.
    for (int i = 0; i < PersonColumnFunc.jointNames.length; i++) {
      if (template.hasFunc(PersonColumnFunc.jointNames[i])
          &&!template.hasFunc(PersonColumnFunc.jointYomis[i])) {
        warningList.add(ColumnFunc.nameOf(ctx, PersonColumnFunc.jointNames[i]) + "に対するよみ列がありません。");
      }
    }
    /*
     * 変換データを生成する。インポートファイル's行番号と構成員番号をマップしておく。
     */
    List<String> dataList = new ArrayList<>();
    // Maps a position in dataList to the yomi column and row index that its reading belongs to.
    // For example, if row 0 has a name and a first joint name with a yomi column, and row 1 has
    // only a name, then positions 0, 1 and 2 map to (Yomi, 0), (jointYomis[0], 0) and (Yomi, 1).
    Map<Integer, Pair<Class<? extends ColumnFunc>,Integer>> convIndexToRow = new HashMap<>();

    int rowIndex = 0;
    for (PersonRow row: rows) {
      String data = row.getStringValueByClass(Name.class);
      if (data != null) {
        convIndexToRow.put(dataList.size(), new Pair<>(Yomi.class, rowIndex));
        dataList.add(data);
      }
      for (int i = 0; i < PersonColumnFunc.jointNames.length; i++) {
        if (!(template.hasFunc(PersonColumnFunc.jointNames[i])
            && template.hasFunc(PersonColumnFunc.jointYomis[i]))) continue;
        data = row.getStringValueByClass(PersonColumnFunc.jointNames[i]);
        if (data != null) {
          convIndexToRow.put(dataList.size(), new Pair<>(PersonColumnFunc.jointYomis[i], rowIndex));
          dataList.add(data);
        }
      }
      // rowIndex advances for every row, including rows with no name, so it always matches the
      // row's position in rows.
      rowIndex++;
    }

    if (dataList.size()==0) return new ValidationResult() {
      @Override
      public String getError() {
        return "ふりがなをつけるべきものがありません。";
      }
    };

    // Any readings already in the yomi column are replaced by the generated ones.
    if (hasValueInAnyRow(Yomi.class)) warningList.add("「よみ」列にデータがありますが無視されます。");

    return new ValidationResult() {

      @Override
      public String[] getWarningLines() {
        return warningList.toArray(new String[0]);
      }

      @Override
      public String[] getErrorLines() {
        // The texts that need readings are handed out through getErrorLines in dataList order.
        return dataList.toArray(new String[0]);
      }

      /**
       * 指定された配列数分、convert番号に対応するふりがなを格納する。
       * @param result ふりがなの配列
       */
      @Override
      public void setWarningLines(String[] result) {
        // Results must come back in the same order and count as dataList. Entry i is written to
        // the cell recorded for position i in convIndexToRow.
        assert(result.length == dataList.size());

        for (int i = 0; i < result.length; i++) {
          Pair<Class<? extends ColumnFunc>,Integer> funcRow = convIndexToRow.get(i);
          if (log.isTraceEnabled()) log.trace("result " + i + " = " + result[i] + ", row " + funcRow);
          getRow(funcRow.second).setStringValue(funcRow.first, result[i]);
        }
      }
    };
  }

  @Override
  protected void processRow(PersonRow row) {
    String name = row.getStringValueByClass(Name.class);
    // A row without a name creates nothing at all, not even its location or household.
    if (name == null) return;
    Person.PersonStore personStore = (Person.PersonStore)session.getStore(Person.class);
    Household.HouseholdStore householdStore = (Household.HouseholdStore)session.getStore(Household.class);
    Location.LocationStore locationStore = (Location.LocationStore)session.getStore(Location.class);
    Mail.MailStore mailStore = (Mail.MailStore)session.getStore(Mail.class);
    Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getStore(Phone.class);

    Integer code = row.getIntegerByClass(Code.class);
    String yomi = row.getStringValueByClass(Yomi.class);
    String zipCode = row.getStringValueByClass(ZipCode.class);
    String address1 = row.getStringValueByClass(Address1.class);
    String address2 = row.getStringValueByClass(Address2.class);

    String householdPhoneNo = row.getStringValueByClass(HouseholdPhone.class);
    String householdFaxNo = row.getStringValueByClass(HouseholdFax.class);
    String personPhoneNo = row.getStringValueByClass(PersonPhone.class);
    String personMail = row.getStringValueByClass(PersonMail.class);
    Integer rewards = row.getIntegerByClass(PersonRewards.class);

    /*
     * まずLocationを登録する。住所等が無い場合にも空のLocationを登録する。
     */
    Location location = locationStore.newRecord();
    if (zipCode != null) location.loc_zip_code = zipCode;
    if (address1 != null) location.loc_address1 = address1;
    if (address2 != null) location.loc_address2 = address2;
    if (householdPhoneNo != null) {
      Phone phone = phoneStore.newRecord();
      phone.phn_number = householdPhoneNo;
      phone.write(null);
      location.loc_phone_id = phone.f_id;
    }
    if (householdFaxNo != null) {
      Phone fax = phoneStore.newRecord();
      fax.phn_number = householdFaxNo;
      fax.write(null);
      location.loc_fax_id = fax.f_id;
    }
    location.write(null);

    // Each row gets its own new household. Rows are never merged into an existing household, even
    // when parseInto found similar names.
    Household household = householdStore.newRecord();
    household.hsh_location_id = location.f_id;
    household.write(null);

    Person person = personStore.newRecord();
    person.psn_household_id = household.f_id;
    if (name != null) person.psn_name = name;
    if (yomi != null) person.setYomi(yomi);
    if (personPhoneNo != null) {
      Phone phone = phoneStore.newRecord();
      phone.phn_number = personPhoneNo;
      phone.write(null);
      person.psn_phone_id = phone.f_id;
    }
    if (personMail != null) {
      Mail mail = mailStore.newRecord();
      mail.mal_address = personMail;
      mail.write(null);
      person.psn_mail_id = mail.f_id;
    }

    // Only the main person gets a customer record. The code may be null when there is no code
    // column or no value.
    Customer customer = personStore.createCustomer(this, person, code);
    if (rewards != null) {
      CustomerReward.CustomerRewardStore rewardsStore
        = (CustomerReward.CustomerRewardStore)session.getStore(CustomerReward.class);
      // Rewards create a single reward record for the new customer, with the imported amount.
      CustomerReward rec = rewardsStore.newRecord();
      rec.crd_amount = new GsMoney(rewards);
      rec.crd_customer_id = customer.f_id;
      rec.setYearMonth(new YearMonth());
      rec.write(null);
    }

    // Order numbers count only filled joint names, starting at 1. For example, if the first joint
    // name is empty and the second is filled, the second gets order 1.
    int order = 1;
    for (int i = 0; i < PersonColumnFunc.jointNames.length; i++) {
      String jointName = row.getStringValueByClass(PersonColumnFunc.jointNames[i]);
      if (jointName != null) {
        Person p = personStore.newRecord();
        p.psn_name = jointName;
        String jointYomi = row.getStringValueByClass(PersonColumnFunc.jointYomis[i]);
        if (jointYomi != null) p.setYomi(jointYomi);
        p.psn_order = (short)order++;
        // Joint persons share the main person's household but get no phone, mail or customer
        // record.
        p.psn_household_id = household.f_id;
        p.write(null);
      }
    }
  }

  @Override
  protected PersonRow[] createRows(int rows) {
    // Only allocates the array; the slots are filled elsewhere.
    return new PersonRow[rows];
  }

  @Override
  protected PersonRow createRow(int cellCount) {
    // Each row is bound to this import model through the inner PersonRow class.
    return new PersonRow(this, cellCount);
  }

}
