/*
 * Base of the label print screens (goods, lending goods, customers). It shows the printer settings
 * panel, a table of the labels to print with their number of copies, and buttons to delete rows,
 * clear and print. A subclass sets labelModel in its initialize before calling super.initialize,
 * supplies the table's columns, and, when the screen is editable, an input item (createPanel)
 * through which the user adds records. addIds and addInputs add rows looked up by the model's
 * findInfo; print hands all rows to the model's printAll and shows its message.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class BaseLabelPrint<M extends LabelPrinter<I>, I extends LabelPrinter.LabelInfo> extends BasePanel {

  /** ラベル印刷モデル。派生クラスのinitializeでセットする */
  protected M labelModel;

  /** 印刷対象 */
  protected List<I> rows = new ArrayList<>();

  /** 入力可能か。falseの場合は与えられた対象を印刷するだけ */
  protected final boolean editable;

  /**
   * Receives labelModel in initialize, so it is created here but only linked to the model later.
   */
  private PrinterSettingsPanel settingsPanel;

  @Bound
  public Grid rowGrid;

  @Bound
  public Label2 totalLabel;

  @Bound
  public Button deleteButton;

  @Bound
  public Button clearButton;

  @Bound
  public Button printButton;

  protected BaseLabelPrint(boolean editable) {
    this.editable = editable;
    addChildren(settingsPanel = new PrinterSettingsPanel());
    // createPanel runs inside this constructor, before the subclass's own constructor body and
    // field initialisers, so an override must not rely on its own fields.
    Item inputItem = editable ? createPanel() : null;
    panelItem = new FormItem(this, new ColumnLayout(
      new ColumnLayout(settingsPanel.getPanelItem(), inputItem, null),
      new FieldItem("rowGrid", Grid.class),
      new CompositeItemBuilder(
        new LabelItem("totalLabel", ""),
        null,
        new ItemGroup(new Item[] {
          new ButtonItem("deleteButton", "行削除(&D)", "deleteRow"),
          new ButtonItem("clearButton", "クリア(&C)", "clearRows"),
          new ButtonItem("printButton", "印刷実行(&P)", "print")
        })
      )
    ));
  }

  /** 印刷対象を入力する部分。editableの場合のみ呼ばれる。nullなら入力部分なし */
  protected Item createPanel() {
    return null;
  }

  /** 印刷対象一覧の列。枚数列はこの後に付け加えられる */
  protected abstract Column[] createColumns();

  @Override
  protected void initialize() {
    // labelModel must already be set by the subclass; the settings panel and later additions and
    // printing all use it.
    settingsPanel.setLabelPrinter(labelModel);
    List<Column> columns = new ArrayList<>(Arrays.asList(createColumns()));
    // The copies column is always appended after the subclass's columns.
    columns.add(new NumberColumn("枚数", "枚数　　　") {
      @Override protected Number getNumber(int row) { return rows.get(row).numCopies; }
      @Override protected boolean isEditable(int row) { return editable; }
      @Override protected void onClick(int row) {
        if (!editable) return;
        Integer value = new PriceInputDialog(getShell(), "枚数").open();
        // Cancel (null) or a negative count leaves the row unchanged; zero is accepted and adds
        // nothing to the total.
        if (value == null || value < 0) return;
        rows.get(row).numCopies = value;
        // Only this row is redrawn, then the total and buttons are recomputed.
        invalidateRow(row);
        updateTotal();
      }
    });
    rowGrid.setRowSelect(true);
    rowGrid.setColumns(columns.toArray(new Column[0]));
    updateTotal();
  }

  /** レコードIDを指定して一枚ずつ印刷対象に加える */
  public void addIds(Long[] ids) {
    // Each id adds one row with numCopies as findInfo set it; ids already listed are added again.
    for (Long id: ids) rows.add(labelModel.findInfo(id));
    rowsAdded();
  }

  /** レコードIDと枚数を指定して印刷対象に加える */
  public void addInputs(LabelPrinter.CountedRecord[] inputs) {
    for (LabelPrinter.CountedRecord input: inputs) {
      I info = labelModel.findInfo(input.recordId);
      // The given count replaces whatever findInfo put in numCopies.
      info.numCopies = input.numCopies;
      rows.add(info);
    }
    rowsAdded();
  }

  private void rowsAdded() {
    rowGrid.setRowCount(rows.size());
    // Selects the last added row; with no rows nothing is selected.
    if (rows.size() > 0) rowGrid.setSelection(rows.size() - 1, 0);
    updateTotal();
  }

  private void updateTotal() {
    int counter = 0;
    for (I info: rows) counter += info.numCopies;
    // e.g. rows with 2 and 3 copies show a total of 5; a zero total blanks the label and disables
    // printing.
    totalLabel.setText(counter == 0 ? "" : "印刷枚数：" + counter + " 枚");
    // Delete and clear need an editable screen and at least one row; print only needs copies.
    deleteButton.setEnabled(editable && rows.size() > 0);
    clearButton.setEnabled(editable && rows.size() > 0);
    printButton.setEnabled(counter > 0);
  }

  @EventHandler
  public void deleteRow(SelectionEvent e) {
    int row = rowGrid.getSelectedRow();
    if (row < 0) return;
    if (!MessageDialogs.askConfirm(getShell(), "この行を削除します")) return;
    rows.remove(row);
    rowGrid.setRowCount(rows.size());
    // After removing the last row the selection moves up one; when no rows remain row becomes -1
    // and nothing is selected.
    if (row >= rows.size()) row--;
    if (row >= 0) rowGrid.setSelection(row, 0);
    updateTotal();
  }

  @EventHandler
  public void clearRows(SelectionEvent e) {
    if (rows.size() == 0) return;
    if (!MessageDialogs.askConfirm(getShell(), "全行を削除します")) return;
    rows.clear();
    rowGrid.setRowCount(0);
    updateTotal();
  }

  @EventHandler
  public void print(SelectionEvent e) {
    // All rows are passed, including rows with zero copies; a non-null message is shown as a
    // warning, and rows stay listed afterwards.
    String message = labelModel.printAll(rows);
    if (message != null) MessageDialogs.showWarning(getShell(), message);
  }
}
