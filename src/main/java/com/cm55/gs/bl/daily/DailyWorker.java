/*
 * Runs a once-per-day server job up to a given counting date, entirely inside the constructor.
 * needsWork first compares that date with the latest gs_daily_work entry and marks each
 * not-yet-processed date for recounting. If work is needed, three phases follow in order:
 * inventory makeup, sum makeup and supplier notification, each in its own session, with failures
 * logged and not propagated. Finally done records the counting date, so later runs for the same or
 * an earlier date do nothing. Subclasses supply only the session builder used by the first two
 * phases.
 */
package com.cm55.gs.bl.daily;

import com.cm55.gs.bl.supplier.notify.SupplierNotifier;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.CountingStore;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.server.DailyWork;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 毎日一回実行されるべきバックグラウンドジョブが、まだ未実行かどうかを判別し
 * 未実行であれば実行する。
 */
public abstract class DailyWorker {

  private static final Logger logger = LoggerFactory.getLogger(DailyWorker.class);
  
  /** データベースへのアクセス */
  private Database2 database;
  
  /** 基準日 */
  private EDate countingDate;
  
  public DailyWorker(ProgressInfo progRoot, Database2 database, EDate countingDate) {
    if (logger.isTraceEnabled()) logger.trace("DailyWorker "+countingDate);
    this.database = database;
    this.countingDate = countingDate;
    if (progRoot == null) progRoot = new ProgressInfo();
    // The constructor blocks until every phase finishes, including any five-minute waits in the
    // sum phase.
    doWork(progRoot);
    progRoot.done();
  }
  
  private boolean needsWork() {
    if (logger.isTraceEnabled()) logger.trace("shouldDo");
    Session session = database.openSession(null);
    try {

      // 最後に実行した日付を取得する
      EDate lastWorkedDate = (EDate)session.queryOne("select max(dyw_date) from gs_daily_work");
      if (logger.isTraceEnabled()) logger.trace(" lastWorkedDate "+lastWorkedDate);

      // lastWorkedDateがnullということは一度も実行していないということ。
      EDate firstCountingDate;
      if (lastWorkedDate != null) {

        // Dates up to and including the last worked date are already done; for example, a last
        // worked date of the 10th with a counting date of the 10th returns false.
        if (countingDate.compareTo(lastWorkedDate) <= 0) return false;  
        firstCountingDate = lastWorkedDate.plusDays(1);
      
      } else {

        // trace表の最古の日付を取得
        EDate firstTraceDate = (EDate)session.queryOne("select min(trc_date) from gs_trace");
        if (logger.isTraceEnabled()) logger.trace(" firstTraceDate "+firstTraceDate);        
        if (firstTraceDate == null) return false;
        
        CountingDay countingDayInfo=  DbUtil.getInstance(session, CountingDay.class,true);
        // 計数日情報
        EDate[] days = countingDayInfo.toCountingDates(firstTraceDate);
        firstCountingDate = days[0];
        
      }
      
      if (logger.isTraceEnabled()) logger.trace("firstCountingDate "+firstCountingDate);
      
      // firstCountingDateからcountingDate
      // までの各日付に対してマークを行う。
      for (EDate date = firstCountingDate; countingDate.compareTo(date) >= 0; date = date.plusDays(1)) {
        RecountMark.mark(session, date);
      }
      
      session.commit(null);
      return true;
      
    } catch (Exception ex) {
      logger.error("Could not get GsDailyWork of "+countingDate,ex);
      // Any failure is logged and treated as work needed, so the phases still run.
      return true;
    } finally {
      session.close();
    }
  }

  /** セッションビルダを作成する */
  protected abstract SessionBuilder createSessionBuilder();  
   
  private void doWork(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // 処理を行う必要があるかどうかを判定する
    if (!needsWork()) {
      if (logger.isTraceEnabled()) logger.trace("sholdDo:false");
      progRoot.done();
      return; // 不要
    }
    
    SessionBuilder sessionBuilder = createSessionBuilder();
    ProgressInfo progArray = progRoot.addChild(null, 3);

    {
      if (logger.isTraceEnabled()) logger.trace(" ... GsGoodsInvLog");
      ProgressInfo prog = progArray.addChild("在庫集計", 1);
      Session session = database.openSession(sessionBuilder);
      try {
        GoodsInvRecord.GoodsInvRecordStore goodsInvLogStore = 
            (GoodsInvRecord.GoodsInvRecordStore)session.getRelated(GoodsInvRecord.class);
        goodsInvLogStore.makeUp(prog, countingDate);
        session.commit(null);
      } catch (Exception ex) {
        logger.error("Could not makeup GoodsInvLog", ex);
      } finally {
        session.close();
      }
    }
    
    { 
      if (logger.isTraceEnabled()) logger.trace(" ... SumStore.makeupSums");
      ProgressInfo prog = progArray.addChild("予定集計", 1);
      // 集計が終了するまで繰り返し処理を行う。
      while (true) {
        Session session = database.openSession(sessionBuilder);
        try {          
          // A false result makes the loop sleep five minutes and retry with a fresh session; the
          // finally block closes the old session on continue as well. A true result or an
          // exception leaves the loop.
          if (!CountingStore.makeupMarked(prog,session)) {
            try {
              // 五分待つ
              Thread.sleep(5 * 60 * 1000);
            } catch (InterruptedException ex) {
              // Stopped before the sums were made up: the day is not recorded as done, so the next
              // run does it again.
              Thread.currentThread().interrupt();
              return;
            }
            continue;
          }
          session.commit(null);
        } catch (Exception ex) {
          logger.error("Could not makeup sums", ex);
        } finally {
          session.close();
        }
        break;
      }
      prog.done();
    }
    
    { 
      if (logger.isTraceEnabled()) logger.trace(" ...SuppNotifyWorker.notify");
      ProgressInfo prog = progArray.addChild(null, 1);
      Session session = database.openSession(null);
      try {
        SupplierNotifier.notifySuppliers(session, countingDate);
        session.commit(null);
      } catch (Exception ex) {
        logger.error("Could not notify suppliers", ex);
      } finally {
        session.close();
      }
      prog.done();
    }
           
    // Written only after all three phases, whether or not each one succeeded. The stored date is
    // what needsWork reads as max(dyw_date) on the next run.
    done();
    progRoot.done();
    if (logger.isTraceEnabled()) logger.trace("end of doit()");
    return;    
  }

  private void done() {  
    Session session = database.openSession(null);
    try {
      DailyWork.DailyWorkStore store = (DailyWork.DailyWorkStore)session.getRelated(DailyWork.class);
      DailyWork rec = store.newRecord();
      rec.dyw_date = countingDate;
      rec.insert(null);
      session.commit(null);
    } catch (Exception ex) {
      logger.error("Could not insert GsDailyWork of "+countingDate,ex);
    } finally {
      session.close();
    }
  }
  
}
