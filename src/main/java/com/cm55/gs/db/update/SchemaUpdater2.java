/*
 * Applies numbered schema and data migrations, one version at a time, to a database whose stored
 * version is older than the code's. The constructor loads the stored Version record from
 * gs_preference and exits the process if it is absent. runUpdate then walks the version upward
 * and, for each number, finds the public static update_N(Session) method by reflection and invokes
 * it. After each successful step it saves the new version to gs_preference. Versions without a
 * method are skipped, and a failing step prints its root cause and exits; the static helpers wrap
 * single statements, mostly committing at once and swallowing errors.
 */
package com.cm55.gs.db.update;

import com.cm55.gs.Version;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.db.br.HouseTrackTable;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * データベースのアップデートを行う。 storedVersionはデータベースから読み込まれたバージョンレコードである。
 * codeVersionはソースコード上のバージョンである。
 * stored < codeの場合、{@link #runUpdate(ProgressInfo)} はバージョンごとに update_XXX メソッドを順に呼び出す。
 * stored > codeの場合はシステム異常となる。
 */
class SchemaUpdater2 {

  private static final Logger log = LoggerFactory.getLogger(SchemaUpdater2.class);

  /** このバージョンへのアップデートである */
  public int version = 542;

  public String toString() {
    return "version:" + version;
  }

  /** データベースのバージョン */
  private Version storedVersion;

  /** Codeのバージョン */
  private Version codeVersion;

  /** database */
  private Database2 database;

  /**
   * Threshold checked after the loop: a code version below it keeps the Version record in
   * gs_preference, otherwise that record is deleted.
   */
  static final int identityVersion = 517;

  /**
   * Each statement is run and committed on its own, so a column or index made by one statement is
   * committed before the next runs; a failure propagates and leaves the earlier statements
   * committed.
   */
  private static void executeAll(Session session, final String... sqls) {
    for (String sql : sqls) {
      session.execute(sql);
      session.commit(null);
    }
  }

  /**
   * Reshapes the identity table into a single row keyed by idt_key 0: it adds the key and the new
   * columns and drops the old ones. It then inserts that row if the table is empty, or otherwise
   * overwrites every existing row with a fresh ident key and db version 517, the row
   * DatabaseUpdater reads when gs_preference has no Version record.
   */
  @EventHandler
  public static void update_517(Session session) {
    session.execute("alter table identity add idt_key integer default 0 not null primary key");
    session.commit(null);
    session.execute("alter table identity add idt_db_version integer not null");
    session.execute("alter table identity add idt_ident_key integer not null");
    session.execute("alter table identity add idt_primary_trx_id numeric(18)");
    session.commit(null);

    for (String delete : new String[] {"idt_version", "idt_self_code", "idt_self_key",
        "idt_center_key"}) {
      session.execute("alter table identity drop " + delete);
    }
    session.commit(null);

    if (session.queryInt("select count(*) from identity") == 0) {
      session.execute("insert into identity (idt_key, idt_ident_key, idt_db_version) values(0, "
          + IdentityKeys.generateIdentKey() + ", " + 517 + ")");
    } else {
      session
          .execute("update identity set idt_ident_key=" + IdentityKeys.generateIdentKey() + ",idt_db_version=" + 517);
    }
  }

  /**
   * Adds three indexes through executeAll, each committed separately.
   */
  @EventHandler
  public static void update_516(Session session) {
    executeAll(session,
        "create index gs_buying_goods_sum$0 on gs_buying_goods_sum(bgs_date)",
        "create index gs_buying_goods_sum$1 on gs_buying_goods_sum(bgs_range)",
        "create index gs_supp_buying_group$4 on gs_supp_buying_group(sbp_delivery_date)");
  }

  /**
   * Adds an alternate goods id column and an index on it.
   */
  @EventHandler
  public static void update_515(Session session) {
    executeAll(session, "alter table gs_goods add gds_alt_goods_id numeric(18)",
        "create index f31$gds_alt_goods_id on gs_goods(gds_alt_goods_id)");
  }

  /**
   * Adds the not-null flag and then sets it to 0 on every existing row.
   */
  @EventHandler
  public static void update_514(Session session) {
    executeAll(session, "alter table gs_recovery_method add rmd_no_debt_note smallint not null",
        "update gs_recovery_method set rmd_no_debt_note = 0");
  }

  /**
   * Moves positive point amounts into the new suspended column, then zeroes them, and turns
   * negative amounts positive: a row with 30 ends with suspended 30 and amount 0, a row with -20
   * ends with amount 20. Rows in INVALID or DELETED state are zeroed too; states are matched by
   * enum ordinal, so reordering ReceivingState changes which rows match.
   */
  @EventHandler
  public static void update_513(Session session) {
    executeAll(session, "alter table gs_cust_receiving add crc_suspended_point integer not null",
        "update gs_cust_receiving set crc_suspended_point = 0",
        "update gs_cust_receiving set crc_suspended_point = crc_point_amount where crc_point_amount > 0",
        "update gs_cust_receiving set crc_point_amount = 0 where crc_point_amount > 0"
          + " or crc_state = "
          + CustomerReceiving.ReceivingState.INVALID.ordinal() + " or crc_state = "
          + CustomerReceiving.ReceivingState.DELETED.ordinal(),
        "update gs_cust_receiving set crc_point_amount = -crc_point_amount where crc_point_amount < 0");
  }

  /**
   * Numbers the existing goods groups 1, 2, 3 and so on, in the order their ids were returned, so
   * each row gets a distinct value for the unique ggr_code column. The ids are read before the
   * columns are added.
   */
  @EventHandler
  public static void update_512(Session session) {
    Long[] ids = session.queryArray(Long.class, "select f_id from gs_goods_group");
    session.execute("alter table gs_goods_group add ggr_yomi varchar(80) not null");
    session.commit(null);
    session.execute("update gs_goods_group set ggr_yomi=''");
    session.execute("alter table gs_goods_group add ggr_code integer not null unique");
    session.commit(null);
    int code = 1;
    for (Long id: ids) {
      session.execute("update gs_goods_group set ggr_code=" + (code) + " where f_id=" + id);
      code++;
    }
  }

  @EventHandler
  public static void update_511(Session session) {
    addColumn(session, ErrorRecord.class, "sse_version varchar(20)");
  }

  @EventHandler
  public static void update_510(Session session) {
    addColumn(session, Terminal.class, "trm_last_con timestamp");
  }

  /**
   * Folds crd_year back into crd_month as a running month count: year 3, month 4 gives 3 * 12 + 4
   * - 1 = 39.
   */
  @EventHandler
  public static void update_509(Session session) {
    session.execute("update gs_cust_rewards set crd_month = crd_year * 12 + crd_month - 1");
  }

  /**
   * Adds a unique constraint on cct_number.
   */
  @EventHandler
  public static void update_508(Session session) {
    session.execute("alter table gs_cust_contact add constraint cct_number unique(cct_number)");
  }


  /**
   * Creates the repair trust table and its four indexes without committing; runUpdate commits
   * after the method returns.
   */
  @EventHandler
  public static void update_507(Session session) {

    session.execute(""
     + "create table gs_repair_trust("
     + "  f_id numeric(18) not null primary key"
     + "  ,rpt_number integer not null unique"
     + "  ,rpt_trace_id numeric(18) not null"
     + "  ,rpt_customer_id numeric(18) not null"
     + "  ,rpt_goods_id numeric(18)"
     + "  ,rpt_deposit integer not null"
     + "  ,rpt_remarks blob sub_type 1 character set unicode_fss not null"
     + "  ,rpt_return_id numeric(18)"
     + " )");
    session.execute("create index f141$rpt_goods_id on gs_repair_trust(rpt_goods_id)");
    session.execute("create index f141$rpt_customer_id on gs_repair_trust(rpt_customer_id)");
    session.execute("create index f141$rpt_trace_id on gs_repair_trust(rpt_trace_id)");
    session.execute("create index f141$rpt_return_id on gs_repair_trust(rpt_return_id)");
  }
  /**
   * Drops two payment-method columns, then adds cpm_display_order set to 0; each helper ignores
   * its own failure, so a column already dropped or added does not stop the step.
   */
  @EventHandler
  public static void update_506(Session session) {
    dropColumn(session, PaymentMethod.class, "cpm_credit_sale");
    dropColumn(session, PaymentMethod.class, "cpm_charged_when_credit");
    addColumn(session, PaymentMethod.class, "cpm_display_order integer not null");
    executeQuietly(session, "update gs_cust_pay_method set cpm_display_order=0");
  }

  /**
   * Adds spd_lose and spd_profit, then fills them for each price-difference row from the line
   * differences of its buying groups.
   */
  @EventHandler
  public static void update_505(Session session) {
    addColumn(session, SupplierPriceDiffTable.class, "spd_lose double precision not null");
    addColumn(session, SupplierPriceDiffTable.class, "spd_profit double precision not null");

    // Commits the new columns before the row-by-row updates below.
    session.commit(null);
    // All id and difference pairs are read and the cursor closed before any update is issued.
    List<Pair<Long, GsPrice>> diffList = new ArrayList<Pair<Long, GsPrice>>();
    QueryResult qr = session.queryResult("select f_id, spd_difference from gs_supp_price_diff");
    try {
      while (qr.next()) {
        Long id = (Long) qr.getObject(0);
        GsPrice diff = new GsPrice(qr.getDouble(1));
        diffList.add(new Pair<Long, GsPrice>(id, diff));
      }
    } finally {
      qr.close();
    }
    for (Pair<Long, GsPrice> idDiff: diffList) {
      Long diffId = idDiff.first;
      GsPrice difference = idDiff.second;
      GsPrice lose = GsPrice.ZERO;
      GsPrice profit = GsPrice.ZERO;
      // Each row is sbg_price_diff * sbg_quantity for one buying-goods line, linked through
      // sbp_price_diff_id.
      QueryResult qr1 = session.queryResult("select sbg_price_diff * sbg_quantity from gs_supp_buying_group SBP "
          + " left outer join gs_supp_buying_goods SBG on sbg_buying_group_id=SBP.f_id"
          + " where sbp_price_diff_id=" + diffId);
      try {
        GsPrice zero = GsPrice.ZERO;
        while (qr1.next()) {
          GsPrice priceDiff = new GsPrice(qr1.getDouble(0));
          // Negative amounts are subtracted, so lose builds up as a positive total: lines of -3, 5
          // and -2 give lose 5 and profit 5.
          if (priceDiff.isNegative()) {
            lose = lose.subtract(priceDiff);
          } else {
            profit = profit.add(priceDiff);
          }
        }
      } finally {
        qr1.close();
      }
      session.execute("update gs_supp_price_diff set "
          + " spd_lose=?, spd_profit=?"
          + " where f_id=" + diffId, lose.toDouble(), profit.toDouble());
    }
  }

  /**
   * Stores String.hashCode of each ucs_string in a new indexed column, then adds a lookup flag to
   * gs_user_col_def set to 0.
   */
  @EventHandler
  public static void update_504(Session session) {
    session.execute("alter table gs_user_col_string add ucs_hash_code integer not null");
    session.commit(null);
    session.execute("update gs_user_col_string set ucs_hash_code=0");

    Set<Long> idSet = session.querySet("select f_id from gs_user_col_string");
    for (Long id: idSet) {
      QueryResult qr = session.queryResult("select ucs_string from gs_user_col_string where f_id=" + id);
      String s;
      try {
        qr.next();
        s = qr.getString(0);
      } finally {
        qr.close();
      }
      // e.g. the string "a" stores 97.
      session.execute("update gs_user_col_string set ucs_hash_code=" + s.hashCode() + " where f_id=" + id);
    }
    session.execute("create index gs_user_col_string$0 on gs_user_col_string(ucs_hash_code)");
    session.execute("alter table gs_user_col_def add ucd_lookup smallint not null");
    session.commit(null);
    session.execute("update gs_user_col_def set ucd_lookup=0");
  }


  /**
   * Delegates to the PriceSlot DAO related to this session to normalize its dates.
   */
  @EventHandler
  public static void update_503(Session session) {
    final PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    priceStore.normalizeDates();
  }

  /**
   * Replaces ucd_disp_order with ucd_number, numbering rows separately within each ucd_tableno, so
   * the unique index on (ucd_tableno, ucd_number) made at the end can hold.
   */
  @EventHandler
  public static void update_502(Session session) {
    // Distinct table numbers are read before the column is added.
    Set<Integer> tablenoSet = session.querySet("select ucd_tableno from gs_user_col_def group by ucd_tableno");
    addColumn(session, UserColDefTable.class, "ucd_number integer not null");
    for (int tableno: tablenoSet) {
      Set<Long> ids = new HashSet<Long>();
      QueryResult qr = session.queryResult("select f_id from gs_user_col_def where ucd_tableno=" + tableno);
      try {
        while (qr.next()) {
          ids.add((Long)qr.getObject(0));
        }
      } finally {
        qr.close();
      }
      // Numbering restarts for each table and follows HashSet iteration order, not any stored
      // order: a table with three rows gets 1, 2 and 3.
      int number = 1;
      for (Long l: ids) {
        session.execute("update gs_user_col_def set ucd_number=" + number + " where f_id=" + l);
        number++;
      }
    }
    dropColumn(session, UserColDefTable.class, "ucd_disp_order");
    session.execute("create unique index gs_user_col_def$0 on gs_user_col_def(ucd_tableno,ucd_number)");
  }

  /**
   * Creates a supplier auxiliary table whose unique index allows one row per supplier and kind.
   */
  @EventHandler
  public static void update_501(Session session) {
    session.execute(""
    + "create table gs_supp_aux("
    + "  f_id numeric(18) not null primary key"
    + "  ,sau_supplier_id numeric(18) not null"
    + "  ,sau_kind integer not null"
    + "  ,sau_bytes blob"
    + " )");
    session.execute("create unique index gs_supp_aux$0 on gs_supp_aux(sau_supplier_id,sau_kind)");
  }

  /**
   * Drops hsh_deleted_date and copies each house track's household address into the new
   * hst_old_address column.
   */
  @EventHandler
  public static void update_500(Session session) {
    dropColumn(session, Household.class, "hsh_deleted_date");
    Map<Long, String> map = new HashMap<Long, String>();
    QueryResult qr = session.queryResult("select hst.f_id, loc_address1, loc_address2"
      + " from br_house_track hst"
      + " left outer join br_household hsh on hsh.f_id=hst_household_id"
      + " left outer join br_location loc on loc.f_id=hsh_location_id");
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        String addr1 = qr.getString(1);
        String addr2 = qr.getString(2);
        // A track with no household or location yields two nulls from the outer joins; these are
        // stored as an empty string to meet not null.
        if (addr1 == null) addr1 = "";
        if (addr2 == null) addr2 = "";
        map.put(id, addr1 + addr2);
      }
    } finally {
      qr.close();
    }
    // The column is added only after the cursor is closed, and each address is passed as a
    // parameter rather than joined into the SQL.
    addColumn(session, HouseTrackTable.class, "hst_old_address varchar(100) not null");
    for (Map.Entry<Long, String> e: map.entrySet()) {
      executeWithParams(session,
        "update br_house_track set hst_old_address=? where f_id=" + e.getKey(),
        new Object[]{e.getValue()});
    }
  }

  /**
   * Adds crd_year and rewrites each reward's crd_month into the year and month that YearMonth
   * splits it into; update_509 later folds them back together.
   */
  @EventHandler
  public static void update_499(Session session) {
    addColumn(session, CustomerReward.class, "crd_year integer not null");
    QueryResult qr = session.queryResult("select f_id, crd_month from gs_cust_rewards");
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        YearMonth month = new YearMonth(qr.getInt(1));
        // Updates run while the cursor is still open, each committed by executeQuietly with errors
        // ignored.
        executeQuietly(session, "update gs_cust_rewards set crd_year=" + month.getYear() + ", crd_month=" + month.getMonth() + " where f_id=" + id);
      }
    } finally {
      qr.close();
    }
  }

  /**
   * Adds bgn_rewards_sale and sets it to 1 on existing bargains.
   */
  @EventHandler
  public static void update_498(Session session) {
    addColumn(session, Bargain.class, "bgn_rewards_sale integer not null");
    executeQuietly(session, "update gs_bargain set bgn_rewards_sale=1");
  }

  /**
   * Adds three size columns, each set to 0 on existing goods.
   */
  @EventHandler
  public static void update_497(Session session) {
    addColumn(session, Goods.class, "gds_height integer not null");
    executeQuietly(session, "update gs_goods set gds_height= 0");
    addColumn(session, Goods.class, "gds_width integer not null");
    executeQuietly(session, "update gs_goods set gds_width= 0");
    addColumn(session, Goods.class, "gds_depth integer not null");
    executeQuietly(session, "update gs_goods set gds_depth= 0");
  }

  /**
   * Adds two customer flags, each set to 0 on existing rows.
   */
  @EventHandler
  public static void update_496(Session session) {
    addColumn(session, Customer.class, "cst_rewards_register smallint not null");
    executeQuietly(session, "update gs_customer set cst_rewards_register=0");
    addColumn(session, Customer.class, "cst_inhibit_dm smallint not null");
    executeQuietly(session, "update gs_customer set cst_inhibit_dm=0");
  }

  /**
   * Creates the contact kind, contact set and contact tables, with indexes on their id columns;
   * cct_number is later made unique by update_508.
   */
  @EventHandler
  public static void update_495(Session session) {
    session.execute(""
      + "create table gs_cust_contact_kind("
      + "  f_id numeric(18) not null primary key"
      + "  ,cck_system integer"
      + "  ,cck_name varchar(80) not null"
      + " )");
    session.execute(""
      + "create table gs_cust_contact_set("
      + "  f_id numeric(18) not null primary key"
      + "  ,ccs_trace_id numeric(18) not null"
      + "  ,ccs_contact_kind_id numeric(18) not null"
      + "  ,ccs_title varchar(160) not null"
      + " )");
    session.execute("create index f138$ccs_contact_kind_id on gs_cust_contact_set(ccs_contact_kind_id)");
    session.execute("create index f138$ccs_trace_id on gs_cust_contact_set(ccs_trace_id)");
    session.execute(""
      + "create table gs_cust_contact("
      + "  f_id numeric(18) not null primary key"
      + "  ,cct_trace_id numeric(18) not null"
      + "  ,cct_customer_id numeric(18) not null"
      + "  ,cct_contact_set_id numeric(18)"
      + "  ,cct_contact_kind_id numeric(18) not null"
      + "  ,cct_number integer"
      + "  ,cct_memo blob sub_type 1 character set unicode_fss "
      + ")");
    session.execute("create index f139$cct_contact_kind_id on gs_cust_contact(cct_contact_kind_id)");
    session.execute("create index f139$cct_contact_set_id on gs_cust_contact(cct_contact_set_id)");
    session.execute("create index f139$cct_trace_id on gs_cust_contact(cct_trace_id)");
    session.execute("create index f139$cct_customer_id on gs_cust_contact(cct_customer_id)");
  }

  /** カラム追加 */
  static void addColumn(Session session, Class clazz, String column) {
    // Builds "alter table <table> add <column>", taking the table name from the class's
    // TableMapping, so column must hold the full definition; any failure is printed and ignored.
    try {
      TableMapping mapping = TableMapping.getMapping(clazz);
      session.execute(
        "alter table "
        + mapping.getTableName()
        + " "
        + "add "
        + column);
      session.commit(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** 指定カラムをすべて削除する */
  static void addColumns(Session session, Class<?> clazz, String[] columns) {
    // Calls dropColumn for each listed column, so every failure is ignored silently.
    for (String column: columns) {
      dropColumn(session, clazz, column);
    }
  }


  /** カラム削除 */
  static void dropColumn(Session session, Class clazz, String column) {
    // Same form as addColumn but with drop, and failures are ignored without printing.
    try {
      TableMapping mapping = TableMapping.getMapping(clazz);
      session.execute(
        "alter table "
        + mapping.getTableName()
        + " "
        + "drop "
        + column);
      session.commit(null);
    } catch (Exception ex) {
    }
  }

  /** スキーマ作成 */
  static void createSchema(Session session, Class clazz) {
    TableMapping mapping = TableMapping.getMapping(clazz);
    // Table and index creation sit in separate try blocks, so the indices are still attempted when
    // the table step fails.
    try {
      mapping.createTable(session);
      session.commit(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      mapping.createIndices(session);
      session.commit(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** スキーマ削除 */
  static void dropSchema(Session session, Class clazz) {
    TableMapping mapping = TableMapping.getMapping(clazz);
    // Indices are dropped before the table; each step is committed, and its failure printed and
    // ignored.
    try {
      mapping.dropIndices(session);
      session.commit(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      mapping.dropTable(session);
      session.commit(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** エラーを無視して実行する */
  static void executeQuietly(Session session, String sql) {
    // Errors are ignored silently, including a failed commit.
    try {
      session.execute(sql);
      session.commit(null);
    } catch (Exception ex) {
    }
  }

  /** パラメータ付きで実行する。エラー時は0を返す */
  static int executeWithParams(Session session, String sql, Object[] params) {
    // Returns the update count, or 0 after a printed failure, so 0 does not tell an error apart
    // from no matching rows.
    try {
      int r = session.executeUpdate(sql, params);
      session.commit(null);
      return r;
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  /**
   * Constructor データベースバージョンが517以下の場合のみ作成される。
   */
  SchemaUpdater2(Database2 database) {
    // Loads the stored Version from gs_preference, and a null record ends the process with status
    // 1; codeVersion is a fresh Version whose databaseVersion is the target runUpdate climbs to.
    this.database = database;
    Session session = database.getSession(null);
    try {
      storedVersion =
          (Version)
              ByteCodec.deserialize(
                  (byte[])
                      session.queryOne(
                          "select prf_value from gs_preference where prf_key=?",
                          Version.class.getName()));

      if (storedVersion == null) { // このアップデートを起こすのなら、storedVersionは非nullのはず
        System.err.println("!!! Could not get Version Record !!!");
        System.exit(1);
      }
      codeVersion = new Version();
    } finally {
      session.close();
    }
  }

  public int getDatabaseVersion() {
    return storedVersion.databaseVersion;
  }

  public int getCodeVersion() {
    return codeVersion.databaseVersion;
  }

  /** 一致なら0、データベースの方が新しければ-1、古ければ1 */
  public int getVersionDifference() {
    // Returns 1 when the database is behind: stored 510 and code 517 give 1.
    if (storedVersion.databaseVersion == codeVersion.databaseVersion) return 0;
    if (storedVersion.databaseVersion > codeVersion.databaseVersion) return -1;
    return 1;
  }

  /** アップデート実行 */
  void runUpdate(ProgressInfo progRoot) {

    // With a null progRoot, progress goes to a root nobody else holds.
    if (progRoot == null) progRoot = new ProgressInfo();

    // データベースキャッシュを無くす
    database.clearCache();
    // 新たにセッションを取得
    Session session = database.getSession(null);
    try {
      // バージョンの判定
      int direction = getVersionDifference();

      // データベースの方が新しい -> システム異常
      if (direction < 0) {
        // A database newer than the code ends the process with status 1.
        System.err.println(
            "!!! Database Version ("
                + storedVersion.databaseVersion
                + ") is Newer than System ("
                + codeVersion.databaseVersion
                + ") !!!");
        System.exit(1);
      }

      // バージョンが一致している場合は何もしない
      if (direction == 0) return;

      // 時間計測
      ETimestamp startTime = new ETimestamp();

      if (log.isTraceEnabled()) log.trace("Version mismatched, starting update " + startTime);

      // One progress unit per version step: stored 514 and code 517 give 3 units, and the loop
      // then visits 515, 516 and 517.
      ProgressInfo progCounter =
          progRoot.addChild(null, codeVersion.databaseVersion - storedVersion.databaseVersion);

      while (storedVersion.databaseVersion < codeVersion.databaseVersion) {

        // The version is advanced before the lookup, so update_N migrates from N - 1 to N, and a
        // version with no method still counts as done.
        progCounter.inc();
        storedVersion.databaseVersion++;

        Method method;
        try {
          String methodName = "update_" + storedVersion.databaseVersion;
          if (log.isTraceEnabled()) log.trace("finding method " + methodName);

          // リフレクションを使ってこのクラス内の update_XXXを探す
          method = SchemaUpdater2.class.getMethod(methodName, Session.class);
          // getMethod sees only public methods, so a non-public update_N is skipped like a missing
          // one; a public one without @EventHandler ends the process.
          if (method.getAnnotation(EventHandler.class) == null) {
            System.err.println("NO EventProcessor Annotation !!!!!!");
            System.exit(1);
          }
        } catch (NoSuchMethodException e) {
          if (log.isTraceEnabled()) log.trace("no method for " + storedVersion.databaseVersion);
          continue;
        }

        if (log.isTraceEnabled()) log.trace("executing " + method.getName());

        // これによってupdate_xxx メソッドが呼び出される。
        System.out.println("Start Database update " + storedVersion.databaseVersion);
        try {
          // Static call with a null receiver; the new version is then saved and committed, so a
          // run stopped partway resumes at the first step whose version was not saved.
          method.invoke(null, new Object[] {session});
          session.execute("update gs_preference set prf_value=? where prf_key=?",
              MapCodec.serializeToBytes(storedVersion), Version.class.getName());
          session.commit(null);
          System.out.println("End Database update " + storedVersion.databaseVersion);
        } catch (Exception ex) {
          // Reflective calls wrap failures in InvocationTargetException, so the chain is walked to
          // its root cause before printing and exiting.
          Throwable th = ex;
          while (th.getCause() != null) th = th.getCause();
          th.printStackTrace();
          assert false;
          System.exit(1);
        }
      }
      System.out.println(
          "--- Update Finished, Start:" + startTime + ", End:" + new ETimestamp() + "");

      // 途中でリターンしなかった場合は最新バージョンと一致 -> データベースのバージョン情報を更新する
      if (log.isTraceEnabled()) log.trace("storing DBVersion");
      // A target below identityVersion keeps the Version record; otherwise the record is deleted,
      // and DatabaseUpdater then reads the version from the identity row instead.
      if (codeVersion.databaseVersion < identityVersion) {
        session.execute(
            "update gs_preference set prf_value=? where prf_key=?",
            MapCodec.serializeToBytes(storedVersion),
            Version.class.getName());
      } else {
        session.execute("delete from gs_preference where prf_key=?", Version.class.getName());
      }
      // データベースのコミット
      session.commit(null);

      // プログレス報告完了
      progCounter.done();

    } finally {
      // セッションのクローズ
      session.rollback();
      // Anything left uncommitted is rolled back before the session closes; steps already
      // committed are unaffected.
      session.close();
    }
  }
}
