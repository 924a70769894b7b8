/*
 * The money a register drawer holds per payment method, one gs_regi_balance row per terminal and
 * method. Sales, receipts and cash movements add to or subtract from it through the store, which
 * makes the row when it is first needed; collecting the drawer deletes a terminal's rows.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ残高
 */
@Table2(tableName="gs_regi_balance", entityType=RegisterBalance.RegisterBalanceDao.class, sequence="rgb",
  uniqueKeys="0:rgb_terminal_id,rgb_pay_method_id", comment="レジ残高")
public class RegisterBalance extends Record {

  @Column(ref=Terminal.class, comment="端末")
  public Long rgb_terminal_id;

  @Column(ref=PaymentMethod.class, comment="金種")
  public Long rgb_pay_method_id;

  @Column(comment="残高", type=Integer.class)
  public GsMoney rgb_balance = GsMoney.ZERO;

  public PaymentMethod getMethod() {
    return getSession().getById(rgb_pay_method_id);
  }

  public static class RegisterBalanceDao extends Store<RegisterBalance> {
    public RegisterBalanceDao(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 端末・金種の残高。無ければnull */
    public RegisterBalance find(Long terminalId, Long methodId) {
      return findOne("rgb_terminal_id=? and rgb_pay_method_id=?", new Object[] { terminalId, methodId });
    }

    public RegisterBalance[] findByTerminal(Long terminalId) {
      return queryRecords(null, "rgb_terminal_id=?", new Object[] { terminalId });
    }

    public int deleteByTerminal(Long terminalId) {
      return deleteWhere(null, "rgb_terminal_id=?", new Object[] { terminalId });
    }

    public void addBalance(Long terminalId, Long methodId, GsMoney amount) {
      RegisterBalance rec = find(terminalId, methodId);
      if (rec == null) {
        rec = newRecord();
        rec.rgb_terminal_id = terminalId;
        rec.rgb_pay_method_id = methodId;
      }
      rec.rgb_balance = rec.rgb_balance.add(amount);
      rec.write(null);
    }

    public void subtractBalance(Long terminalId, Long methodId, GsMoney amount) {
      addBalance(terminalId, methodId, amount.negate());
    }
  }
}
