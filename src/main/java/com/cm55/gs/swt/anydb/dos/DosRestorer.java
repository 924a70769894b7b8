/*
 * Rebuilds files from a series of disk folders, each holding a BACKUPID.@@@ control file and data
 * files that begin with a 128-byte header naming an output path. listFolderNames selects the
 * folders whose names match the regex and orders them by the number in group 1. restore walks that
 * order, checks each control file's sequence number against the folder's position, and requires
 * the last-disk flag on the final folder and no other. Each data file's body is appended to its
 * output path, so pieces of one file on several disks are joined in disk order. restoredFiles,
 * cleared per run, makes the first piece written to a path truncate it.
 */
package com.cm55.gs.swt.anydb.dos;

import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DosRestorer {

  private static final Logger logger = LoggerFactory.getLogger(DosRestorer.class);

  private File inputDir;
  private Pattern folderPattern;
  private File outputDir;

  /** 今回のリストアで書き込み済みの出力ファイル */
  private Set<File> restoredFiles = new HashSet<>();

  public DosRestorer(File inputDir, String folderRegex, File outputDir) {
    this.inputDir = inputDir;
    // An invalid regex fails here; the pattern must also capture a decimal number in group 1, or
    // listFolderNames fails when parsing it.
    this.folderPattern = Pattern.compile(folderRegex);
    this.outputDir = outputDir;
  }

  /** 対象フォルダ名の一覧を取得する */
  public String[] listFolderNames() {
    final List<FolderSlot> names = new ArrayList<>();
    // The filter is used only to collect matches into names; only the name is tested, not whether
    // the entry is a folder.
    inputDir.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        Matcher matcher = folderPattern.matcher(name);
        if (!matcher.matches()) return false;
        FolderSlot nameSlot = new FolderSlot(DosRestorer.this);
        nameSlot.name = name;
        nameSlot.number = Integer.parseInt(matcher.group(1));
        names.add(nameSlot);
        return true;
      }
    });

    // Sorting by number puts FD-10 after FD-9, where string order would put it after FD-1.
    Collections.sort(names, new Comparator<FolderSlot>() {
      public int compare(FolderSlot o1, FolderSlot o2) {
        return o1.number - o2.number;
      }
    });
    return new Converter<FolderSlot, String>(String.class) {
      @Override public String convert(FolderSlot slot) {
        return slot.name;
      }
    }.convertArray(names);
  }
  
  public void restore(ProgressInfo progRoot) {
    // A fresh ProgressInfo stands in for null so the counting below needs no checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    // Cleared so files written by an earlier run are truncated again rather than appended to.
    restoredFiles.clear();
    
    boolean lastDisk = false;
    // Positions count from 1, so the first folder's control file must hold sequence 1.
    int sequence = 1;
    String[] folderNames = listFolderNames();
    final ProgressInfo folderCounter = progRoot.addChild(null, folderNames.length);
    for (String folder: folderNames) {
      File fdDir = new File(inputDir, folder);
      
      // Checked before reading the next folder; files from earlier folders stay written when this
      // throws.
      if (lastDisk) throw new RestoreException("最終ディスクの後にまだディスクがあります。:" + fdDir) ;
      lastDisk = restoreFolder(sequence, fdDir);
      ++sequence;  
      
      folderCounter.inc();
    }
    // Also thrown when no folder matched, since the loop never runs.
    if (!lastDisk) throw new RestoreException("最終ディスクがありません。");
    progRoot.done();
    
  }
  
  private boolean restoreFolder(int sequence, File fdDir) {
    // The control file must yield 8 bytes from one read, or a RestoreException is thrown.
    File backupidFile = new File(fdDir, "BACKUPID.@@@");
    InputStream in = null;
    byte[] buffer;
    try {
      in = new FileInputStream(backupidFile);
      buffer = new byte[8];
      int size = in.read(buffer);
      if (size != buffer.length) throw new RestoreException(backupidFile + " が異常です");
    } catch (IOException ex) {
      throw new RestoreException(ex);
    } finally {
      if (in != null) try { in.close(); } catch (IOException ex) { }
    }
    boolean lastDisk;
    // Byte 0 is the last-disk flag: 0xff means last, 0x00 means more disks follow, and any other
    // value is rejected.
    switch (buffer[0]) {
    case (byte)0xff: lastDisk = true; break;
    case (byte)0x00: lastDisk = false; break;
    default: throw new IllegalStateException("Invalid flag " + (buffer[0] & 0xff));
    }
    // Bytes 1 and 2 give the sequence; for example bytes 2 and 1 give 12.
    int readSeq = readBcd(buffer,  1);
    if (sequence != readSeq) throw new RestoreException(fdDir + "はシーケンス番号" +
        sequence +
        " でなければなりませんが、実際には " + readSeq + " です");
    
    // Every entry except the control file is processed, with the name compared case-insensitively.
    for (final File file: fdDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return !name.toUpperCase().equals("BACKUPID.@@@");
      }
    })) {
      processFile(file);
    }

    return lastDisk;
  }
  
  private void processFile(File file) {
    InputStream inputFile = null;
    RandomAccessFile outputFile = null;
    try {
      inputFile = new FileInputStream(file);
      
      byte[] buffer = new byte[128];
      int size = inputFile.read(buffer);
      if (size != buffer.length) throw new RestoreException(file + " のヘッダ部128バイトがありません。");
      FileHeader fileHeader = new FileHeader(buffer);
      // The header's path is resolved under outputDir.
      File output = new File(outputDir, fileHeader.pathName);
      // Canonical comparison keeps paths with .. segments from writing outside outputDir.
      if (!isInside(outputDir, output))
        throw new RestoreException(file + " のパス名が出力フォルダの外を指しています：" + fileHeader.pathName);
      // Creates any missing parent folders for paths with subfolders.
      output.getParentFile().mkdirs();
      
      outputFile = new RandomAccessFile(output, "rw");
      // Set.add is true only the first time a path is seen in this run, so the first piece
      // truncates the file and pieces from later disks are appended at the end.
      if (restoredFiles.add(output)) outputFile.setLength(0);
      outputFile.seek(outputFile.length());
      // Copies the rest of the input after the header in chunks of up to 1024 bytes until read
      // returns -1.
      while (true) {
        buffer = new byte[1024];
        int count = inputFile.read(buffer);
        if (count <= 0) break;
        outputFile.write(buffer, 0, count);
      }
    } catch (IOException ex) {
      throw new RestoreException(ex);  
    } finally {
      if (inputFile != null) try { inputFile.close(); } catch (IOException ex) {}
      if (outputFile != null) try { outputFile.close(); } catch (IOException ex) {}
    }
  }
  
  /** ファイルのヘッダ部 */
  public static class FileHeader {
    
    /** 見つかったヘッダを覚えておく */
    byte[] header;
    
    /** 分割なし */
    public final boolean notSplit;
    
    /** 分割シーケンス */
    public final int sequence;
    
    /** パス名 */
    public String pathName;

    /**
     * Byte 0 is the split flag (0xff means not split, 0x00 means split), bytes 1-2 hold the
     * sequence, and the path starts at offset 5. The length byte at offset 83 counts one more than
     * the bytes copied: a value of 9 copies 8 bytes from offsets 5 to 12. The path is decoded as
     * Windows-31J, and one leading slash or backslash is dropped so it resolves relative to the
     * output folder.
     */
    public FileHeader(byte[] header) {
      this.header = header;
      
      // フラグ
      switch (header[0]) {
      case (byte)0xff: notSplit = true; break;
      case (byte)0x00: notSplit = false; break;
      default: throw new RestoreException("ヘッダ異常");
      }
      
      // シーケンス番号をintで取得
      sequence = readBcd(header, 1);

      // パス名を取得する。パス名の前方に'/'または'\'があれば削除する。 
      int pathSize = header[83] & 0xff;
      byte[] pathBytes = new byte[pathSize - 1];      
      System.arraycopy(header, 5, pathBytes, 0, pathBytes.length);
      try {
        pathName = new String(pathBytes, "Windows-31J");
      } catch (UnsupportedEncodingException ex) { throw new IllegalStateException(ex); }
      if (pathName.charAt(0) == '/' || pathName.charAt(0) == '\\') {
        pathName = pathName.substring(1);
      }
    }

    @Override
    public String toString() {
      return "notSplited:" + notSplit + ", sequence:" + sequence + ", pathName:"
          + pathName;
    }
  }

  /** targetがbaseフォルダ内にあるか */
  private static boolean isInside(File base, File target) throws IOException {
    // Canonical paths resolve .. segments and links before comparing.
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // The trailing separator keeps a sibling such as out2 from passing as inside out; the base
    // folder itself also fails.
    if (!basePath.endsWith(File.separator)) basePath += File.separator;
    return targetPath.startsWith(basePath);
  }

  /**
   * Little-endian: bytes 0x34 then 0x12 give 0x1234.
   */
  private static int readLeShort(byte[] b, int pos) {
    int i0 = b[pos + 0] & 0xff;
    int i1 = b[pos + 1] & 0xff;
    return (i1 << 8) | i0;
  }

  /** 2バイト(下位桁、上位桁の順)から10進の数字を読み取る */
  private static int readBcd(byte[] buffer, int pos) {
    // Each byte is used as its whole value, so bytes 3 and 1 give 1*10+3 = 13.
    int i0 = buffer[pos + 0] & 0xff;
    int i1 = buffer[pos + 1] & 0xff;
    return i1 * 10 + i0;
  }

  /** 
   * リストア処理例外 
   **/
  public static class RestoreException extends RuntimeException {
    
    public RestoreException(String message) {
      super(message);
    }

    /** IOExceptionのメッセージと原因とをセットした例外を作成する */
    public RestoreException(IOException cause) {
      // The cause is chained so its stack trace is kept alongside the prefixed message.
      super("I/Oエラー：" + cause.getMessage());
      initCause(cause);
    }
    
  }
}
