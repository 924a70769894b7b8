/*
 * Writes a fixed 10-byte file named HT_COM into a given directory. Each instance copies the
 * template and then sets the second byte to 2 for PHL1600 and to 1 for every other machine.
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.PhlDefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HtComHeader {
  
  public HtComHeader(PhlDefs.Machine machine) {
    System.arraycopy(template, 0, content, 0, template.length);
    if (machine == PhlDefs.Machine.PHL1600) content[1] = 2;
    else content[1] = 1;
  }
  
  public void write(File dir) throws IOException {
    FileOutputStream fos = new FileOutputStream(new File(dir, FILENAME));
    try {
      fos.write(content);
    }
    finally {
      fos.close();
    }
  }
    
  /**
   * Each instance gets its own copy, so changing content[1] never alters the shared template. The
   * static template is initialized before this instance initializer runs, so its length is
   * available here.
   */
  private byte[] content = new byte[template.length];
  
  public static final String FILENAME="HT_COM";
  
  private static final byte[] template = new byte[] {
      0, 1, 0, 1, 0, 5, 0, 0, 13, 10
    };
}
