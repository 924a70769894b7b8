/*
 * Writes each command program to its own file in outputDir, then writes the FILENAME control file.
 * The control file always has MAX_ROWS lines of fixed-width fields, then a B line naming the
 * preferred program.
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.SymbolName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApctlWriter {
  public static final String FILENAME = "HT_APCTL";
  final public static int MAX_ROWS = 3;
  protected String[] names;
  protected CommandProgram[] generators;
  protected int prior;
  
  public ApctlWriter(String name, CommandProgram gen) {
    this(new String[] {name}, new CommandProgram[] {gen}, 0);
  }
  public ApctlWriter(String[] names, CommandProgram[] gens, int prior) {
    // Requires one to three programs, one name per program and a prior index that points at one of
    // them.
    assert names.length>0 && names.length <= 3 && names.length == gens.length && prior >= 0 && prior < names.length;
    this.names = names;
    this.generators = gens;
    this.prior = prior;
  }
  
  public void write(File outputDir) throws IOException {
    // 各コマンドファイルの生成
    for (int i = 0; i < names.length; i++) {
      // Program files are written before the control file that names them.
      generators[i].saveToFile(new File(outputDir, names[i]));
    }
    
    // APCTLファイルの書き込み
    byte[] CRLF = new byte[] {13, 10};
    FileOutputStream fos = new FileOutputStream(new File(outputDir, FILENAME));
    try {
      // Always writes exactly MAX_ROWS rows; a row beyond the given names holds only "A ".
      for (int i = 0; i < MAX_ROWS; i++) {
        if (i >= names.length) {
          // 使用しない行
          fos.write(new SymbolName("A ").getBytes());
          fos.write(CRLF);
        } else {
          // ２バイト固定の行頭項目
          writeField(fos, "A", 2);
          // 次に実行するPHLのコマンドファイル名
          writeField(fos, names[i], 14);
          // ソフトキーラベル
          writeField(fos, generators[i].title.text, 20);
          fos.write(CRLF);
        }
      }
      // 優先するコマンドの番号（1から数える）
      fos.write(new SymbolName("B " + (prior+1)).getBytes());
      fos.write(CRLF);
    } finally {
      fos.close();
    }
  }
  
  protected void writeField(OutputStream os, String text, int length) throws IOException { writeText(os, new SymbolName(text), length); }
  
  protected void writeText(OutputStream os, SymbolName sjis, int size) throws IOException {
    byte[] bytes = sjis.getBytes();
    os.write(bytes);
    // Pads with a SymbolName made from the shortfall, e.g. a 3-byte name in a 14-wide field gets
    // 11 more bytes; longer text is written whole, which shifts the fields after it.
    if (bytes.length < size) os.write(new SymbolName(size - bytes.length).getBytes());
  }

}
