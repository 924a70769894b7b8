/*
 * Edits one depot's number, name and display flag in a small form dialog. The holder passes a
 * depot, or null for a new one, to loadDepot, which fills the fields and remembers the record. On
 * output it calls saveDepot, which checks the fields, writes the record inside a savepoint and
 * returns it, or shows a warning and returns null.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.FormItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * デポ編集
 */
public class DepotEditPanel extends BasePanel {

  /**
   * Dialog wrapper: the dialog's input goes to loadDepot and its output is whatever saveDepot
   * returns, including null when a check or the write fails.
   */
  static public class DepotEditHolder extends BasePanel.BaseEditorDialog<DepotEditPanel, Depot> {
    public DepotEditHolder(Control parentControl) {
      super(parentControl, "デポ編集", new DepotEditPanel());
      setWidth(200);
    }

    @Override
    protected void setInput(Depot edit) { panel.loadDepot(edit);}

    @Override
    protected Depot getOutput() {return panel.saveDepot();}
  }

  private static final Logger logger = LoggerFactory.getLogger(DepotEditPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/DepotMaster.html#DepotEdit");
  }


  @Bound public IntegerField numberText;
  @Bound public CategoryNameInput nameText;
  @Bound public Button displayCheck;

  /**
   * Record being edited; null when the dialog was opened for a new depot, in which case saveDepot
   * creates one from the Depot store.
   */
  private Depot editingDepot;

  /**
   * コンストラクタ
   */
  public DepotEditPanel() {
    panelItem = new FormItem(this, new LabeledItem(null, "設定値",
    new RowItems(
      new SpacerItem(null, "番号："), new FieldItem("numberText", IntegerField.class),
      new SpacerItem(null, "名称："), new FieldItem("nameText", CategoryNameInput.class),
      new SpacerItem(null, "展示："), new ButtonItem2("displayCheck", "展示用デポ", null)
    )));
  }

  @Override
  protected void initialize() {

  }


  /**
   * When editRecord is null the fields keep whatever they already show.
   */
  private void loadDepot(Depot editRecord) {
    editingDepot = editRecord;
    if (editRecord != null) {
      numberText.setInt(editRecord.dpt_number);
      nameText.setText(editRecord.dpt_name);
      displayCheck.setSelection(editRecord.dpt_display);
    }
  }

  private Depot saveDepot() {

    int newNumber = numberText.getInt();
    // Only 1 to 999 is accepted; for example 0 or 1000 shows the warning and nothing is written.
    if (newNumber < 1 || newNumber > 999) {
      MessageDialogs.showWarning(getShell(), "デポ番号として1～999の数字を指定してください。");
      return null;
    }

    // Blank or whitespace-only names become null here and are rejected.
    String name = StringUtil.trimToNull(nameText.getText());
    if (name == null) {
      MessageDialogs.showWarning(getShell(), "デポ名称を指定してください。");
      return null;
    }

    Transaction savePt = session.setSavePoint();
    if (editingDepot == null) {
      Depot.DepotStore depotStore = (Depot.DepotStore) session.getStore(Depot.class);
      editingDepot = depotStore.create();
    }
    // The old field values are kept so that a failed write leaves the in-memory record as it was
    // before this save.
    int numberSave = editingDepot.dpt_number;
    String nameSave = editingDepot.dpt_name;
    boolean displaySave = editingDepot.dpt_display;

    try {
      editingDepot.dpt_number = newNumber;
      editingDepot.dpt_name = name;
      editingDepot.dpt_display = displayCheck.getSelection();
      editingDepot.write(this);
      savePt.commit();

    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "書き込みできません\nおそらくデポ番号が重複しています");
      editingDepot.dpt_number = numberSave;
      editingDepot.dpt_name = nameSave;
      editingDepot.dpt_display = displaySave;
      return null;
    } finally {
      // Runs on every path: after commit when the write succeeded, and as the only savepoint
      // handling when DbException was thrown.
      savePt.rollback();
    }

    return editingDepot;
  }

}
