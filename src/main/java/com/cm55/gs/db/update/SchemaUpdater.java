/*
 * Brings a database schema from the version stored in the identity table up to
 * DatabaseUpdater.CODE_VERSION by running one static update_N method per version step. The
 * constructor reads idt_db_version once. migrate then raises that number one step at a time, finds
 * update_N by reflection, requires its EventHandler annotation, calls it with one shared Session
 * and writes the new version back. Most steps go through executeSql, which commits after every
 * statement, so a step that stops partway keeps its earlier statements. Several steps also move
 * data through stores and domain objects before dropping the old tables or columns.
 */
package com.cm55.gs.db.update;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.inventory.InventoryHistoryBuilder;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ByteCodec;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.lang.reflect.Method;

/**
 * Instances hold the database and the version read at construction. The update_N methods are
 * static and receive the session that migrate opens.
 */
class SchemaUpdater {

  private static final Logger logger = LoggerFactory.getLogger(SchemaUpdater.class);

  /**
   * Matches the number of the lowest step method, update_518, which does nothing.
   */
  static final int baseVersion = 518;
  
  /**
   * Adds a non-null flags column to goods groups, then fills every existing row with 0 so the
   * column holds a value.
   */
  @EventHandler
  static public void update_542(Session session) {
    executeSql(
        session,
        "alter table gs_goods_group add ggr_flags integer not null",
        "update gs_goods_group set ggr_flags = 0"        
    );    
  }
  
  @EventHandler
  static public void update_541(Session session) {
    executeSql(session,
        "alter table gs_goods add gds_remarks blob sub_type 1 character set unicode_fss");
  }

  @EventHandler
  static public void update_540(Session session) {
    executeSql(
        session,
        "alter table gs_inv_underflow add iuf_checked smallint not null",
        "update gs_inv_underflow set iuf_checked=0"
    );    
  }
  
  /**
   * Creates the register sound table with only its primary key and no further indexes.
   */
  @EventHandler
  static public void update_539(Session session) {
    executeSql(session,
        "create table gs_regi_sound(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,rsd_title varchar(80) not null  ,rsd_data blob not null )");
  }

  /**
   * Moves the barcode blob from the row with mkb_marker=0 into gs_preference, keyed by the
   * GsMakerBarcodes class name and serialized with ByteCodec. In EXTERNAL mode no data is moved
   * and the old table is only dropped.
   */
  @EventHandler
  static public void update_538(Session session) {    
    if (AppContext.mode != AppContext.AppMode.EXTERNAL) {
      
      GsMakerBarcodes barcodes = null;
      
      // Only the first matching row is read; any further rows are ignored.
      QueryResult qr = session.queryResult("select mkb_data from gs_maker_barcodes where mkb_marker=0");
      try {
        if (qr.next()) {
          byte [] bytes = (byte[])qr.getObject(0);
          // A null blob leaves barcodes null, so no preference row or transaction is written.
          if (bytes != null) barcodes = new GsMakerBarcodes(bytes);
        }
      } finally {
        qr.close();
      }
      
      if (barcodes != null) {
        DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
        Long id = prefStore.nextId();
        session.execute("insert into gs_preference (f_id, f_rec_version, prf_key, prf_value) values(?, ?, ?, ?)",
            id, 0, GsMakerBarcodes.class.getName(), ByteCodec.serialize(barcodes));
        // The preference insert is committed before the transaction row that refers to it is
        // written.
        session.commit(null);
  
        // STANDALONEモードでない場合、トランザクションを作成
        if (AppContext.mode != AppContext.AppMode.STANDALONE) {
          TrxRecord.TrxRecordStore trxStore = (TrxRecord.TrxRecordStore) session.getStore(TrxRecord.class);
          TrxData trxData = new TrxData();
          // The transaction payload records the id of the preference row just inserted, so it
          // points at that row.
          trxData.insert(id);
          // This insert is not committed here. It is committed by executeSql's commit after the
          // drop that follows.
          session.execute("insert into gs_transaction (f_id, f_rec_version, trx_time, trx_data, trx_transfered) values (?, ?, ?, ?, ?)", 
              trxStore.nextId(), 0,
              new ETimestamp(), ByteCodec.serialize(trxData), 0);
        }  
      }
    }
    // Runs in every mode, including when no barcode data was found.
    executeSql( session, "drop table gs_maker_barcodes");
  }

