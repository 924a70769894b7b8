/*
 * Edits the current terminal's name and its depot in a dialog whose output shows whether the
 * change was saved. open first locks the terminal record through AccessChecker and opens nothing
 * if the lock fails. initialize then loads the terminal and fills in the name field and the depot
 * list. saveTerminal checks both inputs, writes the terminal and makes it the current one.
 */
package com.cm55.gs.swt.standalone;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Control;

public class TerminalPanel extends BasePanel {
  /**
   * The dialog's output is the result of saveTerminal: true after a save, or null when an input is
   * missing.
   */
  private static class TerminalDialog extends AbstractOutputDialog<TerminalPanel, Boolean> {
    public TerminalDialog(Control parent) {
      super(parent, "端末設定", new TerminalPanel());
      skipBounds  = true;
      packWithMinWidth(300);
    }
    @Override protected Boolean getOutput() {
      return panel.saveTerminal();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(TerminalPanel.class);

  /**
   * Loaded in initialize and changed by saveTerminal before it is written.
   */
  private Terminal terminal;

  @Bound public CategoryNameInput nameText;

  @Bound public DepotFilterList depotPanel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/standAlone/AloneTerminal.html");
  }

  public TerminalPanel() {
    // The depot list is created and added as a child here, before its item is placed in the form.
    addChildren(
      depotPanel = new DepotFilterList(false, null)
    );

    panelItem = new FormItem(this, new LabeledItem(null, "", new RowItems(new Item[] {
      new LabelItem(null, "端末名称："), new FieldItem("nameText", CategoryNameInput.class),
      new LabelItem(null, "出入デポ："), depotPanel.getPanelItem()
    })));
  }

  @Override
  protected void initialize() {
    terminal = Terminal.loadCurrent(session);
    nameText.setText(terminal.trm_name);

    // The stored depot id is resolved to its Depot so the list can show the current choice.
    Depot depot = (Depot) session.getById(terminal.trm_depot_id);
    depotPanel.setDepot(depot);
  }

  /**
   * Shows a warning and returns null when the name is blank (blankToNull turns it into null) or no
   * depot is chosen; the terminal is then left unwritten.
   */
  public Boolean saveTerminal() {
    String name = StringUtil.blankToNull(nameText.getText());
    if (name == null) {
      MessageDialogs.showWarning(getShell(), "端末名称を指定してください");
      return null;
    }
    Depot depot = depotPanel.getDepot();
    if (depot == null) {
      MessageDialogs.showWarning(getShell(), "出入デポを指定してください");
      return null;
    }
    terminal.trm_name = name;
    terminal.trm_depot_id = depot.f_id;
    terminal.write(null);
    Terminal.setCurrent(terminal);
    return true;
  }

  public static void open(Control parent, Session session) {
    Terminal terminal = Terminal.loadCurrent(session);
    // The lock is taken on a separately loaded copy of the current terminal before the dialog
    // exists.
    if (!AccessChecker.lockRecord(parent, terminal)) return;
    new TerminalDialog(parent).open(session);
  }

}
