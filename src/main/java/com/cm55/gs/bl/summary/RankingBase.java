/*
 * Base for goods rankings over a time domain. The caller sets the domain (days, months or years),
 * which also fixes the summary range read from gs_sales_goods_sum, and the number of goods to
 * rank; rankGoods returns the ids of the goods with the highest tax-included sales in that span,
 * best first.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品ランキングの基底
 */
@SuppressWarnings("rawtypes")
public abstract class RankingBase<T extends RankingBase<T>> {

  /** セッション */
  protected Session session;

  /** 時間軸 */
  protected SpanDomain timeDomain;

  /** 集計範囲。時間軸の種類による */
  protected SumRange sumRange = SumRange.DAY;

  /** ランキングする商品数 */
  protected int rankCount = 10;

  protected RankingBase(Session session) {
    this.session = session;
  }

  @SuppressWarnings("unchecked")
  public T setTimeDomain(SpanDomain value) {
    timeDomain = value;
    if (value instanceof Domain.MonthDomain) sumRange = SumRange.MONTH;
    else if (value instanceof Domain.YearDomain) sumRange = SumRange.YEAR;
    else sumRange = SumRange.DAY;
    return (T)this;
  }

  @SuppressWarnings("unchecked")
  public T setRankCount(int value) {
    rankCount = value;
    return (T)this;
  }

  /**
   * 期間中の売上(込)の多い順に商品IDを取得する。
   */
  protected List<Long> rankGoods() {
    List<Long> result = new ArrayList<>();
    if (timeDomain == null) return result;
    QueryResult qr = session.queryResult(
      "select first " + rankCount + " sgs_goods_id, sum(sgs_sales_price) from gs_sales_goods_sum" +
      " where sgs_range=? and sgs_date between ? and ? and sgs_goods_id is not null" +
      " group by sgs_goods_id order by 2 desc",
      sumRange.ordinal(), timeDomain.getStart(), timeDomain.getEnd());
    try {
      while (qr.next()) result.add((Long)qr.getObject(0));
    } finally {
      qr.close();
    }
    return result;
  }
}
