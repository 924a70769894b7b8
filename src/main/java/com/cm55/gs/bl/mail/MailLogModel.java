/*
 * Lists mail log rows of one chosen state for display, with the customer's person or group name
 * joined in. Rows are loaded lazily on the first count or entry access. They stay cached until
 * setState picks another state, which clears the cache. Each entry keeps the session so it can
 * fetch its full MailLog by id.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.State;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * メールログ表示モデル
 */
public class MailLogModel {
  private static final Logger logger = LoggerFactory.getLogger(MailLogModel.class);
  
  private Session session;
  private State state = State.NONE;
  private MailLogEntry[] entries;
  
  public MailLogModel(Session session) {    
    this.session = session;
    if (logger.isTraceEnabled()) logger.trace("MailLogModel");
  }
  
  /**
   * 表示するメールの状態をセット
   */
  public void setState(State state) {
    this.state = state;
    // Clearing forces the next getEntryCount or getEntry to reload with the new state.
    entries = null;
  }
  
  public State getState() {
    return state;
  }
  
  public int getEntryCount() {
    loadEntries();
    return entries.length;
  }
  
  public MailLogEntry getEntry(int row) {
    loadEntries();
    return entries[row];
  }
  
  private void loadEntries() {
    // A cached result is reused; only a null array triggers a query.
    if (entries !=null) return;
    
    // Filters by the enum ordinal, the same integer that MailLogEntry.setState turns back into a
    // State; the left joins keep logs whose customer has no person or group.
    entries = session.createQuery(MailLogEntry.class,
        "select"
        + "  :mailLogId=MLL.f_id,"
        + ":date=mll_date,"
        + ":time=mll_time,"
        + ":state=mll_state,"
        + ":personName=psn_name,"
        + ":groupName=grp_name"
        + " from gs_mail_log MLL"
        + " left outer join gs_customer CST on mll_customer_id=CST.f_id"
        + " left outer join br_person PSN on cst_person_id=PSN.f_id"
        + " left outer join br_group GRP on cst_group_id=GRP.f_id"
        + " where mll_state="+state.ordinal()
        + " order by MLL.f_id",
        new Object[0]
    ).toArray();
    // The query builds entries without a session, so it is set here for getLog to use.
    for (MailLogEntry entry:entries) entry.session = session;
    
    if (logger.isTraceEnabled()) for (MailLogEntry entry:entries) logger.trace(""+entry);
  }
  
  @BeanMarker
  public static class MailLogEntry {
    private Session session;
    public Long mailLogId;
    public EDate date;
    public ETime time;
    public State state;
    public String personName;
    public String groupName;
    
    // DBの整数値を状態に変換する
    public void setState(Integer state) {
      // Indexes State.values() by the stored ordinal; a value outside the enum range throws
      // ArrayIndexOutOfBoundsException.
      this.state = State.values()[state];
    }
    
    public String getName() {
      // The person name wins and the group name is the fallback; both may be null.
      if (personName !=null) return personName;
      return groupName;
    }
    
    public MailLog getLog() {
      return (MailLog) session.getById(mailLogId);
    }
    
    @Override
    public String toString() {
      return mailLogId+","+date+","+time+","+state+","+personName + "," + groupName;
    }
  }
}
