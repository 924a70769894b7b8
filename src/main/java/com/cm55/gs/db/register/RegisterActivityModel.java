/*
 * The register cash movements (RegisterActivity) of one counting day, of one terminal or of all
 * terminals when none is set, in the order they were entered. The received and disbursed amounts
 * are summed per payment method over the active movements only, so a voided movement counts in
 * neither. The rows are read again whenever the date or the terminal changes.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

/**
 * レジ入出金モデル
 */
public class RegisterActivityModel {

  protected final Session session;
  protected EDate date;
  protected Terminal terminal;
  private List<ItemSlot> slots;
  private PaymentMethod.AmountMap receiveMap;
  private PaymentMethod.AmountMap disbursedMap;

  public RegisterActivityModel(Session session) {
    this.session = session;
  }

  public void setDate(EDate date) {
    this.date = date;
    slots = null;
  }

  public EDate getDate() {
    return date;
  }

  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    slots = null;
  }

  public Terminal getTerminal() {
    return terminal;
  }

  public int size() {
    return load().size();
  }

  public ItemSlot get(int index) {
    return load().get(index);
  }

  /** 入金額（金種毎） */
  public PaymentMethod.AmountMap getReceivedAmounts() {
    load();
    return receiveMap;
  }

  /** 出金額（金種毎） */
  public PaymentMethod.AmountMap getDisbursedAmounts() {
    load();
    return disbursedMap;
  }

  public PaymentMethod.AmountMap getReceiveMap() {
    return getReceivedAmounts();
  }

  public PaymentMethod.AmountMap getDisbursedMap() {
    return getDisbursedAmounts();
  }

  private List<ItemSlot> load() {
    if (slots != null) return slots;
    CountingDay countingDay = DbUtil.getInstance(session, CountingDay.class, true);
    List<Object> params = new ArrayList<>();
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));
    if (terminal != null) where.andWhere("trc_terminal_id=" + terminal.f_id);
    RegisterActivity.RegisterActivityStore store = session.getRelated(RegisterActivity.class);
    RegisterActivity[] recs = store.getRecordsByQuery(null,
        "select A.f_id from gs_regi_activity A left outer join gs_trace TRC on TRC.f_id=A.rac_trace_id" + where
            + " order by A.f_id", params.toArray());
    List<ItemSlot> list = new ArrayList<>();
    receiveMap = new PaymentMethod.AmountMap();
    disbursedMap = new PaymentMethod.AmountMap();
    for (RegisterActivity rec : recs) {
      list.add(new ItemSlot(rec));
      if (!rec.rac_active) continue;
      switch (rec.getType()) {
      case RECEIVED: receiveMap.add(rec.rac_method_id, rec.rac_amount); break;
      case DISBURSED: disbursedMap.add(rec.rac_method_id, rec.rac_amount); break;
      default: break;
      }
    }
    slots = list;
    return slots;
  }

  /** 一行 */
  public static class ItemSlot {
    private final RegisterActivity activity;

    ItemSlot(RegisterActivity activity) {
      this.activity = activity;
    }

    public RegisterActivity getActivity() {
      return activity;
    }
  }
}
