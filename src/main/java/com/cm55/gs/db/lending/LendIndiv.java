/*
 * Record for table gs_lend_indiv, one physical unit of a Goods item, with a unique code,
 * registration and disposal dates, remarks and a link to its current LendHistory. Its mapper fills
 * the code from a counter when a new record is created, and offers lookup by that code.
 */
package com.cm55.gs.db.lending;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.Counter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 個々の商品をあらわす。
 * Goodsは商品を抽象的にあらわす
 * 個体としてどのような商品をあつかうかは運用している店舗に依存する。
 * 例えば車なら、車種という意味で名称が必要だが、それだけではなく実際にどれとどれをどのように扱うのかということ。
 * この個体情報は最低限の情報で良いが、場合によっては必要か。
 * 例えば、車なら識別番号、店名、なども使う可能性がある。
 * とりあえず、とても仮のもの。
 *
 */
@Table2(name="gs_lend_indiv", comment="貸出商品個体", mapper=LendIndiv.LendIndivMapper.class,alias="ldi")
public class LendIndiv extends Record {

  @Column(references=Goods.class,comment="商品ＩＤ")
  public Long ldi_goods_id;
  
  @Column(comment="個体コード。同一の商品の各々の個体を識別するためのもの", unique=true)
  public int ldi_code;
  
  @Column(comment="登録日。この個体が登録された日付")
  public EDate ldi_registered_date;
  
  @Column(nullable=true, comment="廃棄日。この個体を廃棄した日付。nullの場合は廃棄されていない")
  public EDate ldi_disposed_date;
  
  @Column(nullable=true, size=0, comment="備考。特にこの個体に関する注意事項など")
  public String ldi_remarks;
    
  @Column(nullable=true, references=LendHistory.class, comment="貸出中履歴ＩＤ。未返却で廃棄された場合でもnullにはならない")
  public Long ldi_lend_hist_id;

  
  /**
   * 現在、返却されていない貸出中のとき、！ＧＥＴできる。
   */
  public LendHistory getLendHistory() {
    // Resolves ldi_lend_hist_id through the session; since the id is not cleared on disposal of an
    // unreturned unit, a disposed unit can still return its last history.
    return getSession().getById(ldi_lend_hist_id);
  }

  public Goods getGoods() {
    return getSession().getById(ldi_goods_id);
  }

  public static class LendIndivMapper extends Store<LendIndiv> {

    public LendIndivMapper(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    @Override
    public LendIndiv create() {
      // The base record is created first, then ldi_code is set from the Counter obtained from
      // InjectorHolder, keyed by this table's name, so callers do not choose codes.
      LendIndiv rec = super.create();
      Counter counterHandler = InjectorHolder.get(Counter.class);
      rec.ldi_code = counterHandler.next(getMapping().getTableName());
      return rec;
    }
    
    public void onGoodsId(Long goodsId) {
    }
    
    public LendIndiv findByCode(int code) {
      // The condition is built by concatenating the int, so code 12 gives ldi_code=12; findOne
      // returns one record, and the column is declared unique.
      return findOne("ldi_code="+code);
    }
    
  }
}
