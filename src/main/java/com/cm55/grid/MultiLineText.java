/*
 * Text item that only overrides the inherited alignment field in its constructor.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;

public class MultiLineText extends TextItem {

  public MultiLineText() {
    alignment = SWT.DBCS | SWT.NATIVE | SWT.ROMAN;  
  }

}
