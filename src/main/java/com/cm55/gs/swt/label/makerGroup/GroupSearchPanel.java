/*
 * Searches goods groups by text. It keeps those whose name or reading contains the typed string
 * and lets the user pick one of them. `setGroups` supplies the full array, `nameModified` rebuilds
 * `likeGroups` on each text change, and the grid shows `likeGroups` by row. `getSelectedGroup`
 * returns the picked row, or null after a message. The dialog wires input to `setGroups` and
 * output to `getSelectedGroup`, so `setGroups` must come before any typing.
 */
package com.cm55.gs.swt.label.makerGroup;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * グループ検索パネル
 * 名称またはよみに入力文字列を含む商品グループを一覧し、選択された商品グループを返す。
 */
public class GroupSearchPanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(GroupSearchPanel.class);
  
  /** 検索名入力用 */
  @Bound public CategoryNameInput nameText;
  
  /** 部分一致グループ一覧表示用 */
  @Bound public Grid likeGrid;
    
  /**
   * This field is set only by `setGroups`; `nameModified` iterates it.
   */
  private GoodsGroup[] groups;
  /** 部分一致するグループの一覧 */
  private GoodsGroup[] likeGroups = new GoodsGroup[0];
      
  public GroupSearchPanel() {
    
    Item likeItem = new LabeledItem("検索名称", new ColumnLayout(
      new FieldItem("nameText", CategoryNameInput.class),
      new FieldItem("likeGrid", Grid.class),
      null)
    );
    
    panelItem = new FormItem(this, likeItem);    
  }

  @Override
  protected void initialize() {
    
    likeGrid.setColumns(new Column[] {
      new RightTextColumn("コード", "コード***") {
        @Override
        protected String getText(int row) {
          // The code is turned into text for the right-aligned text column.
          return ""+likeGroups[row].ggr_code;
        }
      },
      new Column("グループ名", null) {
        @Override
        protected String getText(int row) {
          return likeGroups[row].ggr_name;
        }
      },
      new Column("よみ", null) {
        @Override
        protected String getText(int row) {
          return likeGroups[row].ggr_yomi;
        }
      },
    });
    likeGrid.setRowSelect(true);
    // The grid starts empty until something is typed.
    likeGrid.setRowCount(0);
    
    // イベントハンドル
    nameText.addListener(TextEdit.TextChangedEvent.class, this, "nameModified");
    // Focus goes to the search field, so typing can begin at once.
    nameText.setFocus();
  }
  
  public void setGroups(GoodsGroup[] allGroups) {
    this.groups = allGroups;
  }
  
  @EventHandler
  public void nameModified() {
    // Blank input clears the result list instead of searching.
    String name = StringUtil.blankToNull(nameText.getText());
    if (name != null) {
      List<GoodsGroup> listed = new ArrayList<>();
      for (GoodsGroup check: groups) {
        // This is a plain, case-sensitive substring test; for example, "ab" matches a name of
        // "xaby" or a reading that contains "ab".
        if (check.ggr_name.indexOf(name) >= 0 || check.ggr_yomi.indexOf(name) >= 0) {
          listed.add(check);
        }
      }
      likeGroups = listed.toArray(new GoodsGroup[0]);
    } else {
      likeGroups = new GoodsGroup[0];
    }
    
    likeGrid.setRowCount(likeGroups.length);
    // Drops any earlier selection, whose row index would now point at a different group.
    likeGrid.setSelection(-1, 0);
  }
  
  public GoodsGroup getSelectedGroup() {
    int row = likeGrid.getSelectedRow();
    // With no row selected the user is told so, and null is returned as the dialog result.
    if (row < 0) {
      MessageDialogs.showInfo(getShell(), "何も選択されていません");
      return null;
    }
    return likeGroups[row];
  }
  
  /**
   * ダイアログ表示用
   */
  public static class GroupSearchDialog extends AbstractInputDialog<GroupSearchPanel, GoodsGroup[], GoodsGroup> {
    
    public GroupSearchDialog(Control parentControl) {
      super(parentControl, "グループ名検索", new GroupSearchPanel());
    }
    
    /**
     * Passes the full group list through to the panel for searching.
     */
    @Override
    public void setInput(GoodsGroup[] allGroups) {
      panel.setGroups(allGroups);
    }
    
    @Override
    public GoodsGroup getOutput() {
      // May be null when no row is selected.
      return panel.getSelectedGroup();
    }
    
  }
}
