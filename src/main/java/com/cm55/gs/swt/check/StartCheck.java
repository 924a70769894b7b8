/*
 * Confirmation asked before a stocktake that covers every depot or every goods starts: such a
 * stocktake replaces the stock of all its goods, and goods left uncounted fall to zero. OK, after
 * the help page has been offered, answers true; cancel answers false.
 */
package com.cm55.gs.swt.check;

import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog.InfoDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * 棚卸開始前の確認
 */
public class StartCheck {

  public static boolean check(Shell shell) {
    return InfoDialog.confirmWithHelp(shell, "棚卸開始",
      "対象となる商品すべての在庫数量が、棚卸の調査結果で置き換えられます。\n"
        + "調査漏れがあると、その商品の在庫は０となります。\n"
        + "実行前にヘルプを良くお読みください。\n\n棚卸を開始してよいですか？",
      new HelpLauncher("window/inventory/StocktakeList.html"));
  }
}
