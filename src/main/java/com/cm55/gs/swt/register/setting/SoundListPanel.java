/*
 * Lists the saved register sounds and lets the user create, edit and delete them in an editing
 * dialog. The SoundRegisterList, loaded in initialize, backs the grid, and every change made
 * through a button goes to the list first, then to the grid's row count and selection. The Edit
 * and Delete buttons are enabled only while a row is selected. show opens the list only after the
 * RegisterSound table has been locked for this session.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.bl.trace.SoundRegisterList;
import com.cm55.gs.bl.trace.SoundRegisterList.SoundRecord;
import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * サウンド一覧パネル
 */
public class SoundListPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(SoundListPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/SoundList.html");
  }
  
  @Bound public Grid listGrid;
  @Bound public Button newButton, editButton, deleteButton;
  
  private SoundRegisterList soundList;
  
  public SoundListPanel() {
    this.panelItem = new FormItem(this,
        new CompositeItemBuilder(null, 
            new FieldItem("listGrid", Grid.class),
            new ButtonRowItem(
            new ItemList(new Item[] {
                new ButtonItem("newButton", "新規", "newSound"),
                new ButtonItem("editButton", "編集", "editSound"),
                new ButtonItem("deleteButton", "削除", "deleteSound")
            }))));
  }
  
  @Override
  protected void initialize() {
    // The list is loaded once, when the panel initializes, and later changes go through soundList
    // and are not reloaded from the database.
    soundList = new SoundRegisterList(session);
    
    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
      new Column("タイトル", null) {
        @Override 
        protected String getText(int row) {
          return soundList.get(row).getTitle();
        }
      }});
    listGrid.setRowCount(soundList.size());
    // Selection changes call listSelection by name, which keeps the button states current.
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");
    updateButtons();
  }

  /** ボタンの表示を更新する */
  private void updateButtons() {
    int row = listGrid.getSelectedRow();
    newButton.setEnabled(true);
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }
  
  @EventHandler
  public void listSelection(GridSelectionEvent e) {
    updateButtons();
  }
    
  @EventHandler
  public void newSound(SelectionEvent e) {
    // Opening the editor with null creates a new record. On success it is appended and selected as
    // the last row. A cancel adds nothing.
    RegisterSound rec = new SoundSettingPanel.SoundSettingDialog(getShell()).edit(session, null);
    if (rec == null) return;
    soundList.add(rec);
    listGrid.setRowCount(soundList.size());
    listGrid.setSelection(soundList.size() - 1, 0);
  }
  
  @EventHandler
  public void editSound(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    
    // After an edit, only the title in the list entry is refreshed from the returned record, and a
    // null result leaves the entry unchanged.
    SoundRecord slot = soundList.get(row);
    RegisterSound result = new SoundSettingPanel.SoundSettingDialog(getShell())
        .edit(session, slot.getRecord());
    if (result == null) return;
    
    slot.setTitle(result.rsd_title);

    listGrid.invalidateRow(row);
  }
  
  @EventHandler
  public void deleteSound(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;    
    boolean yes = MessageDialogs.askConfirm(getShell(), "このサウンドを削除しますか？");
    if (!yes) return;
    
    // remove returns the row to select next, which is used after the row count shrinks.
    row = soundList.remove(row);
    listGrid.setRowCount(soundList.size());
    listGrid.setSelection(row, 0);
  }
  
  private static class SoundListDialog extends AbstractPanelDialog<SoundListPanel> {
    
    public SoundListDialog(Control control) {
      super(control, "レジサウンドセット一覧", new SoundListPanel());
    }
  }
  
  /** 表示する */
  public static void show(Control control, Session session) {
    // If the table lock cannot be taken, the dialog is not opened.
    if (!AccessChecker.lockTable(control, session, RegisterSound.class)) {
      return;
    }
    new SoundListDialog(control).loadContent(session);
  }

  
  
}
