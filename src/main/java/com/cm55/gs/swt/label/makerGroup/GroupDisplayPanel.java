/*
 * Shows every goods group in a grid with a toggleable display column and turns the user's choices
 * back into the set of group ids to hide. `load` builds `displayFlags` as a row-for-row partner of
 * `groups`, starting from the hidden ids in the input. The grid column callbacks read both arrays
 * by row index, while cell clicks and the two buttons change the flags. `collectHiddenIds` reads
 * the flags back out. The nested dialog feeds its input to `load` and takes its output from
 * `collectHiddenIds`, so `load` must run before rows are drawn or ids are collected.
 */
package com.cm55.gs.swt.label.makerGroup;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class GroupDisplayPanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(GroupDisplayPanel.class);

  /**
   * Grid rows index this array directly; it is replaced as a whole by `load`.
   */
  private GoodsGroup[] groups;
  
  /**
   * Has the same length as `groups`; true at index i means group i is shown.
   */
  private boolean[] displayFlags;
    
  @Bound public Grid groupGrid;
  
  /**
   * `noDisplay` holds the `f_id` values of groups that are hidden; all other groups start as
   * shown.
   */
  public static class GroupDisplayInput {
    GoodsGroup[] groups;
    Set<Long> noDisplay;
    public GroupDisplayInput(GoodsGroup[] allGroups, Set<Long> noDisplay) {
      this.groups = allGroups;
      this.noDisplay = noDisplay;
    }
  }
  
  public GroupDisplayPanel() {
    
    // The third argument of each `ButtonItem` names the handler method it calls, here `allOn` and
    // `allOff`.
    panelItem = new FormItem(this, new LabeledItem(null, "表示・非表示選択",         
        new CompositeItemBuilder(
          null,
          new FieldItem("groupGrid", Grid.class),
          new ItemContainer.ButtonRowItem(new ItemList(new Item[] {
            new ButtonItem(null, "全表示", "allOn"),
            new ButtonItem(null, "全非表示", "allOff")
          }))
          
        )
      )
    );    
  }

  @Override
  protected void initialize() {
    
    groupGrid.setRowSelect(true);
    groupGrid.setColumns(new Column[] {
      new NumberColumn("コード", "コード　　") {
        @Override
        protected Number getNumber(int row) {
          return groups[row].ggr_code;
        }        
      },
      new Column("グループ", null) {
        @Override
        protected String getText(int row) {
          return groups[row].ggr_name;
        }
      },
      new TextColumn("表示", "表示　　　　　") {
        @Override
        protected String getText(int row) {
          // A shown group gets the mark and a hidden one gets an empty cell.
          return displayFlags[row] ? "○" : "";
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
        @Override
        protected void onClick(int row) {
          // Toggles only the clicked row and repaints just that row, so the change appears at
          // once.
          displayFlags[row] = !displayFlags[row];
          invalidateRow(row);
        }
      }
    });
  }
  
  public void load(GroupDisplayInput input) {
    this.groups = input.groups;
    displayFlags = new boolean[groups.length];
    for (int i = 0; i < groups.length; i++) {
      // With `noDisplay` = {5}, the group whose `f_id` is 5 starts unchecked and every other group
      // starts checked.
      displayFlags[i] = !input.noDisplay.contains(groups[i].f_id);
    }
    // The row count is set only after both arrays are filled, so the column callbacks never index
    // past them.
    groupGrid.setRowCount(groups.length);
  }
  
  @EventHandler
  public void allOn(SelectionEvent e) {
    // Every row changes, so the whole grid is redrawn instead of invalidating single rows.
    Arrays.fill(displayFlags, true);
    groupGrid.redraw();
  }
  
  @EventHandler
  public void allOff(SelectionEvent e) {
    Arrays.fill(displayFlags, false);
    groupGrid.redraw();
  }
  
  /**
   * Does the reverse of `load` and always builds a new set. Ids in the loaded `noDisplay` that
   * match no group in `groups` are not carried over.
   */
  public Set<Long> collectHiddenIds() {
    Set<Long> result = new HashSet<>();
    for (int i = 0; i < groups.length; i++) {
      if (!displayFlags[i]) result.add(groups[i].f_id);
    }
    return result;
  }
  
  /**
   * Type arguments are the panel, the input passed to `setInput`, and the output returned by
   * `getOutput`.
   */
  public static class GroupDisplayDialog extends AbstractInputDialog<GroupDisplayPanel, GroupDisplayInput, Set<Long>> {
    public GroupDisplayDialog(Control control) {
      super(control, "グループ表示制御", new GroupDisplayPanel());
    }
    @Override
    protected void setInput(GroupDisplayInput input) {
      panel.load(input);
    }
    @Override
    protected Set<Long> getOutput() {
      return panel.collectHiddenIds();
    }    
  }
}
