/*
 * The PHL program job: ApctlWriter writes the program file and the control file that names it.
 */
package com.cm55.third.phl.a;

import static org.junit.Assert.assertEquals;

import com.cm55.gs.inventory.PhlGenerators;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlProgram;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ApctlWriterTest {

  @Test public void writesProgramAndControlFile() throws Exception {
    File dir = Files.createTempDirectory("apctl").toFile();
    // Writes the program file named phl1600.htc, built from the PHL1600_12 generators, and the
    // control file ApctlWriter.FILENAME into a fresh temporary directory.
    new ApctlWriter("phl1600.htc", PhlGenerators.create(PhlProfile.PHL1600_12)).write(dir);

    // The control file is Windows-31J text with CRLF line ends, so splitting on CRLF yields its
    // four lines.
    String control = new String(Files.readAllBytes(new File(dir, ApctlWriter.FILENAME).toPath()), "Windows-31J");
    String[] lines = control.split("\r\n");
    assertEquals(4, lines.length);
    // The program name and the title POT are padded into fixed-width fields, so the trailing
    // spaces are part of the expected text.
    assertEquals("A phl1600.htc   POT                 ", lines[0]);
    assertEquals("A ", lines[1]);
    assertEquals("B 1", lines[3]);
    try (FileInputStream in = new FileInputStream(new File(dir, "phl1600.htc"))) {
      // The title read back from the program file matches the POT in the control line.
      assertEquals("POT", new PhlProgram(in).getTitle().text);
    }
  }
}
