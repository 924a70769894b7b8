/*
 * コード生成の構成要素。Contextに加えられると、release（レジスタ等の確保）、generate（コマンドの生成）、
 * finish、cleanup（確保したものの解放）の順に呼び出される。
 */
package com.cm55.third.phl.a;

/**
 * Each hook is empty by default, so a subclass overrides only the steps it needs; generate is
 * protected, so it is called from Context in this package.
 */
public abstract class Node {

  /** 生成に必要なレジスタ等を確保する */
  public void release(Context c) {}

  /** コマンドを生成してContextに加える */
  protected void generate(Context c) {}

  /** 生成の後処理 */
  public void finish(Context c) {}

  /** releaseで確保したものを解放する */
  public void cleanup(Context c) {}
}
