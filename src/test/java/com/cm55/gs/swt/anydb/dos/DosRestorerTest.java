/*
 * Restores a one-disk DOS backup (a folder with BACKUPID.@@@ and one file with its 128-byte
 * header) with DosRestorer, as the restore panel does, and reads the restored file back.
 */
package com.cm55.gs.swt.anydb.dos;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DosRestorerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void restoringAgainIntoTheSameFolderLeavesOneCopy() throws Exception {
    File input = tmp.newFolder("in");
    File disk = new File(input, "FD1");
    disk.mkdir();
    // The backup id file and header bytes 0 and 1 start with the same two values.
    write(new File(disk, "BACKUPID.@@@"), new byte[] {(byte)0xff, 1, 0, 0, 0, 0, 0, 0});
    byte[] header = new byte[128];
    header[0] = (byte)0xff;
    header[1] = 1;
    // The path starts with a backslash and goes at offset 5 of the 128-byte header; byte 83 gets
    // its length plus one, 9 + 1 = 10 here.
    byte[] path = "\\DATA.TXT".getBytes("Windows-31J");
    System.arraycopy(path, 0, header, 5, path.length);
    header[83] = (byte)(path.length + 1);
    byte[] body = "ABC".getBytes("Windows-31J");
    // The body comes right after the header, so the restored file should hold only the 3 bytes
    // after offset 128.
    byte[] file = new byte[header.length + body.length];
    System.arraycopy(header, 0, file, 0, header.length);
    System.arraycopy(body, 0, file, header.length, body.length);
    write(new File(disk, "DATA.001"), file);

    File output = tmp.newFolder("out");
    // "FD(\\d+)" picks out the disk folder FD1. The second restore into the same output must leave
    // DATA.TXT as "ABC", not the body twice.
    new DosRestorer(input, "FD(\\d+)", output).restore(null);
    new DosRestorer(input, "FD(\\d+)", output).restore(null);

    assertEquals("ABC", new String(Files.readAllBytes(new File(output, "DATA.TXT").toPath()), "Windows-31J"));
  }

  /**
   * try-with-resources closes each file before the restorer reads it.
   */
  private static void write(File f, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(bytes);
    }
  }
}
