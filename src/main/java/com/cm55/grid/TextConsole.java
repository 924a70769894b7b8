/*
 * Read-only log console: each appended text goes on a line of its own at the end, the oldest lines
 * are dropped once there are more than maxRows, and while follow is on the view stays on the last
 * line.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * ログ表示用コンソール
 */
public class TextConsole extends TextItem {

  private boolean follow = true;
  private int maxRows = 1000;

  @Override
  public Control createControl(Composite parent) {
    Control control = super.createControl(parent);
    text.setEditable(false);
    return control;
  }

  /** 末尾に一行として追加する。最大行数を超えた分は先頭から捨てる */
  @Override
  public void append(String s) {
    text.append(text.getCharCount() > 0 ? text.getLineDelimiter() + s : s);
    int over = text.getLineCount() - maxRows;
    if (over > 0) {
      String all = text.getText();
      String delimiter = text.getLineDelimiter();
      int cut = 0;
      for (int i = 0; i < over && cut >= 0; i++) {
        cut = all.indexOf(delimiter, cut);
        if (cut >= 0) cut += delimiter.length();
      }
      if (cut > 0) setText(all.substring(cut));
    }
    if (follow) text.setTopIndex(text.getLineCount() - 1);
  }

  public boolean isFollow() {
    return follow;
  }

  /** trueなら追加のたびに最終行を表示する */
  public void setFollow(boolean follow) {
    this.follow = follow;
    if (follow && text != null) text.setTopIndex(text.getLineCount() - 1);
  }

  public int getMaxRows() {
    return maxRows;
  }

  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }
}
