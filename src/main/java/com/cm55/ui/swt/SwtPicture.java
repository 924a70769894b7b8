/*
 * Encoded image bytes (gif, png, ...) that the SWT window decodes when it needs them.
 */
package com.cm55.ui.swt;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import com.cm55.ui.Picture;

class SwtPicture implements Picture {

  private final byte[] bytes;

  SwtPicture(byte[] bytes) {
    this.bytes = bytes;
  }

  Image toImage(Display display) {
    return new Image(display, new ByteArrayInputStream(bytes));
  }
}
