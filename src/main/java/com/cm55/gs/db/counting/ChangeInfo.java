/*
 * What a day's recount changed (goods, customers, terminals ...), handed from the day recount to
 * the month and year recounts of a CountingStore. The infos of several days are merged into one
 * before a month or year is recounted; a kind that records nothing keeps the default merge.
 */
package com.cm55.gs.db.counting;

/**
 * 集計日ごとの変更情報
 */
public abstract class ChangeInfo<C extends ChangeInfo<C>> {

  /** 他の変更情報を本オブジェクトにまとめる */
  protected void merge(C other) {
  }
}
