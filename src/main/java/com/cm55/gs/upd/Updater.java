/*
 * Shared base for the updaters. Subclasses supply parseArgs and execute and call copyFiles and
 * runCommand, which send every file copy, process launch and message through a Helper.
 * DefaultHelper implements it with the real file system, Runtime.exec, and Swing dialogs or the
 * console as chosen by useGui. Its showError ends the process with status 1, so under it a
 * reported error never returns to the caller.
 */
package com.cm55.gs.upd;

import com.cm55.util.CodeLocation;
import com.cm55.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.JOptionPane;

/**
 * アップデータ。
 */
public abstract class Updater {

  public interface Helper {

    /** 自分が配置されたjarファイルを取得する */
    File locateSelfJar() throws Exception;

    /** ディレクトリの存在確認 */
    boolean directoryExists(File file);

    /** ファイルコピー */
    void copyFile(File src, File dst) throws IOException;

    /** コマンド実行 */
    void execCommand(String[] command, File runDir) throws IOException;

    /**
     * メッセージを表示する。
     * @param useGui GUIフラグ
     * @param msg メッセージ
     */
    void logMessage(boolean useGui, String msg);

    /**
     * エラーメッセージを表示する
     * @param useGui GUIフラグ
     * @param msg メッセージ
     */
    void showError(boolean useGui, String msg);
  }


  public static class DefaultHelper implements Helper {

    @Override
    public File locateSelfJar() throws Exception {
      // Finds the jar that holds CSUpdater's code and decodes the URL-escaped path, so %20 in the
      // URL becomes a space in the file name.
      URL url = CodeLocation.locationOf(CSUpdater.class);
      String fileString = url.getFile().toString();
      return new File(URLDecoder.decode(fileString, "UTF-8"));
    }

    @Override
    public boolean directoryExists(File file) {
      if (!file.exists()) return false;
      if (!file.isDirectory()) return false;
      return true;
    }

    @Override
    public void copyFile(File src, File dst) throws IOException {
      FileUtils.syncFiles(src, dst);
    }

    @Override
    public void execCommand(String[] command, File runDir) throws IOException {
      // A null environment makes the child inherit this process's environment. The call returns
      // once the process has started, without waiting for it.
      Runtime.getRuntime().exec(command, null, runDir);
    }

    @Override
    public void logMessage(boolean useGui, String msg) {
      if (useGui) JOptionPane.showMessageDialog(null, msg);
      else System.out.println(msg);
    }

    @Override
    public void showError(boolean useGui, String msg) {
      if (useGui) JOptionPane.showMessageDialog(null, msg, "エラー",
        JOptionPane.ERROR_MESSAGE);
      else System.err.println(msg);
      // Runs after the message is shown or printed, in both modes.
      System.exit(1);
    }
  }

  protected Helper helper;

  protected boolean debug = false;

  /** GUIを使用するか */
  protected boolean useGui;

  protected Updater(Helper helper, boolean debug) {
    this.helper = helper;
    this.debug =debug;
    // Dialogs are the default until a subclass's parseArgs turns them off.
    this.useGui = true;
  }

  /** 引数を解析する */
  protected abstract boolean parseArgs(String[] args);

  /**
   * アップデータを実行する。
   */
  protected abstract void execute();

  /**
   * ファイルをコピーする。 gsdb.*は置換しない。
   */
  protected boolean copyFiles(File src, File dst, String[] files) {

    if (debug) {
      helper.logMessage(useGui, "copyFiles src:" + src + ", dst:" + dst);
    }

    try {
      for (String file : files) {
        // データベースファイルは更新しない
        if (file.toLowerCase().startsWith("gsdb.")) continue;
        // Each name is resolved in both folders, so a name such as lib/a.jar copies
        // updater/lib/a.jar to lib/a.jar. gsdb.* names in any letter case are skipped just above.
        helper.copyFile(new File(src, file), new File(dst, file));
      }
    } catch (Exception ex) {
      // The first failure stops the loop, so later files are not copied. false is returned only
      // when showError itself returns.
      helper.showError(useGui,
        "ファイルをコピーできません：" + ex.getMessage());
      return false;
    }
    return true;
  }

  /**
   * コマンドを実行する。
   */
  protected void runCommand(String[] command, File runDir) {
    try {
      helper.execCommand(command, runDir);
    } catch (IOException e) {
      // The message lists the command words separated by spaces and leaves out the exception text.
      StringBuilder buf = new StringBuilder();
      for (String c : command)
        buf.append(c + " ");
      helper.showError(useGui,
        "更新されたシステムを実行できません：" + buf.toString());
    }
  }
}
