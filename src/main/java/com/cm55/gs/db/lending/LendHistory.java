/*
 * Record for table gs_lend_hist, one row per lending of one individual item, linking the lending
 * slip, the individual item and, once it comes back, the return slip, with an expected return date
 * and remarks.
 */
package com.cm55.gs.db.lending;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

@Table2(name="gs_lend_hist",mapper=LendHistory.LendHistoryMapper.class,comment="一つの貸出商品の履歴",alias="ldh", indexes="0:ldh_expected_date")
public class LendHistory extends Record {
  private static final Logger logger = LoggerFactory.getLogger(LendHistory.class);

  @Column(references=Lending.class,comment="貸出伝票ＩＤ")
  public Long ldh_lending_id;

  @Column(references=LendIndiv.class,comment="貸出個体ＩＤ")
  public Long ldh_lend_indiv_id;
  
  @Column(comment="返却予定日")
  public EDate ldh_expected_date;
  
  @Column(references=LendReturn.class,nullable=true,comment="返却伝票ID。未返却で廃棄処分された場合はnullのまま")
  public Long ldh_return_id;
    
  @Column(nullable=true,size=0,comment="備考")
  public String ldh_remarks;

  public Lending getLending() {
    // Each getter resolves its stored id through the session of this record.
    return getSession().getById(ldh_lending_id);
  }
  
  public LendIndiv getLendIndiv() {
    return getSession().getById(ldh_lend_indiv_id);
  }
  
  public LendReturn getLendReturn() {
    // ldh_return_id stays null until a return slip exists, or for good when the item is disposed
    // of without return.
    return getSession().getById(ldh_return_id);
  }

  /**
   * Store for this table, with no behaviour beyond the base Store.
   */
  public static class LendHistoryMapper extends Store<LendHistory>  {
    public LendHistoryMapper(Session container, TableMapping mapping) {
      super(container,mapping);
    }
  }
}
