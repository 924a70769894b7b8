package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IUnreferenced;
import lipermimod.util.PushStream;

@RemoteApi
public interface ImmediateBackupper extends IUnreferenced {
  /**
   * すぐにバックアップをとる。
   * @param note バックアップノート
   */
  void backup(String note);

  /**
   * バックアップをダウンロードする。
   * @param out 出力ストリーム
   */
  void download(PushStream out);

  /**
   * クローズする。
   * リモートリソースを解放する。
   */
  void close();

}
