/*
 * Provides a form for entering a goods group's name and reading, wrapped in a dialog that loads a
 * GroupValue into the panel and reads one back. Whenever the name or reading text changes, the
 * panel asks the GoodsGroup store for matching group ids and lists those groups in a grid, looking
 * each row's record up by id as it is drawn. initialize must run before setGroup or the change
 * handler, because it fetches the store and sets up the listeners and columns. readValue rejects a
 * blank name and otherwise writes the entered text into the held value, creating one when none was
 * given.
 */
package com.cm55.gs.swt.goods.group;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit.TextChangedEvent;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.Set;

import org.eclipse.swt.widgets.Control;

public class GroupEditPanel extends BasePanel {
  
  public static class GroupEditDialog extends BasePanel.BaseEditorDialog<GroupEditPanel,GroupValue> {

    public GroupEditDialog(Control parentControl) {
      super(parentControl, "商品グループ", new GroupEditPanel());
      setWidth(480);
    }

    @Override
    protected void setInput(GroupValue group) {
      // A null group leaves both text fields and the similar-group grid as they are.
      panel.setGroup(group);
    }

    @Override
    protected GroupValue getOutput() {
      // Yields null, after a warning, when the name is blank.
      return panel.readValue();
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(GroupEditPanel.class);  
  
  @Bound
  public CategoryNameInput nameText;
  @Bound
  public YomiField yomiText;
  @Bound
  public Grid likeGrid;
  
  private GroupValue group;
  private GoodsGroupStore goodsGroupStore;
  /**
   * Row i of likeGrid shows the group whose id is likeGroupIds[i]. It starts empty to match the
   * zero row count set in initialize.
   */
  private Long[] likeGroupIds = new Long [] {};
  
  public GroupEditPanel() {

    Item nameSection = new LabeledItem("名称・よみ", new RowItems(
        new Item[] {
            new LabelItem(null, "名称："),
            new FieldItem("nameText", CategoryNameInput.class),
            new LabelItem(null, "よみ："),
            new FieldItem("yomiText", YomiField.class)
        }
        ));

    Item likeSection = new LabeledItem("似た名前",
        new ColumnLayout(
            null, 
            new FieldItem("likeGrid", Grid.class),
            new SpacerItem(null, "入力した「名称・よみ」に似たグループが列挙されます。"))
        );

    panelItem = new FormItem(this, new ColumnLayout(
        nameSection, likeSection, null));
  }

  @Override
  protected void initialize() {
    goodsGroupStore = (GoodsGroupStore) session.getStore(GoodsGroup.class);

    nameText.addListener(TextChangedEvent.class, this, "nameYomiModified");
    yomiText.addListener(TextChangedEvent.class, this, "nameYomiModified");

    // Each cell fetches its record through getLikeGroup at draw time, so the grid keeps no copies
    // of the group data.
    likeGrid.setColumns(new Column[] {
        new RightTextColumn("コード", "コード***") {
          @Override
          protected String getText(int row) {
            return ""+getLikeGroup(row).ggr_code;
          }
        },
        new Column("グループ名", null) {
          @Override
          protected String getText(int row) {
            return getLikeGroup(row).ggr_name;
          }
        },
        new Column("よみ", null) {
          @Override
          protected String getText(int row) {
            return getLikeGroup(row).ggr_yomi;
          }
        }
    });
    likeGrid.setRowSelect(true);
    likeGrid.setRowCount(0);

    nameText.setFocus();
    
  }

  /**
   * row must be below likeGroupIds.length, which nameYomiModified keeps equal to the grid's row
   * count.
   */
  private GoodsGroup getLikeGroup(int row) {
    return goodsGroupStore.getRecord(likeGroupIds[row]);
  }
  
  public void setGroup(GroupValue group) {
    this.group = group;
    if (group != null) {
      nameText.setText(group.name);
      yomiText.setText(group.yomi);
      // Called with a null event so the grid lists groups similar to the loaded text before the
      // user types anything.
      nameYomiModified(null);
    }
  }
  
  @EventHandler
  public void nameYomiModified(TextChangedEvent e) {
    String name =  nameText.getText();
    String yomi =  yomiText.getText();
    // Row order in the grid follows this set's iteration order.
    Set<Long> ids=  goodsGroupStore.searchIds(name, yomi);
    // The id array is replaced before the row count changes, so redrawn rows read the new ids.
    likeGroupIds = ids.toArray(new Long [] {});
    likeGrid.setRowCount(likeGroupIds.length);
  }
  
  public GroupValue readValue() {
    String name = StringUtil.blankToNull(nameText.getText());
    // A null result from blankToNull counts as no name; no value is produced then.
    if (name == null) {
      MessageDialogs.showWarning(getShell(), "名称を入力してください");
      return null;
    }
    // An existing value is updated in place, so a caller holding it sees the new text. Otherwise
    // the private constructor makes a fresh one.
    if (group == null) group = new GroupValue(); 
    group.name = name;
    // The reading is not checked and is stored as typed, possibly empty.
    group.yomi = yomiText.getText();
    return group;
  }
  
  public static class GroupValue {
    public String name;
    public String yomi;
    private GroupValue() {}
    public GroupValue(String name, String yomi) {
      this.name = name;
      this.yomi = yomi;
    }
  }
}
