/*
 * Records outgoing mail as rows of gs_mail_log and reads them back. MailLog is one row: customer
 * id, date, time, recipient, subject, a byte-encoded MailBody and a state stored as an enum
 * ordinal. MailLogStore builds and inserts a row and fetches the row with the highest id. sendMail
 * wraps a single insert in its own session and commits before closing it.
 */
package com.cm55.gs.db.mail;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 送信済みメール。データベースに記録されます。
 * 
 */
@Table2(name="gs_mail_log", storeClass=MailLog.MailLogStore.class, index="0:mll_state", prefix="mll")
public class MailLog extends Record {

  private static final Logger logger = LoggerFactory.getLogger(MailLog.class);
  
  public enum State {

    NONE("未送信"), SUSPENDED("送信保留"), FAILED("送信失敗"), DONE("送信済");
    
    public final String desc;
    /**
     * Built by converting each constant in values() to its desc label through the anonymous
     * Converter.
     */
    public static final String[] descriptions = new Converter<State, String>(String.class) {
      @Override
      public String convert (State value) {
        return value.desc;
      }
    }.toTypedArray(values());
    
    private State (String desc) {
      this.desc = desc;
    }
  }
  
  /** 送信先 */
  @Column(refClass=Customer.class, comment="送信先")
  public Long mll_customer_id;

  public Customer getCustomer() {
    return (Customer)getSession().getById(mll_customer_id);
  }
  
  /** 送信日 */
  @Column(comment="送信日")
  public EDate mll_date = new EDate();
  
  /** 送信時刻 */
  @Column(comment="送信時刻")
  public ETime mll_time = new ETime();
  
  /** 宛先 */
  @Column(comment="宛先", size=80)
  public String mll_recipient;
  
  /** 件名 */
  @Column(comment="件名", size=160)
  public String mll_subject;
  
  /** Mail本体 */
  @Column(comment="メール本体")
  public byte[] mll_mail_body;
  
  /**
   * Encodes the body with MapCodec into the byte column; getMailBody reads that column back with
   * ByteCodec.deserialize and casts the result to MailBody.
   */
  public void setMailBody(MailBody mail) {
    MapCodec mapCodec = new MapCodec();
    mll_mail_body = mapCodec.serialize(mail);
  }
  
  public MailBody getMailBody() {
    return (MailBody)ByteCodec.deserialize(mll_mail_body);
  }
  
  /** 状態 */
  @Column(comment="状態")
  public int mll_state = State.NONE.ordinal();
  
  public void setState(State state) {
    mll_state = state.ordinal();
  }
  
  public State getState() {
    // Indexes values() with the stored ordinal; a value outside 0..3 throws
    // ArrayIndexOutOfBoundsException.
    return State.values()[mll_state];
  }
  
  public static class MailLogStore extends Store<MailLog> {

    public MailLogStore(
        Session session,
        TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * メールを挿入する
     * 
     * @param customerId
     * @param recipient
     * @param subject
     * @param mail
     */
    public void insertMail(Long customerId, String recipient, String subject, MailBody mail) {
      if (logger.isTraceEnabled()) {
        logger.trace("Inserting mail " + mail);
      }
      // Date, time and state keep their field initializers (new EDate, new ETime, NONE); only
      // customer, recipient, subject and body are set here.
      MailLog mailLog = newRecord();
      mailLog.mll_customer_id = customerId;
      mailLog.mll_recipient = recipient;
      mailLog.mll_subject = subject;
      mailLog.setMailBody(mail);
      mailLog.insert(null);
    }
    
    public MailLog findLatest() {
      // max(f_id) yields null on an empty table, and that is returned as a null result.
      Long id = (Long)session.queryObject("select max(f_id) from gs_mail_log");
      if (id == null) return null;
      return (MailLog)session.getRecord(id);
    }
  }
  
  /**
   * データベースにメールを記録する。
   * 
   * @param database
   * @param customerId
   * @param recipient
   * @param subject
   * @param mail
   */
  public static void sendMail(Database2 database, Long customerId,
      String recipient, String subject, MailBody mail) {
    
    Session session = database.openSession(null);
    MailLogStore store = (MailLogStore)session.getStore(MailLog.class);
    // If insertMail throws, the commit is skipped, and the finally block still closes the session.
    try {
      store.insertMail(customerId, recipient, subject, mail);
      session.commit(null);
    } finally {
      session.close();
    }
    
  }
}
