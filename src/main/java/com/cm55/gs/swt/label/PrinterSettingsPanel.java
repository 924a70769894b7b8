/*
 * The label screens' printer settings: which printer prints the labels, the print offset in tenths
 * of a millimetre and which stored label design is used. It edits the LabelPrinter handed in by
 * setLabelPrinter: the printer and offset go to the terminal's barcode printer setting
 * (saveTerminalPrinter), the design number to the label output setting (saveLabelOutput).
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ListSpec;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.db.label.LabelDesigns;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.swt.barcode.BarcodeSettings;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;

/**
 * Until setLabelPrinter has run, labelPrinter is null and each event handler returns without doing
 * anything, so widget events fired while the panel is being built change no setting.
 */
public class PrinterSettingsPanel extends BasePanel {

  @Bound
  public Combo printerCombo;

  @Bound
  public Spinner adjustXSpinner;

  @Bound
  public Spinner adjustYSpinner;

  @Bound
  public Combo designCombo;

  /** 設定対象 */
  private LabelPrinter<?> labelPrinter;

  /** コンボに並べたプリンタ */
  private PrinterData[] printers;

  public PrinterSettingsPanel() {
    // The strings in each item are the names of the bound fields and of the handler methods below;
    // both spinners call adjustChanged, so a change to either one saves the X and Y offsets
    // together.
    panelItem = new FormItem(this, new LabeledItem(null, "プリンタ設定", new ItemGroup(new Item[] {
      new LabeledItem(null, "プリンタ", new ListSpec("printerCombo", new String[0], "printerSelected")),
      new LabeledItem(null, "位置調整(0.1mm) 横", new SpinnerItem("adjustXSpinner", "adjustChanged")),
      new LabeledItem(null, "縦", new SpinnerItem("adjustYSpinner", "adjustChanged")),
      new LabeledItem(null, "デザイン", new ListSpec("designCombo", new String[0], "designSelected"))
    })));
  }

  /**
   * 設定対象のラベルプリンタをセットし、その設定を表示する。
   */
  public void setLabelPrinter(LabelPrinter<?> labelPrinter) {
    this.labelPrinter = labelPrinter;
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinter();

    // The printer list is kept in printers so that a combo index can be mapped back to its
    // PrinterData in printerSelected. If no printer's name equals the stored printerName, the
    // combo is left with nothing selected.
    printers = Printer.getPrinterList();
    printerCombo.removeAll();
    for (int i = 0; i < printers.length; i++) {
      printerCombo.add(printers[i].name);
      if (printers[i].name.equals(def.printerName)) printerCombo.select(i);
    }

    // The range is set before setSelection because an SWT Spinner clamps its selection to its
    // range; with the default minimum of 0, a stored offset of -15 would be shown as 0. The range
    // -999 to 999 tenths allows up to 99.9 mm either way.
    for (Spinner spinner: new Spinner[] { adjustXSpinner, adjustYSpinner }) {
      spinner.setMinimum(-999);
      spinner.setMaximum(999);
    }
    adjustXSpinner.setSelection(def.adjustX);
    adjustYSpinner.setSelection(def.adjustY);

    // デザイン一覧。0番目は「なし」（通常プリンタで印刷）
    LabelOutput labelOutput = labelPrinter.getLabelOutput();
    LabelDesigns designs = labelOutput.loadDesigns(session);
    designCombo.removeAll();
    designCombo.add("なし");
    designCombo.select(0);
    // Combo entry i+1 holds design i, because entry 0 is なし. If no design number equals
    // designNumber, entry 0 stays selected.
    for (int i = 0; i < designs.count(); i++) {
      designCombo.add(designs.getDesign(i).getTitle());
      if (designs.getDesign(i).getNumber() == labelOutput.designNumber) designCombo.select(i + 1);
    }
  }

  @EventHandler
  public void printerSelected(SelectionEvent e) {
    int index = printerCombo.getSelectionIndex();
    // getSelectionIndex returns -1 when no entry is selected, and printers[-1] would throw.
    if (labelPrinter == null || index < 0) return;
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinter();
    def.printerName = printers[index].name;
    def.driverName = printers[index].driver;
    labelPrinter.saveTerminalPrinter();
  }

  @EventHandler
  public void adjustChanged(SelectionEvent e) {
    if (labelPrinter == null) return;
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinter();
    // Both spinners are read on every change, so the values saved are always the pair currently
    // shown.
    def.adjustX = adjustXSpinner.getSelection();
    def.adjustY = adjustYSpinner.getSelection();
    labelPrinter.saveTerminalPrinter();
  }

  @EventHandler
  public void designSelected(SelectionEvent e) {
    int index = designCombo.getSelectionIndex();
    if (labelPrinter == null || index < 0) return;
    LabelOutput labelOutput = labelPrinter.getLabelOutput();
    LabelDesigns designs = labelOutput.loadDesigns(session);
    // The designs are loaded again here rather than kept from setLabelPrinter, and entry i maps to
    // design i-1; for example entry 3 stores the number of design 2, while entry 0 (なし) stores 0.
    labelOutput.designNumber = index == 0 ? 0 : designs.getDesign(index - 1).getNumber();
    labelPrinter.saveLabelOutput();
  }
}
