/*
 * Model of the register report history window: the day and terminal chosen, and the report of
 * that terminal's register for that day, made anew by refresh. Until the first refresh the report
 * is empty.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

/**
 * レジ報告履歴のモデル
 */
public class RegisterReportHistModel {

  private final Session session;

  /** 集計日 */
  private EDate endDate = new EDate();

  /** 対象端末 */
  private Terminal terminal;

  private RegisterReport report = new RegisterReport();

  public RegisterReportHistModel(Session session) {
    this.session = session;
  }

  public EDate getEndDate() { return endDate; }

  public void setEndDate(EDate date) { this.endDate = date; }

  public Terminal getTerminal() { return terminal; }

  public void setTerminal(Terminal terminal) { this.terminal = terminal; }

  /** 集計日・端末のレポートを作成しなおす */
  public void refresh(ProgressInfo progRoot) {
    report = new RegisterReport(progRoot, session, endDate, terminal);
  }

  public RegisterReport getReport() { return report; }
}
