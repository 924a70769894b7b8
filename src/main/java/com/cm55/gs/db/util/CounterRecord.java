/*
 * Central counter table gs_counter, with one row per unique name holding the next value to hand
 * out and an optional maximum after which numbering restarts at 1. allocatePackInSession reserves
 * count consecutive values by advancing cnt_value. setCounter overwrites the value, and advanceTo
 * only moves it forward. Each method opens its own session, creates the row on first use and
 * writes it before closing.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * カウンタ値管理レコード
 *
 *
 */
@Table2(tableName="gs_counter", entityType=CounterRecord.CounterRecordStore.class, sequence="cnt")
public class CounterRecord extends Record {

  static private final Logger LOG = LoggerFactory.getLogger(CounterRecord.class);

  /** カウンタストア */
  public static class CounterRecordStore extends Store<CounterRecord> {
    public CounterRecordStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
  }

  /** カウンタ名 */
  @Column(size=80, label="カウンタ名", unique=true)
  public String cnt_name;

  /** カウンタ値 */
  @Column(label="カウンタ")
  public int cnt_value;

  /** 最大番号。0のときは制限なし */
  @Column(label="最大番号。0のときは制限なし")
  public int cnt_maximum;

  public CounterRecord() {
    // A new counter starts at 1 and has no maximum.
    cnt_value = 1;
    cnt_maximum = 0;
  }

  /**
   * 指定の値にカウンタを設定する。
   * @param name 名前
   * @param value 値
   */
  static public void setCounter(Session session, String name, int value) {
    // Works in a separate session opened from the given session's metadata and sets the value
    // unconditionally, even backwards.
    Session s = session.getMetadata().openSession(); try {
      CounterRecordStore store = (CounterRecordStore)s.getRelated(CounterRecord.class);
      CounterRecord rec = store.findOne("cnt_name=?", new Object[] {name});
      if (rec == null) {
        rec = store.newRecord();
        rec.cnt_name = name;
      }
      rec.cnt_value = value;
      rec.write(null);
      s.commit(null);
    } finally {
      s.close();
    }
  }

  /**
   * カウンタ値を取得し、次回の値をカウントアップする。
   * @param name カウンタ名
   */
  static int nextValue(Session session, String name) {
    return allocatePackInSession(session, name, 1).nextValue();
  }

  /**
   * Session無しでアクセスする
   */
  static public CounterPack allocatePack(String name, int count) {
    return allocatePackInSession(null, name, count);
  }

  static CounterPack allocatePackInSession(Session session, String name, int count) {
    assert count > 0;

    for (;;) {
      try {
        // Every attempt opens a fresh session from AppContext.database and closes it in finally. A
        // lock or duplicate conflict discards the attempt and the loop retries; any other
        // DbException goes to the caller.
        Session s = AppContext.database.openSession(); try {
          CounterRecordStore store = (CounterRecordStore)s.getRelated(CounterRecord.class);
          CounterRecord rec = store.findOne("cnt_name=?", new Object[] {name});
          if (rec == null) {
            rec = store.newRecord();
            rec.cnt_name = name;
          }

          // With maximum 100, value 98 and count 5, the block would end at 102, so it restarts at
          // 1, returns 1..5 and stores 6.
          if (rec.cnt_maximum > 0 && rec.cnt_value + count - 1 > rec.cnt_maximum) {
            // overflow
            rec.cnt_value = 1;
          }

          // The returned pack covers allocated through allocated + count - 1, and the stored value
          // moves just past it.
          int allocated = rec.cnt_value;
          rec.cnt_value+=count;
          rec.write(null);
          s.commit(null);
          return new CounterPack(allocated, count);
        } finally {
          s.close();
        }
      } catch (DbException ex) {
        // 競合時は再試行する
        if (ex.type != DbException.ErrorType.LOCK && ex.type != DbException.ErrorType.DUPLICATED) throw ex;
      }
    }

  }

  /**
   * カウンタを指定の値まで進める。
   * 現在値より後の値まで進める場合以外には機能しない。
   *
   * @param name カウンタ名
   * @param used 使用済みの値
   * @return 進めた後のカウンタ値
   */
  static public int advanceTo(Session session, String name, int used) {
    int nextValue = used + 1;
    for (;;) {
      try {
        Session s = session.getMetadata().openSession(); try {
          CounterRecordStore store = (CounterRecordStore)s.getRelated(CounterRecord.class);
          CounterRecord rec = store.findOne("cnt_name=?", new Object[] {name});
          if (rec == null) {
            rec = store.newRecord();
            rec.cnt_name = name;
          }
          // The counter never moves backwards: at 10, used 15 stores and returns 16, while used 5
          // returns 10 without writing.
          if (nextValue <= rec.cnt_value) return rec.cnt_value;
          rec.cnt_value = nextValue;
          // Passing the maximum resets the counter to 1 instead of keeping used + 1.
          if (rec.cnt_maximum > 0 && rec.cnt_value > rec.cnt_maximum) {
            rec.cnt_value = 1; // overflow
          }
          rec.write(null);
          s.commit(null);
          return rec.cnt_value;
        } finally {
          s.close();
        }
      } catch (DbException ex) {
        // 競合時は再試行する
        if (ex.type != DbException.ErrorType.LOCK && ex.type != DbException.ErrorType.DUPLICATED) throw ex;
      }
    }

  }
}
