/*
 * Runs the standalone update step from an alone.jar inside an updater folder. It checks the jar's
 * name and folder, copies AloneFiles.REQUIRED_FILES into the folder above, and relaunches
 * alone.jar there with -updatedRestart. It reads no command-line flags, so dialogs stay on and
 * debug stays false.
 */
package com.cm55.gs.upd;

import com.cm55.gs.alone.AloneFiles;
import com.cm55.util.Queries;

import java.io.File;

/**
 * Standalone用アップデータ。
 */
@Queries
public class SAUpdater extends Updater {

  /** 自分自身のjarファイル */
  File selfJar;
  /** 更新先のフォルダ */
  File updateDir;
  /** 配置先のフォルダ */
  File destinationDir;

  public static void main(String[] args) throws Exception {
    // 開始前に2秒待つ
    try {
      Thread.sleep(2000);
    } catch (InterruptedException ex) {
      // 何もしない
    }

    SAUpdater updater = new SAUpdater(new DefaultHelper(), false);
    // The command-line arguments are passed to parseArgs, but parseArgs never looks at them.
    if (updater.parseArgs(args)) updater.execute();
  }

  protected SAUpdater(Helper helper, boolean debug) {
    super(helper, debug);
  }

  /** 引数をパースする */
  @Override
  protected boolean parseArgs(String[] args) {

    // 自分のjarファイルの場所を取得する
    try {
      selfJar = helper.locateSelfJar();
    } catch (Exception ex) {
      helper.showError(useGui, "プログラムの位置が把握できません：" + ex.getMessage());
      return false;
    }
    if (debug) {
      helper.logMessage(useGui, "executing:" + selfJar);
    }

    // 自分が配置されたフォルダ。これは”更新”フォルダでなくてはならない
    updateDir = selfJar.getParentFile();
    // 自分の名前がalone.jarで無いとアウト
    if (!selfJar.getName().equalsIgnoreCase("alone.jar")) {
      helper.showError(useGui,
        "実行中のプログラムjarファイル名が alone.jar ではなく\n" + selfJar.getName() + " です。");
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
      // Example: /home/u/gs/updater/alone.jar gives updateDir /home/u/gs/updater and
      // destinationDir /home/u/gs, which must already exist as a directory.
      helper.showError(useGui, "移動先フォルダ " + destinationDir + " がありません。");
      return false;
    }

    return true;
  }

  @Override
  protected void execute() {

    // 必要ファイルをコピーする
    if (!copyFiles(updateDir, destinationDir, AloneFiles.REQUIRED_FILES))
      return;

    // コマンドを実行する
    File jarFile = new File(destinationDir, "alone.jar");
    // A failed copy has already returned before this point, so no relaunch follows a copy error.
    String[] command = {
      "java",
      "-jar",  jarFile.toString(),
      "-updatedRestart",
    };
    runCommand(command, destinationDir);
  }
}
