/*
 * Builds the order entry panel for one supplier: a grid of order rows backed by SupplierOrderRows,
 * a goods picker, and buttons for import, set parent and child lookup, row deletion and goods
 * editing. setSupplier must run once, after init and before any event, because every column and
 * handler reads the row model it creates. Rows come from goods selection, import or set lookup,
 * and each add refreshes the grid, selects the last row and recomputes the total label.
 * createOrders turns the rows into supplier orders and opens print and export; OrderDialog hosts
 * the panel for a chosen supplier and calls createOrders on OK.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.supplier.OrderBuilder.DisplayRow;
import com.cm55.gs.bl.supplier.SupplierOrderRows;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.db.goods.imp.FreeOrderImportTemplate;
import com.cm55.gs.db.goods.imp.GoodsLoadSheetBase;
import com.cm55.gs.db.goods.imp.OrderPriceUpdater;
import com.cm55.gs.db.imp.ImportTemplate.Serializer;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAuxStore;
import com.cm55.gs.db.supplier.SupplierAuxStore.AuxStoreKey;
import com.cm55.gs.db.supplier.SupplierAuxStore.AuxStore;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.dialog2.ValueInputDialog;
import com.cm55.gs.swt.goods.GoodsEditTabs.EditWindow;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.imp.ImportConfirmPage.ImportConfirmHost;
import com.cm55.gs.swt.imp.ImportDialog.ImportDialogInput;
import com.cm55.gs.swt.imp.ImportDialog.ImportDialogWindow;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.menu.SupplierSelectDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 1つの注文画面。
 */
