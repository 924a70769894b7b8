/*
 * Lets the user pick which receipt printer and which two customer displays the register terminal
 * uses, and stores those choices as terminal preferences. The constructor only builds three
 * DeviceSelectPanel panes inside one form. initialize, which is where the session is first used,
 * loads the current preference objects from the Terminal and hands each one to its pane along with
 * the candidate device configurations. getOutput checks that every pane has a selection, writes
 * the three preference objects back and persists the terminal. The private dialog wraps the page,
 * and show checks access before opening it.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.cd.CustomerDisplaySelection;
import com.cm55.gs.dev.cd.CustomerDisplaySelection2;
import com.cm55.gs.dev.cd.dmd.DMD110Config;
import com.cm55.gs.dev.cd.vfd.VFD2002EConfig;
import com.cm55.gs.dev.rp.ReceiptPrinterSelection;
import com.cm55.gs.dev.rp.escpos.EscPosConfig;
import com.cm55.gs.dev.rp.os.OSPrConfig;
import com.cm55.gs.dev.rp.tmt88.TMT88Config;
import com.cm55.gs.dev.rp.tsp100.TSP100Config;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.device.DeviceSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.WaitCursor;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class DeviceSelectionPage extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DeviceSelectionPage.class);

  private DeviceSelectPanel receiptPrinterPane;
  private DeviceSelectPanel customerDisplayPane;
  private DeviceSelectPanel customerDisplayPane2;

  private Terminal  terminal;

  private ReceiptPrinterSelection receiptPrinterSelection;
  private CustomerDisplaySelection customerDisplaySelection;
  private CustomerDisplaySelection2 customerDisplaySelection2;

  @Override
  protected HelpLauncher getHelp() {return
    new HelpLauncher("window/register/DeviceSelection.html");
  }

  /**
   * The panes get only layout here; their selections and candidate lists arrive in initialize,
   * once a session is available.
   */
  public DeviceSelectionPage() {
    addChildren(receiptPrinterPane = new DeviceSelectPanel());
    addChildren(customerDisplayPane = new DeviceSelectPanel());
    addChildren(customerDisplayPane2 = new DeviceSelectPanel());
    
    panelItem = new FormItem(this, new GroupSpec(null, null, 
      new GroupSpec.ItemDefinition("レシートプリンタ", receiptPrinterPane.getPanelItem()), 
      new GroupSpec.ItemDefinition("カスタマディスプレイ", customerDisplayPane.getPanelItem()),
      new GroupSpec.ItemDefinition("カスタマディスプレイ2", customerDisplayPane2.getPanelItem())
    ));  
  }
  
  @Override
  protected void initialize() {
    terminal = Terminal.loadCurrent(session);
    
    receiptPrinterSelection = terminal.getPref(ReceiptPrinterSelection.class);
    // Each pane receives the stored selection object plus the list of devices it may offer, and a
    // simulator is always the first entry.
    receiptPrinterPane.setSelection(receiptPrinterSelection, new DeviceConfig[] {
        new DeviceConfig.RPSimulator(),
        new OSPrConfig(),
        new TMT88Config(),
        new EscPosConfig(),
        new TSP100Config()});

    customerDisplaySelection = terminal.getPref(CustomerDisplaySelection.class);
    // Both customer display panes offer the same three device types, but each gets its own new
    // instances, so the panes share no config objects.
    customerDisplayPane.setSelection(customerDisplaySelection, new DeviceConfig[] {
        new DeviceConfig.CDSimulator(),
        new DMD110Config(), 
        new VFD2002EConfig()});

    customerDisplaySelection2 = terminal.getPref(CustomerDisplaySelection2.class);
    customerDisplayPane2.setSelection(customerDisplaySelection2, new DeviceConfig[] {
        new DeviceConfig.CDSimulator(),
        new DMD110Config(), 
        new VFD2002EConfig()});

  }

  /**
   * Returns null if any pane has no selection, and in that case the stored preferences are left
   * untouched; otherwise it saves them and returns a plain Object whose only role is to be
   * non-null.
   */
  public Object getOutput() {
    var waitCursor = new WaitCursor(getShell());
    try {
      if (receiptPrinterPane.getSelection() == null) return null;
      if (customerDisplayPane.getSelection() == null) return null;
      if (customerDisplayPane2.getSelection() == null) return null;
    } finally {
      waitCursor.dispose();
    }
      
    // These are the same objects read in initialize and handed to the panes, not the values
    // returned by getSelection(); write(null) then persists the terminal with all three
    // preferences set.
    terminal.setPref(receiptPrinterSelection);
    terminal.setPref(customerDisplaySelection);
    terminal.setPref(customerDisplaySelection2);
    terminal.write(null);

    // The guard stops the loop over every preference from running unless trace logging is enabled.
    if (logger.isTraceEnabled()) {
      for (var i:terminal.getPrefs().values()) {
        logger.trace("prefMap: "+i);
      }
    }
      
    return new Object();
  }
  
  private static class DeviceSelectionDialog
    extends BaseEditorDialog<DeviceSelectionPage, Object>
  {
    public DeviceSelectionDialog(Control parentControl) {
      super(parentControl, "レジ用機器選択", new DeviceSelectionPage());
      skipBounds = true;
      // The shell is packed right after construction, so the dialog takes the size of the page.
      getShell().pack();
    }
    @Override
    protected void setInput(Object nothing) {
    }
    @Override
    protected Object getOutput() {
      return panel.getOutput();
    }
  }

  
  public static void show(Control control, Session session) {
    Terminal terminal = Terminal.loadCurrent(session);
    // If the access check fails, the method returns without opening anything.
    if (!AccessChecker.lockRecord(control, terminal)) return;

    new DeviceSelectionDialog(control).open(session);
  }

}
