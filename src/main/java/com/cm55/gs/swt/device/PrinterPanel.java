/*
 * Printer picker made of a button and a label. Pressing the button opens a PrinterChooser, which
 * is created once and reused. Choosing a printer stores its name, shows it and fires a
 * PrinterNameHolder event carrying the name. Owners preset the name with setPrinter and read it
 * back with getPrinter.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;

public class PrinterPanel extends BasePanel {
	
  // キー
	@Bound public Button button;
	
	// ラベル
	@Bound public Label2 label;
  
	public PrinterPanel() {
	  panelItem  = new FormItem(this, 
	    new Layouts.CompositeItemBuilder(
	      new ButtonItem("button", "選択", "select"),
        new LabelItem("label", "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000"),
        null
      )
	  );
	}
	
  @Override
  protected void initialize() {
  }
  
  public void setFocus() {
    button.setFocus();
  }
	
	/**
	 * Only the button is enabled or disabled; the label stays as it is.
	 */
	@Override protected void applyEnabled() {
		button.setEnabled(enabled);
	}
	
	protected String printerName;

	@EventHandler 
	public void select(SelectionEvent e1) {
	  if (printerChooser == null) {
	    printerChooser = new PrinterChooser(getShell());
	  }
    printerChooser.show(button, SWT.DOWN, new SelectionDialog.SelectionCallback<String>() {
      @Override public void accept(String value) {
        printerName = value;
        label.setText(printerName);
        dispatch(new PrinterNameHolder(printerName));
      }
	  });
	}
	
	public class PrinterNameHolder {
	  public String printerName;
	  /**
	   * The constructor is private, so only this panel creates these events.
	   */
	  private PrinterNameHolder(String value) {
	    this.printerName = value;
	  }
	}
	
	/**
	 * A name is kept only if it matches a printer installed at call time. Otherwise, including for
	 * null, the name becomes null and the label empty.
	 */
	public void setPrinter(String printer) {
	  PrinterData[] list = Printer.getPrinterList();
	  for (int i = 0; i < list.length; i++) {
	    if (list[i].name.equals(printer)) {
	      this.printerName = printer;
	      label.setText(printer);
	      return;
	    }
	  }
	  this.printerName = null;
	  label.setText("");
	}
	
	public String getPrinter() {
	  return printerName;
	}
	
	protected PrinterChooser printerChooser;
}
