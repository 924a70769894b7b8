/*
 * Orders values by running comparators in sequence: compare asks this stage's doCompare first and
 * passes only ties down a singly linked chain. The session bound to the head is handed to each
 * later stage the first time a tie reaches it, so call bindSession on the head before comparing.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.orm.Session;

import java.util.Comparator;

/**
 * comparatorを多段接続できる
 */
abstract public class ChainedComparator<T> implements DbComparator<T> {
  
  protected Session session;
  
  protected ChainedComparator<T> next;

  public ChainedComparator() {
    this(null);
  }

  public ChainedComparator(ChainedComparator<T> next) {
    this.next = next;
  }

  /** 終端を指定されたchainedComparatorと接続する。 */
  public ChainedComparator<T> append(ChainedComparator<T> arg) {
    // append recurses to the last stage and links arg there, so the chain grows in place and the
    // head is returned for chained calls.
    assert arg != null;
    if (next == null) {
      this.next = arg;
    } else {
      next.append(arg);
    }
    return this;
  }

  /** セッションをバインドする。 */
  public final void bindSession(Session session) {
    this.session = session;
    onBind();
  }

  protected void onBind() {
    
  }
  
  @Override
  public final int compare(T o1, T o2) {
    int r = doCompare(o1, o2);
    // 同じ比較結果であれば次の段に委譲する
    if (r!=0 || next == null) return r; 
    
    // 同じコンテキストを利用するためnextに設定する
    if (next.session == null) next.bindSession(session);
    return next.compare(o1, o2);
  }
  
  abstract protected int doCompare(T o1, T o2);
  
}
