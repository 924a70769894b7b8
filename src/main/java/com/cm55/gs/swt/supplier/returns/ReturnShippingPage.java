/*
 * Lists return buying groups from a ReturnShippingListModel, filtered by a supplier picked in
 * SupplierSelectPanel and by an undone-only check. From a selected row the user can view the
 * linked request or buying, run return shipping, or print a shipping slip. Supplier and checkbox
 * events push the new filter into the model and call reset, which reloads the model, resizes the
 * grid, clears the selection and recomputes button states through gridSelection. returnShipping
 * checks for edit locks on the buying group and on any linked order group before opening the
 * shipping dialog, and prints the slip once the dialog returns a result. printSlipTable loads the
 * group's incoming records by SQL and turns them into one printed Table2.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.bl.supplier.returns.ReturnShippingListModel;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.gs.swt.supplier.returns.ReturnShippingDialog;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ReturnShippingPage extends BasePanel {

  /**
   * Used only for trace output in printSlip and printSlipTable.
   */
  private final static Logger log = LoggerFactory.getLogger(ReturnShippingPage.class); 
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnShipping.html");
  }
  
  /**
   * Created in initialize. Every column renderer and handler reads slots through it by grid row
   * index.
   */
  private ReturnShippingListModel model;
  
  //==========================================================================================
  //
  // First item

  private SupplierSelectPanel supplierSelector;
   
  public ReturnShippingPage() {
    // The selector is added as a child before its panel item is placed in the layout below.
    addChildren(supplierSelector = new SupplierSelectPanel());

    // The checkbox id matches the undoneOnlyButton field, and its handler is undoneCheck.
    Item upperItem = new ItemGroup(
      new LabeledItem(null, "仕入先指定", supplierSelector.getPanelItem()),
      new LabeledItem(null, "設定", 
        new ButtonItem2("undoneOnlyButton", "未発送のみ表示", "undoneCheck")
      )
    );
    
    //==========================================================================================
    //
    // buttons item
    
    Item buttonsItem = new ItemList(
      new LabeledItem(null, "要請・仕入", new ItemList(
        new ButtonItem("orderButton", "返品申請表示", "viewOrder"),
        new ButtonItem("buyingButton", "返品仕入表示", "viewBuying")
      )),
      new LabeledItem(null, "発送処理",
        new ButtonItem("shippingButton", "返品発送処理", "returnShipping")
      ),
      new LabeledItem(null, "発送伝票", new ButtonItem("printButton", "発送伝票印刷", "printSlip"))
    );
    
    //==========================================================================================
    //
    // panel Item

    //レイアウト
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      upperItem,
      new Layouts.CompositeItemBuilder(null, new Layouts.ColumnLayout(
        null,  new FieldItem("historyGrid", Grid.class), new SpacerItem(null, "")
      ), new ButtonRowItem(buttonsItem)),
      null
    ));
  }

  /**
   * The supplier listener is registered on the selector. The checkbox starts from the model's
   * current undone-only state, so the two begin in step.
   */
  @Override
  protected void initialize() {
    // モデルを生成
    model = new ReturnShippingListModel(session);

    //仕入先選択
    supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
    
    //未発送のみチェック
    undoneOnlyButton.setSelection(model.isUndoneOnly());

    //グリッドカラム
    historyGrid.setColumns(new Column[] {
      new Column("仕入先", "仕入先仕入先仕入先") {
        // Each row shows the name of the supplier attached to its buying group.
        @Override public String getText(int row) {return getBuyingGroup(row).getSupplier().getName();}
      },
      new RightTextColumn("返品申請No.", "返品申請No.**") {
        @Override public String getText(int row) {
          OrderGroup orderGroup = model.getSlot(row).getOrderGroup();
          // Buying groups with no linked order group show "----" in place of a request number.
          if (orderGroup == null) return "----";
          return orderGroup.sgr_serial + "";
        }
      },
      new Column("了承日", "1111/11/11*") {
        @Override public String getText(int row) {return getBuyingGroup(row).sbp_delivery_date.toString();}
      },
      new RightTextColumn("仕入先番号", "仕入先番号**") {
        @Override public String getText(int row) {return getBuyingGroup(row).sbp_delivery_number;}
      },
      new NumberColumn("返品伝票No.", "返品伝票No.**") {
        @Override public Number getNumber(int row) {
          return getBuyingGroup(row).sbp_serial;
        }
      },
      new Column("計上日", "1111/11/11*") {
        @Override public String getText(int row) {return getBuyingGroup(row).sbp_charged_date.toString();}
      },
      new RightTextColumn("総額", "▼1234567890") {
        @Override public String getText(int row) {
          // Without COST permission the amount is masked and the stored total is never read.
          if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
          // The stored total is sign-flipped with negate before it is displayed.
          return getBuyingGroup(row).sbp_total_price.negate().toString();
        }
        @Override public Color getForeground(int row) {return Colors.AMOUNT_FOREGROUND;}
      },
      new Column("備考", null) {
        @Override public String getText(int row) {
          String s = getBuyingGroup(row).sbp_remarks; 
          // A null remark shows as an empty cell.
          if (s == null) s = "";
          return s;
        }
      },
      new TextColumn("発送完了", "発送完了*") {
        @Override public String getText(int row) {
          // Shows the description of the group's incoming completion mark.
          return getBuyingGroup(row).getIncomingCompleted().desc;
        }
      }
    });
    
    //グリッドはロー選択形式
    historyGrid.setRowSelect(true);
  
    // EventHandlerにこのクラスを登録
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    reset();
  }
  
  /**
   * Shortcut used by the columns and handlers to reach a row's buying group through its slot.
   */
  private BuyingGroup getBuyingGroup(int row) {
    return model.getSlot(row).getBuyingGroup();
  }
  
  /**
   * Besides reloading, the grid selection is cleared with -1, -1, so gridSelection finds no row
   * and disables every button.
   */
  protected void reset() {
    model.reset();

    //グリッドのロー数を設定
    historyGrid.setRowCount(model.getRowCount());
    //選択解除
    historyGrid.setSelection(-1, -1);
    
    gridSelection(null);
  }

  /**
   * These ids match the strings given to the button and field items in the constructor.
   */
  @Bound public Button undoneOnlyButton;
  @Bound public Button orderButton;
  @Bound public Button buyingButton;
  @Bound public Button shippingButton;
  @Bound public Button printButton;
  @Bound public Grid historyGrid;
  
  /**
   * Shipping and printing are exclusive: a FULL incoming mark enables only printing, and any other
   * mark enables only shipping. The request button needs a linked order group, and the buying view
   * is always enabled for a selected row.
   */
  @EventHandler public void gridSelection(GridEvents.GridSelectionEvent e) {
    //メニューボタン無効化
    orderButton.setEnabled(false);
    buyingButton.setEnabled(false);
    shippingButton.setEnabled(false);
    printButton.setEnabled(false);
   
    //未選択ならなにもしない
    int row = historyGrid.getSelectedRow();
    // With no selection, all four buttons stay disabled.
    if (row < 0) return;
    
    //選択行の仕入グループ
    BuyingGroup buyingGroup = getBuyingGroup(row);
    
    //申請表示ボタン
    orderButton.setEnabled(buyingGroup.getOrderGroup() != null);
    
    //仕入表示ボタン
    buyingButton.setEnabled(true);
    
    //発送処理
    shippingButton.setEnabled(buyingGroup.getIncomingCompleted() != CompletionMark.FULL);
    
    //伝票印刷
    printButton.setEnabled(buyingGroup.getIncomingCompleted() == CompletionMark.FULL);
  }

  
  @EventHandler public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder e) {
    //モデルにセットしてリセット
    model.setSupplier(e.supplier);
    // A different supplier changes which groups are listed, so the grid is rebuilt.
    reset();
  }
  
  /**
   * 未発送のみチェックが変更された
   */
  @EventHandler public void undoneCheck(SelectionEvent e) {
    //モデルにセットしてリセット
    model.setUndoneOnly(undoneOnlyButton.getSelection());
    // Same flow as supplier selection, but for the undone-only filter.
    reset();
  }
  
  /**
   * 返品申請表示ボタン
   */
  @EventHandler public void viewOrder(SelectionEvent e) {
    
    //選択がなければ何もしない
    int row = historyGrid.getSelectedRow();
    // The button is enabled only when the row has an order group, and that group is passed
    // straight to the dialog.
    if (row < 0) return;

    //返品申請グループ
    OrderGroup orderGroup = model.getSlot(row).getOrderGroup();
    
    //表示ダイアログを開く
    new SupplierOrderPanel2.SupplierOrderDialog(getShell()).withEditable(false).showGroup(session, orderGroup);
  }

  /**
   * 返品仕入表示ボタン
   */
  @EventHandler public void viewBuying(SelectionEvent e) {
        
    //データがなければ何もしない
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    
    // The buying group is wrapped as an ExistingBuyingGroup for the view dialog.
    ReturnShippingListModel.Slot slot = model.getSlot(row);

    //仕入グループ
    BuyingGroup returnGroup = slot.getBuyingGroup();
    
    //ダイアログを開く
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, new AbstractBuyingGroup.ExistingBuyingGroup(returnGroup));
  }
  
  /**
   * 返品発送ボタン
   */
  @EventHandler public void returnShipping(SelectionEvent e) {

    //選択がなければなにもしない
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    
    //仕入グループを取得
    ReturnShippingListModel.Slot slot = model.getSlot(row);

    //仕入グループが他端末で編集中の排他あり？
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    // A non-null result from synchronize means another terminal is editing the group. It is
    // appended to the message and the dialog is not opened.
    Object lockObject = buyingGroup.synchronize(this);
    if (lockObject != null) {
      MessageDialogs.showInfo(getShell(), "他端末で編集中です\n"+lockObject);
      return;
    }
    
    //紐づく発注グループが他端末で編集中の排他あり？
    OrderGroup orderGroup = slot.getOrderGroup();
    // The order group's lock is checked only when the buying group is linked to a request.
    if (orderGroup != null) {
      lockObject = orderGroup.synchronize(this);
      if (lockObject != null) {
        MessageDialogs.showInfo(getShell(), "他端末で編集中です\n"+lockObject);
        return;
      }
    }
    
    //返品発送ダイアログを開く
    Boolean result = new ReturnShippingDialog.DialogHost(getShell()).executeWith(session, buyingGroup);
    // A null result skips both the slip printing and the list refresh.
    if (result == null) return;
    
    //印刷
    printSlipTable(buyingGroup);
    
    //表示リセット
    reset();
  }
  
  /**
   * 発送伝票印刷ボタン
   */
  @EventHandler public void printSlip(SelectionEvent e) {
    // Reprints the slip for the selected row. The button is enabled only when the row's incoming
    // mark is FULL.
    if (log.isTraceEnabled()) log.trace("printSlip");
    
    //グリッドでデータが選択されていない場合は何もしない
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    
    //仕入グループを取得
    BuyingGroup buyingGroup = getBuyingGroup(row);
    
    //伝票印刷する
    printSlipTable(buyingGroup);
    
  }
  
  /**
   * Builds and prints a slip for one buying group. The SQL left-joins the group's buying goods to
   * their incoming records and filters on the group's f_id. Each returned incoming becomes one row
   * with the supplier goods code, display name, maker, JAN and quantity.
   */
  private void printSlipTable(BuyingGroup buyingGroup) {
    
    //仕入入荷ストア
    SupplierIncoming.SupplierIncomingFinder supplierIncomingStore =
      (SupplierIncoming.SupplierIncomingFinder)session.getStore(SupplierIncoming.class);
    //仕入グループに紐づく入荷を取得
    SupplierIncoming[] supplierIncomings = supplierIncomingStore.getRecordsBySql((ProgressInfo)null,
      "select SIN.f_id from gs_supp_buying_goods SBG left outer join gs_supp_incoming SIN on SBG.f_id=sin_buying_goods_id where sbg_buying_group_id="+buyingGroup.f_id);
    
    // Logs each incoming's name and quantity, and the loop runs only when trace is enabled.
    if (log.isTraceEnabled()) {
      for (SupplierIncoming incoming:supplierIncomings) {
        log.trace(incoming.getGoodsDisplayName()+","+incoming.sin_quantity);
      }
    }
    
    //仕入商品情報ストア
    PurchasePrice.PurchasePriceStore purchaseInfoStore =
      (PurchasePrice.PurchasePriceStore)session.getStore(PurchasePrice.class);
    
    // Company data supplies the name, phone and fax printed in the headers.
    CompanyData companyData = CompanyData.load(session);
    
    //仕入先情報
    Supplier supplier = buyingGroup.getSupplier();

    
    //テーブル作成
    Table2 table = new Table2();
    
    //タイトル
    String title = "返品発送票　" 
        + supplier.getName() + " 御中"
        ;
    // The title names the supplier followed by "御中" and is reused as the print dialog title.
    table.setTitle(title);
  
    //仕入伝票番号と申請番号とか
    StringBuilder buf = new StringBuilder();
    // The request number is added only when the group has an order group. The supplier slip number
    // and delivery date follow in every case.
    if (buyingGroup.getOrderGroup() != null) {
      buf.append( 
        "弊社返品要請No." + buyingGroup.getOrderGroup().sgr_serial + "　　");
 
    }
    buf.append(
      "御社伝票No." + buyingGroup.sbp_delivery_number +
      "　日付：" + buyingGroup.sbp_delivery_date.toString());
    table.addHeader(buf.toString(), 3.0F, 0);

    //会社情報
    table.addHeader(java.util.Objects.toString(companyData.name, ""), 3.0F, 2);
    // Objects.toString turns a null name, phone or fax into an empty string.
    table.addHeader("PHONE:" + java.util.Objects.toString(companyData.phone, "") + ", FAX:" + java.util.Objects.toString(companyData.fax, ""), 3.0F, 2);
  
    //列ヘッダ
    table.setColumns(new com.cm55.gs.print.Column[]{
        new com.cm55.gs.print.Column("貴社品番", 6, 2),
        new com.cm55.gs.print.Column("商品名", -55, 0),
        new com.cm55.gs.print.Column("メーカー", -15, 0),
        new com.cm55.gs.print.Column("JANｺｰﾄﾞ", 8, 0),
        new com.cm55.gs.print.Column("数量", 4, 2)
    });
    
    //データ
    for (SupplierIncoming incoming:supplierIncomings) {
      
      //行追加
      Row row = table.addRow();
      //商品
      Goods goods = incoming.getGoods();
      // The supplier-specific goods code is looked up in the purchase price store by supplier id
      // and goods id.
      row.addCell().setObject(purchaseInfoStore.getGoodsCode(supplier.f_id, goods.f_id));
      row.addCell().setObject(incoming.getGoodsDisplayName());
      row.addCell().setObject(goods.getMakerName());
      row.addCell().setObject(goods.getJanString());
      // The quantity is formatted using the goods' gds_frac_quantity setting.
      row.addCell().setObject(incoming.sin_quantity.toString(goods.gds_frac_quantity));
    }
    
    // Sends the single table to the print dialog under the same title.
    PrintDialogs.printTables(getShell(), title, new Table2[] {table});
    
  }
  
  /**
   * 当パネルをダイアログ表示するためのファクトリクラス
   */
  public static class ReturnShippingFactory extends AbstractPanelDialog<ReturnShippingPage> {
    /**
     * Wraps a new page in a dialog titled "返品発送リスト".
     */
    public ReturnShippingFactory(Control parent) {super(parent, "返品発送リスト", new ReturnShippingPage());}
  }

}
