/*
 * A folder selection dialog over the shell of the given owner; choose returns the chosen folder,
 * or null when the dialog is cancelled.
 */
package com.cm55.ui.swt;

import java.io.File;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.FileChooser;

class DirectoryChooser implements FileChooser {

  private final Shell shell;
  private String title = "";

  DirectoryChooser(Shell shell) {
    this.shell = shell;
  }

  @Override
  public FileChooser setTitle(String value) {
    title = value;
    return this;
  }

  @Override
  public File choose() {
    var dialog = new DirectoryDialog(shell);
    dialog.setText(title);
    dialog.setMessage(title);
    var path = dialog.open();
    return path == null ? null : new File(path);
  }
}
