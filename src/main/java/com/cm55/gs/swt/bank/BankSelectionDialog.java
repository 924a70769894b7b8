/*
 * Builds a selection menu of banks: it loads every bank returned by the session's bank store via
 * getAll(null) when the dialog is constructed and labels each entry with the bank's name.
 */
package com.cm55.gs.swt.bank;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.bank.Bank.BankStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class BankSelectionDialog extends SelectionDialog<Bank>{

  public BankSelectionDialog(Shell shell, Session session) {
    super(shell);

    BankStore store = (BankStore)session.getStore(Bank.class);
    Bank[]banks = store.getAll(null);
    // Converts each Bank to its bnk_name, giving one label per bank in the same order, so that
    // strings[i] names banks[i] when both are passed to addItems.
    String[]strings = new Converter<Bank, String>(String.class) {
    	@Override
    	public String convert(Bank source)
    	{
    	  return source.bnk_name;
    	}      
    }.toTypedArray(banks);
    
    addItems(createTopMenu(), banks, strings);
  }
}
