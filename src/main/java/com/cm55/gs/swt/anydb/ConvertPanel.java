/*
 * Shows three conversion tools as buttons and opens the matching window for each, passing the
 * panel's session. The ODBC/JDBC button opens AnyDbWindow through loadContent. The MS-DOS restore
 * button and the data conversion button open their windows with open(session).
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.anydb.dos.DosRestorePanel;
import com.cm55.gs.swt.anydb.jrdat.JrDatWindow;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ConvertPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ConvertPanel.class);

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/miscConv/index.html");
  }

  public ConvertPanel() {
    
    Item funcItems = new ItemList(
      new Item[] {
        new ButtonItem(null,"ODBC/JDBC対応データベース","otherDBs"),
        new ButtonItem(null,"MSDOSバックアップリストア","dosRestore"),
        new ButtonItem(null,"レジッ子ジュニアデータ変換","jrdat"),
      }
    );    
    
    panelItem = new FormItem(
      this,
      new LabeledItem(null, "各種変換", funcItems)
    );
    
  }
  
  /**
   * There is nothing to prepare after the widgets exist, because the buttons only open other
   * windows.
   */
  @Override protected void initialize() {

  }

  @EventHandler public void otherDBs(SelectionEvent e) {
    new AnyDbPanel.AnyDbWindow(getShell()).loadContent(session);
  }
  
  @EventHandler public void dosRestore(SelectionEvent e) {
    new DosRestorePanel.RestoreWindow(getShell()).open(session);
  }
  
  @EventHandler public void jrdat(SelectionEvent e) {
    new JrDatWindow.JrDatTab(getShell()).open(session);
  }
  
  /*===========================================================================
   * Window
   *===========================================================================*/
  
  public static class ConvertWindow extends AbstractPanelDialog<ConvertPanel> {
    
    public ConvertWindow(Control parent) {
      super(parent, "各種変換", new ConvertPanel());
      // After skipBounds is set, the shell is packed so the window takes the natural size of its
      // buttons.
      skipBounds = true;
      getShell().pack();
    }
  }


}
