/*
 * Selection dialog listing the names of installed printers. The printer list is read once in the
 * constructor and the same name array is given to addItems twice, so a printer added later appears
 * only in a newly created chooser.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

public class PrinterChooser extends SelectionDialog<String> {

	public PrinterChooser(Shell shell) {
		super(shell);
		
    String names[] = new Converter<PrinterData, String>(String.class) {
      @Override public String convert(PrinterData pd) {
        return pd.name;
      }
    }.toTypedArray(Printer.getPrinterList());
    addItems(createTopMenu(),  names, names);
	}
}
