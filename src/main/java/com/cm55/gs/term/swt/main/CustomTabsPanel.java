/*
 * Lets the user keep a list of their own main-tab layouts, pick one, and see it rendered below a
 * row of buttons. load reads the CustomTabs record and the saved selection number from the
 * database. Every handler that changes the list or the selection follows the same order: it
 * updates tabs and selectedTab, calls reset to rebuild the view, then calls save to write both
 * back. tabs and the bound controls are used without null checks, so load must run after the
 * form's controls exist and before any button handler.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.CustomItemDef;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GroupSpec.ItemDefinition;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.main.CustomTabs;
import com.cm55.gs.db.main.CustomTabs.TabDef;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MainTabLayout;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * カスタム
 */
public class CustomTabsPanel implements Loadable {

  private static final Logger log = LoggerFactory.getLogger(CustomTabsPanel.class);
  
  /**
   * Supplies the shell used for menus, dialogs and packing, and the function map linked into each
   * shown layout.
   */
  private TabContext context;
  
  
  ItemDefinition tabItem;
  /**
   * Null until load runs; every handler and reset depend on it.
   */
  private CustomTabs tabs;
  /**
   * The tab currently shown; null means nothing is selected, which disables edit and delete and is
   * saved as selection -1.
   */
  private TabDef selectedTab;
  @Bound public Label2 layoutLabel;
  @Bound public Button selectButton;
  
