/*
 * Window around a RecordClipPanel that turns the panel's clip into records for other screens. The
 * constructor wires the panel's CloseEvent to closing the shell, and frame events to saveSelection
 * through frameClosing. Adds are forwarded to the panel. requireSelection guards every query, and
 * queryIds and queryIdSet are derived from the subclass's queryRecords.
 */
package com.cm55.gs.swt.clip;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ListPanel;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.util.EventHandler;
import com.cm55.util.Converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public abstract class RecordClipFrame<
  R extends Record /*レコードの型*/,
  T extends RecordClipPanel /*GoodsClipPanel等*/
> extends ListPanel<T> {

  /**
   * コンストラクタ
   */
  public RecordClipFrame(String title, Image iconImage, T panel) {
    super(title, panel, false, iconImage);
    // パネルのクローズとフレームのクローズを受け取る
    panel.addListener(RecordClipPanel.CloseEvent.class, this, "panelClose");
    addListener(WindowFrame.FrameEvent.class, this, "frameClosing");
  }

  /**
   * パネルが閉じられるときの処理
   */
  @EventHandler
  protected void panelClose(RecordClipPanel.CloseEvent e) {
    shell.close();
  }

  @EventHandler
  protected void frameClosing() {
    ((RecordClipPanel)panel).saveSelection();
  }

  /** idを追加する */
  public void addRecord(final Session session, Long id) {
    addRecords(session, new Long[] {id});
  }

  /** idを追加する */
  public void addRecords(final Session session, Long[] ids) {
    ((RecordClipPanel)(getPanel())).addRecords(session, ids);
  }

  /**
   * 選択を要求する。現在の選択を返す(null可)
   */
  protected Long[] requireSelection() {
    // Returns null after a warning when the clip is empty, and after an error when rows exist but
    // none is selected; callers treat null as an empty result.
    Long[] allIds = ((RecordClipPanel)(getPanel())).getAllIds();

    // クリップが登録されていない場合
    if (allIds.length == 0) {
      MessageDialogs.showWarning(shell, "何もクリップされていません");
      return null;
    }

    // 現在選択されているもの
    Long[] selectingIds = ((RecordClipPanel)(getPanel())).getSelectedIds();
    if (selectingIds.length == 0) {
      MessageDialogs.showError((Control) shell,
        "何も選択されていません\nクリップ取得対象を選択してください");
      return null;
    }
    return selectingIds;
  }

  /** 選択されたレコード配列を返す */
  public abstract R[] queryRecords(Session session);

  /** 選択されたレコードIDの配列を返す */
  public Long[] queryIds(final Session session) {
    // Records come from queryRecords, so the same selection checks and dialogs apply.
    return new Converter<R, Long>(Long.class) {
      @Override public Long convert(R rec) { return rec.f_id; }
    }.toTypedArray(queryRecords(session));
  }

  public Set<Long> queryIdSet(final Session session) {
    // A set collapses any repeated ids.
    return new HashSet<Long>(Arrays.asList(queryIds(session)));
  }

}
