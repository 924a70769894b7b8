package com.cm55.gs.term.swt.main;

/**
 * 保存された設定を読み込めるタブ
 */
public interface Loadable {

  /** 保存された設定を読み込んで表示を更新する */
  public void load();
}
