/*
 * The period a summary is taken over, as the time span panel hands it to the summary screens:
 * a span domain (days, months or years) whose columns are the periods. The domain itself is one
 * of Domain's span domains, to which everything is passed on.
 */
package com.cm55.gs.bl.query.criteria;

import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.util.EDate;

/**
 * 集計期間の条件
 */
public abstract class SumCriteria<T> extends SpanDomain<T> {

  private final SpanDomain<T> domain;

  protected SumCriteria(SpanDomain<T> domain) {
    this.domain = domain;
    this.title = domain.getTitle();
  }

  @Override public EDate getStart() {
    return domain.getStart();
  }

  @Override public EDate getEnd() {
    return domain.getEnd();
  }

  @Override public int indexOf(EDate date) {
    return domain.indexOf(date);
  }

  @Override public int count() {
    return domain.count();
  }

  @Override public String getName(int index) {
    return domain.getName(index);
  }

  @Override public String[] getNames() {
    return domain.getNames();
  }

  @Override public String toString() {
    return domain.toString();
  }
}
