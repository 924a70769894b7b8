/*
 * Background thread that keeps the terminal's local database in step with the server and sends the
 * terminal's own transactions up. create makes the single instance, which starts at once and calls
 * receive every POLL_INTERVAL_SECONDS. receive passes the local primary trx id to the server,
 * buffers the server's data in memory, then gunzips and deserializes it into TrxAcceptor.
 * sendTerminalData serializes local TrxData into a gzipped byte array that the server pulls in
 * chunks. Both methods are synchronized on the instance, so polling and sending never overlap, and
 * each status change is broadcast to listeners as a StatusEvent.
 */
package com.cm55.gs.term.install;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.trx.ReceiveRejects;
import com.cm55.gs.db.trx.TrxAcceptor;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxSender;
import com.cm55.gs.intf.RMIServerSynch;
import com.cm55.gs.intf.RMITerminalSynch;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.EventBus;
import com.cm55.util.EventDispatcher;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lipermimod.util.PullStream;
import lipermimod.util.PullStreamServer;
import lipermimod.util.PushStream;

/**
 * 端末とサーバ間のデータ同期を定期的に行うスレッド。
 */
public class TerminalService extends Thread {

  /**
   * These are the phases reported in SynchStatus; desc is their display text.
   */
  public static enum StatusKind {
    NONE("シンクロデータ無し"), DOWNLOADING("ダウンロード中"), EXPANDING("データ展開中"), ERROR("エラー発生");
    public final String desc;

    StatusKind(String desc) {
      this.desc = desc;
    }
  }

  private static final Logger log = LoggerFactory.getLogger(TerminalService.class);

  private static TerminalService instance;

  private static final int POLL_INTERVAL_SECONDS = 15;

  public static void create(Long terminalId, long identKey) {
    assert instance == null;
    // getInstance returns null until create has run, so callers such as RemoteTerminalSession need
    // create to be called first.
    instance = new TerminalService(terminalId, identKey);
  }

  public static TerminalService getInstance() {
    return instance;
  }

  private Long terminalId;

  private long identKey;

  /**
   * volatile because the polling thread writes it while other threads read it through getStatus.
   */
  private volatile SynchStatus status = new SynchStatus(StatusKind.NONE);

  private EventDispatcher listeners = new EventBus();

  public TerminalService(Long terminalId, long identKey) {
    log.info("ServerSynchronizerImpl start");
    this.terminalId = terminalId;
    this.identKey = identKey;
    // The thread starts inside the constructor, so the first poll begins one interval after
    // construction.
    start();
  }

