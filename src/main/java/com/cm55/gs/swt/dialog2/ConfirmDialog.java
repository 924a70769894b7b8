/*
 * Asks the user to type back a random hex code and returns true on a match (ignoring case), or
 * false if the prompt is cancelled and returns null.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.InputDialogs;

import java.util.Random;

import org.eclipse.swt.widgets.Control;

public class ConfirmDialog {
	public static boolean confirm(Control parentControl) {

		final Random r = new Random();
		String n = Integer.toHexString(r.nextInt()).toUpperCase();

		while (true) {
			String ret = InputDialogs.showInputWithIme(parentControl, "重大な操作のチェック", 
					"「"+n+"」を入力してください", "", 0);
			if (ret == null) return false;
			// n is already upper case, so this makes the match ignore case; a wrong entry shows
			// the prompt again with the same code.
			ret = ret.toUpperCase();
			if (n.equals(ret)) return true;
		}
	}
}
