/*
 * Wraps a panel in an editor dialog for a Recovery value titled 回収方法指定. setInput hands the
 * incoming value to the panel's onMethodChanged, and getOutput reads the result back through
 * getCollectionMethod, which as shown returns null.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.db.customer.CustomerTrade.Recovery;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.RowItems;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class CollectionMethodPanel extends BasePanel {
  
  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(CollectionMethodPanel.class);
  
  public CollectionMethodPanel() {
    panelItem = new FormItem(this, new RowItems(
      
    ));
  }
  
  
  @Override
  protected void initialize() {
    
  }

  protected void onMethodChanged(Recovery method) {
    
  }
  
  protected Recovery getCollectionMethod() {
    return null;
  }
  
  /**
   * Binds BaseEditorDialog to this panel type and to Recovery as the edited value; each editor
   * constructs its own fresh CollectionMethodPanel.
   */
  public static class CollectionMethodEditor extends BaseEditorDialog<CollectionMethodPanel, Recovery> {

    public CollectionMethodEditor(Control parentControl) {
      super(
        parentControl, 
        "回収方法指定", 
        new CollectionMethodPanel()
      );
    }
    @Override
    protected void setInput(Recovery in) {
      // The input value goes straight to the panel hook that reacts to a method change.
      panel.onMethodChanged(in);
    }
    @Override
    protected Recovery getOutput() {
      return panel.getCollectionMethod();
    }
  }
}
