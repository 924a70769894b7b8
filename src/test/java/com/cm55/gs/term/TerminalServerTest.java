/*
 * A terminal's sessions through the remote-call stand-in to the server stand-in, on a fresh
 * Firebird database in a new data folder (the server from scripts/firebird.sh): the terminal
 * connects as TerminalLauncher does, a second terminal is refused by the invalid licence, and a
 * record locked by one session is refused to another until the first lets it go. Once the
 * terminal is registered, the terminal selection list shows its key and last connection. The list
 * needs a display (Xvfb).
 */
package com.cm55.gs.term;

import static org.junit.Assert.*;

import com.cm55.grid.Colors;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.intf.RMIIntInstaller;
import com.cm55.gs.intf.RMIServer;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.server.StandInServer;
import com.cm55.gs.swt.server.TerminalSelectPanel;
import com.cm55.gs.term.startup.TerminalSessionHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TerminalServerTest {

  @Test
  public void sessionsLockThroughTheServer() throws Exception {
    // Firebirdサーバ（ユーザfirebird）が書けるデータフォルダ
    File dir = Files.createTempDirectory("server-stand-in").toFile();
    dir.setWritable(true, false);
    dir.setExecutable(true, false);
    AppContext.appDir = dir;
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    System.setProperty("rmiPort", "" + port);
    StandInServer.main(new String[0]);

    RMIServer server = ServerConnector.connect2("localhost", port, 0);
    assertEquals(107, server.getProtocolVersion());
    AppContext.rmiClient = server.getClient(null);
    assertNotNull(AppContext.rmiClient);
    assertNull(server.getClient(null));

    SessionBuilder terminal = new SessionBuilder() {
      @Override
      protected void onSessionCreated(DbSession session) {
        session.setListener(TerminalSessionHandler.createSessionSource());
      }
    };
    Long id = Terminal.getCurrentId();
    Session first = AppContext.database.openSession(terminal);
    Session second = AppContext.database.openSession(terminal);
    first.getById(id);
    second.getById(id);
    assertNull(first.lockRecords(Set.of(id)));
    assertEquals("他の端末で使用中です", second.lockRecords(Set.of(id)).toString());
    first.close();
    assertNull(second.lockRecords(Set.of(id)));
    second.close();

    // 端末選択の一覧：登録した端末の登録と最終接続日時
    RMIIntInstaller installer = AppContext.rmiClient.getIntInstaller();
    installer.getTerminalState(id);
    assertEquals(id, installer.register(12345L));
    Display display = Display.getDefault();
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(terminal);
    try {
      TerminalSelectPanel.TerminalSelectWindow window = new TerminalSelectPanel.TerminalSelectWindow(shell);
      Object[] rows = new Object[1];
      display.asyncExec(() -> {
        rows[0] = terminalRows(window.getPanel().listPanel);
        window.cancel(null);
      });
      assertNull(window.execute(session));
      Terminal.TerminalSummary row = ((Terminal.TerminalSummary[]) rows[0])[0];
      assertEquals(id, row.terminalId);
      assertEquals(12345L, row.identKey);
      assertNotNull(row.lastCon);
    } finally {
      shell.dispose();
      session.close();
    }
  }

  private static Object terminalRows(Object list) {
    try {
      Field field = list.getClass().getDeclaredField("terminalRows");
      field.setAccessible(true);
      return field.get(list);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }
}
