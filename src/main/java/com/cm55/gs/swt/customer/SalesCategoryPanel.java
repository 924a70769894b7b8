/*
 * Manages sales categories. All categories are loaded from the store into a list, which backs a
 * two-column grid showing a system marker and the name, with new, edit and delete buttons. Grid
 * row i always shows categories.get(i), so each change updates the list, the stored entity and the
 * row count together. Edit and delete act on the grid's selected row, and system categories cannot
 * be deleted. open locks the category table through AccessChecker and returns without opening the
 * dialog if the lock fails.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesCategoryStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 販売区分管理
 */
public class SalesCategoryPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(SalesCategoryPanel.class);

  @Bound
  public Grid catGrid;
  /**
   * Grid rows map one-to-one onto this list's indices, so it must be changed in step with
   * setRowCount.
   */
  private ArrayList<SalesCategory> categories = new ArrayList<>();

  @Bound
  public Button newButton;
  @Bound
  public Button editButton;
  @Bound
  public Button deleteButton;

 private SalesCategoryStore categoryStore;

 @Override
 protected HelpLauncher getHelp() {
   return new HelpLauncher("window/sales/SalesCategory.html");
 }

  public SalesCategoryPanel() {

    Item buttons = new ItemList(
      new ButtonItem("newButton", "新規", "newCat"),
      new ButtonItem("editButton", "編集", "editCat"),
      new ButtonItem("deleteButton", "削除", "deleteCat")
    );

    panelItem = new FormItem(this,
      new CompositeItemBuilder(null, 
        new FieldItem("catGrid", Grid.class), 
        new ButtonRowItem(buttons)
      )
    );
    
  }

  @Override
  protected void initialize() {
    categoryStore = session.getRelated(SalesCategory.class);
    // The array is copied into an ArrayList because Arrays.asList returns a fixed-size list, and
    // newCat and deleteCat add and remove entries later.
    categories = new ArrayList<>(Arrays.asList(categoryStore.getAll(null)));

    catGrid.setColumns(
      // システム区分
      new Column("ｼｽﾃﾑ", "ｼｽﾃﾑ*") {
        public String getText(int row) {
          // A non-null sct_system marks a category the system provides, shown as a circle; user
          // categories show nothing.
          return (categories.get(row).sct_system == null) ? "" : "○";
        }

        public int getAlignment(int row) {
          return 1;
        }
      },
      // 名称
      new Column("名称", null) {
        public String getText(int row) {
          return categories.get(row).sct_name;
        };
      }
    );

    catGrid.setRowCount(categories.size());
    catGrid.addListener(GridSelectionEvent.class, this, "catSelection");
    catGrid.setRowSelect(true);
    // Edit and delete stay disabled until catSelection sees a selected row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  private void doNothing() {}
  
  /**
   * 新規販売区分ボタンが押された
   */
  @EventHandler
  public void newCat(SelectionEvent event) {

    // 入力ダイアログで販売区分名を入力する
    String name = InputDialogs.showCustomInput(getShell(), "新規販売区分", "新規販売区分名称の入力　　　　",
        CategoryNameInput.class, null);
    if (name == null) return;

    // エンティティを取得して設定して書き込む
    SalesCategory cat = categoryStore.create();
    cat.sct_name = name;
    // The entity is written before it is added to the list, so if the write throws, the grid never
    // shows the unsaved category.
    cat.write(null);

    // 追加して表示するとともに新規追加した行を選択状態とする
    categories.add(cat);
    catGrid.setRowCount(categories.size());
    // The new category was appended, so selecting the last index selects it.
    catGrid.setSelection(categories.size() - 1, 0);
    return;
  }

  /**
   * 販売区分編集ボタンが押された
   */
  @EventHandler
  public void editCat(SelectionEvent event) {
    int row = catGrid.getSelectedRow();
    if (row < 0) return;
    
    // 現在の販売区分を取得する
    SalesCategory cat = categories.get(row);
    
    // 入力ダイアログで販売区分名を入力する
    String name = InputDialogs.showCustomInput(getShell(), "販売区分名称変更", "販売区分名称変更　　　　　　",
        CategoryNameInput.class, cat.sct_name);
    if (name == null) return;
    
    // 書き込む
    cat.sct_name = name;
    cat.write(null);
    
    // 更新する
    catGrid.invalidateRow(row);
    return;
  }

  /**
   * 販売区分削除ボタンが押された
   */
  @EventHandler
  public void deleteCat(SelectionEvent event) {

    int row = catGrid.getSelectedRow();
    if (row < 0) return;

    // 現在の販売区分を取得する
    SalesCategory cat = categories.get(row);
    
    // システムは削除できない
    if (cat.sct_system != null) {
      MessageDialogs.showError(getShell(), "システム区分は削除できません");
      return;
    }

    // 削除確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "この販売区分を削除しますか？\n※既に仕様されている場合は削除できません");
    if (!yes) return;

    // Only DbException is caught here; on that path the list and grid are left unchanged and the
    // category stays.
    try {
      cat.delete(null);
    } catch (DbException dbe) {
      MessageDialogs.showError(getShell(), "削除できません");
      return;
    }
    
    // 削除して選択調整
    categories.remove(row);
    catGrid.setRowCount(categories.size());
    // Example: with rows 0 to 2, deleting row 2 leaves size 2, so the selection moves to row 1.
    // Deleting the only row gives -1.
    if (row >= categories.size()) row--;
    catGrid.setSelection(row, 0);
    return;
  }

  @EventHandler
  public void catSelection(GridSelectionEvent event) {
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
  }

  private static class SalesCategoryDialog extends BasePanel.AbstractPanelDialog<SalesCategoryPanel> {
    public SalesCategoryDialog(Control parent) {
      super(parent, "販売区分", new SalesCategoryPanel());
    }
  }

  public static void open(Control parent, Session session) {
    // The dialog opens only after the lock on the SalesCategory table succeeds.
    if (!AccessChecker.lockTable(parent, session, SalesCategory.class)) return;
    new SalesCategoryDialog(parent).open(session);
  }

}
