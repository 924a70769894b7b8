/*
 * Interactive test for a DM-D110 display. After a first confirmation, the user picks a printer in
 * the print dialog and confirms its name, and one fixed sample is sent through DmdPrinter. The
 * loop repeats until the user cancels the dialog or declines any confirmation.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

public class DmdTester {

  protected Shell shell;
  
  public DmdTester(Shell shell) {
    this.shell = shell;
  }

  public void test() {
    if (!confirm("カスタマディスプレイのテストを行います。機種はDM-D110です\n"
        + "次の画面で「カスタマディスプレイを示すプリンタ」を選択してください\n"
        + "※「EPSON DM-D110/210」といった名前です。"
    )) return;
    while (true) {
      PrintDialog dialog = new PrintDialog(shell);
      PrinterData data = dialog.open();
      if (data == null) return;

      if (!confirm("「" + data.name +"」でいいですね？")) return;
      
      //１．出力実行
      DmdPrinter device = new DmdPrinter(data.name);
      try {
       // This is a raw string, not formatted by DmdCustomerDisplay; DmdPrinter splits it after 20
       // characters.
       device.output("ﾃｽﾄｼｮｳﾋﾝ 1ｹ   \\1,000ｺﾞｳｹｲ         \\2,000");
      }
      finally {
        device.close();
      }
      if (!confirm("表示を確認してください。もう一度行いますか？")) return;
    }
  }
  
  boolean confirm(String message) {
    return MessageDialogs.askConfirm(shell, message);
  }
}
