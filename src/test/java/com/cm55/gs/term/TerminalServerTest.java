/*
 * A terminal's sessions through the remote-call stand-in to the server stand-in, on a fresh
 * Firebird database in a new data folder (the server from scripts/firebird.sh): the terminal
 * connects as TerminalLauncher does, a second terminal is refused by the invalid licence, and a
 * record locked by one session is refused to another until the first lets it go.
 */
package com.cm55.gs.term;

import static org.junit.Assert.*;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.intf.RMIServer;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.server.StandInServer;
import com.cm55.gs.term.startup.TerminalSessionHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;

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
  }
}