  /**
   * Rebuilds trx_source_id as a nullable column by copying its values through a temporary column.
   * The index must be dropped before its column and recreated only after the column is added
   * again.
   */
  @EventHandler
  static public void update_537(Session session) {
    executeSql(
        session, 
        "alter table gs_transaction add temp numeric(18)",
        "update gs_transaction set temp=trx_source_id",
        "drop index F143$TRX_SOURCE_ID",
        "alter table gs_transaction drop trx_source_id",
        "alter table gs_transaction add trx_source_id numeric(18)",
        "create index F143$TRX_SOURCE_ID on gs_transaction(trx_source_id)",
        "update gs_transaction set trx_source_id=temp",
        "alter table gs_transaction drop temp"
    );
  }
  
  /**
   * Creates the inventory record table, whose unique indexes allow one row per range, goods and
   * start date, and one per range, goods and end date. It fills the table with
   * InventoryHistoryBuilder and drops the old log table and index only after that work is
   * committed.
   */
  @EventHandler
  static public void update_536(Session session) {
    executeSql(
        session,
        "create table gs_goods_inv_rec(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,gir_range integer not null  ,gir_start_date date not null  ,gir_end_date date not null  ,gir_goods_id numeric(18) not null  ,gir_quantity double precision not null  ,gir_body_price double precision not null  ,gir_tax_price double precision not null  ,gir_carfare double precision not null )",
        "create index gs_goods_inv_rec$2 on gs_goods_inv_rec(gir_goods_id)",
        "create unique index gs_goods_inv_rec$0 on gs_goods_inv_rec(gir_range,gir_start_date,gir_goods_id)",
        "create unique index gs_goods_inv_rec$1 on gs_goods_inv_rec(gir_range,gir_end_date,gir_goods_id)"
    );
    new InventoryHistoryBuilder(session).generateAll();
    session.commit(null);
    executeSql(
        session,
        "drop index gs_goods_inv_log$0",
        "drop table gs_goods_inv_log"
    );
  }
  
  /**
   * Adds two flags to recovery methods. Every row gets date_required=1 and on_delivery=0, except
   * the row with rmd_number=0, which gets date_required=0 and on_delivery=1.
   */
  @EventHandler
  static public void update_535(Session session) {
    executeSql(
        session,
        "alter table gs_recovery_method add rmd_date_required smallint not null",
        "update gs_recovery_method set rmd_date_required=1",
        "update gs_recovery_method set rmd_date_required=0 where rmd_number=0",
        "alter table gs_recovery_method add rmd_on_delivery smallint not null",
        "update gs_recovery_method set rmd_on_delivery=0",
        "update gs_recovery_method set rmd_on_delivery=1 where rmd_number=0"
    );
  }
  
  /**
   * Drops two debt note columns, then adds cash purchase flags and a cash tax field to the buying
   * tables, with 0 for existing rows.
   */
  @EventHandler
  static public void update_534(Session session) {
    executeSql(
        session,
        "alter table gs_supp_debt_note drop sdn_title",
        "alter table gs_supp_debt_note drop sdn_payed"
    );
    
    executeSql(
        session,
        "alter table gs_supp_buying_goods add sbg_cash_purchase smallint not null",
        "update gs_supp_buying_goods set sbg_cash_purchase=0",
        "alter table gs_supp_buying_group add sbp_cash_purchase smallint not null",
        "update gs_supp_buying_group set sbp_cash_purchase=0",
        "alter table gs_supp_buying_group add sbp_cash_tax integer not null",
        "update gs_supp_buying_group set sbp_cash_tax=0"
    );
    
  }

