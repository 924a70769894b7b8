/*
 * Maintains set goods in two grids: one lists the parent entries of a SetListModel, and the other
 * lists the children of the selected parent. Both grids pull cell values by row index through
 * anonymous Column subclasses. The panel itself only sets row counts, selections and invalidated
 * rows. Selecting a parent sets selectedParent, which the child columns, the summary labels and
 * the child handlers all read. updateButtons enables actions according to which rows are selected.
 * Each handler that changes an existing parent or goods record first locks it through
 * AccessChecker, then refreshes the affected rows and the summary.
 */
package com.cm55.gs.swt.goods.set;

import com.cm55.gs.bl.goodslist.SetListModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 親商品リストパネル
 */
public class SetListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SetListPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/Set.html");
  }

  /**
   * One date object shared by every price column and by getTotal, so all prices shown in the panel
   * are evaluated for the same date.
   */
  private EDate priceDate = new EDate();

  @Bound
  public Grid parentGrid;

  @Bound
  public Label settingSummaryLabel;

  @Bound
  public Group childGroup;

  @Bound
  public Grid childGrid;

  @Bound
  public Button editSettingButton;

  @Bound
  public Button editParentGoodsButton;

  @Bound
  public Button deleteSetButton;

  @Bound
  public Button addChildButton;

  @Bound
  public Button removeChildButton;

  @Bound
  public Button editChildGoodsButton;

  @Bound
  public Label childTotalLabel;

  public SetListPanel() {

    // Each action string names the @EventHandler method of this panel that the button triggers, so
    // renaming a handler requires changing the string here.
    Item parentButtons = new ItemList(new Item[] {
      new ButtonItem(null, "新規セット", "newParent"),
      new ButtonItem("deleteSetButton", "セット削除", "deleteParent")
    });
    Item parentItem = new LabeledItem(null, "セット親商品リスト", new CompositeItemBuilder(null,
      new ColumnLayout(null,
          new FieldItem("parentGrid", Grid.class),
          null
      ),
      new ButtonRowItem(parentButtons)
    ));

    Item childButtons = new ItemList(new Item[] {
      new ButtonItem("editSettingButton", "分割編集", "editParent"),
      new ButtonItem("editParentGoodsButton", "親商品編集", "editParentGoods"),
      new SpacerItem(null, ""),
      new ButtonItem("addChildButton", "子追加", "addChild"),
      new ButtonItem("removeChildButton", "子除去", "removeChild"),
      new SpacerItem(null, ""),
      new ButtonItem("editChildGoodsButton", "子商品編集", "editChildGoods")
    });
    Item childItem = new LabeledItem("childGroup", "子商品", new CompositeItemBuilder(null,
        new ColumnLayout(
            new ItemList(new Item[] {
                new SpacerItem("settingSummaryLabel","")
            }),
            new FieldItem("childGrid", Grid.class),
            new SpacerItem("childTotalLabel", "")
        ),
      new ButtonRowItem(childButtons)
    ));
    // The weights {50, 50} split the area equally between the parent list and the child area.
    Item gridItem = new GridItem(new Item[]{parentItem, childItem}, new int[]{50, 50});
    panelItem = new FormItem(this, new CompositeItemBuilder(null, gridItem, null));
  }

  private SetListModel parentModel;

  @Override
  protected void initialize() {
    // Every parent-grid column looks up its entry in this model by the row number it is given.
    parentModel = new SetListModel(session);
    parentGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return parentModel.getEntry(row).parent.getGoods().gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return parentModel.getEntry(row).parent.getGoods().getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getText(int row) {
          return parentModel.getEntry(row).parent.getGoods().getMakerName();
        }
      },
      new NumberColumn("子数", "012345678") {
        @Override
        protected Number getNumber(int row) {
          // The child count is the length of the parent's current children array.
          return parentModel.getEntry(row).parent.getChildren().length;
        }
      },
      new TextColumn("入荷時分割", "入荷時分割*") {
        @Override
        protected String getText(int row) {
          // "○" marks a parent whose flag is set; a cleared flag shows an empty cell.
          return parentModel.getEntry(row).parent.spr_breakup_on_incoming? "○" : "";
        }
      },
      new TextColumn("陳列時分割", "陳列時分割*") {
        @Override
        protected String getText(int row) {
          return parentModel.getEntry(row).parent.spr_breakup_on_store? "○" : "";
        }
      },
      new RightTextColumn("売価(込)", "12345678901234") {
        @Override
        protected String getText(int row) {
          Goods g = parentModel.getEntry(row).parent.getGoods();
          return g.getSellingPrice(priceDate, PriceKind.Selling).toString();
        }
      },
      new RightTextColumn("原価(別)", "12345678901234") {
        @Override
        protected String getText(int row) {
          Goods g = parentModel.getEntry(row).parent.getGoods();
          // Cost is the standard purchase price plus the carfare, both at priceDate; a purchase
          // price of 100 and a carfare of 5 show as 105.
          return g.getBuyingPrice(priceDate, PriceKind.StdPurchase).add(g.getBuyingPrice(priceDate, PriceKind.Carfare)).toString();
        }
      }
  });


    // These columns read selectedParent; they are only asked for rows after parentSelection has
    // set the row count from selectedParent.childCount(), and that count is 0 when no parent is
    // selected.
    childGrid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return selectedParent.getChild(row).getGoods().gds_code;
          }
        },
        new Column("商品名", null) {
          @Override
          protected String getText(int row) {
            return selectedParent.getChild(row).getGoods().getFullName();
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getText(int row) {
            return selectedParent.getChild(row).getGoods().getMakerName();
          }
        },
        new RightTextColumn("売価(込)", "12345678901234") {
          @Override
          protected String getText(int row) {
            Goods g = selectedParent.getChild(row).getGoods();
            return g.getSellingPrice(priceDate, PriceKind.Selling).toString();
          }
        },
        new RightTextColumn("原価(別)", "12345678901234") {
          @Override
          protected String getText(int row) {
            Goods g = selectedParent.getChild(row).getGoods();
            return g.getBuyingPrice(priceDate, PriceKind.StdPurchase).add(g.getBuyingPrice(priceDate, PriceKind.Carfare)).toString();
          }
        },
        new RightTextColumn("構成数量", "123456789") {
          // Clicking any quantity cell opens editChildQuantity for that row; isEditable returns
          // true for every row.
          @Override
          protected String getText(int row) {
            return selectedParent.getChild(row).scd_quantity.toString();
          }
          @Override
          protected void onClick(int row) {
            editChildQuantity(row);
          }
          @Override
          protected boolean isEditable(int row) {
            return true;
          }
        }
  });

    childTotalLabel.setAlignment(SWT.RIGHT);

    // Sets the initial enabled state from the current selections before the selection listeners
    // are attached.
    updateButtons();
    parentGrid.setRowCount(parentModel.getParentCount());
    parentGrid.setRowSelect(true);
    // The handler is passed as a string, so it must keep matching the parentSelection method name;
    // childSelection below works the same way.
    parentGrid.addListener(GridSelectionEvent.class, this, "parentSelection");

    childGrid.setRowSelect(true);
    childGrid.addListener(GridSelectionEvent.class, this, "childSelection");

  }

  private final void init() {

  }

  private void updateButtons() {
    int parentRow = parentGrid.getSelectedRow();
    int childRow = childGrid.getSelectedRow();
    // Editing, deleting, opening the parent goods and adding a child need only a parent row;
    // removing or editing a child also needs a child row. With parent row 2 and child row -1, the
    // first four buttons are enabled and the last two are disabled.
    editSettingButton.setEnabled(parentRow >= 0);
    deleteSetButton.setEnabled(parentRow >= 0);
    editParentGoodsButton.setEnabled(parentRow >= 0);
    addChildButton.setEnabled(parentRow >= 0);
    removeChildButton.setEnabled(parentRow >= 0 && childRow >= 0);
    editChildGoodsButton.setEnabled(parentRow >= 0 && childRow >= 0);
  }

  /**
   * Null while no parent is selected; child columns, updateSummary and the child handlers all go
   * through it.
   */
  private SetListModel.ParentEntry selectedParent;

  /**
   * 親が選択された場合
   */
  @EventHandler
  public void parentSelection(GridSelectionEvent evt) {
    // A negative row means the parent selection was cleared, so the child grid is emptied and the
    // group title is blanked.
    if (evt.row < 0) {
      selectedParent = null;
      childGrid.setRowCount(0);
      childGroup.setText("");
    } else {
      selectedParent = parentModel.getEntry(evt.row);
      Goods g = selectedParent.getParentRecord().getGoods();
      childGroup.setText(g.gds_code +"："+ g.getFullName());
      // This row count determines which indexes the child columns pass to getChild.
      childGrid.setRowCount(selectedParent.childCount());
      Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
      goodsStore.select(null, parentModel.getEntry(evt.row).parent.getGoods());
    }
    // Both calls read the selected rows from the grids, not evt.row.
    updateSummary();
    updateButtons();
  }

  private void updateSummary() {
    // Uses the grid's selected row to decide and selectedParent to fill the labels; the two agree
    // once parentSelection has run for the current selection.
    int row = parentGrid.getSelectedRow();
    if (row <  0) {
      settingSummaryLabel.setText("");
      childTotalLabel.setText("");
      return;
    } else {
      settingSummaryLabel.setText(selectedParent.getParentRecord().describeFlags());
      // The total is computed by the entry at priceDate, so it changes whenever a child is added
      // or removed or a child's quantity or goods changes.
      childTotalLabel.setText(selectedParent.getTotal(priceDate).toString());
    }
  }

  /**
   * 子が選択された場合
   */
  @EventHandler
  public void childSelection(GridSelectionEvent evt) {
    // Runs before the early return, so clearing the child selection still disables the child
    // buttons.
    updateButtons();
    if (evt.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    goodsStore.select(null, selectedParent.getChild(evt.row).getGoods());

  }

  /**
   * 新規セット登録
   */
  @EventHandler
  public void newParent(SelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("newParent");

    // セット商品選択
    Goods g = new GoodsPickerDialog(getShell()).execute(session);
    // A null pick means nothing was chosen, so no parent is added.
    if (g == null) return;
    // 登録

    String error = parentModel.addParent(g);
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return;
    }

    // The row count grows first, so the last row exists before it is selected; with 3 parents,
    // adding one gives a count of 4 and then selects row 3.
    parentGrid.setRowCount(parentModel.getParentCount());

    // 登録結果を表示
    parentGrid.setSelection(parentModel.getParentCount()-1,  0);
  }

  /**
   * 親商品編集
   */
  @EventHandler
  public void editParentGoods(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("editParentGoods");
    int row = parentGrid.getSelectedRow();
    if (row < 0) return;

    Goods goods = parentModel.getEntry(row).getParentRecord().getGoods();
    if (!AccessChecker.lockRecord(getShell(), goods)) return;
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
    // Redraws the row so that the columns pick up any change made to the goods record.
    parentGrid.invalidateRow(row);
  }

  /**
   * 親商品設定編集
   */
  @EventHandler
  public void editParent(SelectionEvent e) {
    // No check for row < 0 here; this relies on editSettingButton being enabled only while a
    // parent row is selected, as updateButtons does.
    int row = parentGrid.getSelectedRow();
    SetParent parent = parentModel.getEntry(row).parent;
    if (!AccessChecker.lockRecord(getShell(), parent)) return;
    // A null result returns without writing; otherwise the returned record is persisted with
    // write(null).
    parent = new BreakupSettingPanel.SettingEditor(getShell()).edit(session, parent);
    if (parent == null) return;
    parent.write(null);
    // The summary shows describeFlags and the row shows the "○" columns, so both must be refreshed
    // after the flags change.
    updateSummary();
    parentGrid.invalidateRow(row);
  }

  /**
   * 親商品セット削除
   */
  @EventHandler
  public void deleteParent(SelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("deleteParent");

    int row = parentGrid.getSelectedRow();

    // 選択されていない場合は何もしない。
    if (row < 0) return;

    // The lock is taken before the confirmation, so a locked set is refused without asking the
    // user.
    if (!AccessChecker.lockRecord(getShell(), parentModel.getEntry(row).parent)) return;

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "このセット仕入商品設定を削除してよろしいですか？");
    if (!yes) return;

    // 削除
    String error = parentModel.removeParent(row);
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return;
    }

    // 登録結果を表示
    parentGrid.setRowCount(parentModel.getParentCount());
    // The same index stays selected, or the selection moves to the new last row: with 5 parents,
    // deleting row 4 leaves 4 parents and selects row 3. Deleting the only parent gives row -1.
    if (row >= parentModel.getParentCount()) row--;
    parentGrid.setSelection(row, 0);
  }

  /**
   * 子商品追加
   */
  @EventHandler
  public void addChild(SelectionEvent e) {
    if (selectedParent == null) return;
    if (!AccessChecker.lockRecord(getShell(), selectedParent.parent)) return;
    // 商品選択。不正な選択の場合はエラー表示する
    Goods g = new GoodsPickerDialog(getShell()).execute(session);
    if (g == null) return;
    // 登録
    String error = selectedParent.addChild(g);
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return;
    }
    // 登録結果を表示
    childGrid.setRowCount(selectedParent.childCount());
    // The last child row is selected, and the summary is then refreshed because the total now
    // includes the added child.
    childGrid.setSelection(selectedParent.childCount()-1, 0);
    updateSummary();
  }

  /**
   * 子商品の削除
   */
  @EventHandler
  public void removeChild(SelectionEvent e) {
    if (selectedParent == null) return;
    int row = childGrid.getSelectedRow();
    if (row < 0) return;

    if (!AccessChecker.lockRecord(getShell(), selectedParent.parent)) return;

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "この子商品を除去します。よろしいですか？");
    if (!yes) return;

    // If removeChild throws, the row count and summary are not updated and the error text is
    // shown.
    try {
      selectedParent.removeChild(row);
      childGrid.setRowCount(selectedParent.childCount());
      updateSummary();
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(), "操作できません："+ ex);
    }

  }

  /**
   * 子商品編集
   */
  @EventHandler
  public void editChildGoods(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("editChildGoods");
    if (selectedParent == null) return;
    int row = childGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = selectedParent.getChild(row).getGoods();
    if (!AccessChecker.lockRecord(getShell(), goods)) return;
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
    // Child prices feed the total, so the summary is refreshed together with the row.
    childGrid.invalidateRow(row);
    updateSummary();
  }

  /**
   * 子商品の構成数量編集
   */
  private void editChildQuantity(int row) {
    if (row < 0) return;
    // The parent record is locked, not the child goods, because the quantity is changed through
    // the parent entry.
    if (!AccessChecker.lockRecord(getShell(), selectedParent.parent)) return;

    // A null result means no quantity was entered, so nothing changes.
    GsQuantity qty = new QuantityDialog(getShell(), "構成数量").open();
    if (qty == null) return;

    // setChildQuantity returns an error message, or null on success.
    String error = selectedParent.setChildQuantity(row, qty);
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return;
    }

    childGrid.invalidateRow(row);
    updateSummary();
  }


  /**
   * Dialog hosting the panel with a GoodsInfoButton in the left item; loadContent uses the button
   * that getLeftItem created.
   */
  public static class SetListFactory extends AbstractPanelDialog<SetListPanel> {

    private GoodsInfoButton infoButton;

    public SetListFactory(Control parent) {
      super(parent, "セット仕入商品リスト", new SetListPanel());
    }

    @Override
    protected Item getLeftItem() {
      infoButton = new GoodsInfoButton();
      return infoButton.getPanelItem();
    }

    @Override
    public void loadContent(Session session) {
      // The info button is given the session and shell before the panel's content is loaded.
      infoButton.init(session, getShell());
      super.loadContent(session);
    }

  }

}
