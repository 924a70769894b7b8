/*
 * Runs the generated handheld program: a stocktake record typed in on the terminal must come out
 * in the layout that the PC side's StockTakeImport reads (status, date, time, JAN, quantity,
 * location).
 */
package com.cm55.gs.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cm55.third.phl.a.CommandProgram;
import com.cm55.third.phl.screen.DataTransfer;
import com.cm55.third.phl.screen.DataTransfer.TransferFile;
import com.cm55.third.phl.screen.KeyboardState;
import com.cm55.third.phl.screen.ScanState;
import com.cm55.third.phl.screen.ScreenBuffer;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PhlGeneratorsTest {

  @Test public void stocktakeRecordHasStockTakeImportLayout() throws Exception {
    CommandProgram program = PhlGenerators.create(PhlProfile.PHL1600_12);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    program.writeTo(out);
    PhlProgram code = new PhlProgram(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("POT", code.getTitle().text);

    SynchronousQueue<TransferFile> uploads = new SynchronousQueue<TransferFile>();
    DataTransfer terminal = new DataTransfer(code, new KeyboardState(), new ScreenBuffer(20, 16), new ScanState()) {
      @Override protected void onUploadRequest(TransferFile file) {
        try { uploads.put(file); } catch (InterruptedException ex) {}
      }
    };
    terminal.start();
    try {
      // 1:棚卸, JAN, 数量, ロケ (depot 3, location 1), then Q2 at the next JAN prompt hands the files out
      for (char c: "1\r4901234567894\r12\r3001\r".toCharArray()) terminal.sendKey(c);
      terminal.sendKey(PhlKey.Q2.code());
      TransferFile file = uploads.poll(10, TimeUnit.SECONDS);
      assertEquals("stock.dat", file.name(0));
      String record = new String(file.bytes(0), "Windows-31J");
      assertEquals(40, record.length());
      assertEquals(" ", record.substring(0, 1));
      assertTrue(record.substring(1, 11).matches("\\d{4}/\\d\\d/\\d\\d"));
      assertTrue(record.substring(11, 19).matches("\\d\\d:\\d\\d:\\d\\d"));
      assertEquals("4901234567894", record.substring(19, 32));
      assertEquals("12", record.substring(32, 36).trim());
      assertEquals("3001", record.substring(36, 40).trim());
    } finally {
      terminal.terminate();
    }
  }
}
