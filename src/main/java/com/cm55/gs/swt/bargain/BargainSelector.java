/*
 * Lists bargains from a BargainListModel created from the session in initialize, with a radio
 * group that picks the model's filter mode and a grid whose columns read each row's bargain from
 * that model. Changing the radio resets the filter and the grid's row count. BargainSelectorDialog
 * returns getSelectedBargain as its output. initialize must run before any radio event or
 * selection query, since bargainModel is created there.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.bl.bargain.BargainListModel;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 特売を選択するパネル。
 */
public class BargainSelector extends BasePanel {

  /**
   * ダイアログ型。
   */
  public static class BargainSelectorDialog extends BasePanel.AbstractOutputDialog<BargainSelector, Bargain> {

    public BargainSelectorDialog(Control parent) {
      super(parent, "特売選択", new BargainSelector());
    }

    /** 出力を取得する。 */
    @Override
    protected Bargain getOutput() {
      return panel.getSelectedBargain();
    }

  }

  private static final Logger logger = LoggerFactory.getLogger(BargainSelector.class);

  /** 特売一覧 */
  private BargainListModel bargainModel;

  @Bound
  public Grid listGrid;

  @Bound
  public RadioGroup selectRadio;

  public BargainSelector() {
    // ラジオボタンと一覧グリッド
    panelItem = new Layouts.ColumnLayout(new RadioOptions("selectRadio", BargainListModel.BargainFilterMode.descriptions,
        "radioSelection"), new FieldItem("listGrid", Grid.class), null);
    panelItem = new FormItem(this, panelItem);
  }

  /** グリッド等の初期化。 */
  @Override
  protected void initialize() {
    bargainModel = new BargainListModel(session);

    // カラムを設定する
    listGrid.setColumns(new Column[] 
       { new TextColumn("有効", "有効\u3000") {
      @Override
      protected String getText(int row) {
        // 有効フラグ
        return bargainModel.getRow(row).bargain.bgn_valid ? "○" : "";
      }
    }, new TextColumn("使用", "使用\u3000") {
      @Override
      protected String getText(int row) {
        // 使用フラグを表示する。
        return bargainModel.getRow(row).isUsed() ? "○" : "";
      }
    }, new TextColumn("本日以降", "本日以降\u3000") {
      @Override
      protected String getText(int row) {
        return bargainModel.getRow(row).isWithinSpan() ? "○" : "";
      }
    }, new Column("タイトル", null) {
      @Override
      protected String getText(int row) {
        return bargainModel.getRow(row).bargain.bgn_title;
      }
    }, new Column("期間・時間帯", null) {
      @Override
      protected String getText(int row) {
        return bargainModel.getRow(row).getDateTimeSelectionText();
      }
    }, new RightTextColumn("ﾎﾟｲﾝﾄ", "ﾎﾟｲﾝﾄ  ") {
      @Override
      protected String getText(int row) {
        // Reward multipliers of 1 or less show blank; a value of 3 shows as 3倍.
        int sale = bargainModel.getRow(row).getSaleRewards();
        if (sale <= 1)
          return "";
        return "" + sale + "倍";
      }
    } 
    });

    listGrid.setRowSelect(true);

    // グリッドの行数を設定する
    listGrid.setRowCount(bargainModel.size());

    // イベントを受信する。
    listGrid.addListener(GridSelectionEvent.class, this, "bargainSelection");

    // ラジオボタンの状態を設定。
    selectRadio.select(bargainModel.getFilter().ordinal());

    // 行があるなら、最終行を表示する。
    if (bargainModel.size() > 0) {
      // When rows exist, the scroll to the last row is deferred through
      // MessageDialogs.invokeLater; an empty list skips it.
      MessageDialogs.invokeLater(new Runnable() {
        @Override
        public void run() {
          listGrid.showRowAtTop(bargainModel.size() - 1);
        }
      });
    }

  }

  /** ラジオボタンが選択された。 */
  @EventHandler
  public void radioSelection(SelectionEvent e) {
    // The radio index is used directly as the BargainFilterMode ordinal, so descriptions must
    // follow the enum's declaration order; index 1 selects values()[1]. Only the row count is
    // reset after filtering.
    bargainModel.setFilter(BargainListModel.BargainFilterMode.values()[selectRadio.getSelectionIndex()]);
    listGrid.setRowCount(bargainModel.size());
  }

  /** 特売選択イベント。 */
  @EventHandler
  public void bargainSelection(GridSelectionEvent e) {
  }

  /** 選択された特売を取得する。 */
  public Bargain getSelectedBargain() {
    // A negative row means nothing is selected: an info message is shown and null is returned, and
    // the dialog passes that null on as its output.
    int row = listGrid.getSelectedRow();
    if (row < 0) {
      MessageDialogs.showInfo(getShell(), "選択されていません");
      return null;
    }
    return bargainModel.getRow(row).bargain;
  }

}
