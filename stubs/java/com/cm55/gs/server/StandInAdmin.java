/*
 * Stand-in server (see StandInServer): the administrator's functions of the server tab, and the
 * nightly processing at the hour its settings name. Licence requests go through the project's
 * LicenseManager (to the licence site its settings name); a backup is made by DatabaseBackup and
 * zipped in the folder backup; a program update is received into the folder update and stops
 * there, as this stand-in can't replace or restart itself.
 */
package com.cm55.gs.server;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.bl.daily.DailyWorker;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.db.backup.ZipArchiver;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.server.NightlyProcConfig;
import com.cm55.gs.intf.ImmediateBackupper;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.intf.ServerConfiguration;
import com.cm55.gs.intf.ServerFile;
import com.cm55.gs.intf.ServerUpdater;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.lic.LicenseManager;
import com.cm55.gs.log.ClientLogEntry;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.util.EDate;
import com.cm55.util.JavaClassTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lipermimod.util.PullStream;
import lipermimod.util.PushStream;

public class StandInAdmin implements ServerAdmin {

  private final StandInClient client;

  StandInAdmin(StandInClient client) {
    this.client = client;
  }

  private static LicenseManager licenseManager() {
    return InjectorHolder.get(LicenseManager.class);
  }

  public Map<Long, TerminalState> getTerminalStateMap() {
    Map<Long, TerminalState> map = new HashMap<>();
    for (Long id : StandInServer.online.keySet()) map.put(id, StandInClient.state(id));
    return map;
  }

  /** 他の端末にスタックトレースを記録させて終了させる */
  public boolean logExitTerminal(Long terminalId) {
    StandInClient c = StandInServer.online.get(terminalId);
    if (c == null || c == client || c.notification == null) return false;
    new Thread(() -> c.notification.stackTraceExit()).start();
    return true;
  }

  /** 他の端末の接続を切る */
  public boolean killTerminal(Long terminalId) {
    StandInClient c = StandInServer.online.get(terminalId);
    if (c == null || c == client) return false;
    try {
      c.server.socket.close();
    } catch (IOException ex) {
      return false;
    }
    c.close();
    return true;
  }

  public boolean deleteTerminal(Long terminalId) {
    throw new UnsupportedOperationException();
  }

  public LogSetting getLogSetting(Long terminalId) {
    throw new UnsupportedOperationException();
  }

  public void setLogSetting(Long terminalId, LogSetting logSetting) {
    throw new UnsupportedOperationException();
  }

  public ImmediateBackupper getImmediateBackupper() {
    return new ImmediateBackupper() {
      File zip;

      public void backup(String note) {
        File dir = new File(AppContext.dataDir, "backup");
        dir.mkdirs();
        // Firebirdサーバのユーザが書き込む
        dir.setWritable(true, false);
        File fbk = new File(dir, note + ".fbk");
        try {
          new DatabaseBackup().backup(AppContext.database, fbk);
          zip = new File(dir, note + ".zip");
          ZipArchiver archiver = new ZipArchiver(dir, zip);
          archiver.addOneFile(fbk, fbk.getName());
          archiver.close();
        } catch (Exception ex) {
          throw new RuntimeException("バックアップできません：" + ex.getMessage(), ex);
        } finally {
          fbk.delete();
        }
      }

      public void download(PushStream out) {
        try (InputStream in = new FileInputStream(zip)) {
          push(in, zip.length(), out);
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }

      public void close() {}
    };
  }

  /** lengthバイトを送り、進捗を知らせて閉じる */
  static void push(InputStream in, long length, PushStream out) throws IOException {
    byte[] buf = new byte[65536];
    long sent = 0;
    for (int n; (n = in.read(buf)) > 0;) {
      out.output(Arrays.copyOf(buf, n));
      sent += n;
      out.percent((int) (sent * 100 / length));
    }
    out.close();
  }

  public ServerFile[] getServerFiles(String dirName) {
    File dir = new File(dirName);
    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) return null;
    return Arrays.stream(dir.listFiles()).map(ServerFile::new).toArray(ServerFile[]::new);
  }

  public ServerFile getServerFile(String fileId) {
    File file = new File(fileId);
    return file.exists() ? new ServerFile(file) : null;
  }

  public void clientLog(ClientLogEntry entry) {
    System.out.println("terminal " + client.terminalId + ": " + entry.time + " " + entry.message);
  }

  public JavaClassTree serverClassTree() {
    return JavaClassTree.getInstance(StandInServer.class);
  }

  public JavaClassTree terminalClassTree() {
    throw new UnsupportedOperationException();
  }

  /** 更新ZIPを受け取り、updateフォルダに置く */
  public ServerUpdater getUpdater() {
    return new ServerUpdater() {
      public String readUpdate(PullStream pullStream) {
        File dir = new File(AppContext.dataDir, "update");
        dir.mkdirs();
        File file = new File(dir, "server-update.zip");
        try (OutputStream out = new FileOutputStream(file)) {
          for (byte[] b; (b = pullStream.input(65536)) != null;) out.write(b);
        } catch (IOException ex) {
          return "更新ファイルを受け取れません：" + ex.getMessage();
        }
        System.out.println(UPDATE_PREPARED_MARK + " " + file);
        return null;
      }

      public void close() {}
    };
  }

  public ServerConfiguration getServerConfiguration() {
    return AppContext.serverConfig;
  }

  public void injectProductId(String productId, String injectKey) {
    licenseManager().injectProductId(productId, injectKey);
  }

  public void updateDynLicense() {
    licenseManager().updateDynLicense();
  }

  public void setDynLicense(String[] lines) {
    licenseManager().applyLines(lines);
  }

  /** 夜間処理：設定の時刻になったら、その日一度だけ日末処理を行う */
  static void startNightly() {
    Thread thread = new Thread(() -> {
      LocalDate done = null;
      for (;;) {
        Session session = AppContext.database.getSession();
        NightlyProcConfig config;
        EDate countingDate;
        try {
          config = DbUtil.getInstance(session, NightlyProcConfig.class, true);
          countingDate = DbUtil.getInstance(session, CountingDay.class, true).currentCountingDate();
        } finally {
          session.close();
        }
        if (!LocalDate.now().equals(done) && LocalTime.now().getHour() == config.processingHour) {
          done = LocalDate.now();
          System.out.println("nightly processing " + countingDate);
          new DailyWorker(null, AppContext.database, config.targetToday ? countingDate : countingDate.plusDays(-1)) {
            @Override
            protected SessionBuilder createSessionBuilder() {
              return null;
            }
          };
        }
        try {
          Thread.sleep(60000);
        } catch (InterruptedException ex) {
          return;
        }
      }
    }, "nightly");
    thread.setDaemon(true);
    thread.start();
  }
}
