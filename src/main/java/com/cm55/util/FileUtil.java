/*
 * The short name some callers use for FileUtils; delete removes a file or a whole folder.
 */
package com.cm55.util;

import java.io.File;
import java.io.IOException;

public class FileUtil extends FileUtils {

  /** ファイルまたはフォルダを中身ごと削除する */
  public static void delete(File file) throws IOException {
    deleteRecursively(file);
  }
}
