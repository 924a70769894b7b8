/*
 * Shows all bug categories in a one-column grid, with a none toggle and new, edit and delete
 * buttons. Every change of choice is announced by dispatching a SelectedCategory, whose category
 * is null when nothing is chosen. The categories list is read once in initialize and mirrors the
 * grid row by row, so each insert or removal is followed by setRowCount with the new size. Edit
 * and delete stay disabled unless a grid row is selected.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.db.bug.BugCategory.BugCategoryHome;
import com.cm55.gs.orm.OrmException;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class CategoryPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(CategoryPanel.class);
  
  // パネル
  @Bound public Button noneButton; @Bound public Grid catGrid;
  @Bound public Button editButton;@Bound public Button deleteButton;
  
  protected BugCategoryHome categoryHome; protected ArrayList<BugCategory> categories;
  
  public CategoryPanel() {
    panelItem = new FormItem(this, new ColumnLayout(
        new ButtonItem2("noneButton", "選択なし", "noneSelection"),
        new FieldItem("catGrid", Grid.class),
        new ActionItem(new ItemGroup(
            new ButtonItem(null, "新規", "newCat"), 
            new ButtonItem("editButton", "編集", "editCat"), 
            new ButtonItem("deleteButton", "削除", "deleteCat")
        ))
    ));
  }
  
  @Override
  protected void initialize() {
    categoryHome = (BugCategoryHome) session.getStore(BugCategory.class);
    // The array is copied into an ArrayList so that rows can be appended and removed later without
    // reloading.
    categories = new ArrayList<>(Arrays.asList(categoryHome.findAllSorted()));
    catGrid.setRowSelect(true);
    catGrid.setRowCount(categories.size());
    catGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    catGrid.setColumns(nameColumn);
    
    noneButton.setSelection(true);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  /**
   * This is the event payload; a null category means no category is selected.
   */
  public class SelectedCategory {
    public BugCategory category;
    private SelectedCategory(BugCategory cat) {
      this.category = cat;
    }
  }
  
  /**
   * 未選択ボタンが押された。
   * @param dummy 未使用
   */
  @EventHandler
  public void noneSelection(SelectionEvent dummy) {
    // The toggle was clicked while it was already on, which turned it off. Turning it back on and
    // returning means the button itself can never switch off the none state.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    catGrid.setSelection(-1, -1);
    dispatch(new SelectedCategory(null));
  }
  
  /**
   * カテゴリグリッドが選択された。
   * @param event 選択イベント
   */
  @EventHandler
  public void gridSelection(GridSelectionEvent event) {
    // 未選択状態の場合
    if (event.row < 0) {
      // A negative row means the grid lost its selection, which is handled the same way as
      // pressing the none button.
      noneButton.setSelection(true);
      dispatch(new SelectedCategory(null));
      editButton.setEnabled(false);
      deleteButton.setEnabled(false);
      return;
    }
    // 選択状態の場合
    noneButton.setSelection(false);
    editButton.setEnabled(true);
    deleteButton.setEnabled(true);
    dispatch(new SelectedCategory(categories.get(event.row)));
  }

  /**
   * 「新規」ボタン選択
   * @param dummy 未使用
   */
  @EventHandler
  public void newCat(SelectionEvent dummy) {
    // 新しいカテゴリ名を求める
    String newName = InputDialogs.showCustomInput(getShell(), "新規カテゴリ", "新規カテゴリ名を入力してください　　　　　　　　　　　　　　　　", CategoryNameInput.class, null);
    // A null name means the dialog was cancelled, so nothing is created.
    if (newName==null) return;
    // データベースにカテゴリを生成する。
    BugCategory newCat = categoryHome.create();
    newCat.bgc_name = newName;
    newCat.insert(null);
    // idもsetされているはずである。リストボトムに追加し、選択する。
    categories.add(newCat);
    // The new row goes at the bottom, so the last index, size minus one, is selected.
    catGrid.setRowCount(categories.size());
    catGrid.setSelection(categories.size()-1, 0);    
  }
  
  /**
   * 「編集」ボタンが押された
   */
  @EventHandler
  public void editCat(SelectionEvent dummy) {
    
    // 選択されたレコードを取得する
    int row = catGrid.getSelectedRow();
    if (row<0) return;
    final BugCategory rec = categories.get(row);
    
    // 更新できない場合、エラーを出して終了する
    if (!RecordUpdateChecker.isUpdatable(rec)) {
      // When isUpdatable refuses, the user is told the category is in use on another terminal and
      // nothing changes.
      MessageDialogs.showError(getShell(), "他の端末で使用中です");
      return;
    }
    
    // 新しいカテゴリ名を求める
    String newName = InputDialogs.showCustomInput(getShell(), "新規カテゴリ", "カテゴリ名を編集してください　　　　　　　　　　　　　　　　", CategoryNameInput.class,rec.bgc_name);
    if (newName==null) return;
    rec.bgc_name = newName;
    // The row keeps its place in both the list and the grid, so afterwards only that row is
    // redrawn.
    rec.write(null);
    // データベース上の更新は完了しているので、余計なボトムへの移動などは行わず、リスト上の表示を変える。
    catGrid.invalidateRow(row);
  }

  /**
   * 「削除」ボタンが押された
   * */
  @EventHandler
  public void deleteCat(SelectionEvent dummy) {
    
    // 選択された行に対応するcategoryを取得する
    int row = catGrid.getSelectedRow();
    if (row<0) return;
    final BugCategory rec = categories.get(row);
    
    // 更新できない場合、削除できない。
    if (!RecordUpdateChecker.isUpdatable(rec)) {
      MessageDialogs.showError(getShell(), "他の端末で使用中です");
      return;
    }
    
    // 本当に削除するのか
    boolean yes = MessageDialogs.askConfirm(getShell(), "このカテゴリを削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;
    
    // 削除を試みる
    try {
      // The delete can throw OrmException, for instance when the category is already in use, as
      // the confirmation warns. In that case the list is left untouched.
      rec.delete(null);  // データベースから削除 ※失敗する可能性
    } catch(OrmException ormException) {
      // 失敗した場合はエラーを出す。
      MessageDialogs.showError(getShell(), "削除できませんでした");
      return;
    }
    
    // 内部でも削除する
    categories.remove(row);
    
    // グリッドを更新する
    catGrid.setRowCount(categories.size());
    
    // 同じ位置の行を選択する。最終行を削除した場合は、１つ前の行を選択する。
    if (row >= categories.size()) row--;
    
    // Example: with three rows, deleting row 2 leaves two rows and selects row 1. Deleting the
    // only row leaves row at -1, so the panel falls back to the none state below.
    catGrid.setSelection(row,0);
    
    // 行が残っていなければ未選択状態にする
    if (row < 0) {
      noneButton.setSelection(true);
      editButton.setEnabled(false);
      deleteButton.setEnabled(false);
      dispatch(new SelectedCategory(null));
    }    
  }
  
  /**
   * Each name is read straight from categories by row index, which is why the grid's row count
   * must stay equal to categories.size().
   */
  private Column nameColumn = new Column("名称", null) {
    @Override
    public String getText(int row) {return categories.get(row).bgc_name;}
  };
  
}
