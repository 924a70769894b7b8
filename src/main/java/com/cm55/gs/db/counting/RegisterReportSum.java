/*
 * Stores one register report per terminal and range as a serialized byte array: setReport writes
 * rgr_body and getReport reads it back. makeupForDay builds the day's reports per terminal and
 * records the terminal ids in TerminalChangeInfo. makeupForRange reloads each lower-range record
 * and merges the reports per terminal.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 端末別のレジレポート集計。
 * 日集計はその日のレジレポートを作成して格納し、
 * 月・年集計は一つ下位の範囲のレポートを端末ごとに合算して格納する。
 */
@Table2(
    cacheMode=CacheMode.PRIMARY_ONLY,
    store=RegisterReportSum.RegisterReportSumStore.class,
    tableName="gs_regi_report",
    prefix="rgr"
  )
public class RegisterReportSum extends CountingRecord {
  
  private static final Logger log = LoggerFactory.getLogger(RegisterReportSum.class);
  
  @Column(description="集計営業日日付。月集計時その月の１日。年集計時は１月１日")
  public EDate rgr_date;
 
  @Column(description="集計範囲")
  public int rgr_range;
  
  @Column(references=Terminal.class, description="端末ID")
  public Long rgr_terminal_id;
  
  /**
   * 各種集計情報。
   */
  @Column(description="ボディデータ")
  public byte[]  rgr_body;
  
  /**
   * rgr_range stores a SumRange ordinal and must stay within the enum's bounds.
   */
  public SumRange getRange() { return SumRange.values()[rgr_range]; }
  
  public void setRange(SumRange range) { this.rgr_range = range.ordinal(); }
  
  /**
   * Each call deserializes rgr_body again, so changes to the returned report are not stored until
   * setReport is called.
   */
  public RegisterReport getReport() {
    return (RegisterReport)ByteCodec.deserialize(rgr_body);
  }
  
  public void setReport(RegisterReport body) {
    this.rgr_body = MapCodec.serializeToBytes(body);
  }
  
  // ======================================================================
  // ストア
  // ======================================================================
  
  public static class RegisterReportSumStore extends CountingStore<RegisterReportSum, TerminalChangeInfo> {

    public RegisterReportSumStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateColumn() {
      return "rgr_date";
    }

    @Override
    public String getRangeColumn() {
      return "rgr_range";
    }

    @Override
    protected TerminalChangeInfo makeupForDay(ProgressInfo progRoot, final EDate countingDate) {

      if (log.isTraceEnabled()) log.trace("makeupForDay "+countingDate);
      // The day's rows are cleared before new reports are built, so a rerun replaces them.
      deleteRange(SumRange.DAY, countingDate);
      
      // 集計実行
      if (progRoot == null) progRoot = new ProgressInfo();
      // The map's keys are terminal ids, and one record is inserted for each entry.
      final Map<Long, RegisterReport> map = RegisterReport.createReports(progRoot, session, countingDate);
      
      // 端末IDごとに分けて格納
      TerminalChangeInfo changeInfo = new TerminalChangeInfo();
      for (Map.Entry<Long, RegisterReport> entry: map.entrySet()) {
        RegisterReport report = entry.getValue();

        // Every terminal that received a report is recorded as changed for the wider-range
        // rebuild.
        changeInfo.terminalIds.add(entry.getKey());
        
        RegisterReportSum rec = newRecord();
        rec.setRange(SumRange.DAY);
        rec.rgr_date = countingDate;
        rec.rgr_terminal_id = entry.getKey();
        
        rec.setReport(report);
        // The terminal is looked up only for trace output, so that extra record read happens only
        // when trace logging is on.
        if (log.isTraceEnabled()) {
          Terminal terminal = (Terminal)session.getRecord(rec.rgr_terminal_id);
          log.trace("created for "+terminal.trm_name+", "+report.salesTotalItems+", "+report.returnTotalItems);
        }
        rec.insert(null);
      }
      progRoot.done();
      return changeInfo;
    }

    @Override
    protected void makeupForRange(ProgressInfo progRoot, SumRange pRange, final EDate firstDate, final EDate lastDate, TerminalChangeInfo changeInfo) {

      // The whole period for this range is deleted and rebuilt for all terminals, whatever the
      // change info holds.
      deleteRange(pRange, firstDate);
      
      if (progRoot == null) progRoot = new ProgressInfo();
      
      // 下位範囲レコードを総ざらいして、terminalごとにマップに加算する
      QueryResult qr = session.queryResult("select f_id from gs_regi_report where rgr_range="+(pRange.ordinal() - 1)+" and rgr_date between ? and ?", firstDate, lastDate);
      // Reports are merged per terminal into a fresh RegisterReport, so each terminal's result is
      // the merge of all its lower-range records between firstDate and lastDate.
      Map<Long, RegisterReport> bodyMap = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          RegisterReportSum rec = findById(id);
          RegisterReport body = bodyMap.get(rec.rgr_terminal_id);
          if (body == null) {
            body = new RegisterReport();
            bodyMap.put(rec.rgr_terminal_id, body);
          }
          body.merge(rec.getReport());
          progRoot.activity();
        }
      } finally {
        qr.close();
      }
      
      for (Iterator<Map.Entry<Long, RegisterReport>> it = bodyMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Long, RegisterReport> entry = it.next();
        // Each merged report becomes one record, dated firstDate and stamped with this range.
        RegisterReportSum rec = newRecord();
        
        rec.setRange(pRange);
        rec.rgr_terminal_id = entry.getKey();
        rec.rgr_date = firstDate;
        rec.setReport(entry.getValue());
        rec.insert(null);
        progRoot.activity();
      }
      progRoot.done();
    }
  }
  
  // ======================================================================
  // 変更情報
  // ======================================================================
  static class TerminalChangeInfo extends ChangeInfo<TerminalChangeInfo> {    
    
    /**
     * Ids of terminals whose day records were rebuilt; merge takes the union across days.
     */
    Set<Long> terminalIds = new HashSet<>();
    
    @Override
    protected void merge(TerminalChangeInfo that) {
      terminalIds.addAll(that.terminalIds);
    }
  }

}
