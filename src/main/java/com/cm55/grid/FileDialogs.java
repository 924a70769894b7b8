/*
 * Static helpers around the SWT file dialog. Extensions are given without the leading "*.", so
 * "csv" becomes the filter "*.csv". The open helpers return null on cancel. saveFile also returns
 * null when the user declines to overwrite an existing file, and it only asks when confirm is
 * true.
 */
package com.cm55.grid;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ファイルダイアログ類
 */
public class FileDialogs {

  private static final Logger log = LoggerFactory.getLogger(FileDialogs.class);

  public static File openFileByExtension(Shell shell, String ext) {
    return openFile(shell, new String[] {ext});
  }
  
  public static File openFile(Shell shell, String [] exts) {
    String[] extensions = new String[exts.length];
    for (int i = 0; i < extensions.length; i++) extensions[i] = "*." + exts[i];
    FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
    openDialog.setFilterExtensions(extensions);
    String openFile = openDialog.open();
    if (openFile == null) return null;
    return new File(openFile);
  }
  
  public static File saveFileInDir(Shell shell, String title, String ext, File defaultDir, boolean confirm) {
    return saveFile(shell, title, ext, defaultDir, null, confirm);
  }
  
  public static File saveFile(Shell shell, String title, String ext, File defaultDir, String defaultFilename, boolean confirm) {
    // Lower-casing here lets the later extension check ignore case.
    ext = ext.toLowerCase();
    FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
    saveDialog.setFileName(defaultFilename);
    saveDialog.setText(title);
    if (defaultDir != null) saveDialog.setFilterPath(defaultDir.toString());
    
    saveDialog.setFilterExtensions(new String[] {"*."+ext});
    String saveName = saveDialog.open();
    if (saveName == null) return null;

    // A chosen name whose last extension differs from ext gets ext appended, so report.txt with
    // ext csv becomes report.txt.csv. REPORT.CSV is kept as is, and a name without any dot is left
    // unchanged.
    int dotIndex = saveName.lastIndexOf('.');
    if (dotIndex >= 0) {
      String userExt = saveName.substring(dotIndex + 1);
      if (!userExt.toLowerCase().equals(ext)) saveName = saveName + "." + ext;
    }

    File saveFile = new File(saveName);
    if (confirm && saveFile.exists()) {
      if (!MessageDialogs.askConfirm(shell, "既にファイル「" + saveFile + "」が存在します。上書きしますか？")) return null;
    }
    return saveFile;
  }

}
