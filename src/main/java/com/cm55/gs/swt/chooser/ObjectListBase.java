/*
 * A drop-down list of objects, with an optional "none" entry first. A subclass fills objects and
 * the parallel labels in loadItems (also named fetchItems or loadObjects), which runs when the
 * panel is initialized. Picking an entry calls changed, which by default fires
 * ObjectSelector.CategoryStateSelection with the object, or null for "none"; getValue reads the
 * choice and setValue or select sets it.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.ComboWrapper;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.Arrays;

/**
 * オブジェクトの選択リスト
 */
public abstract class ObjectListBase<T> extends BasePanel {

  /** 先頭に「指定無し」を置く */
  protected final boolean noneSelection;

  protected final String title;

  /** 選択対象とそのラベル。loadItemsで設定する */
  protected T[] objects;
  protected String[] labels;

  @Bound public ComboWrapper combo;

  protected ObjectListBase(String title) {
    this(false, title);
  }

  protected ObjectListBase(boolean noneSelection, String title) {
    this.noneSelection = noneSelection;
    this.title = title;
    Item item = new FieldItem("combo", ComboWrapper.class);
    if (title != null) item = new LabeledItem(null, title, item);
    panelItem = new FormItem(this, item);
  }

  /** 選択対象を読み込む */
  protected void loadItems() {
    fetchItems();
  }

  protected void fetchItems() {
    loadObjects();
  }

  protected void loadObjects() {
  }

  @Override
  protected void initialize() {
    combo.addListener(ComboWrapper.ComboSelectionEvent.class, this, "comboSelection");
    reload();
  }

  /** 選択対象を読み直す。選択は先頭になる */
  public void reload() {
    loadItems();
    int offset = noneSelection ? 1 : 0;
    int count = objects == null ? 0 : objects.length;
    String[] items = new String[offset + count];
    if (noneSelection) items[0] = "指定無し";
    for (int i = 0; i < count; i++) {
      items[offset + i] = labels != null && labels[i] != null ? labels[i] : String.valueOf(objects[i]);
    }
    combo.setItems(items);
    if (items.length > 0) combo.select(0);
  }

  @EventHandler
  public void comboSelection(ComboWrapper.ComboSelectionEvent e) {
    changed();
  }

  /** 選択が変更された。既定では選択イベントを発行する */
  protected void changed() {
    dispatch(new ObjectSelector.CategoryStateSelection(getValue()));
  }

  /** 選択中のオブジェクト。「指定無し」または未選択ならnull */
  public T getValue() {
    int index = combo.getSelectionIndex() - (noneSelection ? 1 : 0);
    if (objects == null || index < 0 || index >= objects.length) return null;
    return objects[index];
  }

  public T getSelected() {
    return getValue();
  }

  public void setValue(T value) {
    select(value, false);
  }

  public void setSelected(T value) {
    select(value, false);
  }

  /**
   * 選択する。無いものかnullなら「指定無し」（無ければ先頭）にする。
   * @param notify 選択イベントを発行する
   */
  public void select(T value, boolean notify) {
    int index = objects == null || value == null ? -1 : Arrays.asList(objects).indexOf(value);
    if (index < 0) combo.select(0);
    else combo.select(index + (noneSelection ? 1 : 0));
    if (notify) changed();
  }
}
