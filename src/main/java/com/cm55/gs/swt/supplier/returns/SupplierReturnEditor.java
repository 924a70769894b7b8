/*
 * Builds a form for drafting supplier return requests. The user picks a return reason and a
 * request kind, then adds goods either through the selection panel or by uploading a POT data
 * file. Each row's price, quantity, depot and supplier can be adjusted in the grid, and the orders
 * are then written. The SupplierReturnOrder in orderModel is the shared state: every grid column
 * reads and edits its slots by row index, and each change is followed by a row invalidation or a
 * row-count update. loadOrder must run before the grid draws, and createOrder validates, confirms,
 * writes in one transaction and opens a print/export dialog.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.bl.inventory.SlotList;
import com.cm55.gs.bl.supplier.returns.SupplierReturnOrder;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.dialog2.PriceInputDialog2;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.DepotPotList;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.server.DepotListDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.supplier.order.OrderKindPanel2;
import com.cm55.gs.swt.supplier.order.PrintExportPanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 仕入先返品編集フォーム
 * 仕入先返品申請書を作成する。
 *
 */
public class SupplierReturnEditor extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(SupplierReturnEditor.class);

  private ReasonSelectPage reasonPanel;

  private OrderKindPanel2 kindPanel;

  @Bound
  public Group goodsGroup;

  @Bound
  public Grid goodsGrid;

  private GoodsSelectPanel selectPanel;

  private GoodsInfoButton infoButton;

  @Bound
  public Button deleteButton;

  private SupplierMenu supplierSelector;

  /**
   * Null until loadOrder runs; every grid column and handler dereferences it, so loadOrder must
   * come before any row is drawn or any goods are added.
   */
  private SupplierReturnOrder orderModel;

  /**
   * Created once in initialize with the session and reused for every depot cell click.
   */
  private DepotListDialog depotSelector;

  /**
   * Only layout is built here. Session-dependent work waits for initialize, since the selectors
   * need the shell and session.
   */
  public SupplierReturnEditor() {
    addChildren(reasonPanel = new ReasonSelectPage());
    addChildren(selectPanel = new GoodsSelectPanel());
    addChildren(kindPanel = new OrderKindPanel2());
    addChildren(infoButton = new GoodsInfoButton());

    // The strings "goodsGrid" and "deleteButton" match the @Bound fields of those names.
    // "potRead", "deleteRow" and "sort" match the @EventHandler methods below, so renaming one
    // side means renaming the other.
    Item subItem = new Layouts.ColumnLayout(null,
        new FieldItem("goodsGrid", Grid.class),
        new Layouts.CompositeItemBuilder(
            infoButton.getPanelItem(),
            selectPanel.getPanelItem(),

            new ItemGroup(new Item[] {
                new ButtonItem(null, "POT読込", "potRead"),
                new ButtonItem("deleteButton","行削除", "deleteRow"),
                new ButtonItem(null, "仕入先順", "sort")
            })
        )
    );

    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(new ItemGroup(new Item[] {
        reasonPanel.getPanelItem(),
        new LabeledItem(null, "返品申請種類", kindPanel.getPanelItem())
      }), new LabeledItem("goodsGroup","仕入先返品商品", subItem), null
    ));
  }

  /**
   * フックメソッド
   */
  @Override
  protected void initialize() {
    // Needs getShell() and session, which is why it is built in this hook rather than in the
    // constructor.
    depotSelector = new DepotListDialog(getShell(), session);

    reasonPanel.addListener(ObjectSelector.CategoryStateSelection.class, this, "reasonSelection");

    kindPanel.addListener(ObjectSelector.CategoryStateSelection.class, this, "kindSelection");

    // Every column resolves its row through orderModel.getSlot(row), so the grid's row count must
    // always equal orderModel.size(); each add or remove below resets it.
    goodsGrid.setColumns(new GridControl.Column[] {
      new GridControl.NumberColumn("コード", "123456789012") {
        @Override
        protected Number getNumber(int row) {
          return orderModel.getSlot(row).getGoods().gds_code;
        }
      },
      new GridControl.Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return orderModel.getSlot(row).getGoods().getFullName();
        }
      },
      new GridControl.Column("メーカー", "メーカーメーカー") {
        @Override
        protected String getText(int row) {
          return orderModel.getSlot(row).getGoods().getMakerName();
        }
      },
      new GridControl.RightTextColumn("JAN", "12345678901234") {
        @Override
        protected String getText(int row) {
          return orderModel.getSlot(row).getGoods().getJanString();
        }
      },
      new GridControl.RightTextColumn("単価", "1234567890") {
        @Override
        protected String getText(int row) {
          return orderModel.getSlot(row).getUnitPrice().toString();
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
        @Override
        protected void onClick(int row) {
          // A null result means the dialog was cancelled and the slot keeps its old price.
          GsPrice newPrice = new PriceInputDialog2(getShell(), "単価")
              .setValue(true).open();
          if (newPrice == null) return;

          orderModel.getSlot(row).setUnitPrice(newPrice);
          invalidateRow(row);
        }
      },
      new GridControl.RightTextColumn("返品数", "123456789012") {

        @Override
        protected String getText(int row) {
          return "" + orderModel.getSlot(row).getQuantity();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          SupplierReturnOrder.ReturnSlot goodsSlot = orderModel.getSlot(row);

          // The dialog is seeded from the goods' gds_frac_quantity, not from the slot's current
          // quantity.
          GsQuantity value = new QuantityDialog(getShell(), "返品数量")
              .setValue(goodsSlot.getGoods().gds_frac_quantity)
              .getValue();

          // Cancelling or entering zero or a negative value leaves the slot unchanged, so stored
          // quantities stay positive.
          if (value == null || value.isNotPositive()) return;

          invalidateRow(row);

          goodsSlot.setQuantity(value);
          selectPanel.setFocus();
          return;
        }
      },
      new GridControl.Column("デポ","1234567890") {
        @Override
        protected String getText(int row) {
          Depot depot = orderModel.getSlot(row).getDepot();
          // A slot may have no depot, for example goods entered when no depot stock was found in
          // goodsEntry.
          if (depot == null) return "(未設定)";
          return orderModel.getSlot(row).getDepot().toString();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          Rectangle rect = getCellRect(row);
          // The popup is placed just below the clicked cell (rect.y + rect.height). The slot
          // changes only inside the callback, when a depot is actually chosen.
          depotSelector.showAt(getGrid(),
              new Point(rect.x, rect.y + rect.height),
            new SelectionDialog.SelectionCallback<Depot>() {
              @Override
              public void accept(Depot depot) {
                orderModel.getSlot(row).setDepot(depot);
                invalidateRow(row);
                selectPanel.setFocus();
              }
            }
          );
        }
      },
      new GridControl.RightTextColumn("ﾃﾞﾎﾟ在庫", "123456789012") {
        @Override
        protected String getText(int row) {
          return orderModel.getSlot(row).formatDepotStock();
        }
      },
      new GridControl.Column("返品先","仕入先仕入先仕入先") {
        @Override
        protected String getText(int row) {
          SupplierReturnOrder.ReturnSlot slot = orderModel.getSlot(row);
          if (slot.getSupplier() == null) return "(不明)";
          return slot.getSupplier().getName();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          SupplierReturnOrder.ReturnSlot slot = orderModel.getSlot(row);
          // Created lazily on the first supplier cell click and then reused.
          if (supplierSelector == null) {
            supplierSelector = new SupplierMenu(getShell(), session);
          }
          Rectangle rect = getCellRect(row);
          supplierSelector.showAt(getGrid(),
              new Point(rect.x, rect.y + rect.height),
            new SelectionDialog.SelectionCallback<Supplier>() {
              public void accept(Supplier supplier) {
                slot.setSupplier(supplier);
                getGrid().invalidateRow(row);
              }
            }
          );
        }
      }
    });

    // Row selection drives gridSelection, which in turn enables or disables the delete button.
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
    selectPanel.setFocus();
  }

  /**
   * setInput
   */

  public void loadOrder(SupplierOrder suppOrder) {
    if (logger.isTraceEnabled()) logger.trace("setInput " + suppOrder);
    // A null order starts an empty return order on the session. Otherwise the existing order is
    // wrapped, and the kind and reason panels are set from it.
    if (suppOrder == null) {
      orderModel = new SupplierReturnOrder(session);
      // The reason list shows its first entry, and that is the reason unless another is picked.
      orderModel.setReturnReason(reasonPanel.getValue());
    }
    else {
      orderModel = new SupplierReturnOrder(suppOrder);
      kindPanel.setValue(suppOrder.getOrderKind());
      reasonPanel.setValue(suppOrder.getReturnReason());
    }
    goodsGrid.setRowCount(orderModel.size());
    // (-1, -1) clears any selection, and the delete button is disabled to match.
    goodsGrid.setSelection(-1 , -1);
    deleteButton.setEnabled(false);
  }

  /**
   * 返品理由選択イベント
   */
  @EventHandler
  public void reasonSelection(ObjectSelector.CategoryStateSelection e) {
    // The reason goes straight into the model. The kind, by contrast, is read from kindPanel only
    // when createOrder runs.
    orderModel.setReturnReason(
      (SupplierReturnReason) e.value);
    selectPanel.setFocus();
  }

  /**
   * 返品申請種類選択イベント
   */
  @EventHandler
  public void kindSelection(ObjectSelector.CategoryStateSelection e) {
    selectPanel.setFocus();
  }

  /**
   * 商品選択イベント
   */
  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    if (logger.isTraceEnabled()) logger.trace("goodsEntry " + e);
    GsQuantity quantity;
    Depot depot = null;
    try {
      // The number of depots holding stock decides the path. With none, the user types a quantity
      // and the depot stays null. With exactly one, its depot and whole quantity are taken without
      // asking. With two or more, the user picks one entry from a list.
      SlotList.DepotStock[] candidates = orderModel.findDepotStock(e.goods.f_id);
      if (candidates.length == 0) {
        quantity = new QuantityDialog(getShell(), "返品数量")
            .setValue(e.goods.gds_frac_quantity)
            .getValue();
        if (quantity == null) return;
        if (quantity.isNotPositive()) return;
      }
      else if (candidates.length == 1) {
        depot = candidates[0].getDepot();
        quantity = candidates[0].getQuantity();
      }
      else {
        String[] strings = new Converter<SlotList.DepotStock, String>(String.class) {
          @Override
          public String convert(SlotList.DepotStock loc) {
            return loc.getSummary();
          }
        }.toTypedArray(candidates);
        // A negative index means the choice was cancelled, so nothing is added.
        int index = new StringChoiceDialog(getShell(), "デポ・数量選択", strings).showAndGetIndex();
        if (index < 0) return;
        if (logger.isTraceEnabled()) logger.trace("StringSelectionDialog result " + index);
        depot = candidates[index].getDepot();
        quantity = candidates[index].getQuantity();
      }

      addGoods(e.goods, quantity, depot);
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * POTからの読込
   */
  @EventHandler
  public void potRead(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("potRead");
    try {
      // A null file means the upload was cancelled.
      PhlFile file = FileDialogs.uploadData(getShell(), "仕入先返品", "return.dat");
      if (file == null) return;
      DepotPotList data;

      try {
        // The uploaded bytes are parsed in memory. An IOException ends the load with a warning,
        // and no rows are added.
        data = (DepotPotList) new PotReturnDataReader(session)
            .readStream(new ByteArrayInputStream(file.bytes));
      } catch (IOException e1) {
        MessageDialogs.showWarning(getShell(), "データが読み込めません");
        return;
      }

      DataLoadPanel.DataLoadDialog<Object> dialog = new DataLoadPanel.DataLoadDialog<>(getShell(),
            "仕入先返品データ", data);
      dialog.getResult(session);
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * An inner class rather than a static one, so it can call the editor's addGoods and getShell
   * while applying the parsed rows.
   */
  private class PotReturnDataReader extends DepotPotList {

    PotReturnDataReader(Session session) {
      super(session);
    }

    @Override
    public String getHeader() {return null;}

    /**
     * This is where parsed rows are applied. Invalid rows are skipped, and each valid row is added
     * with its own depot. A wait cursor is shown meanwhile and is always disposed afterwards.
     */
    @Override
    public Object getFooter() {
      if (logger.isTraceEnabled()) logger.trace("MySuppReturnData.accept");

      WaitCursor cursor = new WaitCursor(getShell());

      try {

        for (DepotPotRecord row: rows) {
          if (logger.isTraceEnabled()) logger.trace("row ... " + row.toString());

          if (!row.isValid()) continue;
          addGoods(row.goods, row.quantity, row.getDepot(session));
        }
        // Called after all valid rows have been added.
        storeUnprocessed();
      } finally {
        cursor.dispose();
      }
      return null;
    }
  }

  /**
   * 商品/数量を追加
   */
  protected void addGoods(Goods goods, GsQuantity quantity, Depot depot) {

    //商品追加
    orderModel.addGoods(goods, quantity, depot, null);

    //テーブル更新
    goodsGrid.setRowCount(orderModel.size());
    // Selects the last row, column 0, so the grid shows the most recent entry.
    goodsGrid.setSelection(orderModel.size()-1, 0);
    selectPanel.setFocus();
  }

  /**
   * 行削除ボタン
   */
  @EventHandler
  public void deleteRow(SelectionEvent e) {
    try {
      int row = goodsGrid.getSelectedRow();
      // Without a selected row the button does nothing; it is also disabled in that case by
      // gridSelection.
      if (row < 0) return;

      boolean yes = MessageDialogs.askConfirm(getShell(),
          "この行を削除しますか？");
      if (!yes) return;

      orderModel.removeSlot(row);
      goodsGrid.setRowCount(orderModel.size());
      // Keeps the selection in range. With 3 rows and row 2 deleted, size becomes 2, so row moves
      // to 1. If the last remaining row is deleted, row becomes -1 and the selection is cleared.
      if (row >= orderModel.size()) row--;
      goodsGrid.setSelection(row, 0);
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * グリッドの選択変更イベント
   */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // The button is enabled only while a row is selected.
    deleteButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;

    // Passes the selected goods to the session's GoodsStore so that other listeners can follow the
    // selection.
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(null, orderModel.getSlot(e.row).getGoods());
  }

  /**
   * 仕入先順ボタン
   */
  @EventHandler
  public void sort(SelectionEvent e) {
    orderModel.sortSlotsBySupplier();
    // The order changes but the row count does not, so a redraw is enough.
    goodsGrid.redraw();
    selectPanel.setFocus();
  }

  /**
   * Returns true after the orders are written. It returns null on a validation error, on any
   * declined confirmation or on a failed write, so a null result means nothing was written.
   */
  public Boolean createOrder() {

    //返品申請種類
    SupplierOrderKind orderKind = kindPanel.getValue();
    orderModel.setOrderKind(orderKind);

    {
      // A non-null message from the model blocks writing, and the form stays open for correction.
      String s = orderModel.getErrorMessage();
      if (s != null) {
        MessageDialogs.showWarning(getShell(), s);
        return null;
      }
    }

    //在庫アンダーフロー確認
    if (!orderModel.isEmpty()) {
      boolean yes = MessageDialogs.askConfirm(getShell(),
          "システム上のデポ在庫数が不足しているため、" +
          "書込みを行うと出庫アンダーフローが発生します。\n" +
          "よろしいですか？");
      if (!yes) return null;
    }

    {
      // The count tells the user how many return requests will be created, one for each distinct
      // supplier.
      boolean yes = MessageDialogs.askConfirm(getShell(),
        orderModel.countSuppliers() + " の仕入先に対する返品申請書を作成します");
      if (!yes) return null;
    }

    Terminal terminal = Terminal.getCurrent();
    Staff staff = StaffManager.chooseStaff(getShell(), session);

    Transaction3 txs = new Transaction3();
    Long[] newOrderIds;
    try {
      // writeWithTransaction collects the work into txs and returns the new order ids. A
      // DbException at this stage aborts with a warning before anything is executed.
      newOrderIds = orderModel
          .writeWithTransaction(terminal, staff, txs);
    } catch (DbException e) {
      MessageDialogs.showWarning(getShell(), "作成できませんでした");
      return null;
    }

    // The steps run in this order: try the transaction, lock with a null argument, then execute
    // everything against the session metadata.
    txs.tryExecute(session);
    session.commit(null);
    txs.tryExecute(session);

    // The new ids are turned back into SupplierOrder objects through session.getById, so the
    // print/export dialog works on the orders just written.
    new PrintExportPanel.PrintExportDialog(getShell(), "返品申請書")
        .loadContent(session, new Converter<Long, SupplierOrder>(SupplierOrder.class) {
          @Override
          public SupplierOrder convert(Long id) {
            return session.getById(id);
          }
        }.toTypedArray(newOrderIds));

    return true;
  }

  /**
   * HELP
   */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnOrderList.html#New");
  }

  /**
   * 仕入先返品入力ダイアログ
   *
   */
  public static class ReturnDialog extends BasePanel.AbstractInputDialog
      <SupplierReturnEditor, SupplierOrder, Boolean> {

    public ReturnDialog(Control parentControl) {
      super(parentControl, "仕入先返品入力", new SupplierReturnEditor());
    }

    /**
     * setInput and getOutput are delegated to panel's loadOrder and createOrder.
     */
    @Override
    protected void setInput(SupplierOrder suppOrder) {
      panel.loadOrder(suppOrder);
    }

    @Override
    protected Boolean getOutput() {
      return panel.createOrder();
    }
  }

}
