/*
 * Pop-up menu from which the user picks one object of type T. A subclass builds the items in its
 * constructor: createTopMenu makes the pop-up menu, addItems puts push items on it (or on a
 * cascade) and records the object behind each item in itemObjects. show pops the menu up beside
 * a control (SWT.DOWN, UP, LEFT or RIGHT of it) and hands the chosen object to the callback
 * through onSelect, and to listeners as a MenuSelectEvent; a MenuHideEvent follows when the menu
 * hides. onMenuDisposed runs when the current menu goes with its shell, not when
 * createTopMenu replaces it.
 */
package com.cm55.gs.swt.menu;

import com.cm55.grid.MessageDialogs;
import com.cm55.util.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * 選択用ポップアップメニュー
 */
public class SelectionDialog<T> extends EventBus {

  /** 選択時のコールバック */
  public interface SelectionCallback<T> {
    void accept(T object);
  }

  protected final Shell shell;

  /** 最上位のポップアップメニュー */
  protected Menu topMenu;

  /** メニューアイテムとオブジェクトの対応 */
  protected final Map<MenuItem, Object> itemObjects = new HashMap<>();

  /** 表示中のコールバック */
  protected SelectionCallback<T> callback;

  protected final SelectionListener selectionListener = new SelectionAdapter() {
    @Override
    public void widgetSelected(SelectionEvent e) {
      onSelect(itemObjects.get(e.widget));
    }
  };

  public SelectionDialog(Shell shell) {
    this.shell = shell;
  }

  /** 最上位メニューを作成する。以前のものは破棄する */
  protected Menu createTopMenu() {
    Menu old = topMenu;
    topMenu = null;
    if (old != null && !old.isDisposed()) old.dispose();
    itemObjects.clear();
    Menu menu = new Menu(shell, SWT.POP_UP);
    // 作り直しで捨てたメニューでは呼ばない
    menu.addListener(SWT.Dispose, e -> { if (topMenu == menu) onMenuDisposed(); });
    // 選択の後でリスナーに知らせる
    menu.addListener(SWT.Hide, e -> e.display.asyncExec(() -> dispatch(new MenuHideEvent())));
    topMenu = menu;
    return menu;
  }

  /** オブジェクトをtoStringのラベルでアイテムにする */
  protected void addItems(Menu menu, Object[] objects) {
    addItems(menu, objects, null);
  }

  /** オブジェクトを対応するラベルでアイテムにする。ラベルがnullならtoStringによる */
  protected void addItems(Menu menu, Object[] objects, Object[] labels) {
    for (int i = 0; i < objects.length; i++) {
      Object label = labels != null && labels[i] != null ? labels[i] : objects[i];
      MenuItem item = MessageDialogs.createPushMenuItem(menu, String.valueOf(label), selectionListener);
      itemObjects.put(item, objects[i]);
    }
  }

  /** 
   * コントロールの指定側にメニューを表示する。
   * @param position SWT.DOWN(BOTTOM), SWT.UP(TOP), SWT.LEFT, SWT.RIGHTのいずれか
   */
  public void show(Control control, int position, SelectionCallback<T> callback) {
    Rectangle r = control.getBounds();
    Point p;
    if ((position & SWT.RIGHT) != 0) p = new Point(r.x + r.width, r.y);
    else if ((position & SWT.LEFT) != 0) p = new Point(r.x, r.y);
    else if ((position & SWT.UP) != 0) p = new Point(r.x, r.y);
    else p = new Point(r.x, r.y + r.height);
    showAt(control.getParent(), p, callback);
  }

  /** 選択はリスナーにMenuSelectEventで知らせる */
  public void show(Control control, int position) {
    show(control, position, null);
  }

  /** 指定コントロールの座標系の位置にメニューを表示する */
  public void showAt(Control control, Point point, SelectionCallback<T> callback) {
    this.callback = callback;
    if (topMenu == null) createTopMenu();
    topMenu.setLocation(control == null ? point : control.toDisplay(point));
    topMenu.setVisible(true);
  }

  /** 選択されたオブジェクトをコールバックに渡す */
  @SuppressWarnings("unchecked")
  protected void onSelect(Object object) {
    if (callback != null) callback.accept((T)object);
    dispatch(new MenuSelectEvent<T>((T)object));
  }

  /** メニューが破棄された */
  protected void onMenuDisposed() {
  }

  public void dispose() {
    if (topMenu != null && !topMenu.isDisposed()) topMenu.dispose();
  }
}
