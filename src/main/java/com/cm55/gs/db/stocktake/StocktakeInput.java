/*
 * Stores one stocktake input entry: the trace it came from, the action it feeds, and an optional
 * staff member in charge. Data records point back to it through std_input_id, and getData lists
 * them.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

/**
 * 棚卸入力レコード
 * 実際の入力にかかわる情報を保存。
 */
@Table2(
  table="gs_stocktake_input", store=StocktakeInput.StocktakeInputStore.class,
  abbr="sti"
)
public class StocktakeInput extends Record {

  /**
   * トレース
   */
  @Column(references = Trace.class,label="\u30c8\u30ec\u30fc\u30b9\uff29\uff24")
  public Long sti_trace_id;

  /**
   * このデータが属する棚卸処理アクション
   */
  @Column(references = StocktakeAction.class,label="\u68da\u5378\u30a2\u30af\u30b7\u30e7\u30f3\uff29\uff24")
  public Long sti_action_id;

  /**
   * 入力担当スタッフ。nullの場合もある
   */
  @Column(references = Staff.class,optional=true,label="\u5165\u529b\u62c5\u5f53\u30b9\u30bf\u30c3\u30d5ID")
  public Long sti_in_charge_id;
  
  public Trace getTrace() {
    return (Trace)getSession().getById(sti_trace_id);
  }
  
  public StocktakeAction getAction() {
    return (StocktakeAction)getSession().getById(sti_action_id);
  }

  public Staff getInCharge() {
    return (Staff)getSession().getById(sti_in_charge_id);
  }
  
  public String getInChargeName() {
    Staff staff = getInCharge();
    // An input without a staff member yields an empty name instead of null.
    if (staff == null) return "";
    return staff.getName();
  }
  
  public StocktakeData[] getData() {
    StocktakeData.StocktakeDataStore dataStore = 
        (StocktakeData.StocktakeDataStore)getSession().getStore(StocktakeData.class);
    // Returns every data record of this input, whether valid or not and with or without a goods
    // id.
    return dataStore.getWhere((ProgressInfo)null, "std_input_id="+f_id);
  }

  public static class StocktakeInputStore extends Store<StocktakeInput> {
    public StocktakeInputStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
