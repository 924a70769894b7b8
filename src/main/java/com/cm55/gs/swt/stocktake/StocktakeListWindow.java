/*
 * Shows the stocktake records in a grid with action buttons, and keeps those buttons in step with
 * two things: whether a stocktake is executing, and whether a grid row is selected. The
 * constructor only declares the form layout. initialize builds the row model and grid columns,
 * then queues reset to run later. Each data-changing action ends by calling reset, and most call
 * rowModel.reset first so the grid reads fresh rows. reset recomputes button states and the
 * message from the executing stocktake, selects the last row, and calls gridSelection so show and
 * delete follow that selection.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.bl.inventory.StocktakeRowModel;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.PartData;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeStore;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeAction.StocktakeActionStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.server.DepotSelectDialog;
import com.cm55.grid.DialogMode;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ItemList;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 在庫調整・棚卸データ一覧画面
 * 
 */
public class StocktakeListWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(StocktakeListWindow.class);

  @Override
  protected HelpLauncher getHelp() {
    // The help page is given as a relative path handed to HelpLauncher.
    return new HelpLauncher("window/inventory/StocktakeList.html");
  }

  /** 棚卸一覧モデル */
  private StocktakeRowModel rowModel;

  /** 棚卸一覧グリッド */
  @Bound
  public Grid stocktakeGrid;

  /** デポ修正ボタン */
  @Bound
  public Button newDepotButton;

  /** 新しい棚卸を開始する */
  @Bound
  public Button newButton;

  /** 棚卸データを表示する */
  @Bound
  public Button showButton;
  
  /** 棚卸データを削除する */
  @Bound
  public Button deleteButton;

  /** 棚卸データを入力する */
  @Bound
  public Button inputButton;

  /** メッセージを表示されるラベル */
  @Bound
  public Label messageLabel;

  /**
   * コンストラクタ.
   */
  public StocktakeListWindow() {
    // The groups are collected in a list so the debug group can be appended conditionally before
    // the list becomes the array ButtonRowItem needs. In each ButtonItem, the first string matches
    // a @Bound field name and the third matches a handler method of this class, e.g. newStocktake.
    var buttonList = new ArrayList<Item>();
    buttonList.add(new LabeledItem(null, "在庫修正", new ItemList( //
        new ButtonItem("newDepotButton", "ﾃﾞﾎﾟ在庫修正", "newDepotStocktake"))));
    buttonList.add(new LabeledItem(null, "棚卸・入力",
        new ItemList(
            new ButtonItem("newButton", "新規棚卸", "newStocktake"), //
            new ButtonItem("inputButton", "棚卸入力", "stocktakeInput") //
        )));

    buttonList.add(new LabeledItem(null, "履歴", //
        new ItemList(new ButtonItem("showButton", "データ表示", "showStocktake"), //
            new ButtonItem("deleteButton", "履歴削除", "deleteStocktake"))));

    // The development group is added only when AppContext.debugEnabled is set. Its button has a
    // null name, so no field is bound to it.
    if (AppContext.debugEnabled) {
      buttonList.add(new LabeledItem(null, "開発用", //
          new ItemList(//
              new ButtonItem(null, "#複製", "duplicate") //
          )));
    }

    // GUIを構成する
    panelItem = //
        new FormItem(this, //
            new Layouts.CompositeItemBuilder(null, //
                new Layouts.ColumnLayout(null, //
                    new FieldItem("stocktakeGrid", Grid.class), //
                    new SpacerItem("messageLabel", "")),
                //
                new ButtonRowItem(new ItemList(buttonList.toArray(new Item[0])))));
  }

  @Override
  protected void initialize() {


    // 行モデルを構成する
    rowModel = new StocktakeRowModel(session);

    stocktakeGrid.setRowSelect(true);
    // Every column reads its text through rowModel.slotAt(row), so the grid shows the model as of
    // its last reset, not the database directly.
    stocktakeGrid.setColumns(new Column[] {
        new Column("名称", null) {
          @Override
          protected String getText(int row) {
            return rowModel.slotAt(row).getStocktake().stt_name;
          }
        }, //
        new Column("対象デポ", "＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            Depot depot = rowModel.slotAt(row).getStocktake().getDepot();
            // A stocktake with no depot covers all depots, so it is shown as "all".
            if (depot == null)
              return "（すべて）";
            return depot.dpt_name;
          }
        },
        new RightTextColumn("対象商品", "＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            PartData partData = rowModel.slotAt(row).getStocktake().getPartData();
            // No part data means every product is covered. Otherwise the target count is shown,
            // e.g. three targetGoods entries give "3 件".
            if (partData == null)
              return "（すべて）";
            return partData.targetGoods.size() + " 件";
          }
        },
        new Column("開始日付", "1111/11/11**") {
          @Override
          protected String getText(int row) {
            return rowModel.slotAt(row).getStocktake().stt_start_date.toString();
          }
        },
        new Column("終了日付", "1111/11/11**") {
          @Override
          protected String getText(int row) {
            EDate endDate = rowModel.slotAt(row).getStocktake().stt_end_date;
            // A missing end date marks the stocktake that is still running.
            if (endDate == null)
              return "＊ 実行中 ＊";
            return endDate.toString();
          }
        },
    });

    // The listener is named by method, so the string must stay equal to the gridSelection
    // handler's name.
    stocktakeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // reset runs on a later UI turn rather than inside initialize.
    MessageDialogs.invokeLater(new Runnable() {
      @Override
      public void run() {
        reset();
      }
    });
  }

  /**
   * 棚卸データを実行中の棚卸データの状態によって、画面の状態を変更する。
   */
  protected void reset() {
    StocktakeStore store = session.getStore(Stocktake.class);

    // The one stocktake returned by findExecuting drives every enable flag and the message below.
    Stocktake executing = store.findExecuting();

    // Depot correction and a new stocktake are allowed only when nothing is executing, while input
    // is allowed only when something is.
    newDepotButton.setEnabled(executing == null);
    newButton.setEnabled(executing == null);
    // Show and delete start disabled and are re-enabled by gridSelection at the end of this method
    // if a row ends up selected.
    showButton.setEnabled(false);
    deleteButton.setEnabled(false);
    inputButton.setEnabled(executing != null);

    // 実行中の棚卸データが存在する
    if (executing != null) {
      messageLabel.setText("棚卸実行中です。データ入力を「棚卸入力」から行ってください。");
    } else {
      messageLabel.setText("棚卸を行うには、「新規棚卸」を押してください。");
    }

    stocktakeGrid.setRowCount(rowModel.size());
    // The newest row is selected by default, e.g. with 5 rows, row 4.
    stocktakeGrid.setSelection(rowModel.size() - 1, 0);
    // The grid sends no event when that row was already selected, so the buttons follow it here.
    gridSelection(null);
  }

  /**
   * デポを選択して在庫修正を行う。
   */
  @EventHandler
  public void newDepotStocktake(SelectionEvent e) {
    new DepotSelectDialog(getShell(), session).show((Control) e.widget, SWT.DOWN, new SelectionDialog.SelectionCallback<Depot>() {
      public void accept(Depot depot) {
        // A null result means the correction was not carried out, so the list and buttons are left
        // as they are.
        Boolean result = new SingleDepotStocktake.DepotCorrection(getShell()).executeWith(session, depot);
        if (result == null)
          return;

        rowModel.reset();
        reset();
      }
    });
  }

  /**
   * 新しい棚卸を開始する。
   */
  @EventHandler
  public void newStocktake(SelectionEvent e) {

    // DBに格納せずに編集のみ行う
    Stocktake newStocktake = new NewStocktakeDialog.StocktakeEditor(getShell()).edit(session, null);
    if (newStocktake == null) // キャンセルされた
      return;

    try {
      // The stocktake is inserted first, and then an action row numbered 0 is stored pointing at
      // its f_id.
      newStocktake.insert(null);
      StocktakeActionStore actionStore = session.getStore(StocktakeAction.class);
      StocktakeAction action = actionStore.create();
      action.sta_stocktake_id = newStocktake.f_id;
      action.sta_number = 0;
      action.insert(null);
      
      rowModel.reset();
      reset();
    } catch (DbException ex) {
      // A DbException from either insert shows one generic error and skips the refresh.
      MessageDialogs.showError(getShell(), "作成できません");
    }
  }

  /**
   * 棚卸データを表示する。
   * 
   */
  @EventHandler
  public void showStocktake(SelectionEvent e) {
    // getSelectedRow gives a negative value when nothing is selected, so the action is ignored.
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0)
      return;
    Stocktake stocktake = rowModel.slotAt(row).getStocktake();
    new StocktakeDataPanel.StocktakeDataItem(getShell()).open(session, stocktake);
  }

  /**
   * 棚卸データを削除する。
   * 
   */
  @EventHandler
  public void deleteStocktake(SelectionEvent e) {
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0)
      return;
    Stocktake stocktake = rowModel.slotAt(row).getStocktake();

    // 削除確認
    String msg;
    // The wording depends on stt_executing: deleting a running stocktake also cancels it and drops
    // all input entered so far.
    if (stocktake.stt_executing != null) {
      msg = "実行中の棚卸データ（開始日：" + stocktake.stt_start_date + "）を削除し、棚卸を中止しますか？\n"
          + "※これまで入力されたデータはすべて削除されます。";
    } else {
      msg = "棚卸データ「" + stocktake.stt_start_date + "～" + stocktake.stt_end_date + "」を削除しますか？\n" + "※この操作は通常は必要ありません。"
          + "主にテスト用のものです。\n";
    }
    boolean yes = MessageDialogs.askConfirm(getShell(), msg);
    if (!yes)
      return;
    // Deletion needs two consecutive confirmations, and declining either one stops it.
    boolean yes2 = MessageDialogs.askConfirm(getShell(), "本当に削除して良いのですね？");
    if (!yes2)
      return;

    // The row model performs the deletion, and reset then re-reads its size to resize the grid and
    // reselect the last row.
    rowModel.delete(row);
    reset();
  }

  /**
   * 棚卸データを入力する。
   */
  @EventHandler
  public void stocktakeInput(SelectionEvent e1) {

    // Afterwards only reset runs, recomputing buttons and message from the executing stocktake,
    // while the row model itself is not reloaded.
    new StocktakeScreen.StocktakeWindow(getShell()).open(session);
    reset();
  }

  /**
   * グリッドの選択が変更されたとき、ボタンの状態を変更する。
   */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // This is called both by grid selection events and directly from reset with a null event, so
    // it must not use its argument.
    int row = stocktakeGrid.getSelectedRow();

    // 選択がされていないとき
    if (row < 0) {
      showButton.setEnabled(false);
      deleteButton.setEnabled(false);
      return;
    }

    showButton.setEnabled(true);
    deleteButton.setEnabled(true);
  }

  /**
   * 開発用の選択したStocktakeを複製して新しく別のデータとする。
   */
  @EventHandler
  public void duplicate(SelectionEvent e) {
    if (!MessageDialogs.askConfirm(getShell(), "これは開発用の機能です。続けますか？"))
      return;

    StocktakeStore store = session.getStore(Stocktake.class);
    // Duplication is silently refused while any stocktake is executing.
    Stocktake executing = store.findExecuting();
    if (executing != null) // すでに棚卸実行中
      return;
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0) {
      return;
    }

    Stocktake stocktake = rowModel.slotAt(row).getStocktake();
    // The copy is made by the entity itself, after which the model is reloaded so the new row
    // appears.
    stocktake.duplicate();
    
    rowModel.reset();
    reset();

  }

  /**
   * ダイアログラッパ
   */
  static public class Dialog extends AbstractPanelDialog<StocktakeListWindow> {

    /**
     * Each dialog wraps a new panel instance in a primary modal dialog titled for the stocktake
     * list.
     */
    public Dialog(Control parentControl) {
      super(parentControl, DialogMode.PRIMARY_MODAL, "棚卸一覧・処理", new StocktakeListWindow());
    }
  }

}
