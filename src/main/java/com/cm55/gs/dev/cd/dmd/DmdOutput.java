/*
 * Where a customer display's two 20-character rows go: a serial display, a display printer or
 * the simulator panel. output takes the whole text of both rows as one string.
 */
package com.cm55.gs.dev.cd.dmd;

public interface DmdOutput {

  /** 表示文字列を出力する */
  void output(String s);

  /** 出力先を閉じる */
  void close();
}
