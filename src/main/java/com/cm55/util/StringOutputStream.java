/*
 * Collects written bytes and, on each flush, decodes them with the platform default charset and
 * passes the text to output.
 */
package com.cm55.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * 書き込まれたバイトを蓄積し、flush()のたびにそれを文字列として{@link #output(String)}に渡します。
 */
public abstract class StringOutputStream extends OutputStream {
  
  private ByteArrayOutputStream buffer;
  
  @Override
  public void write(int b)  {
    if (buffer == null) buffer = new ByteArrayOutputStream();
    buffer.write(b);
  }

  @Override
  public void flush() {
    if (buffer == null) return;
    output(new String(buffer.toByteArray()));
    // Cleared so the next output holds only bytes written after this flush, and a flush with
    // nothing written calls nothing.
    buffer = null;
  }
  
  protected abstract void output(String string);
  
}
