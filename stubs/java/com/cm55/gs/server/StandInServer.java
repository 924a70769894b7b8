/*
 * Stand-in for the server program that terminals connect to, which is not in this project. It
 * works on the Firebird database in the folder it is started in (gsdb.fdb, made there if missing)
 * with the project's own classes, as AloneMain's in-process client does, and serves terminals
 * through the lipermimod stand-in: it publishes an RMIServer as "GS_SERVER" on the port named by
 * the system property rmiPort (default 4455), one per connection. The licence is the one the
 * project's LicenseManager loads from the database (an invalid one if none was set), and the
 * terminal counts and address patterns of its sites are held to it.
 */
package com.cm55.gs.server;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.License;
import com.cm55.gs.ServerConfig;
import com.cm55.gs.Version;
import com.cm55.gs.bl.mail.MailerThread;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.checker.DatabaseChecker;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.intf.RMIClient;
import com.cm55.gs.intf.RMIServer;
import com.cm55.gs.intf.ServerConfiguration;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.lic.LicenseManager;
import com.cm55.gs.log.LogConfigurator;
import com.cm55.gs.orm.Session;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lipermimod.Server;

public class StandInServer implements RMIServer {

  /** 端末IDごとのオンライン端末 */
  static final Map<Long, StandInClient> online = new ConcurrentHashMap<>();

  /** 接続中のクライアント */
  static final Set<StandInClient> clients = ConcurrentHashMap.newKeySet();

  /** この接続のソケット */
  final Socket socket;

  StandInServer(Socket socket) {
    this.socket = socket;
  }

  public static void main(String[] args) throws Exception {
    LogConfigurator.config(LogConfigurator.defaultConfig());
    AppContext.mode = AppContext.AppMode.SERVER;
    AppContext.dataDir = AppContext.appDir;
    RootIds.initialize();

    String user = System.getProperty(ServerConfig.DB_USER_NAME_KEY, ServerConfig.SYSDBA_NAME);
    String password = System.getProperty(ServerConfig.DB_PASSWORD_KEY, ServerConfig.MASTER_KEY_NAME);
    File dbFile = ServerConfig.getDatabaseFile();
    if (!dbFile.exists()) new DatabaseChecker(dbFile.toString(), user, password).createDatabase(null);
    AppContext.database = DbConnector.createDatabase("localhost", dbFile.toString(), user, password);

    // AloneMainと同じ初期データ
    Session s = AppContext.database.getSession();
    try {
      PriceClass.ensureAList(s);
      CustomerRank.findBySystem(s, CustomerRank.RankSystem.NORMAL);
      PaymentMethod.initialize(s);
      Goods.initSystemGoods(s);
      s.commit(null);
    } finally {
      s.close();
    }
    Terminal.ensureTerminal(Depot.ensureDepot());
    Staff.ensureStaff();
    RecoveryMethod.setUp(AppContext.database);

    InjectorHolder.get(LicenseManager.class).loadLicenseFile(null);
    AppContext.serverConfig = new ServerConfiguration();
    AppContext.serverConfig.headless = GraphicsEnvironment.isHeadless();
    AppContext.serverConfig.javaVersion = System.getProperty("java.version");
    int port = Integer.getInteger(ServerConfig.RMI_PORT_KEY, ServerConfig.DEFAULT_RMI_PORT);
    new Server().bind(port, RMIServer.SERVER_NAME, StandInServer::new, o -> ((StandInServer) o).lost());
    new MailerThread(AppContext.database);
    StandInMail.start();
    StandInAdmin.startNightly();
    System.out.println("server stand-in: port " + port + ", database " + dbFile);
  }

  static License license() {
    return InjectorHolder.get(LicenseKeeper.class).getLicense();
  }

  /** 接続が切れた：この接続のクライアントを閉じる */
  void lost() {
    for (StandInClient c : clients) if (c.server == this) c.close();
  }

  public void shutdown() {
    for (StandInClient c : clients) if (c.notification != null) c.notification.serverShutdown();
    System.exit(0);
  }

  public int getDataVersion() {
    return Version.DATABASE_VERSION;
  }

  public int getProtocolVersion() {
    return Version.PROTOCOL_VERSION;
  }

  public int getIdentKey() {
    Session session = AppContext.database.getSession();
    try {
      IdentityKeys.Store store = session.getStore(IdentityKeys.class);
      return store.findIdentity().idt_ident_key;
    } finally {
      session.close();
    }
  }

  /** ライセンスの端末数（全拠点の計、0は無制限）まで接続させる */
  public RMIClient getClient(String name) {
    License license = license();
    int max = 0;
    for (int i = 0; i < license.getBaseSlotCount(); i++) {
      int n = license.getBaseSlot(i).getMaxTerminals();
      if (n == 0) {
        max = 0;
        break;
      }
      max += n;
    }
    if (max > 0 && clients.size() >= max) return null;
    StandInClient client = new StandInClient(this);
    clients.add(client);
    return client;
  }
}
