/*
 * A file selection dialog with a settable filter that returns the chosen file.
 */
package com.cm55.ui;

import java.io.File;

/**
 * ファイル選択を行う。
 */
public interface FileChooser  {

  FileChooser setFilter(String filter);
  
  File getFile();
}