  /**
   * Creates the customer order header, group and goods tables, each indexed on the id columns that
   * link them to one another and to other records.
   */
  @EventHandler
  static public void update_533(Session session) {
    executeSql(
        session,
        "create table gs_cust_order(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,cod_trace_id numeric(18) not null  ,cod_serial integer not null unique  ,cod_gross_profit double precision not null  ,cod_gross_profit_rate float not null  ,cod_customer_id numeric(18)  ,cod_in_charge_id numeric(18)  ,cod_category_id numeric(18) not null  ,cod_order_state integer not null  ,cod_cost_price double precision  ,cod_list_price double precision not null  ,cod_sales_price integer not null  ,cod_remarks blob sub_type 1 character set unicode_fss )",
        "create index f145$cod_customer_id on gs_cust_order(cod_customer_id)",
        "create index f145$cod_category_id on gs_cust_order(cod_category_id)",
        "create index f145$cod_in_charge_id on gs_cust_order(cod_in_charge_id)",
        "create index f145$cod_trace_id on gs_cust_order(cod_trace_id)",
        "create table gs_cust_order_group(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,cop_cust_order_id numeric(18) not null  ,cop_discount_price integer not null  ,cop_discount_rate integer not null  ,cop_list_total double precision not null  ,cop_sales_total double precision not null  ,cop_sort_order integer not null )",
        "create index f146$cop_cust_order_id on gs_cust_order_group(cop_cust_order_id)",
        "create table gs_cust_order_goods(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,cog_cust_order_id numeric(18) not null  ,cog_cust_order_group_id numeric(18)  ,cog_goods_id numeric(18) not null  ,cog_cost_price double precision not null  ,cog_list_price double precision not null  ,cog_discount_price double precision not null  ,cog_discount_rate integer not null  ,cog_sales_price double precision not null  ,cog_real_price double precision not null  ,cog_quantity double precision not null  ,cog_sort_order integer not null  ,cog_bargain_id numeric(18)  ,cog_gross_profit double precision not null  ,cog_gross_profit_rate float not null  ,cog_goods_extra_id numeric(18)  ,cog_nontaxable smallint not null )",
        "create index f147$cog_cust_order_id on gs_cust_order_goods(cog_cust_order_id)",
        "create index f147$cog_bargain_id on gs_cust_order_goods(cog_bargain_id)",
        "create index f147$cog_goods_extra_id on gs_cust_order_goods(cog_goods_extra_id)",
        "create index f147$cog_goods_id on gs_cust_order_goods(cog_goods_id)",
        "create index f147$cog_cust_order_group_id on gs_cust_order_goods(cog_cust_order_group_id)"
      );
  } 

  /**
   * Creates one new price class in the selling division and points every existing customer rank at
   * its id.
   */
  @EventHandler
  static public void update_532(Session session) {
    // Loads the stored price class list through DbUtil; createClass below adds the new class to
    // it.
    PriceClass.AList classList = DbUtil.getInstance(session, PriceClass.AList.class, false);
    PriceClass priceClass = classList.createClass(PriceKind.Selling.division);
    executeSql(
        session,
        "alter table gs_customer_rank add crn_price_class_id integer not null",
        "update gs_customer_rank set crn_price_class_id=" + priceClass.id
    );
    
  }
  
  /**
   * Replaces the price slot's kind column with a class id. Each predefined price class maps its
   * PriceKind ordinal to its own id. For example, a class whose predef ordinal is 1 and whose id
   * is 7 sets prs_class_id=7 on every slot with prs_kind=1.
   */
  @EventHandler
  static public void update_531(Session session) {
    executeSql(
        session,
        "alter table gs_price_slot add prs_class_id integer not null "
    );
    PriceClass.AList list = new PriceClass.AList();

    assert AppContext.mode != null;
    
    // In EXTERNAL mode the new list is not stored, but the loop below still uses its in-memory
    // ids.
    if (AppContext.mode!=AppContext.AppMode.EXTERNAL) {
      DbUtil.setInstance(session, list);
      session.commit(null);
    }
    
    for (int i = 0; i<list.size(); i++) {
      PriceClass priceClass = list.getRow(i);
      PriceKind predef = priceClass.getPredef();
      // Classes without a predefined kind have no old slots to map, so they are skipped.
      if (predef != null) {
        executeSql(
            session,
            "update gs_price_slot set prs_class_id="+priceClass.id+" where prs_kind="+predef.ordinal()
        );
      }
    }
    
    // The old unique index covers prs_kind, so it must be dropped before that column. Its
    // replacement keys on the class id instead.
    executeSql(
        session,
        "drop index gs_price_slot$0",
        "alter table gs_price_slot drop prs_kind",
        "create unique index gs_price_slot$0 on gs_price_slot(prs_valid_date,prs_goods_id,prs_class_id)"
    );
    
  }

