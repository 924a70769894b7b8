/*
 * Edits the single remarks text stored in the DebtNotePref record. initialize loads the record and
 * copies its remarks into the text area, and save copies the text back and writes the record.
 * showPreferences opens the dialog only after AccessChecker grants the preference lock, and the
 * dialog's saveInput calls save.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.DebtNotePref;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class DebtNotePrefPanel extends BasePanel {
  
  private static final Logger logger = LoggerFactory.getLogger(DebtNotePrefPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/DebtNotePref.html");
  }
  
  @Bound public TextItem remarksArea;
  
  private DebtNotePref preference;
  
  public DebtNotePrefPanel() {
    Item grps = new LabeledItem(null, "備考", new FieldItem("remarksArea", TextItem.class));    
    this.panelItem = new FormItem(this, grps);        
  }
  
  @Override
  protected void initialize() {
    // initialize must run before save, since save writes through this field.
    preference = DbUtil.getInstance(session, DebtNotePref.class, true);
    remarksArea.setText(preference.remarks);
  }
  
  protected void save() {
    preference.remarks =  remarksArea.getText();
    try {
      DbUtil.setInstance(session, preference);
    } catch (DbException ex) {
      // The checked database exception is rethrown unchecked, because saveInput declares no
      // exceptions.
      throw new RuntimeException(ex);
    }
  }
  
  private static class DebtNotePrefDialog extends BasePanel.AbstractPanelDialog<DebtNotePrefPanel> {
    public DebtNotePrefDialog(Control parent) {
      super(parent, "請求書設定", new DebtNotePrefPanel());
    }

    @Override
    protected void saveInput() {
      panel.save();
    }
  }
  
  public static void showPreferences(Control parent, Session queries) {
    // Returns without opening the dialog when the lock is refused.
    if (!AccessChecker.lockPreference(parent, queries, DebtNotePref.class)) return;
    new DebtNotePrefDialog(parent).open(queries);
  }
  
}
