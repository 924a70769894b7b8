/*
 * Shows the stored counting spans in a grid and lets the user add, edit, delete or restore them,
 * then writes the whole list back when saved. The grid keeps no copy of the rows: its column
 * callbacks read spanList by row index. So every change to the list is followed by setRowCount and
 * a selection update to keep the view in step. Edit and delete are enabled only while a row is
 * selected, which is tracked through the grid selection event.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CountingSpanList extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CountingSpanList.class);

  /**
   * Loaded in initialize and edited in place; nothing is stored until save runs.
   */
  private CountingSpan.AList spanList;

//////////////
  // Items
  /**
   * 一覧のグリッド
   */
  @Bound
  public Grid listGrid;

  /**
   * 編集ボタン
   */
  @Bound
  public Button editButton;

  /**
   * 削除ボタン
   * 
   */
  @Bound
  public Button deleteButton;

  @Override
  protected HelpLauncher getHelp() 
  {
    return new HelpLauncher("window/system/CountingSpanList.html");
  }
  
  public CountingSpanList() {

    /*
     * ボタン類を並べる
     */
    Item buttonsItem = new ItemGroup(
        new ButtonItem(null, "新規", "newSpan"),
        new ButtonItem("editButton", "編集", "editSpan"),
        new ButtonItem("deleteButton", "削除", "deleteSpan")
    );

    /*
     * 上側にグリッド、下側にボタン類を並べる
     */
    panelItem = new FormItem(this,
      new LabeledItem(
        null,
        "",
        new Layouts.ColumnLayout(
          null,
          // 上側はグリッド
          new FieldItem("listGrid", Grid.class),
          // 下側はボタン類
          new Layouts.CompositeItemBuilder(
            new ButtonItem(null, "ﾃﾞﾌｫﾙﾄに戻す", "toDefault"),
            null,
            buttonsItem
          )
        )
      )
    );
  }

  @Override
  protected void initialize() {
    // データを取得する
    spanList = SettingsStore.getByClass(session, CountingSpan.AList.class);

    // グリッドのカラムを指定する
    listGrid.setRowSelect(true);
    listGrid.setRowCount(spanList.count());
    // Each column fetches its text from spanList on demand, so rows show current values without
    // the columns being rebuilt.
    listGrid.setColumns(
        new GridControl.TextColumn("種類", "＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return spanList.getSpan(row).getRange().desc;
          }
        },
        new GridControl.Column("タイトル", null) {
          @Override
          protected String getText(int row) {
            return spanList.getSpan(row).getTitle();
          }
        },
        new GridControl.Column("設定", null) {
          @Override
          protected String getText(int row) {
            return spanList.getSpan(row).getSpanString();
          }
        },
        new GridControl.Column("解釈", null) {
          @Override
          protected String getText(int row) {
            return spanList.getSpan(row).getDisplayString();
          }
        }
    );

    // The handler is bound by method name, so renaming listSelection would stop the buttons from
    // updating.
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "listSelection");

    // Sets the starting button state from whatever selection the grid has after setup.
    updateButtons();
  }

  private void updateButtons() {
    // A negative row means nothing is selected, which disables both buttons.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  ////////////////////////////////////////////////////////////
  // イベントの処理
  @EventHandler
  public void listSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();
  }

  @EventHandler
  public void toDefault(SelectionEvent e) {
    boolean yes = MessageDialogs.askConfirm(getShell(), "デフォルトに戻します");
    if (!yes) return;

    // After reload the row count is read again and the selection cleared, since old row indexes
    // may now point at different spans.
    spanList.reload();
    listGrid.setRowCount(spanList.count());
    listGrid.setSelection(-1, -1);
  }

  /**
   * 新規ボタンを押したときのコード。
   */
  @EventHandler
  public void newSpan(SelectionEvent e) {
    
    // 新規スパンを作成する
    CountingSpan newSpan = spanList.newSpan();

    // タイトルと設定を入力してもらう
    newSpan = new SpanEditPanel.SpanEditDialog(getShell()).edit(session, newSpan);
    // The editor returns null when the user cancels, and then nothing is added.
    if (newSpan == null) return;

    // 正常に編集できたら、追加する
    spanList.add(newSpan);

    // リストを更新して、選択状態を行っておく
    listGrid.setRowCount(spanList.count());
    // Selects the last row, where the new span is expected after add: with 4 spans before, count
    // becomes 5 and row 4 is selected.
    listGrid.setSelection(spanList.count() - 1, 0);
  }


  @EventHandler
  public void editSpan(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    CountingSpan span = spanList.getSpan(row);

    span = new SpanEditPanel.SpanEditDialog(getShell()).edit(session, span);
    if (span == null) return;

    // The edited span replaces the one at the same index, so the row count stays the same and only
    // scrolling is needed.
    spanList.set(row, span);

    listGrid.invalidateRow(row);
  }

  @EventHandler
  public void deleteSpan(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この集計範囲を削除しますか？");
    if (!yes) return;
    spanList.delete(row);

    // If the last row was deleted, the selection moves up one. With 3 spans and row 2 deleted,
    // count becomes 2 and row 1 is selected; deleting the only span gives row -1.
    if (row >= spanList.count()) row--;
    listGrid.setRowCount(spanList.count());
    listGrid.setSelection(row, 0);
  }
  
  /**
   * Stores the whole list in one call and always reports true.
   */
  public Boolean save() {
    SettingsStore.putObject(session, spanList);
    return true;
  }

  /////////////////////////////////////////////////
  
  public static class CountingSpanListWindow extends BasePanel.AbstractOutputDialog<CountingSpanList, Boolean> {
    /**
     * Wraps the panel in a titled dialog whose output is a Boolean.
     */
    public CountingSpanListWindow(Control parent) {
      super(parent, "集計範囲リスト", new CountingSpanList());
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
}
