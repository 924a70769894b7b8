/*
 * Abstract panel that shows a fixed set of options as radio buttons and tracks which object is
 * chosen. The constructor calls createOptions, which must fill objects and labels in matching
 * order. Because this runs inside the superclass constructor, the subclass's own field
 * initializers have not yet run. With hasNone, an extra first button means no choice.
 * radioSelection maps a button index to an object and dispatches a Selection; select maps an
 * object back to a button.
 */
package com.cm55.gs.swt;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;

/**
 * 一つのオプションを選択する。
 */
public abstract class OptionSelector<T> extends BasePanel {

  private static final Log log = LogFactory.getLog(OptionSelector.class);
  
  /**
   * ラジオボタン
   */
  @Bound public RadioGroup radioButtons;
  
  /**
   * 指定なしというオプションを含むか否か
   */
  protected boolean hasNone;
  
  /**
   * オプションのインスタンス
   */
  protected T[] objects;
  
  /**
   * オプションのラベル
   */
  protected String[] labels;
  
  /**
   * 選択されたオブジェクト
   */
  protected T selected;
  
  /**
   * デフォルト
   * 指定なしオプションを含む。
   */
  public OptionSelector(String title) {
    this(true, title);
  }
  
  /**
   * @param hasNone 指定なしオプションを含むか。
   */
  public OptionSelector(boolean hasNone, String title) {
    this.hasNone = hasNone;
    createOptions();
    // Copies labels into a list so the none label can be put at index 0 without changing labels
    // itself.
    ArrayList<String> list = new ArrayList<String>(Arrays.asList(labels));
    if (hasNone) list.add(0, "指定無し");
    Item bodyItem = new RadioOptions("radioButtons", list.toArray(new String[0]), "radioSelection");
    if (title != null) bodyItem = new LabeledItem(null, title, bodyItem);
    panelItem = new FormItem(this, bodyItem);
  }
  
  /**
   * デフォルト動作
   * radioButtons(指定無し)
   */
  @Override protected void initialize() {
    if (hasNone) radioButtons.select(0);
  }
  

  /**
   * オプションを作成する。
   * objects[]、labels[]を生成すること。
   */
  protected abstract void createOptions();

  public void radioSelection(SelectionEvent e) {
    int index = radioButtons.getSelectionIndex();
    // With hasNone, button 0 becomes -1 and gives null, and button 2 gives objects[1].
    if (hasNone) index--;
    if (index < 0) selected = null; else selected = objects[index];
    fireSelectionChanged();
  }   
  
  public void select(T object) {
    int index = -1;
    // Matches by identity (==), not equals. With hasNone, an object that is not found keeps -1,
    // which becomes 0 and selects the none button.
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] == object) {
        index = i;
        break;
      }
    }
    if (hasNone) index++;
    radioButtons.select(index);
  }
  
  //=====================================================================================
  //
  // 選択
  //
  //=====================================================================================
  /**
   * 選択されたオブジェクト
   */
  public T getSelected() {
    return selected;
  }
  
  //=====================================================================================
  //
  // イベント
  //
  //=====================================================================================

  public class Selection {
    public final T selected;
    /**
     * Copies the current selection when the event is created, so a listener sees the value as it
     * was at dispatch.
     */
    private Selection() { selected = OptionSelector.this.selected; }
  }
  
  protected void fireSelectionChanged() {
    dispatch(new Selection());
  }

}