  /**
   * Empties gs_price_state and rebuilds it with pst_goods_id as the primary key in place of f_id.
   * Existing price state data is not carried over. Each index is dropped before the columns it
   * covers and recreated after they are added again.
   */
  @EventHandler
  static public void update_530(Session session) {
    executeSql(
        session,
        "delete from gs_price_state",
        "drop index f48$pst_goods_id",
        "drop index gs_price_state$0",
        "drop index gs_price_state$2",
        "drop index gs_price_state$3",
        "drop index gs_price_state$4",
        "alter table gs_price_state drop f_id",
        "alter table gs_price_state drop f_rec_version",
        "alter table gs_price_state drop pst_goods_id",
        "alter table gs_price_state drop pst_gross_profit",
        "alter table gs_price_state drop pst_selling",
        "alter table gs_price_state drop pst_purchase",
        "alter table gs_price_state drop pst_carfare",
        "alter table gs_price_state add pst_goods_id numeric(18) not null primary key",
        "alter table gs_price_state add pst_gross_profit float",
        "alter table gs_price_state add pst_selling double precision",
        "alter table gs_price_state add pst_purchase double precision",
        "alter table gs_price_state add pst_carfare double precision",
        "create index f48$pst_goods_id on gs_price_state(pst_goods_id)",
        "create index gs_price_state$0 on gs_price_state(pst_gross_profit)",
        "create index gs_price_state$2 on gs_price_state(pst_selling)",
        "create index gs_price_state$3 on gs_price_state(pst_purchase)",
        "create index gs_price_state$4 on gs_price_state(pst_carfare)"
      );
  }
  
  /**
   * Adds a stocktake state column and sets every existing stocktake to state 2.
   */
  @EventHandler
  static public void update_529(Session session) {
    executeSql(
        session,
        "alter table gs_stocktake add stt_state integer not null",
        "update gs_stocktake set stt_state=2"
      );
  }

  /**
   * Adds an indexed done flag to inventory moves and marks every existing move as done.
   */
  @EventHandler
  static public void update_528(Session session) {
    executeSql(
      session,
      "alter table gs_inventory_move add ivm_done smallint not null ",
      "update gs_inventory_move set ivm_done=1",
      "create index gs_inventory_move$1 on gs_inventory_move(ivm_done)" 
    );

  }

  /**
   * Calls session.execute directly, so these three statements are not committed here. migrate
   * commits them together with the version update.
   */
  @EventHandler
  static public void update_527(Session session) {
    session.execute(
    "create table gs_counter_stock(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,cts_terminal_id numeric(18) not null  ,cts_name varchar(80) not null  ,cts_max_stocks integer not null  ,cts_min_stocks integer not null  ,cts_stock_holder blob not null )"
    );
    session.execute(
    "create index f146$cts_terminal_id on gs_counter_stock(cts_terminal_id)"
      );
    session.execute(
        "create unique index gs_counter_stock$0 on gs_counter_stock(cts_terminal_id,cts_name)"
      );
  }

  @EventHandler
  static public void update_526(Session session) {
    executeSql(
        session,
        "alter table gs_terminal add trm_password varchar(64)"
      );

  }

  /**
   * Moves each terminal's ident key and last connection time into a new gs_term_act table, one row
   * per terminal. The source columns are dropped only after the copied rows are committed.
   */
  @EventHandler
  static public void update_525(Session session) {
    executeSql(
        session,
        "create table gs_term_act( tac_term_id numeric(18) not null unique  ,tac_ident_key numeric(18) not null  ,tac_last_con timestamp not null  ,tac_address varchar(64) not null )",
        "create index f79$tac_term_id on gs_term_act(tac_term_id)"
    );
    
    QueryResult qr = session.queryResult("select f_id, trm_ident_key, trm_last_con from gs_terminal");
    try {
      while (qr.next()) {
        Long id = (Long) qr.getObject(0);
        long identKey = qr.getLong(1);
        ETimestamp lastCon = qr.getTimestamp(2);
        // A missing last connection time becomes the current time because tac_last_con is
        // non-null.
        if (lastCon == null) lastCon = new ETimestamp();
        // The address column is non-null and has no source value, so each row gets an empty
        // string.
        session.execute("insert into gs_term_act "
            + " (tac_term_id, tac_ident_key, tac_last_con, tac_address) values(?, ?, ?, ?)",
            id, identKey, lastCon, "");
      }
    } finally {
      qr.close();
    }
    session.commit(null);
    
    executeSql(
        session,
        "alter table gs_terminal drop trm_ident_key",
        "alter table gs_terminal drop trm_last_con"
    );

  }

