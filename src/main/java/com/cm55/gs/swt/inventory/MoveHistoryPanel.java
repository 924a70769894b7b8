/*
 * Lists inventory move records, filtered by move type and date, with a way to delete the selected
 * record. The constructor builds radio options with "all" in front of the move type descriptions,
 * plus a date panel, the grid and a delete button. initialize creates the model, selects "all",
 * copies the model's date into the date panel, and only then listens for date changes.
 * typeSelection and dateSelection each update one model filter and reset the grid's row count.
 * delete locks the record, asks for confirmation, deletes through the model and refreshes the
 * count whether or not the delete succeeded.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.MoveHistoryModel;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.date.DatePanel.DateChangedEvent;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 移動履歴パネル。
 */
public class MoveHistoryPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(MoveHistoryPanel.class);

  /** DatePanel */
  private DatePanel dateOption;

  /** URLGetter */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/MoveHistory.html");
  }

  /** コンストラクタ */
  public MoveHistoryPanel() {
    // DatePanelを作成し、関連アクターに入れる
    MoveHistoryPanel.this.addChildren(dateOption = new DatePanel(false));

    // 表示するMoveType選択
    String[] selections = new String[MoveType.descriptions.length+1];
    // Descriptions are shifted one slot right to make room for "all" at index 0. With 3
    // descriptions, selections has length 4, and radio index 2 maps to MoveType.values()[1]. This
    // mapping holds only while descriptions follow the order of values().
    System.arraycopy(MoveType.descriptions, 0, selections, 1, MoveType.descriptions.length);
    selections[0]="すべて";

    // 表示則パネル
    Item controlItem =
        new CompositeItemBuilder(null,
            new LabeledItem(null,"表示タイプ",new RadioOptions("typeRadios",selections,"typeSelection")),
            new LabeledItem(null,"日付選択",dateOption.getPanelItem())
            );

    // フォームのレイアウト
    panelItem = new FormItem(this,
        new ColumnLayout(
            controlItem,      // 制御
            // 移動グリッド
            new LabeledItem(null,"",
                new ColumnLayout(null,
                    new FieldItem("moveGrid",Grid.class),
                    // 削除ボタン
                    new ActionItem(new ButtonItem(null,"削除","delete"))
                )
             )
            ,null));                                // 流し
  }

  @Bound
  public RadioGroup typeRadios;
  
  @Bound
  public Grid moveGrid;

  private MoveHistoryModel moveModel;

  /**
   * ウィンドウの現在日付の在庫履歴が初期画面。
   */
  @Override
  protected void initialize() {

    // 移動モデル
    moveModel = new MoveHistoryModel(session);

    // Index 0 is the "all" entry.
    typeRadios.select(0);

    // dateOptionに現在日付セット
    dateOption.setDate(moveModel.getDate());

    // 日付選択ローカルイベントを登録
    dateOption.addListener(DateChangedEvent.class, this, "dateSelection");

    // 移動グリッド設定
    moveGrid.setRowSelect(true);
    moveGrid.setColumns(new Column[] {
      new Column("日時", "1111/11/11 22:22:22**") {
        protected String getText(int row) {
          return moveModel.getMove(row).ivm_timestamp.toString();
        }
      },
      new NumberColumn("コード","1234567890") {
        @Override
        protected Number getNumber(int row) {
          return moveModel.getMove(row).getGoods().gds_code;
        }
      },
      new Column("商品",null) {
        protected String getText(int row) {
          return moveModel.getMove(row).getGoods().getFullName();
        }
      },
      new RightTextColumn("数量","1234567890") {
        protected String getText(int row) {
          InventoryMove move = moveModel.getMove(row);
          // Decimal places depend on the goods' fractional-quantity flag.
          return move.ivm_quantity.toString(move.getGoods().gds_frac_quantity);
        }
      },
      new Column("タイプ","タイプタイプタイプ") {
        protected String getText(int row) {
          return moveModel.getMove(row).getMoveType().desc;
        }
      },
      new Column("移動元","移動元＊＊＊") {
        protected String getText(int row) {
          // A move without a source depot shows blank; the destination column does the same below.
          Depot loc = moveModel.getMove(row).getSrcDepot();
          if (loc == null) return "";
          return loc.toString();
        }
      },
      new Column("移動先","移動先＊＊＊") {
        protected String getText(int row) {
          Depot loc = moveModel.getMove(row).getDstDepot();
          if (loc == null) return "";
          return loc.toString();
        }
      }
    });

    // グリッドのレコード数を設定
    moveGrid.setRowCount(moveModel.getCount());
  }

  /**
   * タイプ選択イベントハンドラ。<br>
   * 指定されたタイプの移動履歴をグリッドに設定します。
   */
  @EventHandler
  public void typeSelection(SelectionEvent e) {
    int index = typeRadios.getSelectionIndex();
    // Index 0 ("all") and any negative index both clear the type filter with null; index i picks
    // values()[i-1].
    if (index <=0) {
        moveModel.setMoveType(null);
    } else {
      moveModel.setMoveType(MoveType.values()[index-1]);
    }
    moveGrid.setRowCount(moveModel.getCount());
  }

  /**
   * 日付選択イベントハンドラ。<br>
   * 指定された日付の移動履歴をグリッドに設定します。
   */
  @EventHandler
  public void dateSelection(DateChangedEvent e) {
    moveModel.setDate(e.date);
    moveGrid.setRowCount(moveModel.getCount());
  }

  /**
   * 移動履歴から選択されたアイテムを削除。
   */
  @EventHandler
  public void delete(SelectionEvent e) {
    // A negative row means nothing is selected.
    int row = moveGrid.getSelectedRow();
    if (row < 0) {
      MessageDialogs.showInfo(getShell(), "行を選択してください");
      return;
    }
    InventoryMove rec = moveModel.getMove(row);
    // アクセスチェック
    if (!AccessChecker.lockRecord(getShell(), rec)) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), rec.ivm_timestamp+" の記録を削除します。\n"
        + "この操作は通常は行わないでください。\n\n"
        + "本当に削除しますか？");
    if (!yes) return;

    // The model deletes by row index, so row must still point at rec.
    boolean deleted = moveModel.delete(row);
    if (!deleted)
      MessageDialogs.showInfo(getShell(), "削除できませんでした");

    // The count is refreshed after a failed delete as well.
    moveGrid.setRowCount(moveModel.getCount());

  }

  /**
   * 移動履歴ダイアログ。
   */
  public static class MoveHistoryItem extends AbstractPanelDialog<MoveHistoryPanel> {


    public MoveHistoryItem(Control control) {
      super(control, "移動履歴",new MoveHistoryPanel());
    }
  }
}
