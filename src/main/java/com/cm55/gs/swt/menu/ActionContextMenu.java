/*
 * Fixed context menu built once from JFace actions and contribution items, then attached to a
 * control through place. Every item must be added before place, since the MenuManager creates the
 * SWT menu there. ControlAction entries are also kept in groupedActions so they can be given the
 * control and notified. A right mouse press passes the event to each ControlAction, and the menu
 * listener notifies them again when the menu is shown and when it is hidden.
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * コンテキストメニュー
 */
public class ActionContextMenu extends ControlPlacer {

  private static final Log log = LogFactory.getLog(ActionContextMenu.class);

  protected MenuManager menuManager = new MenuManager();
  protected ArrayList<ControlAction>  groupedActions = new ArrayList<>();

  protected Menu contextMenu;
  protected Control control;

  public ActionContextMenu() {
  }

  /**
   * An entry that is neither IAction nor IContributionItem fails the assert when assertions are
   * enabled and is otherwise skipped.
   */
  public ActionContextMenu(Object[] actions) {
    for (Object obj: actions) {
      if (obj instanceof IAction) {
        add((IAction)obj);
        continue;
      }
      if (obj instanceof IContributionItem) {
        add((IContributionItem)obj);
        continue;
      }
      assert false;
    }
  }

  public void add(IAction action) {
    // Items can be added only before place has created the SWT menu.
    assert contextMenu == null;
    menuManager.add(action);
    if (action instanceof ControlAction) {
      groupedActions.add((ControlAction)action);
    }
  }

  public void add(IContributionItem item) {
    assert contextMenu == null;
    menuManager.add(item);
  }

  @Override
  public void place(Control control) {
    // Moving to another control first detaches the listeners and menu from the previous one;
    // place(null) only detaches.
    if (this.control != null) {
      assert contextMenu != null;
      this.control.removeMouseListener(mouseListener);
      contextMenu.removeMenuListener(menuListener);
      this.control.setMenu(null);
    }
    this.control = control;
    if (this.control != null) {
      // Every ControlAction gets the new control before any mouse or menu event can reach it.
      for (ControlAction action: groupedActions) action.control = control;
      this.control.addMouseListener(mouseListener);
      if (log.isTraceEnabled()) log.trace("createContextMenu");
      contextMenu = menuManager.createContextMenu(control);
      contextMenu.addMenuListener(menuListener);
      control.setMenu(contextMenu);
    }
  }

  protected MouseListener mouseListener = new MouseAdapter() {

    @Override
    public void mouseDown(MouseEvent e) {
      // Only SWT button 3, the right button, is forwarded; other presses are ignored.
      if (e.button != 3) return;
      if (log.isTraceEnabled()) log.trace("rightClicked");
      for (ControlAction action: groupedActions) {
        action.onMouseEvent(e);
      }
    }
  };

  protected MenuListener menuListener = new MenuListener() {

    @Override
    public void menuShown(MenuEvent e) {
      if (log.isTraceEnabled()) log.trace("menuShown");

      // メニュー表示をアクションに通知する
      for (ControlAction action: groupedActions) {
        // When the menu opens, each ControlAction's onDoubleClick is called.
        action.onDoubleClick();
      }
    }

    @Override
    public void menuHidden(MenuEvent e) {
      if (log.isTraceEnabled()) log.trace("menuHidden");

      // メニュー非表示をアクションに通知する
      for (ControlAction action: groupedActions) {
        // When the menu closes, each ControlAction's onRefresh is called.
        action.onRefresh();
      }
    }

  };

}
