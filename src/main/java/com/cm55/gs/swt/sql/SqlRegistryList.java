/*
 * Panel listing stored SQL entries in a grid, with buttons to add, copy, delete, and edit or run
 * them. initialize loads the entries ordered by sqr_order into list, whose indexes are the grid
 * rows. Each action opens SqlEditor.Dialog or asks for confirmation, then writes the change to the
 * database and updates list and the grid row count together. Copy, edit and delete start disabled
 * and follow the grid selection. Edit and delete first take a lock through AccessChecker and stop
 * if it fails.
 */
package com.cm55.gs.swt.sql;

import com.cm55.gs.db.SqlRegistry;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SqlRegistryList extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SqlRegistryList.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/SQLRegistryList.html");
  }
    
  @Bound public Grid regiGrid;
  @Bound public Button newButton;
  @Bound public Button copyButton;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  
  /**
   * リスト
   */
  private ArrayList<SqlRegistry> list;
  
  public SqlRegistryList() {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        null,      
        new FieldItem("regiGrid", Grid.class),
        new ItemContainer.ActionItem(new ItemGroup(new Item[] {
            new ButtonItem("newButton", "新規登録", "newRegistry"),
            new ButtonItem("copyButton", "複写登録", "copyRegistry"),
            new ButtonItem("deleteButton", "登録削除", "deleteRegistry"),
            new SpacerItem(null, ""),
            new ButtonItem("editButton", "編集・実行", "editRegistry")
        }))
    ));
  }
  
  @Override
  protected void initialize() {
    SqlRegistry.Store store = (SqlRegistry.Store)session.getStore(SqlRegistry.class);
    // From here on, list index and grid row must stay the same. Every add or remove below also
    // resets the row count.
    this.list = new ArrayList<SqlRegistry>(Arrays.asList(
        store.getRecordsBySql((ProgressInfo)null, "select f_id from gs_sql_registry order by sqr_order")));
    
    regiGrid.setRowSelect(true);

    // The columns read list by row number when drawn, so changing list changes what the grid
    // shows.
    regiGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("名称", null) {
        @Override protected String getText(int row) {
          return list.get(row).sqr_name;
        }
      },
      new GridControl.Column("説明", null) {
        @Override protected String getText(int row) {
          return list.get(row).sqr_desc;
        }
      }
    });
    regiGrid.setRowCount(list.size());
    
    regiGrid.addListener(GridEvents.GridSelectionEvent.class, this, "regiSelection");
    
    // ボタンを最初は無効化
    copyButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  private final void init() {}
  
  @EventHandler public void regiSelection(GridEvents.GridSelectionEvent e) {
    // A row below 0 means nothing is selected and disables all three buttons.
    copyButton.setEnabled(e.row >= 0);
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }
  
  @EventHandler public void newRegistry(SelectionEvent e) {
    SqlRegistry.Store store = (SqlRegistry.Store)session.getStore(SqlRegistry.class);
    
    // 雛形を取得
    SqlRegistry rec = store.newRecord();
    
    // edit returns null on cancel, and then nothing is inserted.
    rec = new SqlEditor.Dialog(getShell()).edit(session, rec);
    if (rec == null) return;
    // Inserted into the database, then appended to the end of list. A new entry therefore shows as
    // the last row, whatever its sqr_order, until the panel loads the list again.
    rec.insert(null);
    list.add(rec);
    regiGrid.setRowCount(list.size());
  }
  
  @EventHandler public void copyRegistry(SelectionEvent e) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry src = list.get(row);
    
    SqlRegistry.Store store = (SqlRegistry.Store)session.getStore(SqlRegistry.class);
    
    // 雛形を取得
    SqlRegistry dst = store.newRecord();
    
    // フィールドをコピーして登録させる。
    dst.sqr_name = src.sqr_name;
    dst.sqr_desc = src.sqr_desc;
    dst.sqr_sql = src.sqr_sql;
    
    // The copy is a fresh record that takes only the name, description and SQL from the source.
    // Other fields keep the values newRecord gave them, and cancelling discards the copy without
    // touching the database.
    dst = new SqlEditor.Dialog(getShell()).edit(session, dst);
    if (dst == null) return;
    dst.insert(null);
    list.add(dst);
    regiGrid.setRowCount(list.size());
  }
  
  
  @EventHandler public void editRegistry(SelectionEvent e) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry rec = list.get(row);
    
    if (!AccessChecker.lockRecord(getShell(), rec)) return;
    
    // list still holds the object read above. Redrawing this one row shows the new values because
    // SqlEditor's getRecord returns that same object with its fields overwritten.
    rec = new SqlEditor.Dialog(getShell()).edit(session, rec);
        
    // 編集がキャンセルされた
    if (rec == null) return;
    
    // 登録
    rec.write(null);
    regiGrid.invalidateRow(row);
  }
  
  @EventHandler public void deleteRegistry(SelectionEvent e) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry rec = list.get(row);
    if (!AccessChecker.lockRecord(getShell(), rec)) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この登録を削除しますか？");
    if (!yes) return;
    // Removed from the database first, then from list. Rows after it shift up by one index, and
    // the row count shrinks to match.
    rec.delete(null);
    list.remove(row);
    regiGrid.setRowCount(list.size());
  }
  
  /**
   * Opens the list panel in a dialog titled 簡易SQLリスト.
   */
  public static class Factory extends BasePanel.AbstractPanelDialog<SqlRegistryList> {

    public Factory(Control control) {
      super(control, "簡易SQLリスト", new SqlRegistryList());
    }
    
  }
}
