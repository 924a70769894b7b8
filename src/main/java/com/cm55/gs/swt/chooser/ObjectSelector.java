/*
 * Chooses one object through a "none" button, a select button and a label showing the choice. The
 * subclass prompts for the object in promptValue (a menu or dialog) and hands it to updateValue;
 * a change fires CategoryStateSelection with the object, or null for "none".
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * オブジェクトの選択パネル
 */
public abstract class ObjectSelector<T> extends BasePanel {

  /** 選択変更イベント */
  public static class CategoryStateSelection extends com.cm55.gs.swt.chooser.CategoryStateSelection {
    public CategoryStateSelection(Object value) {
      super(value);
    }
  }

  @Bound public Button noneButton;
  @Bound public Button selectButton;
  @Bound public Label2 selectionLabel;

  /** 「指定無し」ボタンを置く */
  protected final boolean none;

  protected T value;

  protected ObjectSelector(boolean none, String title) {
    this.none = none;
    Item item = new Layouts.CompositeItemBuilder(
      none ? new ButtonItem2("noneButton", "指定無し", "noneSelection") : null,
      new ButtonItem("selectButton", "指定", "selectValue"),
      new LabelItem("selectionLabel", "")
    );
    if (title != null) item = new LabeledItem(null, title, item);
    panelItem = new FormItem(this, item);
  }

  @Override
  protected void applyEnabled() {
    if (noneButton != null) noneButton.setEnabled(enabled);
    selectButton.setEnabled(enabled);
  }

  @Override
  protected void initialize() {
    updateValue(null, false);
  }

  @EventHandler
  public void noneSelection(SelectionEvent e) {
    updateValue(null, true);
  }

  @EventHandler
  public void selectValue(SelectionEvent e) {
    promptValue();
  }

  /** 選択を求め、結果をupdateValueに渡す */
  protected abstract void promptValue();

  /** ラベルに表示する文字列 */
  protected String toLabel(T object) {
    return object.toString();
  }

  /**
   * 値を設定して表示する。
   * @param notify 選択変更イベントを発行する
   */
  protected void updateValue(T newValue, boolean notify) {
    value = newValue;
    if (noneButton != null) noneButton.setSelection(newValue == null);
    selectionLabel.setText(newValue == null ? "" : toLabel(newValue));
    if (notify) dispatch(new CategoryStateSelection(newValue));
  }

  public T getValue() {
    return value;
  }

  public void setValue(T newValue) {
    updateValue(newValue, false);
  }
}
