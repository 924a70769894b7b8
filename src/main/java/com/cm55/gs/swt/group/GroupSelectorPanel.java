/*
 * Shows the chosen group's name next to a "no selection" button and a button for picking a group.
 * setGroup changes the choice silently, while assignGroup changes it and fires a GroupHolder event
 * to listeners. The none button's selection state always shows whether the group is null.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class GroupSelectorPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(GroupSelectorPanel.class);

  @Bound  public Button noneButton;
  @Bound public Label2 groupLabel;
  
  protected Group2 group;
  
  public GroupSelectorPanel() {
    // By default the "指定なし" button is shown.
    this(true);
  }
  public GroupSelectorPanel(boolean useNone) {
    Item noneItem = null;
    if (useNone) noneItem = new ButtonItem2("noneButton", "指定なし", "noneSelection");
    
    panelItem = 
      new FormItem(this,
        new Layouts.CompositeItemBuilder(
          new Layouts.CompositeItemBuilder(
            noneItem,
            new ButtonItem("makerAkasatanaButton", "５０音選択", "selectGroup"),
            null
          ),
          new LabelItem("groupLabel", ""),
          null
        )
      );
  }

  @Override
  protected void initialize() {
    if (noneButton != null) noneButton.setSelection(true);
  }

  private final void placeholder() {
  }

  public Group2 getGroup() {
    return group;
  }
  
  /**
   * Returns early when the same object is passed again. Unlike assignGroup, it fires no event, so
   * it is meant for loading a value from code.
   */
  public void setGroup(Group2 group) {
    if (this.group == group) return;
    this.group = group;
    if (this.group != null) {
      groupLabel.setText(group.grp_name);
      if (noneButton != null) noneButton.setSelection(false);
    } else {
      groupLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    }
  }

  public void noneSelection(SelectionEvent e) {
    // A click that leaves the button unselected is undone, so the none state can only be left by
    // choosing a group.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    } 
    assignGroup(null);        
  }
  
  public void onGroupSelected(SelectionEvent e) {
  }
  
  protected void assignGroup(Group2 group) {
    this.group = group;
    if (this.group == null) {
      groupLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    } else {
      groupLabel.setText(group.grp_name);
      if (noneButton != null) noneButton.setSelection(false);
    }
    changed();
  }
  
  /**
   * Listeners receive a GroupHolder whose group field is null when no group is selected.
   */
  protected void changed() {
    dispatch(new GroupHolder(this.group));
  }

  public static class GroupHolder {
    public final Group2 group;
    private GroupHolder(Group2 group) {
      this.group = group;
    }
  }
}
