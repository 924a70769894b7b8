/*
 * Lets the user pick, create, edit and delete saved database settings, and shows the chosen one in
 * three read-only labels. The settings come from AnyDatabase.getCachedList(session) in initialize,
 * and every change made through the new, edit or delete buttons is followed by
 * AnyDatabase.saveCachedList(session). Every path ends in showSetting. It records selectedDb,
 * refreshes the labels and buttons, tries activate(), and dispatches a SelectedSetting event
 * carrying the database, or null when nothing is selected or the connection fails.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 他のデータベースの設定をおこなうためのペインル。
 *
 */
public class AnyDbSettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(AnyDbSettingPanel.class);

  @Bound
  public Button selectButton;
  
  @Bound
  public Button editButton;
  
  @Bound
  public Button deleteButton;

  @Bound 
  public Label2 titleLabel;

  @Bound 
  public Label2 driverLabel;

  @Bound 
  public Label2 urlLabel;
  

  /**
   * 保存しているSetting達。
   */
  private AnyDatabase.AList settingList;
  
  /**
   * Setting currently shown; it is null until one is picked and again after deletion, and edit and
   * delete return at once while it is null.
   */
  private AnyDatabase selectedDb;
  
  public AnyDbSettingPanel() {
    
    // The first ButtonItem argument matches a @Bound field name and the third matches a handler
    // method name; the new-setting button passes null because no field refers to it.
    Item buttonsItem = new ItemGroup(
      new Item[] {
        new ButtonItem("selectButton","選択","select"),
        new ButtonItem(null,"新規","newSetting"),
        new ButtonItem("editButton","編集","editSetting"),
        new ButtonItem("deleteButton","削除","deleteSetting"),
      }
    );

    Item settingItem = new ItemGroup(
      new Item[] {
        new Layouts.CompositeItemBuilder(
          new LabelItem(null, "タイトル："), 
          new LabelItem("titleLabel",""),
          null
        ),
        new Layouts.CompositeItemBuilder(
          new LabelItem(null, "ドライバ："), 
          new LabelItem("driverLabel",""),
          null
        ),
        new Layouts.CompositeItemBuilder(
          new LabelItem(null, "URL："), 
          new LabelItem("urlLabel",""),
          null
        ),
      }
    );

    panelItem = new FormItem(
      this,
      new Layouts.CompositeItemBuilder(
        null,
        settingItem,
        buttonsItem
      )
    );

  }
  
  @Override protected void initialize() {
    settingList = AnyDatabase.getCachedList(session);
    // Select is enabled only if at least one setting was loaded; edit and delete stay off until
    // showSetting displays one.
    selectButton.setEnabled(settingList.count() > 0);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @EventHandler public void select(SelectionEvent e) {
    // The popup lists settingList.getTitles(), so the index passed to the callback is used
    // directly as a position in settingList.
    new PopupMenu(getShell(), settingList.getTitles()).show(
      selectButton,
      SWT.DOWN, 
      new SelectionCallback<Integer>() {
        @Override public void accept(Integer index) {
          showSetting(settingList.get(index));
        }
      }
    );
  }
  
  @EventHandler public void newSetting(SelectionEvent e) {
    AnyDatabase otherDB = new AnyDatabase();
    Boolean result = new OtherDbSettingPanel.OtherDbSettingWindow(getShell()).executeWith(session, otherDB);
    // A null dialog result returns here, so the new AnyDatabase is neither added to the list nor
    // saved.
    if (result == null) return;
    settingList.add(otherDB);
    AnyDatabase.saveCachedList(session);
    showSetting(otherDB);
  }
  
  @EventHandler public void editSetting(SelectionEvent e) {
    if (selectedDb == null) return;
    // The dialog receives the very object held in settingList, so after a non-null result it is
    // only saved and redisplayed, not added again.
    Boolean result = new OtherDbSettingPanel.OtherDbSettingWindow(getShell()).executeWith(session, selectedDb);
    if (result == null) return;
    AnyDatabase.saveCachedList(session);
    showSetting(selectedDb);
  }

  @EventHandler public void deleteSetting(SelectionEvent e) {
    if (selectedDb == null) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "この設定を削除します");
    if (!yes) return;
    settingList.remove(selectedDb);
    AnyDatabase.saveCachedList(session);
    // Passing null clears the labels, disables edit and delete, and dispatches a SelectedSetting
    // with no database.
    showSetting(null);
  }
  
  private void showSetting(AnyDatabase otherDB) {
    selectedDb = otherDB;
    selectButton.setEnabled(settingList.count() > 0);
    if (otherDB == null) {
      titleLabel.setText("");
      driverLabel.setText("");
      urlLabel.setText("");
      editButton.setEnabled(false);
      deleteButton.setEnabled(false);
      dispatch(new SelectedSetting(null));
      return;
    }
    
    titleLabel.setText(otherDB.getTitle());
    driverLabel.setText(otherDB.getDriverClass());
    urlLabel.setText(otherDB.getURL());

    // activate() runs on every display, including right after new or edit; if it throws, listeners
    // get null and a warning is shown, yet the labels keep the values and edit and delete stay
    // enabled so the setting can be corrected.
    try {
      otherDB.activate();
      dispatch(new SelectedSetting(otherDB));
    } catch (Exception e1) {
      dispatch(new SelectedSetting(null));
      MessageDialogs.showWarning(getShell(), "接続できません。設定を見直してください：" + e1.getMessage());
    }
    
    editButton.setEnabled(true);
    deleteButton.setEnabled(true);
  }
  
  /**
   * Event dispatched only by showSetting, since its constructor is private; db is null whenever
   * nothing is selected or activation failed.
   */
  public class SelectedSetting {
    public final AnyDatabase db;
    private SelectedSetting(AnyDatabase otherDB) {
      this.db = otherDB;
    }
  }

}