  /**
   * Creates the transaction table with a non-null trx_source_id; update_537 later makes that
   * column nullable.
   */
  @EventHandler
  static public void update_524(Session session) {
    executeSql(
        session,
        "create table gs_transaction(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,trx_time timestamp not null  ,trx_data blob not null  ,trx_transfered smallint not null  ,trx_source_id numeric(18) not null )",
        "create index f143$trx_source_id on gs_transaction(trx_source_id)",
        "create index gs_transaction$0 on gs_transaction(trx_time)"
    );

  }

  /**
   * Does nothing, but migrate still records version 523 after calling it.
   */
  @EventHandler
  static public void update_523(Session session) {
    // dummy
  }

  /**
   * Drops three tables, each after its indexes.
   */
  @EventHandler
  static public void update_522(Session session) {
    executeSql(
        session,
    "drop index f23$srv_goods_class_id",
    "drop index gs_server$0",
    "drop table gs_server"
    );
    executeSql(
      session,
      "drop index f87$crs_customer_id",
      "drop index gs_cust_rewards_sum$0",
      "drop table gs_cust_rewards_sum"
    );
    executeSql(
        session,
    "drop index f79$sop_goods_id",
    "drop table gs_supp_order_plan"
    );
  }

  /**
   * Creates the base table, inserts base number 0, assigns it to every terminal, and then removes
   * server references from terminals and depots.
   */
  @EventHandler
  static public void update_521(Session session) {
    executeSql(
        session,
        "create table gs_base(  f_id numeric(18) not null primary key  ,f_rec_version integer not null  ,bas_number integer not null unique  ,bas_name varchar(80) not null  ,bas_remarks blob sub_type 1 character set unicode_fss )");
    Base.BaseStore baseStore = (Base.BaseStore) session.getStore(Base.class);
    Long base0Id = baseStore.nextId();
    // The insert has no commit of its own; it is committed by the first commit inside the
    // executeSql call below.
    session.execute("insert into gs_base(f_id, f_rec_version,bas_number,bas_name) values(?, 0, 0, ?)",
        base0Id, "LAN内");
    executeSql(
        session,
        "alter table gs_terminal add trm_base_id numeric(18)",
        "update gs_terminal set trm_base_id=" + base0Id);
    // trm_number is added as a nullable unique column, and existing terminals get no value.
    executeSql(
      session,
      "alter table gs_terminal add trm_number integer unique" 
    );
  
    executeSql(
        session,
        "alter table gs_terminal drop trm_server_id",
        "alter table gs_terminal drop trm_devel_info" 
    );
        
    // The depot's unique index is dropped before the server id column and recreated on dpt_number
    // alone.
    executeSql(
        session,
        "drop index gs_depot$0",
        "drop index f42$dpt_server_id", 
        "alter table gs_depot drop dpt_server_id",
        "create unique index gs_depot$0 on gs_depot(dpt_number)" 
    );
        
  }

