/*
 * Lists goods groups for the user to pick from, ordered by code, name or reading, and filtered by
 * a persisted hidden set and, optionally, by a maker. `initialize` loads the saved `Setting` and
 * every group, sets up the grid and calls `sort`. `sort` rebuilds `visibleGroups`, which both the
 * grid columns and row selection index into. Each handler updates `setting`, re-sorts and saves.
 * Picking a row, or a result from the name search dialog, ends in the abstract `onGroupSelected`,
 * which subclasses implement.
 */
package com.cm55.gs.swt.label.makerGroup;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class GroupPanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(GroupPanel.class);
  
  /**
   * The positions match `setting.groupSort` values 0 to 2 as handled in `sort`.
   */
  public static final String[] sortNames = {"コード順", "名称順", "よみ順"};
      
  /**
   * `groups` holds all groups, loaded once and re-sorted in place. `visibleGroups` is the filtered
   * subset whose indices are grid rows.
   */
  private GoodsGroup[] groups, visibleGroups;

  @Bound public RadioGroup groupSortRadios;
  
  @Bound public Button refinementCheck;
  
  /** グループ選択リスト */
  @Bound public Grid groupGrid;

  private Setting setting;
  
  /**
   * A null value means no maker filter is applied.
   */
  private Set<Long> makerGroupIds;
  
  public GroupPanel() {

    // The layout has three rows: the sort radios with a search button, the group grid, and the
    // maker refinement check with the show/hide button. The trailing strings name the handler
    // methods.
    panelItem = 
      new FormItem(this, 
        new LabeledItem(null, 
          "商品グループ選択", 
          new ColumnLayout(
            (new CompositeItemBuilder(null, 
              new RadioOptions("groupSortRadios", sortNames, "groupSortSelection"),
              new ButtonItem(null, "検索", "searchByName"))),
            new FieldItem("groupGrid", Grid.class), 
            (new CompositeItemBuilder(new ButtonItem2("refinementCheck", "選択メーカーの商品のみを表示", "refinementChecked"), null, 
            new ActionItem(new ButtonItem(null, "表示・非表示", "displaySelection"))))
        )));  
  }
  @Override
  protected void initialize() {
    
    if (LOG.isTraceEnabled()) LOG.trace("GroupPanel.sessionSet");
    // The setting must load before the widgets are set from it, because `sort` reads both
    // `setting` and `refinementCheck`.
    setting = SettingsStore.getByClass(session, Setting.class);
    
    groupSortRadios.select(setting.groupSort);
    refinementCheck.setSelection(setting.refinement);
    
    GoodsGroup.GoodsGroupStore gStore = session.getStore(GoodsGroup.class); 
    
    // グループの一覧
    groups = gStore.getAll(null);
    // The columns read `visibleGroups`, not `groups`, so cells follow the filtered order.
    groupGrid.setColumns(new Column[] {
      new NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return visibleGroups[row].ggr_code;
        }
      },
      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          return visibleGroups[row].ggr_name;
        }
      }
    });
    groupGrid.setRowSelect(true);
    
    // 商品グループ選択イベント・ハンドリング
    groupGrid.addListener(GridSelectionEvent.class, this, "groupSelection");
        
    // Runs last so that `visibleGroups` and the row count exist before the grid shows any rows.
    sort();
  }

  /** 指定メーカーの商品が属するグループで絞り込む。nullなら絞り込み対象なし */
  public void filterByMaker(Long makerId) {
    // A non-null maker is replaced by the distinct group ids of that maker's goods. This filter
    // only takes effect while `refinementCheck` is selected.
    if (makerId == null) makerGroupIds = null;
    else makerGroupIds = session.querySet(new StringBuilder()
      .append("select gds_goods_group_id from gs_goods where gds_maker_id=")
      .append(makerId)
      .append(" group by gds_goods_group_id").toString());
    sort();
  }
  
  @EventHandler
  public void groupSortSelection(SelectionEvent e) {
    // The radio index is stored, applied by `sort`, and then saved.
    setting.groupSort = groupSortRadios.getSelectionIndex();
    sort();
    saveSetting();
  }
  
  @EventHandler
  public void refinementChecked(SelectionEvent e) {
    setting.refinement = refinementCheck.getSelection();
    sort();
    saveSetting();
  }
  
  @EventHandler
  public void searchByName(SelectionEvent e) {
    GroupSearchPanel.GroupSearchDialog dlg = new GroupSearchPanel.GroupSearchDialog(getShell());
    // The search covers all of `groups`, hidden ones included, so a group hidden from the list can
    // still be chosen here.
    GoodsGroup result = dlg.executeWith(session, groups);
    // A null result means the dialog returned no group, so nothing is selected.
    if (result == null) return;
    onGroupSelected(result);
  }
      
  private void sort() {
    
    Comparator<GoodsGroup> comp = null;
        
    // 0 sorts by code, 1 by name and 2 by reading.
    switch(setting.groupSort) {
    case 0: 
      comp = new Comparator<GoodsGroup>() {
        @Override
        public int compare(GoodsGroup g1, GoodsGroup g2) {
          return g1.ggr_code - g2.ggr_code;
        }
      };
      break;
    case 1:
      comp = new Comparator<GoodsGroup>() {
        @Override
        public int compare(GoodsGroup g1, GoodsGroup g2) {
          return g1.ggr_name.compareTo(g2.ggr_name);
        }
      };
      break;
    case 2:
      comp = new Comparator<GoodsGroup>() {
        @Override
        public int compare(GoodsGroup g1, GoodsGroup g2) {
          return g1.ggr_yomi.compareTo(g2.ggr_yomi);
        }
      };
      break;
    }

    // The sort is applied to `groups` itself, so the chosen order carries over into each later
    // rebuild.
    Arrays.sort(groups, comp);
    
    List<GoodsGroup> list = new ArrayList<>();
    for (GoodsGroup group: groups) {
      
      // Hidden groups are dropped first. The maker test applies only when the checkbox is on and a
      // maker filter is set, so with the box checked but `filterByMaker` never called, every
      // non-hidden group is shown.
      if (setting.noDisplay.contains(group.f_id)) continue;
      if (refinementCheck.getSelection() && makerGroupIds != null && !makerGroupIds.contains(group.f_id)) continue;
      
      list.add(group);
    }
    visibleGroups = list.toArray(new GoodsGroup[0]);
    // The grid's row count must follow the new `visibleGroups` length, or the columns would index
    // past it.
    groupGrid.setRowCount(visibleGroups.length);
  }
  
  @EventHandler
  public void groupSelection(GridSelectionEvent e) {
    
    int index = groupGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (index < 0) return;
    
    // 300ms後に、選択を解除する
    MessageDialogs.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {Thread.sleep(300);} catch (Exception ex) {}
        // Clears the highlight after the delay, so the list does not keep showing the last pick.
        groupGrid.setSelection(-1, -1);
      }        
    });
    
    // Uses the index read before the deferred clear, so the clear cannot change which group is
    // reported.
    onGroupSelected(visibleGroups[index]);
  }
  
  @EventHandler
  public void displaySelection(SelectionEvent e) {
    GroupDisplayPanel.GroupDisplayDialog dlg = new GroupDisplayPanel.GroupDisplayDialog(getShell());
    Set<Long> result = 
      dlg.executeWith(session, new GroupDisplayPanel.GroupDisplayInput(groups, setting.noDisplay));
    if (result == null) return;
    setting.noDisplay = result;
    saveSetting();    
    // Re-filters after the new hidden set is saved, so the list shows the change right away.
    sort();
  }
  
  /**
   * Called with a group taken from the grid or from the search dialog.
   */
  protected abstract void onGroupSelected(GoodsGroup group);

  private void saveSetting() {
    SettingsStore.putObject(session, setting);
  }
  
  /**
   * Stored and loaded through `SettingsStore` by class, so it is one shared record per session
   * store.
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** グループリストのソート順 */
    public int groupSort = 0;
    
    /** 表示しないグループリスト */
    public Set<Long> noDisplay = new HashSet<>();
    
    /** 絞り込みを行う */
    public boolean refinement;
  }
}
