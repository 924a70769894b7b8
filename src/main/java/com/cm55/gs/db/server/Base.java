/*
 * Base rows in gs_base are numbered sites, and number 0 (ROOT_NUMBER) is the main one.
 * BaseStore.newRecord gives every new record the next free number. The getOrCreate helpers then
 * overwrite that number with the one requested before writing. Terminals are listed per site,
 * sorted by name for the main site and by number for the others.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

@Table2(tableName="gs_base",
sequence="bas",
entityType=Base.BaseStore.class)
public class Base extends Record {

  private static final Logger log = LoggerFactory.getLogger(Base.class);

  public static class BaseStore extends Store<Base> {

    public BaseStore(Session session, com.cm55.gs.orm.TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public Base newRecord() {
      Base bas = super.newRecord();
      // The number is assigned at creation, so a caller that keeps it needs no further step.
      bas.assignNextNumber();
      return bas;
    }

    public Base findByNumber(int basNumber) {
      return findOne("bas_number="+basNumber);
    }

    @Override
    public Base[] getAll(ProgressInfo prog) {
      // Ignores the progress argument and always orders by bas_number.
      return getRecordsBySql((ProgressInfo)null,"select f_id from gs_base order by bas_number");
    }

    /**
     * With an empty table the result is 1: max null becomes 0, plus 1. Otherwise it is max plus 1,
     * e.g. 4 gives 5.
     */
    public int nextNumber() {
      Integer max = (Integer)session.queryOne("select max(bas_number) from gs_base");
      if (max==null) max=0;
      return max+1;
    }
  }

  public static final int ROOT_NUMBER = 0;

  /** 拠点番号（主拠点はゼロ) */
  @Column(comment="拠点番号",unique=true)
  public int bas_number;

  /** 拠点名 */
  @Column(comment="拠点名称",size=80)
  public String bas_name;

  /** 備考 */
  @Column(comment="備考",size=0, nullable=true)
  public String bas_remarks = "";

  /** 主拠点かどうか */
  public boolean isMain() {
    if (bas_number==0) return true;
    return false;
  }

  private void assignNextNumber() {
    Integer number = (Integer)getSession().queryOne("select max(bas_number) from gs_base");
    // Unlike nextNumber, an empty table yields 0 here (-1 plus 1), so the first site created
    // becomes the main one; a max of 3 yields 4.
    if (number==null) number = -1;
    bas_number = number+1;
  }

  /**
   * この拠点の端末を列挙する。
   */
  public Terminal[] findTerminals() {
    Terminal.TerminalStore store = (Terminal.TerminalStore)getSession().getStore(Terminal.class);
    Terminal[] terminals = store.getWhere(null, "trm_base_id="+f_id);
    // 主拠点の場合は名称ソートし、それ以外は番号ソートする
    if (bas_number==0) {
      terminals = store.sortBy("trm_name", terminals);
    } else {
      terminals = store.sortBy("trm_number", terminals);
    }
    return terminals;
  }

  /** 主拠点を取得する */
  public static Base getOrCreateMain(Session session) {
    // Looks up number 0; when it is absent, the automatically assigned number is replaced by 0 and
    // the name "LAN内" is set before the write.
    BaseStore baseStore = (BaseStore)session.getStore(Base.class);
    Base base = baseStore.findByNumber(ROOT_NUMBER);
    if (base==null) {
      base = baseStore.newRecord();
      base.bas_number=ROOT_NUMBER;
      base.bas_name="LAN内";
      base.write(null);
    }
    return base;
  }

  /**
   * For a missing number n, writes a site named "拠点"+n, e.g. 3 gives "拠点3"; the unique bas_number
   * column allows one row per number.
   */
  public static Base getOrCreate(Session session,int basNumber) {
    BaseStore baseStore = (BaseStore)session.getStore(Base.class);
    Base base = baseStore.findByNumber(basNumber);
    if (base==null) {
      base = baseStore.newRecord();
      base.bas_number=basNumber;
      base.bas_name="拠点"+basNumber;
      base.write(null);
    }
    return base;
  }
}
