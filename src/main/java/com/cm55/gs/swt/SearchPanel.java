/*
 * Panel holding one button that opens a popup built by the subclass's createTask, with at most one
 * popup open at a time. search stores the popup in pending and subscribes closing to its closed
 * event. closing clears pending so the next press can open a new popup.
 */
package com.cm55.gs.swt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 検索ボタンとその動作のためのパネル
 */
public abstract class SearchPanel<T extends BasePanel.PopupPanel> extends BasePanel {
  
  /**
   * 押すボタン
   */
  @Bound public Button button;
  
  /**
   * 開かれているポップアップ。ひとつだけ
   */
  protected T pending;
  
  public SearchPanel() {
    this(null);
  }
  
  public SearchPanel(String title) {
    // A null title gives the default label 検索.
    if (title == null) title = "検索";
    
    // パネルは単一のボタンからなる
    panelItem = new FormItem(this, new ButtonItem("button", title, "search"));
  }
  
  /**
   * デフォルト処理
   */
  @Override protected void initialize() {
  }
  
  
  /**
   * ポップアップを生成する。
   */
  protected abstract T createTask(Control control);

  /**
   * 検索ボタン。
   */
  @EventHandler public void search(SelectionEvent e) {
    
    // 開かれている場合は開かない
    if (pending != null) return;
    
    // 開く
    pending = createTask(button);
    // Subscribed before open, so the handler that clears pending is already in place when the
    // popup closes.
    pending.addListener(Dialog.ClosedEvent.class, this, "closing");
    pending.open(session);
  }

  /**
   * 閉じる。
   */
  @EventHandler public void closing() {
    pending = null;
  }
}
