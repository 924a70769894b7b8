/*
 * Box that owns a child list, created in the constructor. It writes itself as an open tag, then
 * each child one level deeper, then a close tag. output is final, so every container subclass
 * shares this layout.
 */
package com.cm55.gs.report;

import com.cm55.third.digester.Element2;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.PrintStream;

@BeanMarker
/**
 * コンテナ要素。子要素が存在する。
 */
public abstract class Container2 extends Box {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(Container2.class);
    
  public Container2() {
    initChildren();
  }  
  
  @Override
  public final void output(PrintStream out, int level) {
    String tagName = getTagName();
    String indent = indentation(level);
    out.println(indent+"<"+tagName+attributes()+">");
    for (Element2 child: children) {
      // Children are cast to Box, so a non-Box child fails here.
      Box box = (Box)child;
      box.output(out, level + 1);
    }
    out.println(indent+"</"+tagName+">");
  }
  
}
