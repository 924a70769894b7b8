/*
 * Pairs a JDBC Savepoint with the DbSession that created it. It offers Transaction's commit and
 * rollback, which the session carries out against this savepoint. The holder is a Transaction2
 * obtained from InjectorHolder when the object is built.
 */
package com.cm55.gs.orm;

import com.cm55.gs.InjectorHolder;

import java.sql.Savepoint;

/**
 * <pre>
 * -------------------------------------------------------------------------------------
 * セーブポイント
 * 
 * セーブポイントを生成し、セーブポイントに復帰することができる。操作はトランザクションと同じ
 * </pre>
 */
public class SavePoint implements Transaction {

  /** セッション */
  private DbSession session;

  /** ホルダ */
  private Transaction2 holder = InjectorHolder.get(Transaction2.class);

  // Savepoint
  private Savepoint savepoint;

  // コンストラクタ
  SavePoint(DbSession session, Savepoint pt) {
    this.session = session;
    this.savepoint = pt;
  }

  public Savepoint getSavepoint() {
    assert savepoint != null;
    return savepoint;
  }

  Transaction2 getHolder() {
    assert holder != null;
    return holder;
  }

  /** {@inheritDoc} */
  public void commit() {
    // The session performs the work; this object only identifies which savepoint is meant.
    session.commitSavePoint(this);
  }

  /** {@inheritDoc} */
  public void rollback() {
    session.rollbackSavePoint(this);
  }

}
