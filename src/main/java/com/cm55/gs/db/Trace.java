/*
 * Records an action: the terminal, the staff member, and the date and time the record was created,
 * with an optional link to an earlier trace. TraceStore builds traces and writes them unless told
 * to hold them back. The instance getters turn stored ids into records through stores taken from
 * the record's own session. Traces sort by date, then time.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

/**
 * トレース
 *
 */
@Table2(tableName="gs_trace",
  entityType=Trace.TraceStore.class,
  schema="あるアクションを起こした日付・時刻・端末・スタッフの記録",
  uniqueKeys= "0:trc_date,trc_time",
  sequence= "trc"
)
public class Trace extends Record implements Comparable<Trace> {

  /** 日付 */
  @Column(comment = "日付")
  public EDate trc_date;
  /** 時刻 */
  @Column(comment = "時刻")
  public ETime trc_time;

  /** 端末ID */
  @Column(comment = "入力端末ID", fKey=Terminal.class)
  public Long trc_terminal_id;
  /** 端末の操作ユーザ */
  @Column(comment = "担当スタッフID", fKey=Staff.class)
  public Long trc_staff_id;


  /** ひとつ前のトレースレコードへのリンク */
  @Column(comment="旧トレースへのリンク", nullable=true, fKey=Trace.class)
  public Long trc_old_link;



  /**
   * Joins the date and time with one space; the time is turned to text by string concatenation.
   */
  public String toDateTimeString() {
    return trc_date.toString() + " " + trc_time;
  }

  public ETimestamp toTimestamp() {
    return new ETimestamp(trc_date, trc_time);
  }

  public Terminal getTerminal() {
    Terminal.TerminalStore terminalStore = (Terminal.TerminalStore)getSession().getRelated(Terminal.class);
    return terminalStore.getRecord(trc_terminal_id);
  }

  public Staff getStaff() {
    Staff.StaffStore staffStore = (Staff.StaffStore)getSession().getRelated(Staff.class);
    return staffStore.getRecord(trc_staff_id);
  }

  /**
   * Reaches stf_person_id through getStaff, so it takes two record lookups.
   */
  public Person getPerson() {
    Person.PersonStore personStore = (Person.PersonStore)getSession().getRelated(Person.class);
    return personStore.getRecord(getStaff().stf_person_id);
  }

  /**
   * Loads the terminal and the staff by id. Fields are separated by full-width spaces, and one is
   * left at the end.
   */
  public String describe() {
    StringBuilder buf = new StringBuilder();
    buf.append(trc_date.toString() + " " + trc_time.toString() + "　");
    buf.append("端末：" + getTerminal().trm_name + "　");
    buf.append("スタッフ：" + getStaff().getName() + "　");
    return buf.toString();
  }


  public static class TraceStore extends Store<Trace> {

    public TraceStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public Trace createTrace(Terminal terminal, Staff staff) {
      return createTrace(terminal, staff, true);
    }

    /**
     * Writes at once, like the two-argument createTrace, but takes raw ids instead of records.
     */
    public Trace createByIds(Long terminal_id, Long staff_id) {
      return createRecord(terminal_id, staff_id, true);
    }

    /**
     * トレースレコードを生成
     * @param write 生成したトレースを即時書き込むならtrue，保留するならfalse
     */
    public Trace createTrace(Terminal terminal, Staff staff, boolean write) {
      // Reads f_id from both records, so neither may be null.
      return createRecord(terminal.f_id, staff.f_id, write);
    }

    /*
     * 端末、スタッフに応じたトレースレコードを生成
     */
    public Trace createRecord(Long terminal_id, Long staff_id, boolean write) {

      Trace trc = newRecord();

      // 端末とユーザを保存
      trc.trc_terminal_id=terminal_id;
      trc.trc_staff_id=staff_id;

      // 日付と時刻を保存
      trc.trc_date = new EDate();
      trc.trc_time = new ETime();

      // With write false, the trace is returned unsaved and the caller must write it.
      if (write) trc.write(null);

      return trc;
    }

    /**
     * Removes this trace and the one trace its trc_old_link names. Links further back from that
     * older trace are not followed.
     */
    public void delete(Trace o) {
      // もし旧トレースがあるなら
      if (o.trc_old_link != null) {
        // 旧トレースを取得
        Trace oldTrace = getRecord(o.trc_old_link);
        // 旧トレースを削除
        delete((Object)null, oldTrace);
      }
      o.delete(null);
    }

  }

  /**
   * Compares by date, then time, and ignores ids, so traces with the same stamp compare as equal.
   */
  public int compareTo(Trace that) {
    int r = trc_date.compareTo(that.trc_date);
    if (r != 0) return r;
    return trc_time.compareTo(that.trc_time);

  }

}
