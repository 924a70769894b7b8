/*
 * Context menu rebuilt on each right click from whatever getItemsAt returns for the click point.
 * place only hooks the mouse listener onto the control. mouseDown discards the previous menu, asks
 * the subclass for items, builds a fresh menu, gives each ControlAction the control and the mouse
 * event, and then pops the menu up at the click's screen position. The menu listener notifies the
 * current groupedActions when the menu shows and hides.
 */
package com.cm55.gs.swt.menu;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * コンテキストメニュー
 * getItemsAt()を実装して、クリック位置のメニュー項目を返す
 */
public abstract class AbstractContextMenu extends ControlPlacer {

  private static final Log log = LogFactory.getLog(AbstractContextMenu.class);

  protected Menu contextMenu;
  protected ArrayList<ControlAction>  groupedActions;
  protected Control control;

  public AbstractContextMenu() {
  }

  /**
   * Gets a point in control coordinates; returning null shows no menu, while an empty array still
   * builds an empty menu.
   */
  protected abstract Object[] getItemsAt(Point point);

  private final boolean showMenuAt(MouseEvent mouseEvent) {
    // The previous menu is kept alive until the next right click, then disposed here together with
    // its action list.
    if (contextMenu != null) {
      // 必要がなくなった前回のメニューを削除する
      contextMenu.dispose();
      contextMenu = null;
      groupedActions = null;
    }

    // アイテムがなければ終了する
    Object[] items = getItemsAt(new Point(mouseEvent.x, mouseEvent.y));
    if (items == null) return false;

    // アイテムがあれば作成する。
    groupedActions = new ArrayList<>();
    MenuManager menuManager = new MenuManager();
    for (Object obj: items) {
      if (obj instanceof IAction) {
        IAction action = (IAction)obj;
        menuManager.add(action);
        if (action instanceof ControlAction) groupedActions.add((ControlAction)action);
        continue;
      }

      if (obj instanceof IContributionItem) {
        IContributionItem item = (IContributionItem)obj;
        menuManager.add(item);
        continue;
      }
      assert false;
    }
    // The menu belongs to the control set by place, so place must have run before any click.
    contextMenu = menuManager.createContextMenu(control);
    return true;
  }

  @Override
  public void place(Control control) {
    // Unlike ActionContextMenu, no menu is set on the control; it is popped up manually in
    // mouseDown.
    if (this.control != null) {
      this.control.removeMouseListener(mouseListener);
      
    }
    this.control = control;
    if (this.control != null) {
      this.control.addMouseListener(mouseListener);
    }
  }

  protected MouseListener mouseListener = new MouseAdapter() {

    @Override
    public void mouseDown(MouseEvent e) {

      if (log.isTraceEnabled()) log.trace("mouseDown " + e.x + "," + e.y);
      if (e.button != 3) return;
      if (!showMenuAt(e)) return;

      // The listener is added to each new menu, since every right click creates a fresh one.
      contextMenu.addMenuListener(menuListener);

      // 右クリックした場合には初回の呼び出しを行う
      for (ControlAction action: groupedActions) {
        action.control = control;
        action.onMouseEvent(e);
      }

      // コントロール座標での位置を画面座標に変換する
      Point screenPos = control.toDisplay(e.x, e.y);
      contextMenu.setLocation(screenPos.x, screenPos.y);

      // ポップアップ表示する
      contextMenu.setVisible(true);

    }
  };

  protected MenuListener menuListener = new MenuListener() {

    @Override
    public void menuShown(MenuEvent e) {
      if (log.isTraceEnabled()) log.trace("menuShown");

      // メニュー表示をアクションに通知する
      for (ControlAction action: groupedActions) {
        action.onDoubleClick();
      }
    }

    @Override
    public void menuHidden(MenuEvent e) {
      if (log.isTraceEnabled()) log.trace("menuHidden");

      // メニュー非表示をアクションに通知する
      for (ControlAction action: groupedActions) {
        action.onRefresh();
      }
    }

  };

}
