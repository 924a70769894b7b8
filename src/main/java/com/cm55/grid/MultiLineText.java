/*
 * Text item that only overrides the inherited imeMode field in its constructor.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;

public class MultiLineText extends TextItem {

  public MultiLineText() {
    imeMode = SWT.DBCS | SWT.NATIVE | SWT.ROMAN;  
  }

}
