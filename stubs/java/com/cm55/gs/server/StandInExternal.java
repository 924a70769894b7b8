/*
 * Stand-in server (see StandInServer): what an external terminal gets besides an internal one's.
 * Its installer finds the terminal by number and password, registers its key as for an internal
 * terminal and hands it a gzipped DatabaseBackup of the server's database. Once its start is
 * accepted (setTerminalId), it synchronizes: the server's transactions since its last one
 * (gs_transaction, less its own) go out through TrxSender2, and its own are applied by TrxAcceptor
 * and recorded in gs_transaction under the terminal, for the other terminals.
 */
package com.cm55.gs.server;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.trx.ReceiveRejects;
import com.cm55.gs.db.trx.TrxAcceptor;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.db.trx.TrxSender2;
import com.cm55.gs.intf.RMIExtInstaller;
import com.cm55.gs.intf.RMIIntInstaller;
import com.cm55.gs.intf.RMIServerSynch;
import com.cm55.gs.intf.RMITerminalSynch;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.term.ClientSession;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lipermimod.util.PullStream;
import lipermimod.util.PushStream;

class StandInExternal {

  /** 外部端末インストーラ。端末登録は内部端末のものを使う */
  static RMIExtInstaller installer(RMIIntInstaller registrar) {
    return new RMIExtInstaller() {
      Long registered;
      File gz;

      /** 端末番号とパスワード（TerminalInstallDialogが渡す）の一致する端末の状態、無ければnull */
      public TerminalState getTerminalState(int number, String password) {
        Session session = AppContext.database.getSession();
        try {
          Terminal terminal = ((Terminal.TerminalStore) session.getStore(Terminal.class)).findByNumber(number);
          if (terminal == null || !Objects.equals(terminal.trm_password, password)) return null;
          return registrar.getTerminalState(terminal.f_id);
        } finally {
          session.close();
        }
      }

      public Long register(long clientKey) {
        return registered = registrar.register(clientKey);
      }

      /** サーバのデータベースをbackupフォルダにバックアップし、gzipする */
      public void prepareBackup(PushStream out) throws Exception {
        if (registered == null) throw new IllegalStateException("端末が登録されていません");
        File dir = new File(AppContext.dataDir, "backup");
        dir.mkdirs();
        // Firebirdサーバのユーザが書き込む
        dir.setWritable(true, false);
        File fbk = new File(dir, "terminal-" + registered + ".fbk");
        try {
          new DatabaseBackup().backup(AppContext.database, fbk);
          gz = new File(dir, fbk.getName() + ".gz");
          try (InputStream in = new FileInputStream(fbk); OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            in.transferTo(o);
          }
        } finally {
          fbk.delete();
        }
      }

      public void downloadBackup(PushStream out) throws Exception {
        try (InputStream in = new FileInputStream(gz)) {
          StandInAdmin.push(in, gz.length(), out);
        }
      }

      public void finished() {
        if (gz != null) gz.delete();
      }
    };
  }

  /** lastIdより後のサーバ側トランザクション（この端末のものを除く）、無ければnull */
  static RMIServerSynch serverSynch(StandInClient client, Long lastId) {
    Session session = AppContext.database.getSession();
    try {
      int count = ((TrxRecord.TrxRecordStore) session.getStore(TrxRecord.class)).countSince(lastId);
      if (count == 0) return null;
      TrxSender2 sender = new TrxSender2(session, lastId, client.terminalId);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
        sender.sendTo(null, out);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      TrxData data = sender.getTrxData();
      return new RMIServerSynch() {
        public void getServerData(PushStream pushStream) throws IOException {
          StandInAdmin.push(new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), pushStream);
        }

        public int transactionCount() {
          return count;
        }

        public TrxData getTrxData() {
          return data;
        }

        public void close() {}
      };
    } finally {
      session.close();
    }
  }

  /** 端末側トランザクションを適用し、端末を発生元として記録する */
  static RMITerminalSynch terminalSynch(StandInClient client) {
    return new RMITerminalSynch() {
      public ReceiveRejects setTerminalData(PullStream pullStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] b; (b = pullStream.input(65536)) != null;) bytes.write(b);
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return TrxAcceptor.accept(null, AppContext.database, in, new ClientSession(new StandInSession(client)) {
          public SessionErr synchronize(ProgressInfo progress, DbSession session, TrxData trxData) {
            TrxRecord record = ((TrxRecord.TrxRecordStore) session.getStore(TrxRecord.class)).newRecord();
            record.trx_source_id = client.terminalId;
            record.setData(trxData);
            record.write(null);
            return null;
          }
        });
      }

      public void close() {}
    };
  }
}