  /**
   * Removes duplicate preference keys and then makes prf_key unique. For example, rows with the
   * same key and f_id 5, 9 and 12 keep only 5.
   */
  @EventHandler
  static public void update_520(Session session) {
    executeSql(
        session,
        "delete from gs_preference A where f_id > (select min(f_id) from gs_preference B where A.prf_key=B.prf_key)"
    );
    // Rebuilds prf_key as a unique column by copying it through f_temp. The duplicate deletion
    // above must come first, or copying the keys back would break the new unique constraint.
    executeSql(
        session,
        "alter table gs_preference add f_temp varchar(80) not null",
        "update gs_preference set f_temp=prf_key",
        "alter table gs_preference drop prf_key",
        "alter table gs_preference add prf_key varchar(80) not null unique",
        "update gs_preference set prf_key=f_temp",
        "alter table gs_preference drop f_temp"
    );
    // Keeps the lowest f_id for each terminal and key pair, so the unique index created below can
    // be built.
    executeSql(
        session,
        "delete from gs_term_pref A where f_id > (select min(f_id) from gs_term_pref B "
        + " where A.tpf_terminal_id=B.tpf_terminal_id and A.tpf_key=B.tpf_key)"
    );

    // Replaces the terminal preference index with a unique one on terminal and key, and drops
    // tpf_hash.
    executeSql(
        session,
        "drop index gs_term_pref$0",
        "alter table gs_term_pref drop tpf_hash",
        "create unique index gs_term_pref$0 on gs_term_pref(tpf_terminal_id,tpf_key)"
    );
    
  }

  
  /**
   * Adds f_rec_version to every listed table and sets it to 0. Each table is committed separately
   * by executeSql.
   */
  @EventHandler
  static public void update_519(Session session) {

    String[] tables = {
        "gs_preference", "gs_term_pref", "br_group", "br_group_member",
        "br_system_error", "br_household", "br_location", "br_person",
        "br_house_track", "br_phone", "br_mail", "br_class_tree", "gs_counter",
        "gs_staff", "gs_server", "gs_server_warning", "gs_customer",
        "gs_customer_rank", "gs_cust_contact_kind", "gs_cust_contact_set",
        "gs_cust_contact", "gs_terminal", "gs_trace", "gs_maker", "gs_maker_barcodes",
        "gs_supplier", "gs_supp_aux", "gs_goods", "gs_goods_extra",
        "gs_goods_order_policy", "gs_purchase_price", "gs_maker_supplier",
        "gs_depot", "gs_depot_loc", "gs_goods_image", "gs_stock_alloc",
        "gs_staple_kind", "gs_goods_group", "gs_depot_inventory",
        "gs_inventory_move", "gs_goods_inventory", "gs_goods_inv_log",
        "gs_inv_underflow", "gs_depot_fill", "gs_fill_up_move",
        "gs_fill_up_move_goods", "gs_set_parent", "gs_set_child", "gs_price_slot",
        "gs_price_state", "gs_goods_loc", "gs_loss", "gs_loss_goods",
        "gs_loss_reason", "gs_supp_return_reason", "gs_supp_debt_note",
        "gs_supp_debt_goods", "gs_customer_attr", "gs_cust_rewards_move",
        "gs_sales_category", "gs_cust_trade", "gs_cust_trade_goods",
        "gs_cust_trade_group", "gs_cust_rewards", "gs_cust_receiving",
        "gs_cust_pay_alloc", "gs_cust_goods_state", "gs_cust_pay_method",
        "gs_time_slot", "gs_cust_return_goods", "gs_cust_return_reason",
        "gs_bank", "gs_cust_rewards_ope_kind", "gs_cust_rewards_ope",
        "gs_supp_order", "gs_supp_order_goods", "gs_cust_order_chain",
        "gs_supp_order_plan", "gs_supp_incoming", "gs_supp_buying_group",
        "gs_supp_buying_goods", "gs_supp_inc_group", "gs_supp_order_kind",
        "gs_supp_order_group", "gs_supp_price_diff", "gs_supp_deduction",
        "gs_delivery", "gs_delivery_customer", "gs_delivery_goods",
        "gs_undeliv_reason", "gs_undeliv_record", "gs_cust_dn_binder",
        "gs_cust_debit_note", "gs_regi_activity", "gs_regi_balance",
        "gs_regi_act_kind", "gs_recovery_method", "gs_regi_collection",
        "gs_regi_coll_slot", "gs_temp_price", "gs_pot_data", "gs_pot_master",
        "gs_stocktake", "gs_stocktake_action", "gs_stocktake_input",
        "gs_stocktake_data", "gs_bargain", "gs_pay_method", "gs_pay_schedule",
        "gs_pay_slot", "gs_pay_table", "gs_pay_to", "gs_pay_cause",
        "gs_bug_category", "gs_bug_title", "gs_bug_detail", "gs_recount_mark",
        "gs_sales_customer_sum", "gs_sales_terminal_sum", "gs_sales_hour_sum",
        "gs_sales_goods_sum", "gs_sales_goods_detail_sum", "gs_sales_youbi_sum",
        "gs_sales_staff_sum", "gs_buying_goods_sum", "gs_cust_rewards_sum",
        "gs_sales_bargain_sum", "gs_regi_report", "gs_sql_registry",
        "gs_user_col_def", "gs_user_col_string", "gs_earliest_limit",
        "gs_mail_log", "gs_daily_work", "gs_lending", "gs_lend_indiv",
        "gs_lend_hist", "gs_lend_return", "gs_repair_trust" };
    int count = 0;
    for (String table : tables) {
      // Prints progress such as "Table 3/" followed by the table count.
      System.out.println("Table " + (++count) + "/" + tables.length);
      executeSql(
          session,
          "alter table " + table + " add f_rec_version integer not null",
          "update " + table + " set f_rec_version=0");
    }
  }

  
  @EventHandler
  static public void update_518(Session session) {
    // DUMMY
  }

