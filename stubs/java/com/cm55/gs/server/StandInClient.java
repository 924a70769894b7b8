/*
 * Stand-in server (see StandInServer): what one terminal gets after getClient. Sessions and counters
 * work on the server's database with the project's classes; recounts and stocktake are those of
 * AloneMain's in-process AloneClient; the terminal's start is checked against its registration and the
 * licence's sites. An external terminal's installer and synchronization are StandInExternal's; only a
 * terminal whose start was accepted synchronizes.
 */
package com.cm55.gs.server;

import com.cm55.gs.License;
import com.cm55.gs.alone.AloneMain;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.TerminalSettings;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.intf.RMIExtInstaller;
import com.cm55.gs.intf.RMIIntInstaller;
import com.cm55.gs.intf.RMIServerNotification;
import com.cm55.gs.intf.RMIServerSynch;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.intf.RMITerminalSynch;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.intf.TermStartError;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;

import java.util.HashSet;
import java.util.Set;

public class StandInClient extends AloneMain.AloneClient {

  final StandInServer server;

  /** 端末のアドレス */
  final String address;

  /** setTerminalIdで受け付けた端末と、その拠点番号 */
  Long terminalId;
  int baseNumber;

  RMIServerNotification notification;

  /** 開いているセッション */
  final Set<StandInSession> sessions = new HashSet<>();

  StandInClient(StandInServer server) {
    super((Database) AppContext.database);
    this.server = server;
    this.address = server.socket.getInetAddress().getHostAddress();
  }

  public String getServerDBInfo() {
    return AppContext.database.getDescription();
  }

  /** 端末登録：getTerminalStateで問われた端末に、端末のキーを登録する */
  public RMIIntInstaller getIntInstaller() {
    return new RMIIntInstaller() {
      Long asked;

      public TerminalState getTerminalState(Long terminalId) {
        asked = terminalId;
        return state(terminalId);
      }

      public Long register(long clientKey) {
        if (asked == null) return null;
        Session session = AppContext.database.getSession();
        try {
          TerminalSettings.recordConnection(session, asked, clientKey);
          session.commit(null);
          return asked;
        } finally {
          session.close();
        }
      }

      public void close() {}
    };
  }

  public RMIExtInstaller getExtInstaller() {
    return StandInExternal.installer(getIntInstaller());
  }

  public RMISession getSession() {
    StandInSession session = new StandInSession(this);
    synchronized (sessions) {
      sessions.add(session);
    }
    return session;
  }

  /** TerminalServiceが渡すのは端末の受け入れ済み最新トランザクションID */
  public RMIServerSynch getServerSynch(Long lastTrxId) {
    return terminalId == null ? null : StandInExternal.serverSynch(this, lastTrxId);
  }

  public RMITerminalSynch getTerminalSynch() {
    return terminalId == null ? null : StandInExternal.terminalSynch(this);
  }

  public CounterPack getCounterPack(String name, int count) {
    return CounterRecord.allocatePack(name, count);
  }

  public License getLicense() {
    return StandInServer.license();
  }

  public Set<Long> aliveTerminalSet() {
    return new HashSet<>(StandInServer.online.keySet());
  }

  /**
   * 登録した端末でキーが一致し、他でオンラインでなく、ライセンスの拠点の端末数とIPパターンに
   * 収まれば受け付ける。
   */
  public TermStartError setTerminalId(Long terminalId, long identKey) {
    Session session = AppContext.database.getSession();
    try {
      Terminal terminal = session.getById(terminalId);
      TerminalSettings settings = terminal == null ? null : terminal.getSettings();
      if (settings == null || settings.tac_ident_key != identKey) return TermStartError.IDENT_MISMATCH;
      StandInClient other = StandInServer.online.get(terminalId);
      if (other != null && other != this) return TermStartError.ALREADY_ONLINE;
      int base = terminal.getBase().bas_number;
      License.BaseSlot slot = StandInServer.license().getBaseSlot(base);
      if (slot == null) return TermStartError.NO_SITE_LICENSE;
      int inBase = 0;
      for (StandInClient c : StandInServer.online.values()) {
        if (c == this || c.baseNumber != base) continue;
        inBase++;
        if (slot.getIpPattern() == License.IpPattern.SAME && !c.address.equals(address))
          return TermStartError.IP_PATTERN_MISMATCH;
      }
      if (slot.getMaxTerminals() > 0 && inBase >= slot.getMaxTerminals())
        return TermStartError.TERMINAL_LICENSE_SHORTAGE;
      TerminalSettings.updateAddress(session, terminalId, address);
      session.commit(null);
      this.terminalId = terminalId;
      this.baseNumber = base;
      StandInServer.online.put(terminalId, this);
      return null;
    } finally {
      session.close();
    }
  }

  public void setServerNotificationCallback(RMIServerNotification callback) {
    notification = callback;
  }

  public ServerAdmin getServerAdmin() {
    return new StandInAdmin(this);
  }

  /** 端末の終了、あるいは接続断：ロックを解き、オンラインから外す */
  public void close() {
    synchronized (sessions) {
      for (StandInSession s : sessions.toArray(new StandInSession[0])) s.close();
    }
    if (terminalId != null) StandInServer.online.remove(terminalId, this);
    StandInServer.clients.remove(this);
  }

  /** 端末の状態 */
  static TerminalState state(Long terminalId) {
    TerminalState state = new TerminalState();
    StandInClient c = StandInServer.online.get(terminalId);
    state.online = c != null;
    Session session = AppContext.database.getSession();
    try {
      TerminalSettings.TerminalSettingsStore store = session.getStore(TerminalSettings.class);
      TerminalSettings settings = store.findByTerminal(terminalId);
      if (settings != null) {
        state.lastLogin = settings.tac_last_con;
        state.address = settings.tac_address;
      }
    } finally {
      session.close();
    }
    return state;
  }
}
