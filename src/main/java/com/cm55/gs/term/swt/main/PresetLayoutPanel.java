/*
 * Shows one of the built-in preset layouts from MainTabLayout.layouts, chosen from a popup menu
 * and rendered under the button row. The selected preset is remembered by its desc: save stores
 * presetDesc in a Setting, and load looks it up again with findByDesc and reparses its XML. The
 * panel keeps no list of its own; mainTab and presetDesc are its only state. reset rebuilds the
 * view from mainTab whenever that changes, and must run only after the form's controls exist.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.CustomItemDef;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GroupSpec.ItemDefinition;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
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
 * プリセット
 */
public class PresetLayoutPanel implements Loadable {

  private static final Logger log = LoggerFactory.getLogger(PresetLayoutPanel.class);
  
  private TabContext context;
  
  
  ItemDefinition presetItem;
  
  /**
   * Parsed layout being shown; null means none, which clears the view and is saved as an empty
   * Setting.
   */
  MainTab mainTab;
  /** 選択中のプリセットの名称（設定に保存し、findByDescで読み戻す） */
  private String presetDesc;

  
  @Bound public Button selectButton;
  @Bound public Label2 layoutLabel;
  @Bound public Composite composite;
  private Composite layoutContent;

  
  public PresetLayoutPanel(TabContext context) {
    this.context = context;
    
    Item selectItem = new LabeledItem(null, "", 
      new CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "selectPreset"),
        new LabelItem("layoutLabel", ""),
        new ButtonItem(null, "ヘルプ", "help")
      )
    );
    presetItem = new ItemDefinition("ﾌﾟﾘｾｯﾄ",
      new FormItem(this,
        new ColumnLayout(
          selectItem,
          new CustomItemDef() {
            @Override
            public Control createControl(
              DialogBuilder dialogBuilder, Composite parent, Object controller) {              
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
      Setting setting = SettingsStore.getByClass(session, Setting.class);
      MainTabLayout layout = MainTabLayout.findByDesc(setting.desc);
      // A missing preset or a parse failure is ignored here, leaving mainTab null so reset shows
      // an empty panel.
      if (layout != null) try { mainTab = MainTab.parse(layout.xml); presetDesc = layout.desc; } catch (Exception e) {}
      
    } finally {
      session.close();
    }
    reset();
  }
  
  @EventHandler
  public void selectPreset(SelectionEvent e) {
    // Menu entries are the preset names in array order, so the chosen index maps back into the
    // same layouts array.
    String[] names = new Converter<MainTabLayout, String>(String.class) {
      @Override public String convert(MainTabLayout layout) {
        return layout.desc;
      }
    }.toTypedArray(MainTabLayout.layouts);
    new PopupMenu(context.shell, names)
      .show(selectButton, SWT.DOWN, new SelectionCallback<Integer>() {
        @Override public void accept(Integer index) {
          applyPreset(MainTabLayout.layouts[index]);
        }
    });    
  }
  
  private void applyPreset(MainTabLayout presetLayout) {
    try {
      // If parsing fails, the error is shown and the previous mainTab and presetDesc stay, so the
      // following reset and save keep the earlier choice.
      mainTab = MainTab.parse(presetLayout.xml);
      presetDesc = presetLayout.desc;
    } catch (Exception ex) {
      MessageDialogs.showError(context.shell, "内部エラーです："+ex.getMessage());
    }
    reset();
    save();
  }
  
  @EventHandler
  public void help(SelectionEvent e) {
    new HelpLauncher("window/custom/index.html").show();
  }
  
  private void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    // Removes the previous view so each reset shows only one layout.
    if (layoutContent != null) { layoutContent.dispose(); layoutContent = null; }
    
    if (mainTab == null) {
      layoutLabel.setText("");
      context.shell.pack();
      return;
    }
    
    try {
      
      // Links the function map into the tab before the view is built from it.
      mainTab.setMainFuncs(context.funcMap);

      if (log.isTraceEnabled()) log.trace("title "+mainTab.getTitle());
      layoutLabel.setText(mainTab.getTitle());

      Item item = MainTabs.buildTabView(context, mainTab);
      DialogBuilder dialogBuilder = new DialogBuilder();
      // A fresh child composite holds whatever the builder creates, so disposing layoutContent
      // removes the whole view at once.
      layoutContent = new Composite(composite, SWT.NONE);
      dialogBuilder.createControl(layoutContent, this, item);
      composite.layout(true);
      context.shell.pack();
    } catch (Exception ex) {
      // Failures are only printed, leaving the label set but no view attached.
      ex.printStackTrace();
    }
  }
  
  private void save() {
    Session session = AppContext.database.openSession(null);
    try {
      if (mainTab == null) {
        SettingsStore.putObject(session, new Setting());
      } else {
        // presetDesc is the key that load later passes to findByDesc.
        SettingsStore.putObject(session, new Setting(presetDesc));      
      }
      session.commit(null);
    } finally {
      session.close();
    }
  }
  
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Preset name; null when no preset has been saved.
     */
    public String desc;
    public Setting() {
    }
    private Setting(String desc) {
      this.desc = desc;;
    }
  }
}
