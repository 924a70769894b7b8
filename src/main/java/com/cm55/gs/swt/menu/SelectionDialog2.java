/*
 * Modal dialog that lets the user pick one item of type T from a pop-up selection menu and returns
 * it. The constructor lays out a message label, a select button next to a label showing the
 * current choice, and OK and Cancel buttons; the names given to the builder match the @Bound
 * fields and the select, ok and cancel handlers. A SelectionDialog must be attached through
 * setMenuCreator or by a subclass before select runs. Choosing from it stores selectedItem and
 * enables OK, and showDialog returns result, which ok copies from selectedItem and cancel sets to
 * null.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Alignment;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.orm.Session;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectionDialog2<T> extends BaseDialog {

  private static final Log log = LogFactory.getLog(SelectionDialog2.class);

  @Bound
  public Label msgLabel;

  @Bound
  public Button selectButton;

  @Bound
  public Label selectLabel;

  @Bound
  public Button okButton;

  @Bound
  public SelectionDialog<T> selectMenu;

  protected T selectedItem;

  protected T result;

  public interface MenuCreator<T> {
    SelectionDialog<T> createMenu(Shell shell);
  }

  public SelectionDialog2(Control ctrl, String title, String label, String message) {
    super(ctrl, title, DialogMode.APPLICATION_MODAL, false);

    new DialogBuilder().
      applyMarginLayout(contentArea, this,

        new MenuBarLayout(new ItemList(
          new SpacerItem("msgLabel", ""),

          // 選択ラベルとボタンが横に並ぶ
          new LabeledItem(null, label, new RowItems(
            new ButtonItem("selectButton", "選択", "select"),
            new SpacerItem("selectLabel", ""))),

          // OK/キャンセルボタン
          new ItemContainer(Alignment.TOP_CENTER, new ItemGroup(
            new ButtonItem("okButton", "OK", "ok"),
            new ButtonItem(null, "キャンセル", "cancel")
          )))));

    // A null message leaves the label with whatever text the builder gave it.
    if (message != null) msgLabel.setText(message);

    // OKボタン無効にしておく
    okButton.setEnabled(false);

    // パック後、シェルの幅を固定する
    getShell().pack();
    // pack gives the shell its natural height, then the width is forced to 300 while keeping that
    // packed height.
    Point size = getShell().getSize();
    getShell().setSize(new Point(300, size.y));

    skipBounds = true;
  }

  /**
   * The creator receives this dialog's shell so the menu is parented to it; the assert allows only
   * one menu, and returning this allows chaining after the constructor.
   */
  public SelectionDialog2<T> setMenuCreator(MenuCreator<T> creator) {
    SelectionDialog<T> menu = creator.createMenu(getShell());
    assert selectMenu == null && menu != null;
    selectMenu = menu;
    return this;
  }

  @EventHandler
  public void select(SelectionEvent e) {
    // The menu pops up to the right of the select button; the callback runs only when the user
    // actually picks an item.
    selectMenu.show(selectButton, SWT.RIGHT, new SelectionDialog.SelectionCallback<T>() {
      @Override
      public void accept(T obj) {
        if (log.isTraceEnabled()) log.trace("MenuSelectionDialog selected " + obj);
        selectedItem = obj;
        // The label shows the chosen item's toString, and OK becomes usable only from the first
        // pick on.
        selectLabel.setText(selectedItem.toString());
        okButton.setEnabled(true);
      }      
    });
  }

  /**
   * result is read after restoreBounds returns, so it holds whatever ok or cancel last set, and
   * stays null if neither ran.
   */
  public T showDialog(Session session) {
    restoreBounds(session);
    return result;
  }

  @EventHandler
  public void ok(SelectionEvent e) {
    result = selectedItem;
    close();
  }

  @EventHandler
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }
}
