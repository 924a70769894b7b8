/*
 * A set of operations on the items selected in a class tree (goods, customers), shown as one
 * button that pops up the operations' labels. The owner places getItem (or getLayoutItem) in its
 * layout, sets it up as a child panel (or through setup), and passes each selection to
 * itemsSelected (or its ids to idsSelected).
 * Choosing an operation runs it on the current node and the ids of the selected items; the
 * button is enabled only while something is selected. Each Action implements execute or perform.
 * When the chosen operation returns, an EndOperationEvent is dispatched.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 選択項目に対する各種操作
 */
public abstract class ActionSupport extends BasePanel {

  /** ボタンのラベル */
  protected final String label;

  /** ヘルプ */
  protected final HelpLauncher help;

  /** 操作。サブクラスのコンストラクタで設定する */
  protected Action[] actions = new Action[0];

  /** 操作ボタン。ダイアログの親に使う */
  @Bound public Button control;

  /** 現在のノードと選択項目のID */
  protected ClassTree.Node node;
  protected Long[] ids = new Long[0];

  protected ActionSupport(String label, HelpLauncher help) {
    this.label = label;
    this.help = help;
    panelItem = new FormItem(this, new ButtonItem("control", label, "showActions"));
  }

  @Override
  protected HelpLauncher getHelp() {
    return help;
  }

  @Override
  protected void initialize() {
    control.setEnabled(ids.length > 0);
  }

  /** 選択状態を受け取る */
  public void itemsSelected(ClassTree.Node node, ClassTree.Item[] items, boolean manual) {
    Long[] ids = new Long[items == null ? 0 : items.length];
    for (int i = 0; i < ids.length; i++) ids[i] = items[i].id;
    idsSelected(node, ids);
  }

  /** 選択項目のIDを受け取る（分類ツリーを持たない画面用） */
  public void idsSelected(ClassTree.Node node, Long[] ids) {
    this.node = node;
    this.ids = ids;
    if (control != null) control.setEnabled(ids.length > 0);
  }

  /** 操作の選択前に呼ばれる */
  protected void onPick() {
  }

  @EventHandler
  public void showActions(SelectionEvent e) {
    onPick();
    String[] labels = new String[actions.length];
    for (int i = 0; i < labels.length; i++) labels[i] = actions[i].label;
    new PopupMenu(control.getShell(), labels).show(control, SWT.DOWN, index -> {
      actions[index].execute(node, ids);
      dispatch(new EndOperationEvent());
    });
  }

  /** 操作が終了した */
  public static class EndOperationEvent {
  }

  /**
   * 一つの操作
   */
  public abstract class Action {
    protected final String label;

    public Action(String label) {
      this.label = label;
    }

    /** ノードと選択項目IDに対して操作を行う */
    protected void execute(ClassTree.Node node, Long[] ids) {
      perform(node, ids);
    }

    protected void perform(ClassTree.Node node, Long[] ids) {
    }
  }
}
