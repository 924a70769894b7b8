/*
 * Checks the bytes the customer display device sends to its serial port, with the port redirected
 * to a temp file through a system property named after the configured port; a displayed line's
 * bytes appear right after output, and one closing byte follows on close.
 */
package com.cm55.gs.dev.cd.vfd;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** カスタマディスプレイの表示がシリアルポートへ送られるバイト列 */
public class Vfd2002EDeviceTest {

  @Test
  public void displayLine() throws Exception {
    File port = File.createTempFile("vfd", ".out");
    port.deleteOnExit();
    System.setProperty("javax.comm.VFDTEST", port.getPath());
    VFD2002EConfig config = new VFD2002EConfig();
    config.port = "VFDTEST";
    assertNull(config.findProblem());

    Vfd2002EDevice device = new Vfd2002EDevice(config);
    String line = "ｵｼﾊﾗｲ          \\1,234";
    device.output(line);
    byte[] text = line.getBytes("Windows-31J");
    // The expected bytes are the 10 leading command bytes, then the Windows-31J text, then one
    // final byte.
    byte[] expected = new byte[11 + text.length];
    System.arraycopy(new byte[] { 0x0b, 0x1f, 0x43, 0x00, 0x1b, 0x52, 0x08, 0x1b, 0x74, 0x01 }, 0, expected, 0, 10);
    System.arraycopy(text, 0, expected, 10, text.length);
    expected[expected.length - 1] = 0x0c;

    // Before close, only the first 10 + text.length bytes are expected.
    byte[] got = waitFor(port, text.length + 10);
    assertArrayEquals(Arrays.copyOf(expected, text.length + 10), got);
    // 閉じると最後に表示をクリアする
    device.close();
    assertArrayEquals(expected, waitFor(port, expected.length));
  }

  private static byte[] waitFor(File file, int length) throws Exception {
    // This polls up to 100 times at 50 ms (5 s) for the file to reach length, then returns
    // whatever it holds, so a short file fails the assert instead of hanging.
    for (int i = 0; i < 100 && file.length() < length; i++) Thread.sleep(50);
    return Files.readAllBytes(file.toPath());
  }
}
