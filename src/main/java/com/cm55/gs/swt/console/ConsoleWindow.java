/*
 * Hosts a text console with two controls above it: a check box that turns the console's follow
 * mode on and off, and a spinner that sets its row limit. The constructor only builds the layout.
 * initialize copies the console's current settings into the controls, and the two handlers push
 * later changes back into it. appendLog and appendLine queue text onto the SWT display thread, so
 * callers on any thread can log here.
 */
package com.cm55.gs.swt.console;

import com.cm55.gs.log.ClientLogEntry;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextConsole;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

public class ConsoleWindow extends BasePanel {

  /**
   * The string names given to the items in the constructor match these three bound field names.
   */
  @Bound
  public TextConsole console;
  @Bound
  public Button followCheck;
  @Bound
  public Spinner maxSpinner;
  
  public ConsoleWindow() {
    Item controlItem =
      new CompositeItemBuilder(
          new ButtonItem2("followCheck", "行追加に追随", "followChecked"),
          new SpinnerItem("maxSpinner", "maxChanged"),
          null
        );
    panelItem = new FormItem(this, new ColumnLayout(
        controlItem,
        new FieldItem("console", TextConsole.class), null));
  }

  @Override
  protected void initialize() {
    followCheck.setSelection(console.isFollow());
    // The range is set before the selection so that a row limit above the spinner's default
    // maximum is not cut down to it.
    maxSpinner.setMaximum(10000);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(console.getMaxRows());
  }
  
  
  @EventHandler
  public void followChecked(SelectionEvent e) {
    console.setFollow(followCheck.getSelection());
  }
  
  @EventHandler
  public void maxChanged(SelectionEvent e) {
    console.setMaxRows(maxSpinner.getSelection());
  }
  
  public void appendLog(ClientLogEntry e) {
    // A log entry becomes one line of its time, a space and its message, followed by each detail
    // indented by two spaces; null details are skipped.
    appendLine(e.time + " " + e.message);
    if (e.details != null) for (String s: e.details) appendLine("  " + s);
  }
  
  public void appendLine(String message) {
    // Each call posts its own runnable, so the text is split and appended later on the UI thread.
    getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        String[] lines = StringUtil.splitLines(message, true);
        for (String s: lines) console.append(s);
      }
    });
  }
}
