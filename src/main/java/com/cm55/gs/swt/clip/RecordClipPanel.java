/*
 * Shared panel for a clip of record ids: a table of slots kept in a RecordClip settings object,
 * with buttons to select all, delete and close, and radios choosing whether the same id may appear
 * twice. initialize loads the clip from SettingsStore and must run before anything reads the slot
 * list. addRecords caches records, builds slots through the subclass's newSlot and selects what
 * was appended. saveSelection writes the selected rows back into the clip and stores it.
 * Subclasses supply newSlot, cacheRecords and, optionally, help, an info item and a
 * single-selection hook.
 */
package com.cm55.gs.swt.clip;

import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.clip.RecordClip;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.util.Bound;
import com.cm55.util.ETime;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

public abstract class RecordClipPanel<R extends Record, S extends RecordClip.Slot> extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(RecordClipPanel.class);

  /**
   * Shown when newSlot yields no slot for some id; those ids are skipped, and the rest are still
   * added.
   */
  private static final String addErrorMessage
    = "作成したばかりのデータはクリップに追加できません。\n"
    + "元の画面を一度閉じてからクリップに追加してください。";

  protected Class<? extends RecordClip<S>> recordClipClass;

  @Bound public TablePanel.FillableTablePanel recordTable;

  @Bound public RadioGroup typeRadios;

  @Bound public Label2 statusLabel;

  public RecordClipPanel(
    Class recordClipClass
  ) {

    // The last strings given to ButtonItem and RadioOptions match the @EventHandler methods below,
    // and the item names match the @Bound fields.
    this.recordClipClass = recordClipClass;
    // ボタンとラジオその他のアイテムを作成する
    Item buttonsItem =
      new ItemGroup(new Item[] {
        // 「全選択」「選択削除」「閉じる」
        new ButtonItem(null, "全選択", "selectAll"),
        new ButtonItem(null, "選択削除", "delete"),
        new ButtonItem(null, "閉じる", "close")
      });

    Item bottomItem =
      new Layouts.CompositeItemBuilder(
        // 「重複不可」「重複可能」のラジオ
        new RadioOptions("typeRadios", new String[] {"重複不可", "重複可能"}, "typeSelection"),
        new LabelItem("statusLabel", ""),
        buttonsItem
      );


    // 情報アイテム(あれば)
    Item infoItem = createInfoItem();
    // When a subclass supplies an info item, it is placed before the radios, status and buttons in
    // the bottom row.
    if (infoItem != null) bottomItem = new Layouts.CompositeItemBuilder(infoItem, bottomItem, null);

    panelItem = new FormItem(
      this,
      new Layouts.ColumnLayout(
        null,
        new FieldItem(
          "recordTable",
          TablePanel.FillableTablePanel.class
        ),
        new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "ヘルプ", "help"),
          bottomItem,
          null
        )
      )
    );

  }

  /** ヘルプ */
  @EventHandler
  public void help(SelectionEvent e) {
    HelpLauncher help = getHelp();
    if (help != null) help.show();
  }

  @Override
  protected HelpLauncher getHelp() {
    return null;
  }

  /** オプションの情報アイテム。null可 */
  protected Item createInfoItem() {
    return null;
  }

  /**
   * Dereferences recordClip, so any call before initialize has loaded the clip throws
   * NullPointerException.
   */
  protected ArrayList<S> getSlotList() {
    return recordClip.slotList;
  }

  private RecordClip<S> recordClip;

  @Override
  protected void initialize() {

    // クリップ取得
    recordClip = SettingsStore.getByClass(session, recordClipClass);

    if (log.isTraceEnabled()) log.trace("Loading recordClip " + recordClip);


    // デフォルトでは重複選択不可
    typeRadios.select(TYPE_NO_DUPLICATE);

    // 項目行の幅フィットモードを利用する
    recordTable.setFitMode(true);
    recordTable.addListener(TablePanel.TableSelectionEvent.class, this, "selectionChanged");
    recordTable.addListener(TablePanel.FillItemEvent.class, this, "fillItem");

    // ステータスラベルを右寄せ
    statusLabel.setAlignment(SWT.RIGHT);

    // The table only gets a row count here; row text comes later through fillItem.
    recordTable.setItemCount(getSlotList().size());

    // 選択を復活
    recordTable.setSelection(recordClip.getSelectionIndices());
    // The selection restored just above comes from the slot flags written by saveSelection.
    recordTable.redraw();

    selectionChanged();

  }

  private final void skip() {

  }

  protected void gridSelection(GridEvents.GridSelectionEvent e) {
    updateStatus();
  }

  /** ステータスラベルを更新 */
  protected void updateStatus() {
    // リストが空の場合の動作
    if (getSlotList().size() == 0) {
      // ステータスをクリア
      statusLabel.setText("");
      // An empty clip shows a blank label rather than a zero count; otherwise, with 5 slots and 2
      // selected, the label reads 全 5 件、選択中 2 件.
      return;
    }
    // 総件数と選択中の件数
    statusLabel.setText("全 "+getSlotList().size()+" 件、選択中 "+recordTable.getSelectionIndices().length+" 件");
  }

  /**
   * テーブル上の行がすべて選択されるようにする。
   */
  @EventHandler
  public void selectAll(SelectionEvent e) {

    // There is nothing to select on an empty list, and the range below would be 0 to -1.
    if (getSlotList().size() == 0) return;
    // 選択を0～件数-1に変更
    recordTable.setSelection(0, getSlotList().size()-1);
    selectionChanged();
  }

  /**
   * テーブル上の行選択インデックスを取得し、リストから選択行のエレメントを削除する
   */
  @EventHandler
  public void delete(SelectionEvent e) {

    int[] indices = recordTable.getSelectionIndices();
    if (log.isTraceEnabled()) log.trace("delete... " + indices.length);
    // Sorting, then removing from the highest index down, keeps the remaining indices valid:
    // selecting rows 3 and 1 removes row 3 first, so row 1 still points at the same slot.
    Arrays.sort(indices);
    for (int i = indices.length-1; i >= 0; i--) {
      getSlotList().remove(indices[i]);
    }

    // The selection is cleared because the old indices no longer match the shortened list.
    recordTable.setItemCount(getSlotList().size());
    // 選択解除
    recordTable.deselectAll();
    recordTable.redraw();
    updateStatus();
  }

  /**
   * 選択の変更時の処理。単独選択ならそのスロットを通知する
   */
  @EventHandler
  protected void selectionChanged() {

    if (log.isTraceEnabled()) {
      log.trace("gridSelection ... ");
      for (int index: recordTable.getSelectionIndices()) log.trace("  index:"+index);
    }

    int[] indices = recordTable.getSelectionIndices();
    // Only a single-row selection reaches onSlotSelected; no selection or several rows just
    // refresh the status.
    if( indices.length == 1) {
      onSlotSelected(getSlotList().get(indices[0]));
    }
    updateStatus();
  }

  /** スロットが単独選択された時に呼ばれる。*/
  protected void onSlotSelected(S slot) {
  }

  /**
  * 指定行の表示内容をスロットから設定する
  */
  @EventHandler
  protected void fillItem(TablePanel.FillItemEvent e) {
    // Called by the table for row e.index, filling its cells from the slot's toRowValues.
    e.item.setText(getSlotList().get(e.index).toRowValues());
  }

  /**
   * Radio indices follow the order of the RadioOptions labels: 0 is no duplicates, 1 allows them.
   */
  private static final int TYPE_NO_DUPLICATE = 0;

  private static final int TYPE_ALLOW_DUPLICATE = 1;

  /**
   * 重複タイプのラジオ選択リスナ
   */
  @EventHandler
  public void typeSelection(SelectionEvent e) {

    // 重複可能が選択された場合は何もしない
    if (typeRadios.getSelectionIndex() != TYPE_NO_DUPLICATE) return;

    if (log.isTraceEnabled()) log.trace("typeSelection before:" + getSlotList().size());
    int prevCount = getSlotList().size();
    Set<Long> idSet = new HashSet<Long>();
    // Switching to no-duplicate mode drops duplicate ids at once; walking from the end keeps each
    // id's last occurrence, so ids 5,7,5 become 7,5.
    for (int i = getSlotList().size()-1; i >= 0; i--) {
      RecordClip.Slot slot = getSlotList().get(i);
      if (idSet.contains(slot.id)) {
        getSlotList().remove(i);
      } else {
        idSet.add(slot.id);
      }
    }
    if (log.isTraceEnabled()) log.trace(" ... after " + getSlotList().size());
    // Nothing was removed, so the table needs no new count.
    if (prevCount == getSlotList().size()) return;
    recordTable.setItemCount(getSlotList().size());
    recordTable.deselectAll();
    recordTable.redraw();
    updateStatus();
  }

  @EventHandler
  public final void close(SelectionEvent e) {
    // RecordClipFrame subscribes to CloseEvent and closes its shell.
    dispatch(new CloseEvent());
  }

  public static class CloseEvent {
  }

  /**
   * Called from RecordClipFrame.frameClosing; the flags it sets are what initialize restores
   * through getSelectionIndices.
   */
  protected void saveSelection() {
    if (log.isTraceEnabled()) log.trace("RecordClipPanel.onClose");

    // すべての選択をクリア
    recordClip.clearSelection();

    // 選択された行を設定
    for (int index: recordTable.getSelectionIndices()) {
      // Flags are set on slot objects by table index, so table rows and slotList positions must
      // stay in step.
      S slot = recordClip.slotList.get(index);
      slot.selection = true;
    }

    if (log.isTraceEnabled()) log.trace("Saving RecordClip " + recordClip);
    SettingsStore.putObject(session, recordClip);
  }

  /**
   * Returns null when no record exists for the id; callers skip such ids and show addErrorMessage.
   */
  protected abstract S newSlot(Session session, Long id);

  /** レコードキャッシュを実行する。 */
  protected abstract void cacheRecords(Session session, Long[] ids);

  public void addRecord(final Session session, Long id) {
    addRecords(session, new Long[] { id });
  }

  /** idを追加する */
  public void addRecords(final Session session, Long[] ids) {

    // Runs first so all ids are fetched in one batch before newSlot looks each one up.
    cacheRecords(session, ids);

    int appendStart;
    if (typeRadios.getSelectionIndex() == TYPE_NO_DUPLICATE){
      // 重複しないように追加する
      appendStart = appendIds(ids);
    } else {
      // Duplicate-allowed mode appends every id as given, even repeats, stamping all new slots
      // with the same ETime.
      appendStart = getSlotList().size();
      ETime time = new ETime();

      boolean notExists = false;
      for (Long id: ids) {
        S slot = newSlot(session, id);
        if (slot == null) notExists = true; else {
          slot.time = time;
          getSlotList().add(slot);
        }
      }
      if (notExists) MessageDialogs.showWarning(getShell(), addErrorMessage);
    }
    recordTable.setItemCount(getSlotList().size());
    recordTable.redraw();

    // If no id had a record, nothing was added, and the previous selection is left as it was.
    if (appendStart < getSlotList().size()) {
      // 追加された部分を選択させる
      recordTable.setSelection(appendStart, getSlotList().size()-1);
      selectionChanged();
    }
  }

  /** idを重複しないように追加し、追加位置を返す */
  private int appendIds(Long[] ids) {

    // One timestamp for the whole batch.
    ETime time = new ETime();

    // 追加すべきリスト
    Set<Long> appendSet = new HashSet<Long>();
    List<Long> appendList = new ArrayList<Long>();
    // Collapses repeats in the input while keeping first-seen order.
    for (Long id: ids) {
      if (appendSet.contains(id)) continue;
      appendSet.add(id);
      appendList.add(id);
    }
    if (log.isTraceEnabled()) log.trace("appendSet " + appendSet.size());

    // 現在のリストから、それらを除去
    ArrayList<S> slotList = getSlotList();
    // Existing slots with these ids are removed so the ids move to the end instead of appearing
    // twice.
    for (int i = slotList.size()-1; i >= 0; i--) {
      RecordClip.Slot slot = slotList.get(i);
      if (appendSet.contains(slot.id)) {
        if (log.isTraceEnabled()) log.trace("removing " + i);
        slotList.remove(i);
      }
    }

    // 追加位置(最後)
    int appendPosition = slotList.size();
    if (log.isTraceEnabled()) log.trace("appendPosition " + appendPosition);

    // 追加
    boolean notExists = false;
    for (Long id: appendList) {
      S slot = newSlot(session, id);
      if (slot == null) {
        notExists = true;
        continue;
      }
      slot.time = time;
      slotList.add(slot);
    }
    if (notExists) MessageDialogs.showWarning(getShell(), addErrorMessage);
    // Example: slots 1,2,3 and ids 2,4,2 give appendList 2,4; the list shrinks to 1,3 and
    // appendPosition is 2; the result 1,3,2,4 then has rows 2 to 3 selected by addRecords.
    return appendPosition;
  }

  /** 選択を返す */
  public Long[] getSelectedIds() {
    int[] indices = recordTable.getSelectionIndices();
    // Sorted so ids come back in table order, whatever order the table reports the selection in.
    Arrays.sort(indices);
    Long[] result = new Long[indices.length];
    for (int i = 0; i < indices.length; i++) {
      result[i] = getSlotList().get(indices[i]).id;
    }
    return result;
  }

  /** 全IDを返す */
  public Long[] getAllIds() {
    // All slot ids in list order, including duplicates when the duplicate-allowed mode added them.
    return new Converter<RecordClip.Slot, Long>(Long.class) {
      @Override
      public Long convert(RecordClip.Slot slot) { return slot.id; }
    }.toTypedArray(getSlotList().toArray(new RecordClip.Slot[0]));
  }

}
