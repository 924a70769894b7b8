/*
 * Decides whether a release ZIP may be installed over the running system and returns an OK,
 * WARNING or ERROR CheckResult. checkZip opens the file and walks its entries through
 * ZipEntryIterator and JarEntryIterator. Inside the target jar it picks out the compiled Version
 * class, whose constants VersionInfo reads; the default reader defines that class in a separate
 * loader and reads its public static fields. Those values are then compared with fixed running
 * versions. setTargetJarName must be called first, because no entry name equals null.
 */
package com.cm55.gs.upd;

import com.cm55.gs.Version;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 更新可能ZIPファイルをチェックする。
 */
public class UpdateChecker {

  /**
   * 結果種別
   */
  public static enum Status {
    /**
     * ERROR results carry no Java version. OK and WARNING results carry the one read from the ZIP.
     */
    OK,
    WARNING,
    ERROR;
  }

  private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);

  /** バージョン情報を読み取るクラス */
  private VersionInfo versionInfo = new VersionInfoReader();

  /** Alone.jarとServer.jar */
  private String targetJarName;

  /**
   * Replaces the VersionInfoReader that checkEntries uses, and returns this so the setters can be
   * chained.
   */
  public UpdateChecker setVersionInfo(VersionInfo v) {
    this.versionInfo = v;
    return this;
  }

  /**
   * Plain file name of the jar to inspect. It is matched exactly, including case, against the
   * second path segment of each entry.
   */
  public UpdateChecker setTargetJarName(String name) {
    this.targetJarName = name;
    return this;
  }

  /**
   * ZIPファイルをチェックする
   * @param file 対象ZIPファイル
   * @return CheckResult
   */
  public CheckResult checkZip(ProgressInfo progRoot, File file) {
    if (LOG.isTraceEnabled()) LOG.trace("checkZip:" + file);
    try {
      // Any exception, from opening the file to reading the version, becomes an ERROR result that
      // holds its message. Nothing of type Exception reaches the caller.
      return checkZipFile(progRoot, file);
    } catch (Exception ex) {
      return error("チェック中にエラーが発生しました：" + ex.getMessage());
    }
  }

  protected CheckResult checkZipFile(ProgressInfo progRoot, File file) throws Exception {
    InputStream in = new FileInputStream(file);
    try {
      return checkEntries(progRoot, new ZipEntrySource(in));
    } finally {
      // The stream is closed even when the scan returns early with an error result.
      in.close();
    }
  }

  protected CheckResult checkEntries(ProgressInfo progRoot, ZipEntryIterator zipIt) throws Exception {

    // A null progress is replaced by a new one, so activity and done can be called without checks.
    if (progRoot == null) progRoot = new ProgressInfo();

    // JAR内のバージョンクラスのバイト列
    byte[] versionClassBytes = null;

    // バージョンクラスのパス名を取得する。
    String versionClassPath = Version.class.getName().replace('.', '/') + ".class";
    if (LOG.isTraceEnabled()) LOG.trace("versionClassPath:"+versionClassPath);

    // 各ZIPエントリイテレート
    for (;;) {
      if (!zipIt.next()) break;
      progRoot.activity();

      // パスを分解し、2重にネストしたエントリのみ調査する
      String[] entryPath = zipIt.getEntryName().split("/");
      // Only entries exactly one folder deep are inspected. release/server.jar splits into two
      // parts and is checked, while release/lib/a.jar (three parts) and a top-level file (one
      // part) are skipped.
      if (entryPath.length != 2) continue;


      // The target jar's data is read straight from the ZIP stream as a nested jar. If several
      // entries match, the last Version class read wins.
      if (entryPath[1].equals(targetJarName)) {

        // JAR内のバージョンクラスファイルを探す
        JarEntryIterator jarIt = zipIt.openJarEntries();
        for (;;) {
          if (!jarIt.next()) break;
          String classPath = jarIt.getEntryName();
          if (classPath.equals(versionClassPath)) {
            versionClassBytes = jarIt.getBytes();
          }
        }
      }
      // 直下にGSDBファイルが存在するならリリースZIPではないのでアウト
      else if (entryPath[1].toLowerCase().startsWith("gsdb.")) {
        // A gsdb.* file at this depth, in any letter case, rejects the ZIP at once, before the
        // remaining entries are read.
        return error("データベースあるはバックアップファイルが存在します。リリースZIPではありません。");
      }
    }
    progRoot.done();

    // No Version class found, including the case where the target jar is absent, means the ZIP is
    // not an update.
    if (versionClassBytes == null) {
      return error("更新可能なZIPファイルではありません。");
    }

    try {
      // Failures that init wraps as RuntimeException, such as a missing field, become an error
      // here. Checked exceptions from init go on to checkZip, which also turns them into an error.
      versionInfo.init(versionClassBytes);
    } catch (RuntimeException ex) {
      return error("更新可能なZIPファイルではありません："+ex.getMessage());
    }

    // Compares the ZIP's versions with the running system 1.40.14, database 542 and protocol 107.
    // With the same system version, database and protocol must match exactly. With a newer system
    // version, neither may go backwards; for example, system 1.41.0 with database 541 gives
    // databaseDifference -1 and sets error. An older system version sets no flag here and is
    // refused just below.
    class VersionComparison {

      int systemComparison = compareVersions(versionInfo.getSystemVersion(), "1.40.14");

      int databaseDifference = versionInfo.getDatabaseVersion() - 542;

      int protocolDifference = versionInfo.getProtocolVersion() - 107;

      boolean error;

      VersionComparison() {
        if (systemComparison == 0) {
          // システムバージョンが同じならデータベースおよびプロトコルが同じでないとNG
          if (databaseDifference != 0 || protocolDifference != 0) {
            error = true;
          }
        } else if (systemComparison > 0) {
          // システムバージョンが現在のものより新しいなら以下はNG
          if (databaseDifference < 0 || protocolDifference < 0) {
            error = true;
          }
        }
      }
    }

    VersionComparison vc = new VersionComparison();
    if (vc.error) return error("ファイルに不明のバージョンエラーがあります。");
    // Reached only when no mismatch was flagged. An older system version is refused, and the
    // message names both versions.
    if (vc.systemComparison < 0) {
      return error("ZIPファイルのバージョンは " + versionInfo.getSystemVersion() + " です。\n"+
        "稼動中のバージョン " + "1.40.14" + " 以前のものです。");
    }
    // The same system version is allowed with a warning and without a database update.
    if (vc.systemComparison == 0) {
      return warning("ZIPファイルのバージョンは稼動中のバージョンと同一です。\n同一のバージョンのファイルを入れ替えることになります。", versionInfo.getRequiredJavaVersion(), false);
    }

    // A newer system with a newer database, for example 543, warns with a backup recommendation
    // and sets dbUpdate. Otherwise, for example with database exactly 542, the result is OK with a
    // null message.
    if (versionInfo.getDatabaseVersion() > 542) {
      return warning("データベース構造の更新が行われます。\n更新前にバックアップを取得することをおすすめします。", versionInfo.getRequiredJavaVersion(), true);
    }

    // ここに来るなら完全にOK
    return ok(null, versionInfo.getRequiredJavaVersion());
  }

  private CheckResult warning(String message, String requiredJavaVersion, boolean dbUpdate) {
    return new CheckResult(Status.WARNING, message, requiredJavaVersion, dbUpdate);
  }

  private CheckResult error(String message) {
    return new CheckResult(Status.ERROR, message, null, false);
  }

  private CheckResult ok(String message, String requiredJavaVersion) {
    return new CheckResult(Status.OK, message, requiredJavaVersion, false);
  }

  /**
   * Compares dot-separated versions part by part and pads the shorter one with 0. Parts are
   * compared as numbers when both parse as longs. Example: 1.40.2 against 1.40.14 compares 2 with
   * 14 and returns negative, where a plain string comparison would return positive; 1.40 against
   * 1.40.0 returns 0.
   */
  private static int compareVersions(String a, String b) {
    String[] as = a.split("\\.");
    String[] bs = b.split("\\.");
    for (int i = 0; i < Math.max(as.length, bs.length); i++) {
      String x = i < as.length ? as[i] : "0";
      String y = i < bs.length ? bs[i] : "0";
      int c;
      try {
        c = Long.compare(Long.parseLong(x), Long.parseLong(y));
      } catch (NumberFormatException ex) {
        // Parts that are not numbers, such as 40 against 40b, fall back to character order, so
        // only the sign of the result has meaning.
        c = x.compareTo(y);
      }
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * ZIPファイルのチェック結果
   */
  public static class CheckResult {

    /** 状態 */
    public final Status status;
    /** メッセージ（エラーまたは警告時） */
    public final String message;
    /** データベースの更新が必要か */
    public final boolean dbUpdate;
    /** 実行に必要なJavaバージョン */
    public String requiredJavaVersion;

    /**
     * The constructor is private, so results come only from ok, warning and error.
     * requiredJavaVersion is the only field that can still change.
     */
    private CheckResult(Status status, String message, String requiredJavaVersion, boolean dbUpdate) {
      this.status = status;
      this.message = message;
      this.requiredJavaVersion = requiredJavaVersion;
      this.dbUpdate = dbUpdate;
    }

    @Override
    public String toString() {
      // message is null for OK results and prints as null. dbUpdate and the Java version are not
      // included.
      return new StringBuilder()
        .append("status:").append(status)
        .append(", message:").append(message)
        .toString();
    }
  }

  /**
   * jarファイル内のバージョン情報を取り出すためのインターフェース。
   */
  public interface VersionInfo {
    /**
     * 初期化する。
     * @param bytes 「com.cm55.gs.Version」クラスのバイト列
     */
    void init(byte[] bytes) throws Exception;

    String getSystemVersion();
    int getDatabaseVersion();
    int getProtocolVersion();
    String getRequiredJavaVersion();
  }

  /**
   * Abstracts the outer ZIP so checkEntries can step through entries and open the current one as a
   * jar.
   */
  public interface ZipEntryIterator {
    /**
     * 次のエントリが存在するならtrue.
     */
    boolean next() throws IOException;

    /** エントリ名を返す */
    String getEntryName();

    /** JarEntryイテレータを取得する　*/
    JarEntryIterator openJarEntries() throws IOException;
  }

  public static class ZipEntrySource implements ZipEntryIterator {
    ZipInputStream zipStream;
    ZipEntry currentEntry;
    public ZipEntrySource(InputStream in) {
      this.zipStream = new ZipInputStream(in);
    }

    @Override
    public boolean next() throws IOException {
      // The previous entry is finished before moving on. Returns false once the stream has no more
      // entries.
      if (currentEntry != null) zipStream.closeEntry();
      currentEntry = null;
      currentEntry = zipStream.getNextEntry();
      if (currentEntry != null) return true;
      else return false;
    }

    @Override
    public String getEntryName() {
      // Valid only after next returned true; otherwise currentEntry is null and this throws
      // NullPointerException.
      return currentEntry.getName();
    }

    @Override
    public JarEntryIterator openJarEntries() throws IOException {
      // The jar reader shares the ZIP stream and reads the current entry's data. It must be used
      // fully before the outer next is called.
      return new JarEntrySource(zipStream);
    }
  }

  public interface JarEntryIterator {
    /**
     * 次のエントリが存在するならtrue
     */
    boolean next() throws IOException;
    /** エントリ名を返す */
    String getEntryName();

    /** 現在のエントリからバイトを取得する */
    byte[] getBytes() throws IOException;
  }

  public static class JarEntrySource implements JarEntryIterator {

    JarInputStream jarStream;
    JarEntry currentJarEntry;
    public JarEntrySource(InputStream in) throws IOException {
      this.jarStream = new JarInputStream(in);
    }

    @Override
    public boolean next() throws IOException {
      if (currentJarEntry != null) jarStream.closeEntry();
      // Entries come in stream order. JarInputStream reads the manifest itself and does not return
      // it as an entry.
      currentJarEntry = jarStream.getNextJarEntry();
      if (currentJarEntry != null) return true;
      else return false;
    }

    @Override
    public String getEntryName() {
      return currentJarEntry.getName();
    }

    @Override
    public byte[] getBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Copies from the jar stream, which yields only the current entry's data, into a new byte
      // array.
      FileUtils.copy(jarStream, bytes);
      bytes.close();
      return bytes.toByteArray();
    }
  }

  /**
   * バージョンクラスのためのクラスローダ。
   */
  private static class VersionClassLoader extends URLClassLoader {

    public VersionClassLoader() throws Exception {
      // The parent is the thread's context loader, so the classes that the Version class refers to
      // resolve from the running program.
      super(new URL[]{ new URL("file:///foo/bar") }, Thread.currentThread().getContextClassLoader());
    }

    public Class<?> defineVersionClass(final byte[] bytes) {
      // A null name takes the class name from the bytes. Each init creates a new loader, so
      // defining the same class again does not clash.
      return super.defineClass(null, bytes, 0, bytes.length);
    }
  }

  /**
   * {@link com.cm55.gs.Version}クラスの情報取得。
   */
  public static class VersionInfoReader implements VersionInfo {

    String systemVersion;
    int databaseVersion;
    int protocolVersion;
    String requiredJavaVersion;

    @Override
    public String getSystemVersion() {
      return systemVersion;
    }

    @Override
    public int getDatabaseVersion() {
      return databaseVersion;
    }

    @Override
    public int getProtocolVersion() {
      return protocolVersion;
    }

    @Override
    public String getRequiredJavaVersion() {
      return requiredJavaVersion;
    }

    @Override
    public void init(byte[] bytes) throws Exception {

      // Defining the class does not run its static initializer; the first Field.get below runs it.
      Class<?> newVersionClass = new VersionClassLoader().defineVersionClass(bytes);
      if (LOG.isTraceEnabled()) {
        // フィールドを全部出力する
        for (Field f : newVersionClass.getDeclaredFields()) {
          // Lists each declared field with its value, or oops when it cannot be read, as with a
          // private field.
          LOG.trace(""+f.getName());
          try {
            LOG.trace("  " + f.get(null));
          } catch (Exception ex) {
            LOG.trace("  oops");
          }
        }
      }

      // アップデートを受け入れるに適切かどうかの確認。
      // 簡略ロードイメージクラスローダを用いて「新しいバージョンクラス」を読み込み、
      // その記載からシステム、データベース、プロトコルバージョンを取得して比較する。
      try {
        // DATABASE_VERSION and PROTOCOL_VERSION must hold Integer values and the other two String
        // values. A wrong type or a missing field fails inside this try and is rethrown as a
        // RuntimeException.
        systemVersion = getStaticField(newVersionClass, "SYSTEM_VERSION");
        databaseVersion = getStaticField(newVersionClass, "DATABASE_VERSION");
        protocolVersion = getStaticField(newVersionClass, "PROTOCOL_VERSION");
        requiredJavaVersion = getStaticField(newVersionClass, "REQUIRED_JAVA_VERSION");
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("newSystemVersion:" + systemVersion);
        LOG.trace("newDatabaseVersion:" + databaseVersion);
        LOG.trace("newProtocolVersion:" + protocolVersion);
        LOG.trace("newRequiredJavaVersion:" + requiredJavaVersion);
      }
    }

    @SuppressWarnings("unchecked")
    private <T> T getStaticField(Class<?> clazz, String fieldName) throws Exception {
      // getField finds only public fields, inherited ones included, and get(null) requires the
      // field to be static.
      return (T)clazz.getField(fieldName).get(null);
    }
  }
}