  @Bound public Button newButton;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  
  /**
   * Created by the custom item in the constructor; the parent under which reset places each
   * rendered layout.
   */
  @Bound public Composite composite;
  /**
   * Root control of the last rendered layout, kept so the next reset can dispose it.
   */
  private Composite layoutContent;

  
  public CustomTabsPanel(TabContext context) {
    this.context = context;
    
    Item selectItem = new LabeledItem(null, "", 
      new CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "selectLayout"),
        new LabelItem("layoutLabel", ""),
        new ItemGroup(new Item[] {
          new ButtonItem("newButton", "新規", "newLayout"),
          new ButtonItem("editButton", "編集", "editLayout"),
          new ButtonItem("deleteButton", "削除", "deleteLayout"),
          new ButtonItem(null, "ヘルプ", "help")
        })
      )
    );
    tabItem = new ItemDefinition("カスタム",
      new FormItem(this,
        new ColumnLayout(
          selectItem,
          new CustomItemDef() {
            @Override
            public Control createControl(
              DialogBuilder dialogBuilder, Composite parent, Object controller) {              
              // The container is kept in a field so reset can later add and remove the layout view
              // under it; the single grid column stacks that view.
              composite = new Composite(parent, SWT.NONE);
              GridLayout layout = new GridLayout(1, false);
              composite.setLayout(layout);
              return composite;
            }
          },
          null
        )
      )
    );
  }
  
  @Override
  public void load() {
    Session session = AppContext.database.openSession(null);
    try {
      tabs = DbUtil.getInstance(session, CustomTabs.class, true);
      Setting setting = SettingsStore.getByClass(session, Setting.class);
      // A stored value of -1 (the Setting default) means no selection, so the lookup is skipped
      // and selectedTab stays null.
      if (setting.selection >= 0) selectedTab = tabs.findTab(setting.selection);
    } finally {
      // The session is closed before reset, which does not use it.
      session.close();
    }
    reset();
  }
  
  @EventHandler
  public void selectLayout(SelectionEvent e) {
    // With an empty list there is nothing to choose; reset also disables this button in that case.
    if (tabs.count() == 0) return;
    // Menu entries are the tab titles in getTabs() order, and the chosen menu index is handed
    // straight to getTab.
    new PopupMenu(context.shell,
      new Converter<TabDef, String>(String.class) {
        @Override
        public String convert(TabDef tabDef) {
          return tabDef.mainTab.getTitle();
        }
      }.toTypedArray(tabs.getTabs())
    ).show(selectButton, SWT.DOWN, new SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        selectedTab = tabs.getTab(index);
        reset();
        save();
      }
    });
  }
  
  @EventHandler
  public void newLayout(SelectionEvent e) {
    new PopupMenu(context.shell,
      new String[] { "空のレイアウト", "プリセット選択" }
    ) {
      
    }.show(newButton, SWT.DOWN, new SelectionCallback<Integer>() {
      @Override public void accept(Integer index) {
        // Index 0 is the empty-layout entry; any other index imports a preset.
        if (index == 0) addNewLayout(); else importLayout();
        
      }
    });
    
    
  }
  
  private void addNewLayout() {

    Session session = AppContext.database.openSession(null);
    try {
      
      // Passing null asks the editor for a new layout; a null result means the user cancelled, so
      // the return skips save while finally still closes the session.
      MainTab mainTab = new CustomLayoutEditor.EditorFactory(context).edit(session, null);
      if (mainTab == null) return;
      selectedTab=tabs.addTab(mainTab);
      reset();
      
    } finally { session.close(); }
    
    // save opens its own session, after this one has been closed.
    save();
    
  }
  
  private void importLayout() {
    
    // Null means the chooser was closed without a pick, and nothing changes.
    MainTabLayout layout = new PresetSelector.PresetChooser(context.shell).open(null);    
    if (layout == null) return;
    try {
      // If parsing fails, the error is reported and the method returns before addTab, leaving tabs
      // and the saved state as they were.
      MainTab mainTab = MainTab.parse(layout.xml);
      selectedTab=tabs.addTab(mainTab);
      reset();
    } catch (Exception ex) {
      MessageDialogs.showError(context.shell, "内部エラーです："+ex.getMessage());
      return;
    }
    save();
    
    
  }
  
  
  @EventHandler
  public void editLayout(SelectionEvent e) {
    
    if (selectedTab == null) return;
    
    Session session = AppContext.database.openSession(null);
    try {
      MainTab mainTab = selectedTab.mainTab;      
      // The editor receives the current MainTab; a null result is a cancel and returns before
      // putTab and save.
      mainTab = new CustomLayoutEditor.EditorFactory(context).edit(session, mainTab);
      if (mainTab == null) return;
      if (log.isTraceEnabled()) log.trace("replace "+mainTab.getTitle());
      
      // putTab stores the edited tab under the same number, and the returned TabDef replaces
      // selectedTab so reset shows the edited version.
      selectedTab  = tabs.putTab(selectedTab.number, mainTab);
      
      reset();
    } finally {
      session.close();
    }
    
    save();
  }
  
  @EventHandler
  public void deleteLayout(SelectionEvent e) {
    if (selectedTab == null) return;
    boolean yes = MessageDialogs.askYesNo(context.shell, "この設定を削除しますか？");
    if (!yes) return;
    // Removal is by number; clearing selectedTab afterwards makes save write selection -1.
    tabs.removeTab(selectedTab.number);
    selectedTab = null;
    reset();
    save();
  }
  
  @EventHandler
  public void help(SelectionEvent e) {
    new HelpLauncher("window/custom/index.html").show();
  }
  
  private void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    // Disposing the previous view first keeps repeated resets from stacking layouts inside
    // composite.
    if (layoutContent != null) { layoutContent.dispose(); layoutContent = null; }
    
    // Select is usable only when tabs exist; edit and delete only when a tab is selected.
    selectButton.setEnabled(tabs.count() > 0);
    editButton.setEnabled(selectedTab != null);
    deleteButton.setEnabled(selectedTab != null);
    
    if (selectedTab == null) {
      layoutLabel.setText("");
      // Packing lets the shell shrink once the view is gone.
      context.shell.pack();
      return;
    }
    
    try {
      
      MainTab mainTab = selectedTab.mainTab;
      // Links the tab's functions to the context's function map before the view is built from it.
      mainTab.setMainFuncs(context.funcMap);

      if (log.isTraceEnabled()) log.trace("title "+mainTab.getTitle());
      layoutLabel.setText(mainTab.getTitle());

      Item item = MainTabs.buildTabView(context, mainTab);
      DialogBuilder dialogBuilder = new DialogBuilder();
      // The builder's root control goes directly into composite and is kept for the next reset to
      // dispose; layout(true) and pack then resize around it.
      layoutContent = (Composite)dialogBuilder.createControl(composite, this, item);
      composite.layout(true);
      context.shell.pack();
    } catch (Exception ex) {
      // Any failure is only printed; the label may already show the title while no view is
      // attached.
      ex.printStackTrace();
    }
  }
  
  private void save() {
    Session session = AppContext.database.openSession(null);
    try {
      try {
        DbUtil.setInstance(session, tabs);
      } catch (Exception e) {
        // タブ定義を保存できなければ選択設定も書き込まない
        MessageDialogs.showError(context.shell, "タブ定義を保存できませんでした："+e.getMessage());
        return;
      }
      if (selectedTab == null) {
        SettingsStore.putObject(session, new Setting());
      } else {
        SettingsStore.putObject(session, new Setting(selectedTab.number));      
      }
      // The tab list and the selection are committed together, and only after both writes have
      // succeeded.
      session.commit(null);
    } finally {
      session.close();
    }
  }
  
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * -1 is the default and means no tab is selected; load only looks up values of 0 or more.
     */
    public int selection = -1;
    public Setting() {
    }
    /**
     * Used only by save, with the selected tab's number.
     */
    private Setting(int selection) {
      this.selection = selection;
    }
  }
}
