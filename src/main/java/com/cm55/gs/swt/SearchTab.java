/*
 * A panel holding one button that opens a search window (the "task") next to it. The subclass
 * builds the window in createTask; while it is open a second press brings it to the front, and
 * its ClosedEvent lets the next press open a new one.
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
 * 検索ウインドウを開くボタン
 */
public abstract class SearchTab<T extends BaseDialog> extends BasePanel {

  @Bound public Button searchButton;

  /** 開いている検索ウインドウ。なければnull */
  protected T task;

  public SearchTab() {
    this("検索(&S)");
  }

  public SearchTab(String labelText) {
    panelItem = new FormItem(this, new ButtonItem("searchButton", labelText, "search"));
  }

  /** controlの位置に検索ウインドウを作成する */
  protected abstract T createTask(Control control);

  @EventHandler
  public void search(SelectionEvent e) {
    if (task != null) {
      task.activate();
      return;
    }
    task = createTask(searchButton);
    task.addListener(Dialog.ClosedEvent.class, this, "taskClosed");
    task.open(session);
  }

  @EventHandler
  public void taskClosed() {
    task = null;
  }
}
