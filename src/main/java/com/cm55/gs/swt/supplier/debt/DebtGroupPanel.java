/*
 * Shows the DebtModel's buying groups (slips) in a grid with sort radio buttons, a print button
 * and a view button. Groups that are reverse are drawn in the reverse foreground colour, and their
 * totals are negated. Two clickable columns turn the goods selection and the deduction application
 * of a whole group on or off through its GroupSlot. Selecting a row enables the view button and
 * pushes the group into the session's BuyingGroup store. Selections made in other panels move the
 * grid highlight to the matching row. Printing builds a Table2 report of all groups in the current
 * order.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.bl.supplier.DebtModel.GroupSlot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.SortType;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;

public class DebtGroupPanel extends BasePanel {

  /**
   * ロガー。
   */
  private static final Logger logger = LoggerFactory.getLogger(DebtGroupPanel.class);

  /**
   * 背景となるモデル
   */
  private DebtModel model;

  /**
   * Built from SortType.descriptions; its selection index is used as a SortType ordinal in
   * setModel and sortChanged, so the button order must follow SortType's declaration order.
   */
  @Bound
  public RadioGroup sortRadios;

  /**
   * 伝票のグリッド
   */
  @Bound
  public Grid groupGrid;

  /**
   * Enabled only while a grid row is selected.
   */
  @Bound
  public Button viewButton;

  /**
   * コンストラクタ
   */
  public DebtGroupPanel() {
    if (logger.isTraceEnabled()) logger.trace("DebtGroupPanel ");
    // ソートと伝票のグリッド、ボタン
    panelItem = new FormItem(this, new ColumnLayout(
      new RadioOptions("sortRadios", SortType.descriptions, "sortChanged"),
      new FieldItem("groupGrid", Grid.class),
      new ActionItem(new ItemGroup(
        new ButtonItem(null, "印刷", "print"),        
        new ButtonItem("viewButton", "伝票表示", "viewGroup")
      ))));
  }

  /**
   * 逆方向の伝票かどうかを返す
   */
  private boolean isReverse(int row) {
    // Used by every colour override and the total column to decide how a row is shown.
    return model.getGroupSlot(row).getBuyingGroup().isReverse();
  }

  @Override
  protected void initialize() {

    // グループグリッド
    // - まず行選択を行う
    groupGrid.setRowSelect(true);
    // The first four columns return the reverse colour for reverse groups and null otherwise.
    groupGrid.setColumns(new Column[] {

      new RightTextColumn("納品No.", "123456789012") {
        @Override
        protected String getText(int y) {
          return model.getGroupSlot(y).getBuyingGroup().sbp_delivery_number;
        }
        @Override
        protected Color getForeground(int y) {
          if (isReverse(y)) return Colors.REVERSE_FOREGROUND;
          return null;
        }
      },
      new Column("納品日", "1111/11/11  ") {
        @Override
        protected String getText(int y) {
          return model.getGroupSlot(y).getBuyingGroup().sbp_delivery_date.toString();
        }
        @Override
        protected Color getForeground(int y) {
          if (isReverse(y)) return Colors.REVERSE_FOREGROUND;
          return null;
        }
      },
      new Column("計上日", "1111/11/11  ") {
        @Override
        protected String getText(int y) {
          return model.getGroupSlot(y).getBuyingGroup().sbp_charged_date.toString();
        }
        @Override
        protected Color getForeground(int y) {
          if (isReverse(y)) return Colors.REVERSE_FOREGROUND;
          return null;
        }
      },
      new RightTextColumn("伝票計", "12345678901234") {
        @Override
        protected String getText(int row) {
          GsMoney money = model.getGroupSlot(row).getBuyingGroup().sbp_total_price;
          // A reverse group stored with 1,000 is shown as -1,000.
          if (isReverse(row)) money = money.negate();
          return money.toString();
        }
        @Override
        protected Color getForeground(int y) {
          if (isReverse(y)) return Colors.REVERSE_FOREGROUND;
          return null;
        }
      },
      new TextColumn("商品選択", "○○○○○　") {
        @Override
        protected String getText(int row) {
          return model.getGroupSlot(row).computeGroupStatus().desc;
        }
        // 不操作判定なら、編集可能
        @Override
        protected boolean isEditable(int row) {
          // A group with no goods slots cannot be clicked.
          return model.getGroupSlot(row).hasSlots();
        }
        // チェック反転
        @Override
        protected void onClick(int row) {
          // Only a group whose status is NONE becomes fully selected; a partly or fully selected
          // group is cleared by a click.
          GroupSlot groupSlot = model.getGroupSlot(row);
          // 未マークならマークし、それ以外はマークを外す
          groupSlot.setAllSelected(groupSlot.computeGroupStatus() == CompletionMark.NONE);
        }
      },
      new TextColumn("値引適用", "○○○○○　") {
        @Override
        protected String getText(int row) {
          return model.getGroupSlot(row).getDeductionStatus().desc;
        }
        // 不操作判定なら、編集可能
        @Override
        protected boolean isEditable(int row) {
          // Only groups that have a deduction can be clicked.
          return model.getGroupSlot(row).hasDeduction();
        }
        // チェック反転
        @Override
        protected void onClick(int row) {
          // Same rule as the goods column: NONE turns the deduction on, any other status turns it
          // off.
          GroupSlot groupSlot = model.getGroupSlot(row);
          // 未マークならマークし、それ以外はマークを外す
          groupSlot.setDeductionChecked(groupSlot.getDeductionStatus() == CompletionMark.NONE);
        }
      },
      new Column("", null) {
        // Trailing column that always shows empty text.
        protected String getText(int row) { return ""; }
      }

    });
    groupGrid.addListener(GridSelectionEvent.class, this, "groupGridSelection");
    
    // 伝票選択時
    BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
    groupStore.addListener(SelectionChange.class, this, "buyingGroupSelection");

    // Starts disabled because no row is selected yet.
    viewButton.setEnabled(false);
  }

  @EventHandler 
  public void groupGridSelection(GridSelectionEvent e) {
    // A negative row means the selection was cleared, which also disables viewing.
    viewButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
    groupStore.select(this, model.getGroupSlot(e.row).getBuyingGroup());
  }
  
  /**
   * グループレコード選択時
   */
  @EventHandler
  public void buyingGroupSelection(SelectionChange<BuyingGroup> e) {
    if (logger.isTraceEnabled()) logger.trace("processEvent " + e);

    // Checks the panel itself, since the store listener can fire after disposal.
    if (isDisposed()) return;
    
    // 選択された仕入れグループの行を検索
    for (int row = 0; row < model.getGroupCount(); row++) {
      // Matches by reference; if no row holds the group, the current grid selection is left as it
      // is.
      if (model.getGroupSlot(row).getBuyingGroup() != e.loadUnique()) continue;
      // Returning here stops the echo of this panel's own store select from re-selecting the row.
      if (groupGrid.getSelectedRow() == row) return;
      groupGrid.setSelection(row, 0);
      return;
    }
  }

  /**
   * Must be called after initialize, since it uses sortRadios and groupGrid.
   */
  public void setModel(DebtModel model) {
    this.model = model;

    // ソート順のラジオボタン
    sortRadios.select(model.getSortOrder().ordinal());

    // グリッドの行数を設定する
    groupGrid.setRowCount(model.getGroupCount());

    // モデル変更イベント
    model.addListener(DebtModel.SortChanged.class, this, "modelSortChanged");
    // Goods and deduction changes both only need a redraw, so they share one handler.
    model.addListener(DebtModel.GoodsChanged.class, this, "modelGoodsOrDeductionChanged");
    model.addListener(DebtModel.DeductionChanged.class, this, "modelGoodsOrDeductionChanged");
  }

  /**
   * ソート順変更時。再描画する。
   */
  @EventHandler
  public void modelSortChanged() {
    // Row indices refer to different groups after a re-sort, so the selection is cleared.
    groupGrid.setSelection(-1, -1);
    groupGrid.redraw();
  }

  /**
   * 商品または値引きが変更。
   */
  @EventHandler
  public void modelGoodsOrDeductionChanged() {
    if (logger.isTraceEnabled()) logger.trace("modelGoodsOrDeductionChanged");
    groupGrid.redraw();
  }

  /**
   * ソート順ラジオボタンが選択された。モデルのソート順を変更する。
   */
  @EventHandler
  public void sortChanged(SelectionEvent e) {
    // Maps the radio index to SortType by ordinal; a radio order differing from the enum would
    // pick the wrong sort.
    model.setSortOrder(SortType.values()[sortRadios.getSelectionIndex()]);
  }

  /**
   * 印刷
   */
  @EventHandler
  public void print(SelectionEvent e) {

    Table2 table = new Table2();
    table.setTitle(model.getSupplier().getName() + " 仕入伝票");
    table.addHeader(model.getSortOrder().desc + "順　　" +
      "最終計上日：" + model.getLastChargedDate() +
      "　　支払予定日：" + model.getPaymentDate(),
      3.0F, 2);
    // Fully qualified because Column here means the grid column class imported above.
    table.setColumns(new com.cm55.gs.print.Column[] {
      // 伝票
      new com.cm55.gs.print.Column("納品No.", 7, 2),
      new com.cm55.gs.print.Column("納品日", 7, 2),
      new com.cm55.gs.print.Column("計上日", 7, 2),
      new com.cm55.gs.print.Column("伝票計", 8, 2),
      new com.cm55.gs.print.Column("メモ", -100, 0)
    });

    // Rows are added in the model's current group order, matching the on-screen grid.
    for (int i = 0; i < model.getGroupCount(); i++) {
      Row row = table.addRow();
      BuyingGroup buyingGroup = model.getGroupSlot(i).getBuyingGroup();

      row.addCell().setObject(buyingGroup.sbp_delivery_number);
      row.addCell().setObject(buyingGroup.sbp_delivery_date);
      row.addCell().setObject(buyingGroup.sbp_charged_date);
      GsMoney totalPrice = buyingGroup.sbp_total_price;
      // RETURN, TOTAL_DEDUCTION and EACH_DEDUCTION totals are printed negated; other types keep
      // the stored sign.
      switch (buyingGroup.getBuyingType()) {
        case RETURN:
        case TOTAL_DEDUCTION:
        case EACH_DEDUCTION:        
          totalPrice = totalPrice.negate();
        default:
      }
      row.addCell().setObject(totalPrice);
      // The memo cell is always left empty.
      row.addCell().setObject("");
    }
    PrintDialogs.printTables(getShell(), "仕入伝票リスト", new Table2[] { table });
  }

  /**
   * 伝票表示
   */
  @EventHandler
  public void viewGroup(SelectionEvent e) {
    // Does nothing when no row is selected.
    int row = groupGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGroup buyingGroup = model.getGroupSlot(row).getBuyingGroup();
    // The selected group is wrapped as an existing buying group and opened in the view dialog.
    new BuyingGoodsTable.ViewDialog(getShell())
    .open(session, new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup));
  }
}
