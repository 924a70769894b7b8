/*
 * Edits a PrintSetting: printer, font name, base point size and four margins in millimetres.
 * setConfig keeps the object and copies its values into the embedded PrinterPanel, the font label
 * and the spinners. The font button changes only the label, which is the sole holder of the chosen
 * font name until getOutput copies every control back into the same object.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.dev.DeviceConfig.PrintSetting;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Spinner;

/**
 * 印刷設定
 */
public class PrintSettingPanel extends DevicePanel<PrintSetting> {

  private static final Logger logger = LoggerFactory.getLogger(PrintSettingPanel.class);

  public PrintSettingPanel() {
    addChildren(printerSelector = new PrinterPanel());
    // Font row: a button wired to selectFont, beside a label that starts empty and displays the
    // chosen font name.
    Item fontItem = new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "選択", "selectFont"), 
        new LabelItem("fontLabel", ""), null);
    Item params = new RowItems(new Item[] {
        new LabelItem(null, "基本フォントポイント数"),
        new SpinnerItem("basicPointSpinner", null),
        new LabelItem(null, "上マージン(mm)"),
        new SpinnerItem("topMarginSpinner", null),
        new LabelItem(null, "左マージン(mm)"),
        new SpinnerItem("leftMarginSpinner", null),
        new LabelItem(null, "下マージン(mm)"),
        new SpinnerItem("bottomMarginSpinner", null),
        new LabelItem(null, "右マージン(mm)"),
        new SpinnerItem("rightMarginSpinner", null)
        });
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(new ItemList(new Item[] { printerSelector.getPanelItem(), fontItem }), params, null));
  }

  /** 編集中の印刷設定 */
  protected PrintSetting printSetting;


  @Bound
  public Label2 fontLabel;

  @Bound
  public Spinner basicPointSpinner;

  @Bound
  public Spinner topMarginSpinner;

  @Bound
  public Spinner leftMarginSpinner;

  @Bound
  public Spinner bottomMarginSpinner;

  @Bound
  public Spinner rightMarginSpinner;


  private PrinterPanel printerSelector;

  @Override
  public Class<PrintSetting> getConfigClass() {
    return PrintSetting.class;
  }

  /** 選択ボタンが押された */
  @EventHandler
  public void selectFont(SelectionEvent e) {
    FontDialog dialog = new FontDialog(getShell());
    FontData result = dialog.open();
    // FontDialog.open returns null when the dialog is cancelled, leaving the label unchanged;
    // otherwise only the face name is kept, and the size and style picked in the dialog are
    // discarded.
    if (result == null) return;
    fontLabel.setText(result.getName());
  }


  @Override
  public void setInput(PrintSetting config) {
    if (logger.isTraceEnabled()) logger.trace("setInput "+printSetting);
    this.printSetting = config;
    printerSelector.setPrinter(this.printSetting.printerName);
    fontLabel.setText(printSetting.fontName);
    // Each limit is set before its selection because an SWT Spinner clamps its selection into its
    // range, which defaults to 0 to 100. For example, a stored top margin of 150 set before the
    // maximum is raised to 1000 would show as 100. The minimum of 1 keeps the base point size
    // above zero.
    basicPointSpinner.setMinimum(1);
    // The cast narrows the stored value to int, since the spinner holds only integers.
    basicPointSpinner.setSelection((int)this.printSetting.basicPoint);
    topMarginSpinner.setMaximum(1000);
    topMarginSpinner.setSelection((int)this.printSetting.topMargin);
    leftMarginSpinner.setMaximum(1000);
    leftMarginSpinner.setSelection((int)this.printSetting.leftMargin);
    bottomMarginSpinner.setMaximum(1000);
    bottomMarginSpinner.setSelection((int)this.printSetting.bottomMargin);
    rightMarginSpinner.setMaximum(1000);
    rightMarginSpinner.setSelection((int)this.printSetting.rightMargin);
  }


  @Override
  public boolean getOutput() {
    // Returns false and writes nothing when setConfig has not been called yet.
    if (printSetting == null) return false;
    printSetting.printerName = printerSelector.getPrinter();
    printSetting.fontName = fontLabel.getText();
    printSetting.basicPoint = basicPointSpinner.getSelection();
    printSetting.topMargin = topMarginSpinner.getSelection();
    printSetting.leftMargin = leftMarginSpinner.getSelection();
    printSetting.bottomMargin = bottomMarginSpinner.getSelection();
    printSetting.rightMargin = rightMarginSpinner.getSelection();
    if (logger.isTraceEnabled()) logger.trace("getOutput "+printSetting);
    return true;
  }
}
