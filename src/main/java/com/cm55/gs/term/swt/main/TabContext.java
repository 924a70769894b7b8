package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.main.MainFunc;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * タブが使うコンテキスト。画面表示機能の定義などが入っている
 *
 */
public class TabContext {
  
  /** 自分が属するシェル */
  Shell shell;
  
  /** データベース */
  TreeNodeWrapper database;
  
  /** コード→機能 */
  Map<String,MainFunc> funcMap;
}
