/*
 * Gives file helpers for copying, recursive deletion, mirroring one tree onto another, touching,
 * size-limited reads and whole-text I/O. syncFiles is built on copyFile and deleteRecursively. It
 * relies on copyFile copying the modification time, so a later sync can skip files whose length
 * and time already match.
 */
package com.cm55.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 各種ファイル操作ヘルパ
 */
public class FileUtils {
  private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

  /**
   * ファイルから別のファイルをコピー：更新日時も同じにする
   * @param src コピー元ファイル
   * @param dst コピー先ファイル
   * @throws IOException IOエラー発生
   */
  static public void copyFile(File src, File dst) throws IOException {

    if (logger.isTraceEnabled()) logger.trace("copy " + src + ", " + dst);
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(src);
      out = new FileOutputStream(dst);
      // copy leaves both streams open; the finally block closes them and ignores close failures.
      copy(in, out);
    } finally {
      if (in != null) {
        try {in.close();} catch (IOException ignored) {}
      }
      if (out != null) {
        try {out.close();} catch (IOException ignored) {}
      }
    }
    // Matching timestamps let syncFiles treat the copy as unchanged next time. The result of
    // setLastModified is not checked.
    dst.setLastModified(src.lastModified());
  }

  /**
   * ある入力ストリームから別の出力ストリームへコピー。どちらもcloseしない。
   */
  static public void copy(InputStream in, OutputStream out) throws IOException {
    byte buf[] = new byte[4096];
    for (;;) {
      int size = in.read(buf);
      // read returns -1 at end of stream; a 0 also ends the loop.
      if (size <= 0) break;
      out.write(buf, 0, size);
    }
  }

  /**
   * ファイル再帰削除
   */
  static public void deleteRecursively(File file) throws IOException {
    if (logger.isTraceEnabled()) logger.trace("delete " + file);

    // A missing path is a no-op, so syncFiles can call this on a dst that does not exist.
    if (!file.exists()) return;

    if (file.isDirectory()) {
      // ファイルを先に削除
      for (File f:file.listFiles()) {
        // Children go first because File.delete fails on a non-empty directory.
        deleteRecursively(f);
      }
      // 次にディレクトリ自身を削除
      if (!file.delete()) {
        throw new IOException("Could not delete directory:" + file);
      }
    } else {
      if (!file.delete()) {
        throw new IOException("Could not delete file:" + file);
      }
    }
  }

  /**
   * 指定された二つのファイルを完全に一致させる。srcを正と考え、dstを変換させる
   * @param src　本体になるファイル
   * @param dst コピー先
   */
  static public void syncFiles(File src, File dst) throws IOException {
    if (logger.isTraceEnabled()) logger.trace("duplicate "+ src + ", " + dst);

    // 元ファイルが無いか、削除された場合は、先にも削除する。
    if (src == null || !src.exists()) {
      // A null or vanished src makes dst vanish too.
      deleteRecursively(dst);
      return;
    }

    // これ以降は、元ファイルは存在している


    // もし元ファイルがファイルの場合
    if (!src.isDirectory()) {

      // 先が存在しないならコピー
      if (!dst.exists()) {
        copyFile(src, dst);
        return;
      }

      // 先がディレクトリなら削除
      if (dst.isDirectory()) {
        // A directory in the place of a file is removed first, since a stream cannot open over it.
        deleteRecursively(dst);
        copyFile(src, dst);
        return;
      }

      // 先がファイルの場合、
      // もし長さも、lastModifiedも同じなら何もしなくてよい。
      if (src.length() == dst.length() && src.lastModified() == dst.lastModified()) return;

      copyFile(src, dst);
      return;
    }

    // ここからは元ファイルがディレクトリの場合


    // もし先が無いなら
    if (!dst.exists()) {
      if (!dst.mkdir()) throw new IOException("Could not create directory:" + dst);
    } else {
      // 元がディレクトリなのに先がファイルの場合、先は削除
      if (!dst.isDirectory()) {
        deleteRecursively(dst);
        // mkdir
        if (!dst.mkdir()) throw new IOException("Could not create directory:" + dst);
      }
    }

    // 元のファイル一覧を同期し、先のファイル一覧と比較して、
    // 無くなっているファイルは削除する
    Set<String> srcNames = new HashSet<String>(Arrays.asList(src.list()));
    for (String name: srcNames) {
      File dstFile = new File(dst, name);
      File srcFile = new File(src, name);
      // Recurses per entry, so subdirectories are mirrored before extras are removed.
      syncFiles(srcFile, dstFile);
    }

    // dst is listed after the sync, so it also holds the entries just made; removing srcNames
    // leaves only the extras.
    Set<String> dstNames = new HashSet<String>(Arrays.asList(dst.list()));
    dstNames.removeAll(srcNames);
    for (String name: dstNames) {
      File dstFile = new File(dst, name);
      deleteRecursively(dstFile);
    }
  }

  /**
   * ファイルの更新日時を変更する。無ければ新規に作成
   * @param file ファイル
   * @throws IOException 変更できない
   */
  static public void touch(File file) throws IOException {
    if (logger.isTraceEnabled()) logger.trace("touch " + file);
    if (file.exists()) {
      // An existing file only gets the current time; a missing one is created empty below.
      if (!file.setLastModified(System.currentTimeMillis())) {
        throw new IOException("Could not set last-modified:" + file);
      }
      return;
    }
    FileOutputStream out = new FileOutputStream(file);
    out.close();
  }

  /**
   * Returns null on any exception, including a missing file, and also once more than limit bytes
   * have been read. Exactly limit bytes is allowed. With limit 4096 and a 5000-byte file, reads of
   * 4096 and then 904 bring the total to 5000, which is over the limit, so the result is null.
   */
  static public byte[] readFileBytes(File file, int limit) {
    if (logger.isTraceEnabled()) logger.trace("getFileBytes " + file);
    try {
      FileInputStream in = new FileInputStream(file);
      int outSize = 0;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        byte buffer[] = new byte[4096];
        for (;;) {
          int size = in.read(buffer);
          if (size <= 0) break;
          out.write(buffer, 0, size);
          outSize += size;
          if (outSize > limit) return null;
        }
        byte bytes[] = out.toByteArray();
        return bytes;
      } finally {
        in.close();
        out.close();
      }
    } catch (Exception ex) {
      logger.warn("Couldn't get bytes from " + file);
      return null;
    }
  }

  /**
   * Same limit rule as readFileBytes, but the caller keeps ownership of in; it is never closed
   * here.
   */
  static public byte[] readStreamBytes(InputStream in, int limit){
    try {
      int outSize = 0;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        byte buffer[] = new byte[4096];
        for (;;) {
          int size = in.read(buffer);
          if (size <= 0) break;
          out.write(buffer, 0, size);
          outSize += size;
          if (outSize > limit) return null;
        }
        byte bytes[] = out.toByteArray();
        return bytes;
      } finally {
        out.close();
      }
    } catch (Exception ex) {
      logger.warn("Couldn't get bytes");
      return null;
    }
  }

  /**
   * Decodes with the named charset and returns lines without their terminators; an empty file
   * gives an empty array.
   */
  public static String[]readLines(File file, String encoding) throws IOException {
    List<String> result = new ArrayList<>();
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), encoding));
    try {
      for (;;) {
        String s = reader.readLine();
        if (s == null) break;
        result.add(s);
      }

    } finally {
      reader.close();
    }
    return result.toArray(new String[0]);
  }
  
  /**
   * Replaces any existing content of the file with value, encoded in the named charset.
   */
  public static void writeText(File file, String encoding, String value) throws IOException {
    Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
    try {
      writer.write(value);
      
    } finally {
      writer.close();
    }
  }
}
