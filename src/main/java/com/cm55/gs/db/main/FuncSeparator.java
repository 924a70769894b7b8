/*
 * A blank-line marker inside a function group: both title methods return the same fixed label, and
 * output writes an empty funcSeparator element at the given indent.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.ElementDef;
import com.cm55.util.BeanMarker;
import com.cm55.util.Persistent;

import java.io.PrintWriter;

/**
 * 機能群(FuncGroup)内の区切り（空白行）。
 * 
 */
@BeanMarker

@Persistent

@ElementDef(tagName = "funcSeparator")
public class FuncSeparator extends GroupElement implements Cloneable {

  /** シリアルバージョン */
  private static final long serialVersionUID = 1L;

  @Override
  public String getTitle() {
    return "※空白行";
  }

  @Override
  public String getDetailedTitle() {
    return "※空白行";
  }

  public void check() {

  }

  @Override
  public void output(PrintWriter out, int level) {
    // Level 1 gives two spaces of indent.
    String indent = indentOf(level);
    out.println(indent + "<funcSeparator/>");
  }
}
