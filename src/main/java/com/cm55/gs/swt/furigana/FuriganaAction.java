/*
 * Gets kana readings for a list of names by running the external furigana program (fList.exe). The
 * names are registered with a FuriganaEngine whose converter splits off the counter words held in
 * counterWords. The engine is run against a work file in the data directory. When no program path
 * is stored, or running it fails, the user picks the executable, and the loop repeats until a run
 * starts or the user cancels. The user then confirms, through dialogs, that the external program
 * has finished, and each input name is mapped to its reading.
 */
package com.cm55.gs.swt.furigana;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.orm.Session;
import com.cm55.third.fList.FuriganaEngine;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.convert.Converters;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class FuriganaAction {

  private static final Logger log = LoggerFactory.getLogger(FuriganaAction.class);

  /**
   * セッション
   */
  protected Session session;

  /**
   * 助数詞
   */
  private Converters.WordTable counterWords = new Converters.WordTable();

  public FuriganaAction(Session session) {
    this.session = session;
    // Entries alternate as a counter word followed by its kana reading, so the array must keep an
    // even length; for example "個" pairs with "こ".
    counterWords.addAll(new String[] {
      "入", "いり", "入ﾘ", "いり", "ｺ入", "こいり", "ｺ入ﾘ", "こいり", "個", "こ",
      "個入", "こいり", "個入ﾘ", "こいり", "枚", "まい", "枚入", "まいいり", "枚入ﾘ",
      "まいいり", "粒", "つぶ", "粒入", "つぶいり", "粒入ﾘ", "つぶいり", "袋", "ふくろ",
      "袋入", "ふくろいり", "袋入ﾘ", "ふくろいり", "本", "ほん", "時間", "じかん",
      "日", "にち", "錠", "じょう", "円", "えん", "包", "ほう", "ﾐﾘ", "みり", "号", "ごう",
      "巻", "かん", "m巻", "ｍまき", "枚組", "まいぐみ", "枚組ﾐ", "まいぐみ", "本組", "ほんぐみ",
      "本組ﾐ", "ほんぐみ", "本入", "ほんいり", "本入ﾘ", "ほんいり", "倍", "ばい"
    });
  }


  /**
   * FListを使って、ふりがなを取得する
   */
  public String[] convertNames(Control parentControl, String[] input) {

    if (log.isTraceEnabled()) {
      log.trace("execute...");
      for (String aInput: input) log.trace("  " + aInput);
    }

    // フリガナエンジン作成
    FuriganaEngine furifuri = new FuriganaEngine();
    // 助数詞分離を設定
    furifuri.setConverter(
      new Converters.ConverterChain(
        new Converters.CounterWordConverter(counterWords)
      )
    );

    // 名前を登録
    for (String name: input) {
      // Every name must be registered before execute, because the readings for toFurigana are
      // produced only for names the engine knows.
      furifuri.register(name);
    }

    // 作業ファイルの準備
    File wokDir = AppContext.dataDir;
    // The work file name is fixed, so it is overwritten on each run.
    File workFile = new File(wokDir, "furigana_temp.csv");

    // 設定を読み込む
    FuriganaEngine.Preference pref = SettingsStore.getByClass(session, FuriganaEngine.Preference
      .class);

    // The loop ends only after a successful execute (break) or a cancelled file dialog (return
    // null). A failed run falls through to the dialog and then retries with the chosen file.
    File fList = pref.fListFile;
    for (;;) {
      if (log.isTraceEnabled()) log.trace("fListFile:" + fList);

      if (fList != null) {
        /** ふりがなエンジンを呼び出す */
        try {
          furifuri.execute(fList, workFile);

          // 正常に起動したようなら、その旨を設定に保存
          pref.fListFile = fList;
          // The path is saved only after execute returns without an exception, so a path that
          // cannot run is never stored.
          SettingsStore.putObject(session, pref);
          break;

        } catch (Exception e) {
          e.printStackTrace();
          MessageDialogs.showError(parentControl, "実行できません：" + e.getMessage());
        }
      }

      // 実行形式が指定されていないか、実行できなかった場合は指定させる
      FileDialog d = new FileDialog(parentControl.getShell(), SWT.OPEN);
      d.setText("フリガナ＠ふりふり実行形式「fList.exe」を指定してください");
      d.setFilterExtensions(new String[] {"*.exe"});
      String selected = d.open();
      // Cancelling the file dialog ends the whole conversion with null rather than partial
      // results.
      if (selected == null)
        return null;
      fList = new File(selected);
    }

    // Completion is checked only when the user presses OK. Answering "no" to keep waiting, or any
    // error from the check, returns null.
    while (true) {
      // 実行が完了したかを調べる
      boolean done = false;
      MessageDialogs.showInfo(parentControl,
        "「フリガナ＠ふりふり」を起動しました。\n" +
          "「フリガナ＠ふりふり」の実行が終了したらＯＫを押してください");
      try {
        done = furifuri.checkFinished();
      } catch (Exception ee) {
        MessageDialogs.showError(parentControl, "エラーが発生しました：" + ee.getMessage());
        return null;
      }
      if (done)
        break;

      if (MessageDialogs.askYesNo(
        parentControl,
        "「フリガナ＠ふりふり」の実行が終了していません\n実行終了まで待ちますか？（いいえを押すと処理を終了します）")) {
        continue;
      }
      return null;
    }

    // 変換結果を取得する
    String[] names = new String[input.length];
    for (int i = 0; i < input.length; i++) {
      // Results keep the order of input, one reading per input name.
      names[i] = furifuri.toFurigana(input[i]);
    }

    return names;
  }

}
