/*
 * Shows the name of one goods group in a single label; setGroup stores the group and updates the
 * label, and getGroup returns what was stored.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

/**
 * グループ表示パネル
 */
public class GroupPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(GroupPanel.class);

  private GoodsGroup group;
  
  /**
   * Bound by the field name given to the SpacerItem in the constructor.
   */
  @Bound
  public Label groupLabel;
  
  
  public GroupPanel() {
  
    panelItem =  new FormItem(this, 
        new Layouts.CompositeItemBuilder(null, new SpacerItem("groupLabel",""), null)
      );
    
  }
  
  @Override
  protected void initialize() {
    
    
  }
  
  private final void onCreate() {
  }
  
  public void setGroup(GoodsGroup group) {
    this.group = group;
    // A null group clears the label to empty text instead of reading ggr_name, and getGroup then
    // returns null.
    if (group == null) groupLabel.setText("");
    else groupLabel.setText(group.ggr_name);
  }
     
  public GoodsGroup getGroup() {
    return group;
  }
  
  public class GroupRef {
    public final GoodsGroup group;
    private GroupRef(GoodsGroup group) {
      this.group = group;
    }
  }
}