public class OrderEditPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(OrderEditPanel.class);

  /** 仕入先 */
  private Supplier supplier;

  /** 発注書種類選択パネル */
  private OrderKindPanel2 orderKindPanel;

  /** グリッド */
  @Bound
  public Grid goodsGrid;

  /** 商品選択パネル */
  @Bound
  public GoodsSelectPanel selectPanel;

  /** 商品編集ボタン */
  @Bound
  public Button editButton;

  /**
   * Enabled by gridSelection when the selected row reports child goods, and runs showParent.
   */
  @Bound
  public Button parentButton;

  /**
   * Enabled when the selected row reports parent goods, and runs showChild.
   */
  @Bound
  public Button childButton;

  /**
   * Enabled once a row is selected; deleteRow turns it off when no row remains.
   */
  @Bound
  public Button deleteButton;

  /** 商品情報パネル */
  @Bound
  public GoodsInfoButton infoButton;

  /** 仕入先ラベル */
  @Bound
  public Label2 supplierLabel;

  /** 合計ラベル */
  @Bound
  public Label2 totalLabel;

  /** 注文行モデル */
  private SupplierOrderRows orderModel;

  /** コードカラム */
  private Column codeColumn = new NumberColumn("コード", "1234567890") {
    protected Number getNumber(int row) {
      Goods goods = goodsAt(row);
      return goods.gds_code;
    }
  };

  /** 商品名カラム */
  private Column goodsNameColumn = new Column("商品", null) {
    protected String getText(int row) {
      return orderModel.getRow(row).getGoodsName();
    }
  };

  /**
   * Nontaxable goods show 非 and taxable goods show a blank cell.
   */
  private Column taxColumn = new TextColumn("税", "税 ") {
    protected String getText(int row) {
      Goods g = goodsAt(row);
      return g.gds_nontaxable ? "非" : "";
    }
  };

  /** セット */
  private Column setColumn = new TextColumn("セット", "セット**") {
    @Override
    protected String getText(int row) {
      return orderModel.getRow(row).getGoodsTypeMark();
    }
  };

  /** メーカー */
  private Column makerColumn = new Column("メーカー", "メーカーメーカーメーカー") {
    @Override
    protected String getText(int row) {
      return goodsAt(row).getMakerName();
    }
  };

  /** JAN */
  private Column janColumn = new Column("JAN", "123456789012345") {
    @Override
    protected String getText(int row) {
      return goodsAt(row).getJanString();
    }
  };

  /** 主仕入先 */
  private Column mainSupplierColumn = new Column("(主仕入先)", "主仕入先仕入先") {
    @Override
    protected String getText(int row) {
      return goodsAt(row).getMainSupplierName();
    }
  };

  /** 単価 */
  private Column purchaseUnitPriceColumn = new RightTextColumn("仕入単価", "012345678901234") {
    @Override
    protected String getText(int row) {
      return orderModel.getRow(row).getPurchasePrice().toString();
    }
  };

  /** 今回単価 */
  private Column currentPriceColumn = new RightTextColumn("今回単価", "012345678901234") {
    @Override
    protected String getText(int row) {
      // A row with no override price shows an empty cell, not the purchase price.
      GsPrice v = orderModel.getRow(row).getCustomPrice();
      return v == null ? "" : v.toString();
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

    @Override
    protected void onClick(int row) {
      ValueInputDialog<GsPrice> dialog =
          new ValueInputDialog<>(getShell(), "今回単価", GsPrice.class).setValue(true);
      GsPrice override = dialog.getValue();
      // A cancelled dialog or a negative price leaves the row unchanged; zero is not negative, so
      // it is accepted as an override.
      if (override == null) {
        return;
      }
      if (override.isNegative()) {
        return;
      }
      orderModel.getRow(row).setCustomPrice(override);
      // Only this row is repainted, because the override changes just its own price and total; the
      // label is then recomputed from all rows.
      invalidateRow(row);
      updateTotal();
    }

  };

  /** 数量カラム */
  private Column quantityColumn = new RightTextColumn("数量", "0123456789") {
    protected String getText(int row) {
      return orderModel.getRow(row).getQuantity().toString();
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

    @Override
    public void onClick(int row) {
      // The goods' fractional-quantity flag is passed to the dialog before the value is read.
      boolean fraction = orderModel.getRow(row).getGoods().gds_frac_quantity;
      if (logger.isTraceEnabled()) logger.trace("quantityColumn#clicked " + fraction);
      QuantityDialog dialog = new QuantityDialog(getShell(), "数量");
      dialog.setValue(fraction);
      GsQuantity q = dialog.getValue();
      if (q == null) {
        return;
      }
      // Zero and negative quantities are ignored, unlike the price column, which accepts zero.
      if (q.isNotPositive()) {
        return;
      }
      orderModel.getRow(row).setQuantity(q);
      getGrid().invalidateRow(row);
      updateTotal();
    }
  };

  /** 合計カラム */
  private Column totalColumn = new RightTextColumn("合計", "1234567890123") {
    protected String getText(int row) {
      return orderModel.getRow(row).getTotalAmount().toString();
    }
  };

  public OrderEditPanel() {
    addChildren(selectPanel = new GoodsSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(orderKindPanel = new OrderKindPanel2());

    // 注文表示領域
    Item gridPanel = new LabeledItem(null, "",
        // 横割りレイアウト
        new ColumnLayout(null,
            // Grid
            new FieldItem("goodsGrid", Grid.class),
            // 右側縦レイアウト
            new CompositeItemBuilder(

                // 商品情報ボタン
                infoButton.getPanelItem(),

                // 凡例
                new LabelItem(null, "※UF=＊：出庫アンダーフロー発生"),

                // 行系の操作群
                new ItemGroup(new ButtonItem(null, "ｲﾝﾎﾟｰﾄ", "importGoods"),
                    new ButtonItem("parentButton", "親表示", "showParent"),
                    new ButtonItem("childButton", "子表示", "showChild"),
                    new ButtonItem("deleteButton", "行削除", "deleteRow"))

            )));


    // パネル
    panelItem = new FormItem(this, new ColumnLayout(

        // 左側
        new ItemGroup(

            // 仕入先
            new LabeledItem(null, "仕入先", new LabelItem("supplierLabel", "")),

            // 発注書種類
            new LabeledItem(null, "発注書種類", orderKindPanel.getPanelItem())

        ),

        // 中央
        gridPanel,

        // 右
        new ItemGroup(

            new CompositeItemBuilder(

                // 商品編集系
                new ButtonItem("editButton", "商品編集", "editGoods"),

                // 商品選択パネル
                selectPanel.getPanelItem(),

                // スペーサ
                null                

                ),
            // 合計
            new LabelItem("totalLabel", "")

        )));
  }

  /**
   * Runs once the bound widgets exist; every row button starts disabled until gridSelection sees a
   * selected row.
   */
  @Override
  protected void initialize() {

    // グリッドカラム設定
    goodsGrid.setColumns(codeColumn, goodsNameColumn, taxColumn, setColumn, makerColumn, janColumn, mainSupplierColumn,
        purchaseUnitPriceColumn, currentPriceColumn, quantityColumn, totalColumn,
        
        // アンダーフロー
        new TextColumn("UF", "＊＊") {
          // Registered rows show ＊ in the UF column, matching the legend beside the grid.
          protected String getText(int row) {
            DisplayRow dr = orderModel.getRow(row);
            return dr.isRegistered() ? "＊" : "";
          }

        }

    );

    // 複数選択可能
    goodsGrid.setRowSelect(true);

    // グリッド選択イベント
    goodsGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    // 合計ラベル
    totalLabel.setAlignment(SWT.RIGHT);

    // 商品選択
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsSelection");
    // Focus goes back to the goods picker so the next item can be chosen at once; the handlers
    // below do the same in their finally blocks.
    selectPanel.setFocus();

    editButton.setEnabled(false);

    parentButton.setEnabled(false);
    childButton.setEnabled(false);
    deleteButton.setEnabled(false);

  }

  /**
   * 対象とする企業を設定する。企業が未設定でなければならない。
   */
  public void setSupplier(Supplier supplier) {
    // 企業設定済であってはならない
    assert this.supplier == null;

    // The row model is created here, so no column or handler can run before this call.
    this.supplier = supplier;
    supplierLabel.setText(supplier.getName());
    orderModel = new SupplierOrderRows(session, supplier);
  }

  private final void noOp() {}

  @EventHandler
  public void gridSelection(GridSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("gridSelection " + e);
    // The finally block restores picker focus even on the early return for a negative row.
    try {

      // 行選択されていなければ何もせず。
      if (e.row < 0) {
        return;
      }

      // 商品スキーマ管理
      GoodsStore store = (GoodsStore) session.getRelated(Goods.class);

      // 行を取得
      DisplayRow dw = orderModel.getRow(e.row);

      // 商品スキーマに変更通知
      store.select(null, dw.getGoods());

      // 選択行に応じてボタンを有効化する
      editButton.setEnabled(true);
      // The set buttons follow the row's own set flags, while edit and delete need only a selected
      // row.
      parentButton.setEnabled(dw.hasChildGoods());
      childButton.setEnabled(dw.hasParentGoods());
      deleteButton.setEnabled(true);

    } finally {
      selectPanel.setFocus();
    }
  }

  /** 商品選択イベント */
  @EventHandler
  public void goodsSelection(GoodsSelectPanel.GoodsSelectEvent e) {
    if (logger.isTraceEnabled()) logger.trace("goodsSelection " + e);
    try {
      String extraName = null;

      // 個別商品登録ならば、すでに選択された商品は適用されない。
      // 重複する商品が選択されていれば、追加せずに、選択済だけにする
      if (! e.goods.gds_has_extra_name) {
        // Ordinary goods appear at most once. If the goods is already in row 3, row 3 is selected
        // and no quantity is asked.
        int row = orderModel.indexOfGoods(e.goods);
        if (row >= 0) {
          goodsGrid.setSelection(row, 0);
          return;
        }
      } else {
        // Goods with an extra name can be added many times, each row carrying the name typed here;
        // cancelling the prompt adds nothing.
        extraName = InputDialogs.showInput(getShell(), "追加商品名", "追加商品名を入力してください", null);
        if (extraName == null) return;
      }

      // 数量指定ダイアログ
      QuantityDialog dialog = new QuantityDialog(getShell(), "数量");
      dialog.setValue(e.goods.gds_frac_quantity);
      GsQuantity qty = dialog.getValue();
      if (qty == null) {
        return;
      }
      // A zero or negative quantity stops the add.
      if (qty.isNotPositive()) {
        return;
      }

      addGoods(e.goods, extraName, qty);

    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * Appends one row and refreshes the grid. The new row is always last, so when 4 rows exist
   * afterwards, row 3 is selected.
   */
  protected void addGoods(Goods goods, String extraName, GsQuantity qty) {
    // 商品を追加
    orderModel.addRow(goods, extraName, qty, null);

    // グリッドを再構築
    goodsGrid.setRowCount(orderModel.getRowCount());
    goodsGrid.redraw();

    // 選択を最後の行にする
    goodsGrid.setSelection(orderModel.getRowCount() - 1, 0);

    // 合計額を更新
    updateTotal();
  }



  /**
   * 個別商品編集画面を開く
   */
  @EventHandler
  public void editGoods(SelectionEvent e) {
    // Only the single selected row is used, even though the grid allows multiple selection.
    int row = goodsGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    // 選択されている商品を取得
    DisplayRow dr = orderModel.getRow(row);
    // The editor opens by goods id in the same session; the grid row is not refreshed here.
    new EditWindow(getShell()).executeWith(session, dr.getGoods().f_id);
  }

  /**
   * 「ｲﾝﾎﾟｰﾄ」ボタンの選択。インポートダイアログを介して行追加する。
   */
  @EventHandler
  public void importGoods(SelectionEvent e) {

    // リユーザブルな設定を保存する
    AuxStore auxStore = (AuxStore) session.getRelated(SupplierAuxStore.class);
    // The import template is stored per supplier under ORDER_IMP_TEMPL. The saver writes any
    // changed template back to that key and returns null, or the message of a failed write.
    FreeOrderImportTemplate.AList alist =
        auxStore.getOrNew(supplier.f_id, AuxStoreKey.ORDER_IMP_TEMPL, FreeOrderImportTemplate.AList.class)
            .withSaver(new Serializer<FreeOrderImportTemplate.AList>() {
              @Override
              public String serialize(FreeOrderImportTemplate.AList template) {
                try {
                  auxStore.setObject(supplier.f_id, AuxStoreKey.ORDER_IMP_TEMPL, template);
                } catch (DbException q) {
                  return "テンプレートを保存できませんでした：" + q.getMessage();
                }
                return null;
              }
            });

    // UIで操作されるデータモデル
    OrderPriceUpdater dataModel = new OrderPriceUpdater();
    // The updater is given this panel's supplier before the dialog parses anything into it.
    dataModel.setSupplier(supplier);

    // インポートプロセッサ
    ImportProcessor processor = new ImportProcessor() {
      @Override
      public boolean validate() {

        // データチェックする
        new ProgressDialog(getShell(), "データチェック中").run(new Callback<Object>() {
          @Override
          public Object execute(ProgressInfo p) {
            dataModel.parseInto(p);
            return null;
          }
        });

        // チェック結果を表示する
        Object result = new ImportConfirmHost<>(getShell()).executeWith(session, dataModel);
        if (result == null) {
          return false;
        }

        // 有効行を追加していく
        for (int i = 0; i < dataModel.getRowCount(); i++) {
          OrderPriceUpdater.OrderPriceRow opr = dataModel.getRow(i);
          // Only ENABLED rows are added, each with its imported quantity and price as the fourth
          // addRow argument, where addGoods passes null. If 10 rows are parsed and 7 are ENABLED,
          // 7 rows are appended.
          if (opr.getState() != GoodsLoadSheetBase.LoadState.ENABLED) {
            continue;
          }
          Goods g = session.getById(opr.getGoodsId());
          GsQuantity qty = opr.getQuantity();
          GsPrice price = opr.getPrice();
          orderModel.addRow(g, null, qty, price); 
        }

        // これを元にグリッドを再構築
        goodsGrid.setRowCount(orderModel.getRowCount());
        goodsGrid.redraw();

        // 選択を最後の行にする
        goodsGrid.setSelection(orderModel.getRowCount() - 1, 0);

        // 合計額を更新
        updateTotal();

        // 商品選択
        selectPanel.setFocus();

        return true;


      }
    };

    // ヘルプ
    HelpLauncher help = new HelpLauncher("window/buying/BuyingList.html#NoOrderBuying");

    // インポートダイアログ
    new ImportDialogWindow(getShell(), "インポート対象選択", help, true)
        .loadContent(session, new ImportDialogInput(dataModel, alist, processor));

  }

  /**
   * 「親表示」の選択。
   */
  @EventHandler
  public void showParent(SelectionEvent e) {
    // Finds every set parent whose set contains the selected goods and makes sure each of them is
    // in the order.
    int row1 = goodsGrid.getSelectedRow();
    if (row1 < 0) {
      return;
    }
    try {
      // 選択されている商品を取得
      DisplayRow dr = orderModel.getRow(row1);

      // この商品について「親」として(マスタでセット構成を作成している)登録されている商品を取得する
      SetParentStore parentStore = (SetParentStore) session.getRelated(SetParent.class);
      SetParent parent[] = parentStore.findParentsOfChild(dr.getGoods().f_id);

      // セット商品の子でないとき
      if (parent.length == 0) {
        MessageDialogs.showWarning(getShell(), "セット仕入商品の子ではありません");
        return;
      }


      // 各々の親について
      for (SetParent p : parent) {
        int row2 = orderModel.indexOfGoods(p.getGoods());
        // なければ追加する
        if (row2 < 0) {
          // A missing parent is appended with quantity zero, which skips the positive-quantity
          // check of goodsSelection; a parent already listed is only selected. With several
          // parents, the selection ends on the last one handled.
          addGoods(p.getGoods(), null, GsQuantity.ZERO);
        } else {
          goodsGrid.setSelection(row2, 0);
        }
      }
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * 「子表示」の選択。
   */
  @EventHandler
  public void showChild(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    try {
      // 選択されている商品を取得
      DisplayRow dr = orderModel.getRow(row);

      // この商品について「親」として(マスタでセット構成を作成している)登録されている商品を取得する
      SetParent parent = dr.getParentGoods();

      // セット商品の親でなければ
      if (parent == null) {
        MessageDialogs.showWarning(getShell(), "セット仕入商品の親ではありません");
        return;
      }

      // 各々の子について
      for (SetChild child : parent.getChildren()) {
        int row2 = orderModel.indexOfGoods(child.getGoods());
        // なければ追加する
        if (row2 < 0) {
          // A missing child is appended with quantity zero and a listed one is selected, so the
          // selection ends on the last child handled.
          addGoods(child.getGoods(), null, GsQuantity.ZERO);
        } else {
          goodsGrid.setSelection(row2, 0);
        }
      }
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * 「行削除」の選択。グリッドから選択された行を削除する。
   */
  @EventHandler
  public void deleteRow(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    try {
      // 行を削除して、その新しい選択行を取得する
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除しますか？");
      if (!yes) {
        return;
      }
      // A negative return means no row is left to select. For example, deleting the only row turns
      // off all row buttons below.
      row = orderModel.removeRow(row);

      // グリッドを更新する
      goodsGrid.setRowCount(orderModel.getRowCount());
      goodsGrid.redraw();

      // 選択行はそのまま
      goodsGrid.setSelection(row, 0);

      // 合計額を更新する
      updateTotal();

      // ボタンを更新
      DisplayRow dr = null;
      if (row >= 0) {
        dr = orderModel.getRow(row);
      }

      editButton.setEnabled(dr != null);
      parentButton.setEnabled(dr != null && dr.hasChildGoods());
      childButton.setEnabled(dr != null && dr.hasParentGoods());
      deleteButton.setEnabled(dr != null);
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   *合計額ラベルをアップデートする。
   */
  protected void updateTotal() {
    // An empty order, or one whose total is zero, shows a blank label rather than a zero total.
    GsMoney total = orderModel.getTotalMoney();
    if (total.isZero()) {
      totalLabel.setText("");
    } else {
      totalLabel.setText("合計：" + total.toString());
    }
  }

  /**
   * 閉じることができるかどうか
   */
  protected boolean canClose() {
    // Only a non-empty order asks for confirmation; closing an empty one is always allowed.
    if (orderModel.getRowCount() > 0) {
      boolean yes = MessageDialogs.askConfirm(getShell(), "入力途中のデータを捨てて終了しますか？");
      if (!yes) {
        return false;
      }
      return true;
    }
    return true;
  }

  /** 発注予定データを登録する */
  protected boolean createOrders() {
    // The checks run in order: rows present, order kind chosen, then user confirmation. Any
    // failure returns false, so OrderDialog stays open.
    if (orderModel.getRowCount() == 0) {
      MessageDialogs.showWarning(getShell(), "発注商品がありません");
      return false;
    }

    // 発注書種類
    SupplierOrderKind orderKind = orderKindPanel.getValue();
    if (orderKind == null) {
      MessageDialogs.showWarning(getShell(), "発注書種類の指定がありません");
      return false;
    }

    boolean ok = MessageDialogs.askConfirm(getShell(), "発注データを作成します。よろしいですか？");
    if (!ok) {
      return false;
    }

    Transaction savePt = session.setSavePoint();
    SupplierOrder[] os;
    try {

      // トレース
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);

      // 発注データを作成する
      os = orderModel.createOrders(
          null, trace, orderKind);

      savePt.commit();

    } finally {
      savePt.rollback();
    }

    // 発注書印刷・出力
    PrintExportPanel.PrintExportDialog ped = new PrintExportPanel.PrintExportDialog(getShell(), "発注書");
    ped.loadContent(session, os);
    return true;
  }

  /**
   * Shared by the goods-based columns; row must be a valid index in orderModel.
   */
  private Goods goodsAt(int row) {
    DisplayRow dr = orderModel.getRow(row);
    return dr.getGoods();
  }

  /**
   * The order dialog opens only after a supplier is chosen; cancelling supplier selection opens
   * nothing.
   */
  public static void openForSupplier(Control parent, Session session) {
    SupplierSelectDialog dialog = new SupplierSelectDialog(parent, "仕入先選択", "仕入先選択", "仕入先を選択してください");
    Supplier supplier = dialog.showDialog(session);
    if (supplier == null) {
      return;
    }

    OrderDialog orderDialog = new OrderDialog(parent);
    orderDialog.start(session, supplier);
  }



  public static class OrderDialog extends BaseDialog {
    /**
     * The panel is created with the dialog but has no session or supplier until start runs.
     */
    protected OrderEditPanel orderPanel = new OrderEditPanel();

    /**
     * Set after createOrders succeeds, so canClose skips the discard prompt.
     */
    boolean completed;
    public OrderDialog(Control parent) {
      super(parent, "単品発注", DialogMode.PRIMARY_MODAL, true);

      // レイアウト
      new DialogBuilder().applyMarginLayout(contentArea, this,

          new MenuBarLayout(

              // 発注パネル
              new ColumnLayout(null, orderPanel.getPanelItem(),

                  // ボタン                
                  new CompositeItemBuilder(

                      // ヘルプ
                      new ButtonItem(null, "ヘルプ", "help"),
                      
                      // スペーサ
                      null,
                      
                      // OKキャンセル
                      new ItemGroup(

                          // OK
                          new ButtonItem(null, "OK", "ok"),

                          // キャンセル
                          new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")
                          
                          )
                      
                      )

                  )));

    }

    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/buying/FreeOrder.html").show();
    }

    /**
     * 新規の発注ダイアログを開始する。
     * 
     * @param supplier 発注先
     */
    public void start(Session session, Supplier supplier) {
      assert supplier != null;

      // init must come before setSupplier, which needs the session and the bound supplier label.
      orderPanel.init(session, getShell());
      orderPanel.setSupplier(supplier);

      restoreBounds(session);
    }

    @Override
    protected boolean canClose() {
      if (completed) {
        return true;
      }
      return orderPanel.canClose();
    }

    /**
     * OK
     */
    @EventHandler
    public void ok(SelectionEvent e) {
      // When the checks fail or the user declines, the dialog stays open with its rows intact.
      if (!orderPanel.createOrders()) {
        return;
      }
      completed = true;
      close();
    }

    @EventHandler
    public void cancel(SelectionEvent e) {
      close();
    }

    @Override
    protected void onDisposed() {
      // The panel is disposed along with the dialog, before the base class does its own cleanup.
      orderPanel.dispose2();
      super.onDisposed();
    }
  }
}