  /**
   * Runs the statements in the given order and commits after each one. A later failure therefore
   * does not undo earlier statements.
   */
  private static void executeSql(Session session, String ... sqls) {
    for (String sql: sqls) {
      session.execute(sql);
      session.commit(null);
    }
  }
  
  private Database2 database;

  /**
   * Opens a short-lived session only to read the stored schema version, and closes it even if the
   * query throws.
   */
  SchemaUpdater(Database2 database) {
    assert database != null;
    this.database = database;
    Session session = database.openSession(null);
    assert session != null;
    try {
      this.dbVersion = (Integer) session.queryOne("select idt_db_version from identity where idt_key=0");
    } finally {
      session.close();
    }
  }

  /**
   * The schema version as last recorded. migrate raises it by one per step.
   */
  private int dbVersion;

  /**
   * Negative when the database is newer than the code. For example, a code version of 542 with a
   * database at 540 gives 2.
   */
  public int getPendingUpdateCount() {
    return DatabaseUpdater.CODE_VERSION - dbVersion;
  }
  
  /**
   * Applies every pending step in ascending order, committing each step with its new version
   * number. The process ends if the database is newer, if a step method lacks its annotation, or
   * if a step throws.
   */
  public void migrate(ProgressInfo progRoot) {
    // A null argument still gets a progress tree, so later calls on it need no null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    database.prepare();

    // データベースを開く
    Session session = database.openSession(null);

    try {
      int direction = getPendingUpdateCount();
      if (direction < 0) {
        System.err.println("!!! Database Version (" + dbVersion
            + ") is Newer than System (" + DatabaseUpdater.CODE_VERSION + ") !!!");
        System.exit(1);
      }
      // Nothing is pending; the finally block still rolls back and closes the session.
      if (direction == 0) return;

      ETimestamp startTime = new ETimestamp();
      if (logger.isTraceEnabled()) {
        logger.trace("Version mismatched, starting update " + startTime);
      }

      // The child counter gets one unit per pending version and is advanced once per loop pass,
      // including skipped versions.
      ProgressInfo progCounter = progRoot.addChild(null, DatabaseUpdater.CODE_VERSION - dbVersion);
      
      // 既存バージョンとtargetバージョン間のアップデートを実行
      while (dbVersion < DatabaseUpdater.CODE_VERSION) {
        
        progCounter.inc();
        
        // Incremented before the lookup, so the first step run is the version after the stored
        // one.
        dbVersion++;
        String methodName = "update_" + dbVersion;
        
        Method method = null;
        try {
          if (logger.isTraceEnabled()) {
            logger.trace("finding method " + methodName);
          }
          // getMethod finds only public methods, which is why every update_N is public and static.
          method = SchemaUpdater.class.getMethod(methodName, Session.class);
          if (method.getAnnotation(com.cm55.util.EventHandler.class) == null) {
            System.err.println("NO EventProcessor Annotation !!!!!!");
            System.exit(1);
          }
        } catch (NoSuchMethodException e) {
          if (logger.isTraceEnabled()) {
            logger.trace("no method for " + dbVersion);
          }
          // Versions with no method are skipped, and no version number is written for them.
          continue;
        }

        if (logger.isTraceEnabled()) {
          logger.trace("executing " + method.getName());
        }
        try {
          System.out.println("Start Database update " + dbVersion);
          // The receiver is null because update methods are static.
          method.invoke(null, session);
          // The version is written after each step, so a later run resumes after the last
          // completed step.
          session.execute("update identity set idt_db_version=? where idt_key=0", dbVersion);
          session.commit(null);
          System.out.println("End Database update " + dbVersion);
        } catch (Exception ex) {
          // Method.invoke wraps exceptions from the step, so the loop follows the causes to the
          // root one before printing it.
          Throwable th = ex;
          while (th.getCause() != null) th = th.getCause();
          th.printStackTrace();
          System.exit(1);
        }        
      }

      System.out.println("--- Update Finished, Start:" + startTime + ", End:"
          + new ETimestamp());

      if (logger.isTraceEnabled()) {
        logger.trace("storing DBVersion");
      }

      // Writes the fixed value 542 as the stored version after all steps have run.
      session.execute("update identity set idt_db_version=542 where idt_key=0");
      session.commit(null);
      progCounter.done();
    } finally {
      // Discards anything left uncommitted, on both the normal path and the early return.
      session.rollback();
      session.close();
    }
  }

}
