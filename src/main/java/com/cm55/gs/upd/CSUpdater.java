/*
 * Runs the client/server update step from a server.jar that sits in an updater folder. main pauses
 * for two seconds. parseArgs then checks the flags and the jar's location, and execute copies the
 * release files into the updater folder's parent and relaunches the server from there. parseArgs
 * must succeed before execute, because it fills selfJar, updateDir and destinationDir. All file,
 * process and message work goes through the Helper given to the constructor.
 */
package com.cm55.gs.upd;

import com.cm55.gs.server.ServerArgs;
import com.cm55.gs.server.ServerFiles;
import com.cm55.util.Queries;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client/Serverのアップデータ実行クラス。
 * 既存の配下に置かれたServer.jarからの実行に限る。
 * updater/server.jarが実行クラス。
 */
@Queries
public class CSUpdater extends Updater {

  /** ヘッドレスをとったか */
  boolean headless;

  /** 実行中のjarファイル（例.. Serverフォルダ/updater/server.jar */
  File selfJar;
  /** 自分がどこにいるか。 Serverフォルダ/updater */
  File updateDir;
  /** server.jarなどの配置先。 Serverフォルダ */
  File destinationDir;

  public static void main(String[] args) throws Exception {
    // 開始前に2秒待つ
    try {
      // The two-second pause happens before any argument is read. An interrupt is swallowed and
      // the run carries on at once.
      Thread.sleep(2000);
    } catch (InterruptedException ex) { }

    CSUpdater updater = new CSUpdater(new DefaultHelper(), false);
    // execute runs only when parseArgs returns true. With DefaultHelper, every failure in
    // parseArgs has already ended the process through showError.
    if (updater.parseArgs(args)) updater.execute();
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("headless:").append(headless)
      .append(", debug:").append(debug)
      .append(", itselFile:").append(selfJar)
      .append(", updateDir:").append(updateDir)
      .append(", destinationDir:").append(destinationDir)
      .toString();
  }

  CSUpdater(Helper helper, boolean debug) {
    super(helper, debug);
  }

  /**
   * コマンドラインから引数をパースする。
   */
  @Override
  protected boolean parseArgs(String[] args) {

    // デバッグとヘッドレスフラグを確認する
    for (String arg: args) {
      if (arg.equals("-headless")) headless = true;
      else if (arg.equals("-debug")) this.debug |= true;
    }
    // Dialogs are used unless -headless was given, so in headless mode the errors below go to the
    // console instead.
    useGui = !headless;

    // サーバー起動フラグ以外の引数渡し不可とする
    for (String arg: args) {
      // Every argument, including -headless and -debug, must be in ServerArgs.ANY_SERVER_ARG. The
      // first one that is not is reported and rejects the whole call.
      if (ServerArgs.ANY_SERVER_ARG.contains(arg)) continue;

      helper.showError(useGui, "更新プログラム起動フラグ " + arg + " を認識できません");
      return false;
    }

    // 自分のjarファイルを取得する
    try {
      selfJar = helper.locateSelfJar();
    } catch (Exception ex) {
      helper.showError(useGui, "プログラムの位置が把握できません：" + ex.getMessage());
      return false;
    }

    if (debug) {
      helper.logMessage(useGui, "executing:" + selfJar);
    }

    // 自分がいるフォルダを更新フォルダとする
    updateDir = selfJar.getParentFile();
    // 自分の名前がserver.jarで無いとアウト
    if (!selfJar.getName().equalsIgnoreCase("server.jar")) {
      // Names are compared ignoring case, so SERVER.JAR passes this check as well.
      helper.showError(useGui,
        "実行中のプログラムjarファイル名が server.jar ではなく\n" + selfJar.getName() + " です。");
      return false;
    }

    // updaterフォルダでないとアウト
    if (!updateDir.getName().equalsIgnoreCase("updater")) {
      helper.showError(useGui,
        "実行中のプログラムjarの存在するフォルダが updater ではなく、\n" + updateDir.getName() + " です。");
      return false;
    }

    // updaterの親フォルダが配置先
    destinationDir = updateDir.getParentFile();
    // 配置先フォルダが存在していなければアウト
    if (!helper.directoryExists(destinationDir)) {
      // Example: a jar at /opt/gs/updater/server.jar gives updateDir /opt/gs/updater and
      // destinationDir /opt/gs, which must already exist as a directory.
      helper.showError(useGui, "移動先フォルダ " + destinationDir + " がありません。");
      return false;
    }

    return true;
  }

  @Override
  protected void execute() {
    // copyFiles skips gsdb.* names in RELEASE_FILES, so database files already in the destination
    // stay as they are.
    copyFiles(updateDir, destinationDir, ServerFiles.RELEASE_FILES);

    // コマンドを実行する
    File jarFile = new File(destinationDir, "server.jar");
    // The relaunch runs the copied server.jar with destinationDir as its working folder, for
    // example java -jar /opt/gs/server.jar -updatedRestart -headless when this run was headless.
    List<String> commandList = new ArrayList<String>(Arrays.asList(
      "java",
      "-jar",  jarFile.toString(),
      "-updatedRestart"
      )
    );

    if (headless) commandList.add("-headless"); // ヘッドレスを引き継ぐ

    String[] command = commandList.toArray(new String[0]);
    runCommand(command, destinationDir);
  }
}