  /**
   * 一定間隔ごとにサーバとの同期を行う。
   */
  @Override
  public void run() {
    for (;;) {
      try {
        // An interrupt only cuts the current wait short. The loop never ends, and any failure in
        // receive is printed and retried on the next cycle.
        Thread.sleep(POLL_INTERVAL_SECONDS * 1000);
      } catch (InterruptedException ex) {
      }
      try {
        receive(null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // STATUS

  public class SynchStatus {
    public final StatusKind kind;

    // 進捗パーセンテージ、0〜100、進捗不明の場合は0
    public final int percent;

    private SynchStatus(StatusKind statusKind) {
      this(statusKind, 0);
    }

    private SynchStatus(StatusKind statusKind, int percent) {
      kind = statusKind;
      this.percent = percent;
    }

    @Override
    public String toString() {
      // Zero prints only the description, e.g. DOWNLOADING at 0 shows ダウンロード中 and at 40 shows
      // ダウンロード中：40%.
      if (percent == 0) return kind.desc;
      return kind.desc + "：" + percent + "%";
    }

    /**
     * Equality on kind and percent is what lets setStatus drop repeated statuses.
     */
    public boolean equals(Object o) {
      if (!(o instanceof SynchStatus)) return false;
      SynchStatus that = (SynchStatus)o;
      if (this.kind == that.kind && this.percent == that.percent) return true;
      return false;
    }
  }

  public class StatusEvent {
    public final SynchStatus status;

    private StatusEvent(SynchStatus synchStatus) {
      status = synchStatus;
    }
  }

  private void setStatus(SynchStatus status) {
    // An unchanged kind and percent dispatches nothing, so repeated progress callbacks with the
    // same value do not flood listeners.
    if (this.status.equals(status)) return;
    this.status = status;
    listeners.dispatch(new StatusEvent(this.status));
    if (log.isTraceEnabled()) log.trace("changeStatus " + this.status);
  }

  public SynchStatus getStatus() {
    return status;
  }

  public void addWeakListener(Class eventType, Object targetObject, String targetMethod) {
    if (log.isTraceEnabled()) log.trace("addWeakListner " + eventType + ", " + targetObject + ", " + targetMethod);
    listeners.addWeakListener(eventType, targetObject, targetMethod);
  }

  public void addListener(Class eventType, Object targetObject, String targetMethod) {
    if (log.isTraceEnabled()) log.trace("addWeakListner " + eventType + ", " + targetObject + ", " + targetMethod);
    listeners.addListener(eventType, targetObject, targetMethod);
  }

  public synchronized ReceiveRejects receive(ProgressInfo progRoot) throws IOException {
    if (progRoot == null) progRoot = new ProgressInfo();

    Session session = AppContext.database.openSession();
    RMIServerSynch serverSynch = null;
    try {
      // A null synch from the RMI client means there is nothing to receive, so null is returned
      // and the status is left untouched.
      Long serverLastId = IdentityKeys.getPrimaryTrxId(session);
      serverSynch = AppContext.rmiClient.getServerSynch(serverLastId);
      if (serverSynch == null) return null;

      if (log.isTraceEnabled()) {
        log.trace("RMIServerSynch serverLastId:" + serverLastId + ", transactionCount:" + serverSynch.transactionCount());

        TrxData trxData = serverSynch.getTrxData();
        log.trace("trxData:" + trxData.describeCounts());
      }

      // Progress is split into two equal steps: download, then expansion.
      ProgressInfo progArray = progRoot.addChild(null, 2);

      // The whole download is held in memory before expansion starts.
      InputStream input = downloadData(progArray.addChild("ダウンロード中", 1), serverSynch);
      ReceiveRejects rejects = expandData(progArray.addChild("データ展開中", 1), input);
      try {
        input.close();
      } catch (IOException e1) {}
      if (log.isTraceEnabled()) log.trace("rejects " + rejects);

      // A null result counts as success; any non-null rejects object, even an empty one, sets
      // ERROR.
      if (rejects == null) {
        setStatus(new SynchStatus(StatusKind.NONE));
      } else {
        setStatus(new SynchStatus(StatusKind.ERROR));
      }
      return rejects;

    } finally {
      // The synch handle, the session and the progress are released whether receive returns or
      // throws.
      if (serverSynch != null) serverSynch.close();
      session.close();
      progRoot.done();
    }
  }

  private InputStream downloadData(ProgressInfo progRoot, RMIServerSynch serverSynch) {
    setStatus(new SynchStatus(StatusKind.DOWNLOADING));
    if (progRoot == null) progRoot = new ProgressInfo();
    // Percent callbacks from the server drive both the status and this external progress child.
    ProgressInfo.ExternalProgress percentInfo = progRoot.addExternalChild();

    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    PushStream pushStream = new PushStream() {
      @Override
      public void output(byte[] data) throws IOException {
        bout.write(data);
      }

      @Override
      public void percent(int value) {
        setStatus(new SynchStatus(StatusKind.DOWNLOADING, value));
        percentInfo.set("", value);
      }

      @Override
      public void close() throws IOException {
        bout.close();
      }
    };
    try {
      serverSynch.getServerData(pushStream);
    } catch (IOException ex) {
      // A transfer IOException is rethrown unchecked, and the finally block in receive still
      // closes the resources.
      throw new UncheckedIOException(ex);
    }
    byte[] bytes = bout.toByteArray();
    if (log.isTraceEnabled()) log.trace("getServerData " + bytes.length);
    progRoot.done();
    return new ByteArrayInputStream(bytes);
  }

  private ReceiveRejects expandData(ProgressInfo progRoot, InputStream input) throws IOException {
    setStatus(new SynchStatus(StatusKind.EXPANDING));
    if (progRoot == null) progRoot = new ProgressInfo();
    final ProgressInfo.ExternalProgress percentInfo = progRoot.addExternalChild();

    ObjectInputStream oin = null;
    try {
      // The data is a gzip stream of Java serialized objects, matching the format written in
      // sendTerminalData.
      oin = new ObjectInputStream(new GZIPInputStream(input));
      ProgressInfo progressInfo = new ProgressInfo();
      // TrxAcceptor reports through its own ProgressInfo, and this listener relays each
      // MessageEvent percent into the status and the caller's progress.
      progressInfo.addListener(ProgressInfo.MessageEvent.class, new Object() {
        @EventHandler
        public void processEvent(ProgressInfo.MessageEvent e) {
          setStatus(new SynchStatus(StatusKind.EXPANDING, e.percent));
          percentInfo.set("", e.percent);
        }
      });
      return TrxAcceptor.accept(progressInfo, AppContext.database, oin);
    } finally {
      if (oin != null) try {
        oin.close();
      } catch (IOException ex) {}
      progRoot.done();
    }
  }

  /**
   * トランザクションデータをサーバ側に送信する。
   *
   * @param progRoot
   * @param localSession
   * @param returnTrxData
   */
  public synchronized SessionErr sendTerminalData(ProgressInfo progRoot, Session localSession, TrxData returnTrxData) {
    if (progRoot == null) progRoot = new ProgressInfo();
    if (log.isTraceEnabled()) log.trace("synchTerminalData totalRecs:" + returnTrxData.size() + "\n" + returnTrxData.describeCounts());

    RMITerminalSynch synch = null;
    try {
      ProgressInfo progArray = progRoot.addChild(null, 2);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // oout must be closed before toByteArray so that the gzip trailer is written; otherwise the
      // bytes would be incomplete.
      ObjectOutputStream oout = new ObjectOutputStream(new GZIPOutputStream(bout));

      // 端末側のデータをシリアライズし、送信できるように準備する。
      TrxSender upSender = new TrxSender(localSession);
      upSender.writeTransaction(progArray.addChild("データ作成", 1), oout, returnTrxData);
      oout.close();
      byte[] bytes = bout.toByteArray();
      if (log.isTraceEnabled()) log.trace("bytes " + bytes.length);
      ProgressInfo.ExternalProgress counter = progArray.addChild("データ送信", 1).addExternalChild();
      final int total = bytes.length;
      PullStream pullStream = new PullStreamServer(new ByteArrayInputStream(bytes)) {
        int current = 0;

        @Override
        public byte[] input(int size) throws IOException {
          byte[] got = super.input(size);
          if (got != null) {
            current += got.length;
            // The percent is computed in long so the product cannot overflow int; e.g. 30,000,000
            // bytes times 100 exceeds Integer.MAX_VALUE. With total 2,000 and current 500, the
            // counter shows 25.
            counter.set("データ送信", (int)((long)current * 100 / total));
          }
          return got;
        }
      };

      // サーバ側で受け取らせるため
      synch = AppContext.rmiClient.getTerminalSynch();
      ReceiveRejects rejects = synch.setTerminalData(pullStream);

      if (log.isTraceEnabled()) log.trace("rejects " + rejects);
      // エラーの場合は、エラーを返す
      if (rejects != null && rejects.count() > 0) {
        for (int i = 0; i < rejects.count(); i++) {
          ReceiveRejects.Reject reject = rejects.getReject(i);
          System.err.println(reject.toString() + "\n" + reject.stackTrace);
        }
        return new SessionErr("サーバ送信に失敗しました");
      }

    } catch (Exception ex) {
      // Any exception during serialization or transfer becomes a generic SessionErr rather than
      // propagating.
      ex.printStackTrace();
      return new SessionErr("エラーが発生しました。");
    } finally {
      if (synch != null) synch.close();
      progRoot.done();
    }

    return null;
  }



  private void unimplemented() {
    throw new InternalError("NOTYET");
  }

}
