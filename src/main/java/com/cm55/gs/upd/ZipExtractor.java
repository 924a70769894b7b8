/*
 * Unpacks a ZIP stream into a destination folder, by default dropping each entry's first path
 * segment, and reports failure as a message string instead of an exception. The File overload
 * opens the input and always closes it. The stream overload reads the entries one at a time and
 * writes each file through createOutputStream, which builds the target path and refuses any path
 * that would land outside the destination folder.
 */
package com.cm55.gs.upd;

import com.cm55.util.ProgressInfo;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(ZipExtractor.class);


  /**
   * true drops the top folder of each entry, so release/lib/a.jar is written as lib/a.jar under
   * the destination.
   */
  private boolean skipFirstSegment = true;

  public void setSkipFirstSegment(boolean yes) {
    this.skipFirstSegment = yes;
  }

  /**
   * ZIPを解凍する
   * @param zipFile ZIPファイル
   * @param destFolder 展開フォルダ
   * @return String エラーメッセージ。成功ならnull.
   */
  public String extract(ProgressInfo progRoot, File zipFile, File destFolder) {

    InputStream in;
    try {
      in = new FileInputStream(zipFile);
    } catch (IOException ex) {
      // A file that cannot be opened yields its exception message; null means success.
      return ex.getMessage();
    }

    try {
      return extract(progRoot, in, destFolder);
    } finally {
      try { in.close(); } catch (IOException ex) {}
    }
  }

  public String extract(ProgressInfo progRoot, InputStream inStream, File destFolder) {

    // A null progress is replaced by a new one, so activity and done can be called without checks.
    if (progRoot == null) progRoot = new ProgressInfo();

    // ZIPファイルを解凍して、指定フォルダに置く
    try {
      ZipInputStream zipIn = new ZipInputStream(inStream);
      for (;;) {
        ZipEntry zipEntry = zipIn.getNextEntry();
        if (zipEntry == null) break;
        progRoot.activity();

        OutputStream out = null;
        try {
          // Directory entries write nothing; the finally block still closes the entry, and folders
          // are created from file paths instead.
          if (zipEntry.isDirectory()) continue;
          out = createOutputStream(destFolder, zipEntry.getName());
          FileUtils.copy(zipIn, out);
        } finally {
          if (out != null) out.close();
          zipIn.closeEntry();
        }
      }
    } catch (IOException ex) {
      // The first I/O error stops extraction and leaves the files written so far in place. In that
      // case done is not called.
      return ex.getMessage();
    }
    progRoot.done();

    return null;
  }

  /**
   * destを起点として相対パスを付加し、ファイルもしくはフォルダを作成する
   * @param dir フォルダ
   * @param name ZIPエントリ名
   * @return OutputStream 作成された出力ストリーム
   * @throws IOException何かエラーがあれば
   */
  private OutputStream createOutputStream(File dir, String name) throws IOException {

    String elements[] = name.split("/");
    StringBuilder filePath = new StringBuilder();

    int start = 0;
    // With skipping on, a single-segment entry such as a.txt builds an empty path, resolves to the
    // folder itself and is rejected by the check below.
    if (skipFirstSegment) start = 1;
    for (int i = start; i < elements.length;) {
      filePath.append(File.separator + elements[i++]);
    }

    // Canonical paths resolve .. and links, so an entry such as top/../../x.txt ends outside
    // basePath and is refused. The added trailing separator keeps a sibling such as /out2 from
    // passing as inside /out.
    File file = new File(dir, File.separator + filePath.toString());
    String basePath = dir.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
    if (!file.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("展開フォルダの外を指すエントリです：" + name);
    }
    // Parent folders are created as needed before the file is opened.
    file.getParentFile().mkdirs();
    return new FileOutputStream(file);
  }

}
