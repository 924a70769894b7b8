/*
 * A file selection dialog with a settable title that returns the chosen file.
 */
package com.cm55.ui;

import java.io.File;

/**
 * ファイル選択を行う。
 */
public interface FileChooser  {

  FileChooser setTitle(String title);
  
  File choose();
}
