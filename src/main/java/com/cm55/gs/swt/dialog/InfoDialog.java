/*
 * Confirmation before a heavy or risky job: the message with OK, cancel and a help button that
 * opens the job's help page. OK answers true; cancel or closing the window answers false.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.grid.Dialog;
import com.cm55.gs.help.HelpLauncher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * ヘルプ付きの確認ダイアログ
 */
public class InfoDialog {

  /**
   * Builds an application-modal shell and runs its own event loop until the shell is disposed,
   * then returns the flag. The call therefore blocks the caller until the user answers.
   */
  public static boolean confirmWithHelp(Shell parent, String title, String message, final HelpLauncher help) {
    final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText(title);
    shell.setLayout(new GridLayout(3, true));

    Label label = new Label(shell, SWT.WRAP);
    label.setText(message);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

    // A one-element array lets the OK listener's lambda change the result that the method returns
    // after the loop ends.
    final boolean[] result = { false };
    Button okButton = new Button(shell, SWT.PUSH);
    okButton.setText("ＯＫ");
    okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // OK sets the flag before closing, so the loop sees the shell disposed and the method returns
    // true.
    okButton.addListener(SWT.Selection, e -> {
      result[0] = true;
      shell.close();
    });
    Button cancelButton = new Button(shell, SWT.PUSH);
    cancelButton.setText("キャンセル");
    cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Cancel only closes the window, and so does closing it from the title bar. In both cases the
    // flag stays false.
    cancelButton.addListener(SWT.Selection, e -> shell.close());
    Button helpButton = new Button(shell, SWT.PUSH);
    helpButton.setText("ヘルプ");
    helpButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Help opens the help page and leaves the dialog open and unanswered.
    helpButton.addListener(SWT.Selection, e -> help.show());

    // 誤操作で実行しないよう、既定はキャンセル
    shell.setDefaultButton(cancelButton);
    shell.pack();
    Dialog.centerShell(shell);
    shell.open();
    Display display = shell.getDisplay();
    // The loop dispatches events, sleeping when none are waiting, until a button or the window
    // frame closes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result[0];
  }
}
