/*
 * Read-only combo box over a list of objects: each is shown by its toString, and the selected one
 * is handed back as the object itself.
 */
package com.cm55.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * オブジェクトを選択するコンボボックス
 */
public class ObjectCombo<T> extends ComboWrapper {

  protected List<T> objects = new ArrayList<>();

  public void setItems(T[] items) {
    setItems(Arrays.asList(items));
  }

  public void setItems(List<T> items) {
    objects = new ArrayList<>(items);
    String[] texts = new String[objects.size()];
    for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(objects.get(i));
    setItems(texts);
  }

  /** 選択中のオブジェクト。未選択ならnull */
  public T getSelectedItem() {
    int index = getSelectionIndex();
    if (index < 0 || index >= objects.size()) return null;
    return objects.get(index);
  }

  /** 選択後にフォーカスを移すコントロール */
  public void setNextControl(Control control) {
    setFocusTarget(control);
  }
}
