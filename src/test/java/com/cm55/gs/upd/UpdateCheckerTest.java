/*
 * The release ZIP check: a ZIP whose Version class names a newer system version than the running
 * 1.40.14 is accepted, also when a dotted part has more digits (1.100.0).
 */
package com.cm55.gs.upd;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UpdateCheckerTest {

  @Test
  public void newerVersionWithALongerPartIsAccepted() throws Exception {
    // Builds in memory a jar whose only entry sits at the Version class path. The VersionInfo
    // below has an empty init and returns fixed values, so the entry's one byte has no effect on
    // the versions it reports.
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      out.putNextEntry(new ZipEntry("com/cm55/gs/Version.class"));
      out.write(new byte[] { 1 });
    }
    File file = File.createTempFile("release", ".zip");
    file.deleteOnExit();
    // Stores that jar as gs/Alone.jar, the name passed to setTargetJarName below.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      out.putNextEntry(new ZipEntry("gs/Alone.jar"));
      out.write(jar.toByteArray());
    }

    UpdateChecker.CheckResult result = new UpdateChecker().setTargetJarName("Alone.jar").setVersionInfo(new UpdateChecker.VersionInfo() {
      public void init(byte[] bytes) {}
      // 1.100.0 is checked against the running 1.40.14. The second parts must compare as numbers
      // (100 > 40); compared as text, "1" < "4" would make it look older.
      public String getSystemVersion() { return "1.100.0"; }
      public int getDatabaseVersion() { return 542; }
      public int getProtocolVersion() { return 107; }
      public String getRequiredJavaVersion() { return "17"; }
    }).checkZip(null, file);

    // The result's toString is the failure message, so a wrong status shows its details.
    assertEquals(result.toString(), UpdateChecker.Status.OK, result.status);
  }
}
