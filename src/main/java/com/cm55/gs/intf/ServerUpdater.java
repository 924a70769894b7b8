/*
 * Remote handle for uploading a server update. readUpdate consumes a pull stream and returns a
 * result message. A fixed marker string is defined here for reporting a prepared update, and close
 * releases the handle.
 */
package com.cm55.gs.intf;

import lipermimod.IUnreferenced;
import lipermimod.util.PullStream;

/**
 * サーバーソフトのアップデート
 *
 */
public interface ServerUpdater extends IUnreferenced {

  /**
   * アップデートが準備されたことを示す文字列
   */
  String UPDATE_PREPARED_MARK = "***** Server Update Prepared *****";
  
  /**
   * pullStreamからサーバーアップデートを読み取る。
   * @param pullStream 入力ストリーム
   * @return 結果メッセージ
   */
  String readUpdate(PullStream pullStream);
  
  /**
   * Releases the remote updater handle.
   */
  void close();
}
