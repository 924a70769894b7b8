/*
 * Edits one inventory preference: whether falling to a reorder or replenishment point counts as
 * at-or-below or strictly below, stored in GsInventorySetting.underAction. initialize loads the
 * setting into the radio group and write stores it back. openSettings locks the preference before
 * opening the dialog, and closing the dialog always writes.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class InventorySettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(InventorySettingPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/InventorySetting.html");
  }

  private GsInventorySetting setting;

  @Bound public RadioGroup underRadios;
  
  public InventorySettingPanel() {
    
    panelItem = new FormItem(this, 
        new LabeledItem(null, "発注点割れ・補充点割れの解釈", 
            new RadioOptions("underRadios", new String [] { 
                "以下になった場合", "未満になった場合"
            }), null));
  }
  
  @Override
  protected void initialize() {
    setting = GsInventorySetting.load(session);
    // Radio 0 ("以下") stands for false and radio 1 ("未満") for true.
    underRadios.select(setting.underAction ? 1 : 0);
  }

  public void write() {
    setting.underAction = underRadios.getSelectionIndex() != 0;
    
    try {
      GsInventorySetting.save(session, setting);
    } catch (DbException ex) {
      // A save failure is rethrown unchecked, so it leaves write and onClose.
      throw new RuntimeException(ex);
    }
  }
  
  private static class InventorySettingDialog extends AbstractPanelDialog<InventorySettingPanel> {
    public InventorySettingDialog(Control control) {
      super(control, "在庫管理設定", new InventorySettingPanel());
      getShell().pack();
    }
    
    @Override
    protected void onClose() {
      // Saves on every close, before the inherited close handling runs.
      panel.write();
      super.onClose();
    }
  }
  
  public static void openSettings(Control control, Session session) {
    
    // If the preference lock cannot be taken, no dialog opens.
    if (!AccessChecker.lockPreference(control, session, GsInventorySetting.class)) return;
    new InventorySettingDialog(control).open(session);    
  }


}
