/*
 * Builds the main window's tab folder from a fixed list of MainTab instances. The constructor
 * first walks every tab, group and slot to fill a shared TabContext with a TreeNodeWrapper tree
 * and a name-to-function map. It then picks the first page according to the license constraint and
 * keeps it as tabContent for refresh(). Finally it appends one page per remaining tab, each built
 * by buildTabView as labelled groups of buttons wired to the functions.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.License.ConstraintKind;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.GroupSpec.ItemDefinition;
import com.cm55.grid.Item;
import com.cm55.grid.ItemBase;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ButtonItem;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public class MainTabs {
  private static final Logger log = LoggerFactory.getLogger(MainTabs.class);

  /**
   * Holds either the CustomTabsPanel or the PresetLayoutPanel chosen in the constructor. refresh()
   * calls load() on it.
   */
  private Loadable tabContent;
  
  private GroupSpec rootFolder;
  public MainTabs(Shell shell) {

    // 環境を構築
    TabContext environ = new TabContext();
    environ.shell = shell;
    // MainTabsを取得
    MainTab[] mainTabs = new MainTab[] { new AddressBookTab(), new GoodsMainTab(), new SupplierTab(),
        new PaymentTab(), new InventoryTab(), new SalesMainTab(),
        new RegisterMainTab(), 
        new DeliveryPaymentTab(),
        new CountingTab(), new PotTab(), 
        AppContext.mode == AppContext.AppMode.STANDALONE ? null : new ServerTab(),
        AppContext.mode == AppContext.AppMode.STANDALONE ? new AloneTab() : null,
        new SystemTab(), 
        new SettingsMainTab(), 
        AppContext.debugEnabled ? new DeveloperTab() : null
    };

    // 利用可能な操作種類の一覧を構築
    environ.database = new TreeNodeWrapper("ルート");
    // funcMap and the tree must be filled before either panel is built, because both panels
    // receive this same environ.
    environ.funcMap = new HashMap<>();
    for (MainTab tab : mainTabs) { 
      // A null entry marks a tab left out by the standalone or debug checks in the array above.
      if (tab == null) continue;
      TreeNodeWrapper tabNode = new TreeNodeWrapper(tab.getTitle());
      environ.database.addChild(tabNode);
      
      for (FuncGroup group : tab.getGroups()) {
        TreeNodeWrapper groupNode = new TreeNodeWrapper(group.getTitle());
        tabNode.addChild(groupNode);
        for (GroupElement slot:group.getSlots()) {
          TreeNodeWrapper funcNode = new TreeNodeWrapper(slot);
          groupNode.addChild(funcNode);
          // Separators still get a tree node but are not registered as functions. Any other slot
          // is cast to FuncHolder.
          if (slot instanceof FuncSeparator) continue;
          MainFunc func = ((FuncHolder)slot).getFunction();
          // The assert runs only when assertions are enabled. Without them, a repeated name makes
          // put replace the earlier function.
          assert !environ.funcMap.containsKey(func.getName()) : "Duplicated:" + func.getName();
          environ.funcMap.put(func.getName(), func);
        }
      }
    }
    if (log.isTraceEnabled()) {
      log.trace("funcMap");
      // The keys are sorted because HashMap iteration order is unspecified, so this keeps the
      // trace output stable.
      String[] keys = environ.funcMap.keySet().toArray(new String[0]);
      Arrays.sort(keys);
      for (String key: keys) log.trace(" " + key);
    }
    
    List<ItemDefinition> tabs = new ArrayList<>();
    ConstraintKind constraint = ConstraintKind.NONE;
    // In standalone mode the license is never read, so the constraint stays NONE.
    if (AppContext.mode != AppContext.AppMode.STANDALONE) {
      constraint = InjectorHolder.get(LicenseKeeper.class).getLicense().getConstraint();
    }
    // With NONE, the custom page comes first, followed by every tab. Any other constraint puts the
    // preset page first. PRESET_ONLY also keeps only tabs that implement FuncTabMarker.
    if (constraint == ConstraintKind.NONE) {
      CustomTabsPanel customTab = new CustomTabsPanel(environ);
      tabContent = customTab;
      tabs.add(customTab.tabItem);
    } else {
      PresetLayoutPanel presetTab = new PresetLayoutPanel(environ);
      tabContent = presetTab;
      tabs.add(presetTab.presetItem);
    }
    for (MainTab tab : mainTabs) { 
      if (tab == null) continue;
      if (constraint == ConstraintKind.PRESET_ONLY) {
        if (!(tab instanceof FuncTabMarker)) continue;
      }
      tabs.add(createTabPage(environ, tab));
    }
    
    // The collected pages form the root GroupSpec. The first page is always the custom or preset
    // page.
    rootFolder = new GroupSpec(null, null, tabs.toArray(new ItemDefinition[0]));

  }
  
  public GroupSpec getRootFolder() {
    return rootFolder;
  }
  
  public void refresh() {
    tabContent.load();
  }
  
  private static ItemDefinition createTabPage(TabContext environ, MainTab tab) {
    return new ItemDefinition(tab.getTitle(), buildTabView(environ, tab));
  }

  /** タブページの表示物を作成する */
  static ItemBase buildTabView(TabContext environ, MainTab tab) {
    
    FuncGroup[] factories = tab.getGroups();
    Item[] udGroups = new Item[factories.length];
    for (int i = 0; i < factories.length; i++) udGroups[i] = buildGroupView(environ, factories[i]);
    // Each group view is built in array order, so groups appear in the same order as in the tab's
    // setGroups call.
    return new Layouts.CompositeItemBuilder(new ItemGroup(udGroups), null, null);
  }
  
  /**
   * 操作のグループごとの表示物を作成する。
   */
  @SuppressWarnings("unused")
  private static LabeledItem buildGroupView(TabContext environ, FuncGroup group) {
    GroupElement[] kindArray = group.getSlots(); 
    List<Item> controls = new ArrayList<>();
    for (GroupElement object : kindArray) {

      if (object instanceof FuncSeparator) {
        controls.add(new SpacerItem(null, ""));
      } else {
        // This throws ClassCastException if a holder wraps a MainFunc that is not a
        // SessionFunction.
        SessionFunction func = (SessionFunction)((FuncHolder) object).getFunction();
        if (func == null) continue;
        // A null or disabled function gets no button and no host assignment.
        if (!func.isEnabled()) continue;
        // host is set on the shared static function object, so execute() uses the TabContext of
        // the most recently built MainTabs.
        func.host = environ;
        // The holder's getTitle() supplies the button text, and a selection event runs the
        // function's execute().
        controls.add(new ButtonItem(null, object.getTitle(), new Object() {
          @EventHandler
          public void processEvent(SelectionEvent e) {
            func.execute();
          }
        }));
      }
    }
    // The result is the group title placed over a vertical-list ItemList of its buttons and
    // spacers.
    return new LabeledItem(null, group.getTitle(), new ItemList(controls.toArray(new Item[0])));
  }

}
