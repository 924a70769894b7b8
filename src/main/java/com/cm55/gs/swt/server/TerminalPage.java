/*
 * Creates or edits a terminal that belongs to a base, showing the base name and editing the
 * terminal name, its depot and its password. loadTerminal fills the widgets and the base, terminal
 * and depot fields from a TerminalInput. buildTerminal validates the widgets, creates a new record
 * when no terminal was loaded, copies the values in and writes the record. TerminalEditor wires
 * these two methods in as the dialog's input and output. Terminals of the main base get a blank,
 * locked password, while other bases show the stored password or a freshly generated one.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.Terminal.TerminalStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractInputDialog;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TerminalPage extends BasePanel {

  /** 親等となる拠点 */
  private Base base;

  /** 編集対象となる端末、あるいはnull。nullの場合には新規作成を意味する */
  private Terminal terminal;

  @Bound
  public Label2 baseLabel;
  @Bound
  public CategoryNameInput nameEdit;

  @Bound
  public Button depotButton;
  /**
   * Created on the first depot click and reused for later clicks.
   */
  private DepotListDialog depotDialog;
  /**
   * The currently chosen depot, taken from the loaded terminal or from the depot dialog.
   * buildTerminal refuses to proceed while it is null.
   */
  private Depot depot;

  @Bound
  public TextEdit passwordText;
  @Bound
  public Button regenButton;

  /**
   * Either constructor leaves base non-null: a new terminal takes the given base, and an existing
   * one takes the base from getBase, with terminal set.
   */
  public static class TerminalInput {
    public Base base;
    public Terminal terminal;

    public TerminalInput(Base base) {
      assert (base != null);
      this.base = base;
      this.terminal = null;
    }

    public TerminalInput(Terminal terminal) {
      assert (terminal != null);
      this.base = terminal.getBase();
      this.terminal = terminal;
    }
  }

  public static class TerminalEditor extends AbstractInputDialog<TerminalPage, TerminalInput, Terminal> {

    public TerminalEditor(Control parentControl) {
      super(parentControl, com.cm55.grid.DialogMode.PRIMARY_MODAL, "端末設定", new TerminalPage(), true);
      this.setWidth(400);
    }

    @Override
    protected void setInput(TerminalInput terminalInput) {
      panel.loadTerminal(terminalInput);
    }

    @Override
    protected Terminal getOutput() {
      // Returns null when validation in buildTerminal fails, and nothing is written in that case.
      return panel.buildTerminal();
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/TerminalList.html#Edit");
  }

  public TerminalPage() {
    Item items = new RowItems(new Item[] {
        new LabelItem(null, "拠点："), new LabelItem("baseLabel", ""),
        new LabelItem(null, "名称："), new FieldItem("nameEdit", CategoryNameInput.class),
        new LabelItem(null, "出入対象："), new ButtonItem("depotButton", "", "selectDepot"),
        new LabelItem(null, "パスワード："),
        new CompositeItemBuilder(null, new FieldItem("passwordText", TextEdit.class),
            new ButtonItem("regenButton", "再生成", "regenPassword")),
    });
    panelItem = new FormItem(this, new LabeledItem(null, "", items));
  }

  @Override
  protected void initialize() {

  }

  public void loadTerminal(TerminalInput terminalInput) {
    // The base comes from the input in both cases, so the isMain checks here and in buildTerminal
    // use the same base.
    this.base = terminalInput.base;
    this.terminal = terminalInput.terminal;

    baseLabel.setText(terminalInput.base.bas_name);

    String password = null;
    if (terminal != null) {
      nameEdit.setText(terminal.trm_name);
      depot = terminal.getDepot();
      password = terminal.trm_password;
      if (depot != null) {
        depotButton.setText(depot.dpt_name);
      }
    }

    // On the main base the password is cleared and both the field and the regenerate button are
    // disabled. Other bases reuse the stored password or generate one when the terminal is new or
    // has none.
    if (base.isMain()) {
      passwordText.setText("");
      passwordText.setEnabled(false);
      regenButton.setEnabled(false);
    } else {
      if (password == null) {
        password = Terminal.generatePassword();
      }
      passwordText.setText(password);
      passwordText.setEnabled(true);
      regenButton.setEnabled(true);
    }
  }

  @EventHandler
  public void selectDepot(SelectionEvent e) {
    if (depotDialog == null) {
      depotDialog = new DepotListDialog(depotButton.getShell(), session);
    }
    // The list opens relative to depotButton in the SWT.DOWN direction. The callback stores the
    // chosen depot and shows its name on the button.
    depotDialog.show(depotButton, SWT.DOWN, new SelectionCallback<Depot>() {
      @Override
      public void accept(Depot selectedDepot) {
        depot = selectedDepot;
        depotButton.setText(selectedDepot.dpt_name);
      }
    });
  }

  @EventHandler
  public void regenPassword(SelectionEvent e) {
    passwordText.setText(Terminal.generatePassword());
  }

  /**
   * 現在の設定から端末を作成する。
   */
  public Terminal buildTerminal() {
    // Checks run in order: name, then depot, then password. The first failure shows an error and
    // returns null before any record is created or written.
    String terminalName = StringUtil.blankToNull(nameEdit.getText());
    if (terminalName == null) {
      MessageDialogs.showError(getShell(), "端末名称を指定してください");
      return null;
    }

    if (depot == null) {
      MessageDialogs.showError(getShell(), "デポを指定してください");
      return null;
    }

    String password = StringUtil.blankToNull(passwordText.getText());
    // A blank password is accepted only on the main base, where it is then stored as null.
    if (password == null && !base.isMain()) {
      MessageDialogs.showError(getShell(), "外部端末にはパスワードが必須です");
      return null;
    }

    // terminalが現在nullの場合（新規作成時である場合）には、terminal作成
    if (terminal == null) {
      // A new record gets the base id. Only terminals of non-main bases take the next terminal
      // number from the store.
      TerminalStore trmStore = session.getStore(Terminal.class);
      terminal = trmStore.newRecord();
      terminal.trm_base_id = base.f_id;
      if (!base.isMain()) {
        terminal.trm_number = trmStore.nextNumber();
      }
    }
    terminal.trm_name = terminalName;
    if (depot != null) {
      terminal.trm_depot_id = depot.f_id;
    } else {
      terminal.trm_depot_id = null;
    }
    terminal.trm_password = password;

    // Because terminal now holds the new record, a second call on the same page updates that
    // record instead of creating another one.
    terminal.write(null);
    return terminal;
  }
}
