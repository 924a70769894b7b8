/*
 * Drives a blocking upload from the handheld terminal. It creates a PhlUploader, then shows a
 * modal message asking the operator to send the named data and press OK when done, and then
 * collects what was received. The caller gets the one uploaded PhlFile. It gets null, after a
 * warning dialog, when collecting throws IOException, when not exactly one file arrived, or when
 * that file's name differs from the expected filename.
 */
package com.cm55.gs.swt.pot;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.pot.phl.PhlUploader;

public class FileDialogs {

  private static final Log log = LogFactory.getLog(FileDialogs.class);

  /**
   * ハンディーデータの取り込み。 ハンディーからのアップロードを待ち、成功したらファイルを返す。
   */
  static public PhlFile uploadData(Shell shell, String procname, String filename) {

    if (log.isTraceEnabled())
      log.trace("upload " + procname + "," + filename);

    PhlFile[] result;
    try {

      PhlUploader uploader = new PhlUploader();
      MessageDialogs.showError((Control) shell,
        "PHLApp Version 1.40\n\n" +
            "ハンディ側から" + procname + "データを送信してください。\n" +
            "ハンディ側が終了したらＯＫを押してください。\n" +
            "\n" +
            "※データ取込完了前にハンディ側データを消さないでください。\n"
      );

      // Runs only after the modal dialog is dismissed, so the operator's OK marks the point where
      // uploads are collected.
      result = uploader.collectUploaded();

    } catch (IOException ex) {
      MessageDialogs.showWarning(shell, "エラーが発生しました：" + ex.getMessage());
      return null;
    }

    if (log.isTraceEnabled()) {
      for (PhlFile file : result) log.trace("uploaded " + file);
    }
    
    // 不正な状態
    if (result.length != 1 || !result[0].filename.equals(filename)) {
      MessageDialogs.showWarning(shell,
        "異常終了しました。原因は以下のいずれかです。\n\n" +
            " 1)ハンディからのアップロード操作がされていません。\n" +
            " 2)アップロードされたファイルの数が違います。\n" +
            " 3)アップロードされたデータは" + procname + "データではありません。\n" +
            "\n" +
            "※上記以外の原因として、レシートプリンタがCOMポートを占有している可能性があります\n"
      );
      return null;
    }
    
    return result[0];
  }
  
}
