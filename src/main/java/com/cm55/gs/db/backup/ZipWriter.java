/*
 * Wraps an output stream in a ZipOutputStream and copies input streams into it as named entries.
 * close finishes the archive and may be called more than once.
 */
package com.cm55.gs.db.backup;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zipファイルを操作するクラス。
 *
 */
class ZipWriter {
  
  private static final Logger log = LoggerFactory.getLogger(ZipWriter.class);
  
  protected ZipOutputStream zip;
  
  /**
   * 出力ストリームに書き込むZipを作成する。
   * 
   * @param out 出力先ストリーム
   * @throws IOException 出力エラー
   */
  ZipWriter(OutputStream out) throws IOException {
    zip = new ZipOutputStream(out);
  }

  /**
   * バックアップファイルにファイルを
   * 圧縮する。
   * 
   * @param input 圧縮するファイルストリーム
   * @param name zipエントリ名
   * @throws IOException 出力エラー
  */
  protected void addStream(InputStream input, String name) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    zip.putNextEntry(entry);
    
    // Copies in 4096-byte chunks until read returns no data. The input stream is not closed here;
    // closing it is left to the caller.
    byte[] buffer = new byte[4096];
    while (true) {
      int size = input.read(buffer);
      if (size <=0) break;
      zip.write(buffer,0,size);
    }
    
    zip.closeEntry();
  }
  
  /**
   * パック処理を終了する。
   */
  public void close() {
    if (log.isTraceEnabled()) log.trace("close");
    // Close errors are thrown as UncheckedIOException, and zip is set to null so that a second close
    // does nothing. A later addStream would then throw NullPointerException.
    if (zip != null) {
      try {
        zip.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      } finally {
        zip = null;
      }
    }
    zip = null;
  }
}
