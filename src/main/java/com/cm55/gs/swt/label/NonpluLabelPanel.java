/*
 * Runs the NON-PLU goods label printing panel. Goods are picked by entry, by maker and goods-group
 * codes, or from a list dialog; the user gives each one a price or a quantity, and the resulting
 * GoodsLabelInfo entries collect in printList, which infoGrid displays. The three radio groups
 * steer the flow: single mode keeps asking for labels of one goods until cancelled, while multiple
 * mode asks once and then asks for a copy count; price or quantity picks the input dialog;
 * immediate mode prints after every addition, while stock mode waits for the print button.
 * printLabels first commits goods created on the fly, then hands the list to GoodsLabelPrinter.
 * initialize must run before any handler, and saveSettings writes the choices back when the window
 * closes.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.label.GoodsLabelPrinter.GoodsLabelInfo;
import com.cm55.gs.swt.label.MakerGoodsGroupPanel.MakerGoodsGroupDialog;
import com.cm55.gs.swt.label.MakerGoodsGroupPanel.MakerGoodsSelection;
import com.cm55.gs.swt.label.MakerGoodsGroupPanel.PanelTag;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * NONPLUラベル印刷
 */
public class NonpluLabelPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(NonpluLabelPanel.class);

  /**
   * 設定
   */
  private Setting settings;

  /**
   * 印刷クラス
   */
  private GoodsLabelPrinter printer;

  /**
   * パネル
   */
  private PrinterSettingsPanel labelPanel;

  /**
   * 印刷一覧
   */
  @Bound
  public Grid infoGrid;

  /**
   * 合計ラベル
   */
  @Bound
  public Label2 totalLabel;

  /**
   * 一覧からの削除ボタン
   */
  @Bound
  public Button deleteButton;

  @Bound
  public Button delAllButton;

  /**
   * 単数型・複数型選択
   */
  @Bound
  public RadioGroup singleMultiRadio;

  /**
   * 価格型・数量型選択
   */
  @Bound
  public RadioGroup priceQtyRadio;

  /**
   * 即時モード・溜込みモード選択
   */
  @Bound
  public RadioGroup immStockRadio;

  @Bound
  public GoodsSelectPanel entryPanel;

  @Bound
  public Button printButton;

  /**
   * リストを保存ボタン
   */
  @Bound
  public Button keepButton;

  /**
   * Nonpluコード入力情報
   */
  private InstoreJan.NonpluHead janConfig;

  /**
   * Index 0 is the 即時 option of immStockRadio, so true means every added entry is printed at once.
   */
  private boolean isImmediateMode() {
    if (immStockRadio.getSelectionIndex() == 0) return true;
    else return false;
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/NonpluLabelPrint.html");
  }

  /**
   * Backs infoGrid row by row, because every column reads printList.get(row). Any change to this
   * list must be followed by setRowCount. printLabels may replace it with a fresh list instead of
   * clearing it.
   */
  private ArrayList<GoodsLabelInfo> printList = new ArrayList<>();


  public NonpluLabelPanel() {

    addChildren(labelPanel = new PrinterSettingsPanel());
    addChildren(entryPanel = new GoodsSelectPanel());

    Item goodsItem = new LabeledItem(null, "商品指定", new CompositeItemBuilder(null, entryPanel.getPanelItem(), new ItemGroup(new Item[] {
        new ButtonItem(null, "自動生成(&A)", "autoCreate"),
        new ButtonItem(null, "リスト選択", "selectFromList")
    })));

    // Option order fixes the indices that the code tests: 単数, 価格 and 即時 are index 0.
    Item singleMultiItem = new LabeledItem(null, "単数・複数", new RadioOptions("singleMultiRadio", new String[] {"単数", "複数"}, "singleMultiChanged"));
    Item priceQtyItem = new LabeledItem(null, "価格・数量", new RadioOptions("priceQtyRadio", new String[] {"価格", "数量"}, "priceQtyChanged"));
    Item immStockItem = new LabeledItem(null, "即時・溜込", new RadioOptions("immStockRadio", new String[] {"即時", "溜込"}, "immStockChanged"));

    Item inputItem = new CompositeItemBuilder(
        null,
        goodsItem,
        new ItemGroup(new Item[] {priceQtyItem, singleMultiItem, immStockItem}));

    Item recordItem = new ColumnLayout(inputItem, new LabeledItem(null, "溜込印刷リスト",
        new ColumnLayout(
          null,
          new FieldItem("infoGrid", Grid.class),
          new CompositeItemBuilder(
              new ButtonItem2("keepButton", "印刷後にリストをクリアしない", null),
              new LabelItem("totalLabel", ""),
              new ItemGroup(new Item[] {
                  new ButtonItem("deleteButton", "行削除(&D)", "deleteLine"),
                  new ButtonItem("delAllButton", "クリア(&C)", "deleteAll"),
                  new ButtonItem("printButton", "印刷実行(&P)", "printLabels")
        }))))
        , null);

    panelItem = new FormItem(this, new ColumnLayout(labelPanel.getPanelItem(), recordItem, null));
  }


  @Override
  protected void initialize() {
    // The NON-PLU code layout supplies the digit limits that addGoods, inputPrice and
    // inputQuantity enforce.
    janConfig = InstoreJan.load(session).getNonpluHeadAccessor();
    settings = SettingsStore.getByClass(session, Setting.class);
    // Settings map onto indices as follows: oneByOne gives 0 (単数), quantitySpec gives 1 (数量), and
    // immediatePrint gives 0 (即時). saveSettings applies the reverse mapping.
    singleMultiRadio.select(settings.oneByOne ? 0 : 1);
    priceQtyRadio.select(settings.quantitySpec ? 1 : 0);
    immStockRadio.select(settings.immediatePrint ? 0 : 1);
    keepButton.setSelection(settings.keepPrintList);

    totalLabel.setAlignment(SWT.RIGHT);
    printer = new GoodsLabelPrinter(session);
    labelPanel.setLabelPrinter(printer);

    // Copies the array into an ArrayList because the list from Arrays.asList is fixed-size and
    // would reject the added 枚数 column.
    List<Column> columns = new ArrayList<>(Arrays.asList(createColumns()));
    columns.add(new NumberColumn("枚数", "枚数　　　") {
      @Override protected Number getNumber(int row) {return printList.get(row).numCopies;}
      @Override protected boolean isEditable(int row) {return true;}
      @Override protected void onClick(int row) {
        Integer value = new PriceInputDialog(getShell(), "枚数").open();
        // A cancel (null) or a negative value leaves the row unchanged. Zero is accepted and
        // leaves a row that counts no copies.
        if (value == null || value < 0) return;
        printList.get(row).numCopies = value;
        invalidateRow(row);
        updateTotal();
      }
    });

    infoGrid.setRowSelect(true);
    infoGrid.setColumns(columns.toArray(new Column[0]));
    deleteButton.setEnabled(false);
    delAllButton.setEnabled(false);

    // GoodsSelectPanel events reach goodsEntry by name.
    entryPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    // Called with null to apply the initial radio state. printList is still empty here, so
    // immStockChanged asks nothing and only sets up the print and keep buttons.
    singleMultiChanged(null);
    immStockChanged(null);
    entryPanel.setFocus();

    // Shown through invokeLater so the message appears after initialize returns. The printer check
    // runs only when the code configuration is valid, and a null result means there is nothing to
    // warn about.
    if (!janConfig.isValid()) {
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          MessageDialogs.showInfo(getShell(),
              "NON-PLU商品ラベル設定をしてください。\n"+
            "詳細はヘルプをご覧ください。\n"
          );
        }
      });
    } else {
      String printerWarning = printer.checkPrinter();
      if (printerWarning != null) {
        MessageDialogs.invokeLater(new Runnable() {
          public void run() {
            MessageDialogs.showInfo(getShell(), printerWarning);
          }
        });
      }
    }
  }

  /**
   * Protected so a subclass can change the columns; initialize appends the 枚数 column after these.
   */
  protected Column[] createColumns() {
    return new Column[] {
        new RightTextColumn("ｺｰﾄﾞ", "1234567890") {
          @Override protected String getText(int row) {return ""+printList.get(row).getGoodsCode();}
        },
        new Column("商品名", null) {
          @Override protected String getText(int row) {return printList.get(row).getGoodsName();}
        },
        new RightTextColumn("単価","1234567890") {
          // The unit price appears only for rows entered by quantity; price-entered rows show
          // dashes.
          @Override protected String getText(int row) {
            GoodsLabelInfo info = printList.get(row);
            if (info.getQuantity() == null) return "----";
            Price unitPrice = info.getUnitPrice();
            if (unitPrice == null) return "----";
            return unitPrice.getTotal().toString();
          }
        },
        new RightTextColumn("数量","1234567890") {
          @Override protected String getText(int row) {
            GoodsLabelInfo info = printList.get(row);
            if (info.getQuantity() == null) return "----";
            // Formats the quantity with the goods' own gds_frac_quantity setting.
            return info.getQuantity().toString(info.getGoods().gds_frac_quantity);
          }
          @Override protected boolean isEditable(int row) {
            if (printList.get(row).getQuantity() != null) return true;
            return false;
          }
          @Override protected void onClick(int row) {
            if (!isEditable(row)) return;
            GoodsLabelInfo info = printList.get(row);
            // A cancelled quantity dialog leaves the row as it was. The copy count does not change
            // here, so the total is not refreshed.
            if (!inputQuantity(info)) return;
            invalidateRow(row);
          }
        },
        new RightTextColumn("価格","1234567890") {
          @Override protected String getText(int row) {
            return printList.get(row).getPriceStr();
          }
          @Override protected boolean isEditable(int row) {return true;}
          @Override protected void onClick(int row) {
            GoodsLabelInfo info = printList.get(row);
            if (!inputPrice(info)) return;
            invalidateRow(row);
          }
        },
        new RightTextColumn("JANコード", "123456789012345") {
          @Override protected String getText(int row) {
            String code = printList.get(row).getNonpluCode();
            if (code == null) code = "-------------";
            return code;
          }
        },
    };
  }

  /**
   * Sums numCopies over all rows; for example, rows with 2 and 3 copies give "印刷枚数：5 枚". Both
   * delete buttons follow the sum, so rows that all have zero copies leave them disabled.
   */
  private void updateTotal() {
    int counter = 0;
    for (GoodsLabelInfo info: printList) counter += info.numCopies;
    if (counter == 0) totalLabel.setText("");
    else totalLabel.setText("印刷枚数："+counter+" 枚");
    deleteButton.setEnabled(counter > 0);
    delAllButton.setEnabled(counter > 0);
  }

  @EventHandler
  public void deleteLine(SelectionEvent e) {
    try {
      int row = infoGrid.getSelectedRow();
      // A negative value means no row is selected.
      if (row < 0) return;
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除します");
      if (!yes) return;
      printList.remove(row);
      // Keeps the selection at the same index, or moves it up one when the last row was removed.
      // For example, removing row 2 of 3 leaves 2 rows and selects row 1.
      if (row >= printList.size()) row--;
      infoGrid.setRowCount(printList.size());
      infoGrid.setSelection(row, 0);
      updateTotal();
    } finally {
      // Focus returns to the entry panel on every path, including a declined confirmation.
      entryPanel.setFocus();
    }
  }

  @EventHandler
  public void deleteAll(SelectionEvent e) {
    try {
      if (printList.size() == 0) return;
      boolean yes = MessageDialogs.askConfirm(getShell(), "全行を削除します");
      if (!yes) return;
      printList.clear();
      infoGrid.setRowCount(0);
      updateTotal();
    } finally {
      entryPanel.setFocus();
    }
  }

  @EventHandler
  public void singleMultiChanged(SelectionEvent e) {
    entryPanel.setFocus();
  }

  @EventHandler
  public void priceQtyChanged(SelectionEvent e) {
    entryPanel.setFocus();
  }

  @EventHandler
  public void immStockChanged(SelectionEvent e) {
    try {
      // Before switching to immediate mode, offers to print the rows that are waiting. If the user
      // declines, the rows stay, but the print button is disabled below.
      if (isImmediateMode() && printList.size() > 0) {
        boolean yes = MessageDialogs.askConfirm(getShell(),
            "即時モードにする前に、現在リストされている商品を印刷する必要があります。\n"+
            "印刷してよろしいですか？");
        if (yes) printLabels(null);
      }
      printButton.setEnabled(!isImmediateMode());
      // The keep option matters only in stock mode, so it is enabled exactly when the print button
      // is.
      keepButton.setEnabled(printButton.getEnabled());
    } finally {
      entryPanel.setFocus();
    }
  }

  /**
   * メーカーを指定して自動的に商品を生成する
   */
  @EventHandler
  public void autoCreate(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("autoCreate");

    Maker maker;
    // Asks again until a maker with the code is found; a cancelled dialog (null) ends the whole
    // action.
    while (true) {
      Integer makerCustomerCode = new PriceInputDialog(getShell(), "メーカーコード").open();
      if (makerCustomerCode == null) return;
      MakerStore makerStore = (MakerStore)session.getStore(Maker.class);
      maker = makerStore.findByCode(makerCustomerCode);
      if (maker != null) break;
      MessageDialogs.showInfo(getShell(), "メーカーがありません："+makerCustomerCode);
    }


    // The same retry rule applies to the goods group. A found group is used once, and then the
    // method returns.
    while (true) {
      Integer goodsGroupCode = new PriceInputDialog(getShell(),
          "メーカー："+maker.getName()+"。商品グループコード").open();
      if (goodsGroupCode == null) return;
      GoodsGroupStore groupStore = (GoodsGroupStore)session.getStore(GoodsGroup.class);
      GoodsGroup goodsGroup = groupStore.findByCode(goodsGroupCode);
      if (goodsGroup != null) {
        createGoodsForMaker(maker, goodsGroup);
        return;
      }
      MessageDialogs.showInfo(getShell(), "商品グループがありません："+goodsGroupCode);
    }
  }

  /**
   * Non-null while the list dialog is open, which stops a second dialog from opening; the PanelTag
   * listener resets it.
   */
  private MakerGoodsGroupDialog selectDialog;

  @EventHandler
  public void selectFromList(SelectionEvent e1) {
    if (selectDialog != null) return;
    selectDialog = new MakerGoodsGroupDialog(getShell());
    selectDialog.addListener(PanelTag.class, new Object() {
      @EventHandler
      public void processEvent() {
        selectDialog = null;
      }
    });
    selectDialog.getPanel().addListener(MakerGoodsSelection.class, new Object() {

      // Set while a deferred createGoodsForMaker call runs. That call opens input dialogs, so
      // further selections can arrive during it, and those only beep.
      boolean busy = false;

      @EventHandler
      public void processEvent(final MakerGoodsSelection e) {
        if (busy) { MessageDialogs.beep(getShell()); return;}

        MessageDialogs.invokeLater(new Runnable() {
          public void run() {
            busy = true;
            try {
              createGoodsForMaker(e.maker, e.group);
            } finally {
              busy = false;
            }
          }
        });

      }
    });
    selectDialog.open(session);
  }

  /**
   * Set when createGoodsForMaker inserts new goods; commitPendingGoods commits the session at the
   * next print and clears the flag.
   */
  private boolean goodsInserted;

  /**
   * 指定されたメーカーと商品グループのコンビネーションの商品を有効にする。
   * 存在しない場合には作成する。
   */
  private void createGoodsForMaker(Maker maker, GoodsGroup goodsGroup) {
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);

    // Reuses the existing goods for this maker and group pair, so repeated selections never create
    // duplicates.
    Goods goods = goodsStore.findByMakerAndGroup(maker.f_id, goodsGroup.f_id);

    if (goods == null) {
      //当該メーカーの当該商品グループの商品がない場合には作成してコードを設定する
      goods = goodsStore.create();
      // The new goods are named "maker：group", with a full-width space joining the readings, and
      // take the store's next free code.
      goods.gds_name = maker.getName()+"："+goodsGroup.ggr_name;
      goods.gds_yomi = maker.getYomi()+"　"+goodsGroup.ggr_yomi;
      goods.gds_code = goodsStore.nextCode();
      goods.gds_maker_id = maker.f_id;
      goods.gds_goods_group_id = goodsGroup.f_id;

      goods.gds_var_sales_price = true;
      // The insert stays uncommitted until printLabels calls commitPendingGoods.
      goods.insert(null);
      goodsInserted = true;
    }

    addGoods(goods);
  }

  @EventHandler
  public void goodsEntry(GoodsSelectEvent e) {
    // Manual entry is refused while the NON-PLU code layout is invalid, because codes and prices
    // are measured against it.
    if (!janConfig.isValid()) {
      MessageDialogs.showInfo(getShell(), "NON-PLUインストアコード設定が正しくありません");
      return;
    }
    addGoods(e.goods);
  }

  private void addGoods(Goods goods) {
    String codeStr = ""+goods.gds_code;
    // Counts decimal digits. For example, code 12345 has 5 digits and is rejected when
    // getCodeLength() returns 4.
    if (codeStr.length() > janConfig.getCodeLength()) {
      MessageDialogs.showInfo(getShell(),"商品コード("+ codeStr+ ")の桁数が大きすぎます");
      return;
    }

    try {
      if (singleMultiRadio.getSelectionIndex() == 0) {
        // Single mode adds one row per price or quantity entered and keeps asking for the same
        // goods until the user cancels. The cancel itself adds nothing.
        while (true) {
          GoodsLabelInfo goodsInfo = printer.new GoodsLabelInfo(goods.f_id);
          if (!inputPriceOrQuantity(goodsInfo)) return;
          printList.add(goodsInfo);
          infoGrid.setRowCount(printList.size());
          infoGrid.setSelection(printList.size() - 1, 0);
          updateTotal();
          // In immediate mode each row is printed right away, and printLabels then empties the
          // list.
          if (isImmediateMode()) {
            printLabels(null);
          }
        }
      } else {
        GoodsLabelInfo goodsInfo = printer.new GoodsLabelInfo(goods.f_id);
        if (!inputPriceOrQuantity(goodsInfo)) return;

        Integer copies = null;
        // Asks again for zero or negative counts. A cancel discards the entry, which was not yet
        // added.
        do {
          copies = new PriceInputDialog(getShell(), "印刷枚数").open();
          if (copies == null) return;
        } while (copies <= 0);
        goodsInfo.setCopies(copies);
        printList.add(goodsInfo);
        infoGrid.setRowCount(printList.size());
        infoGrid.setSelection(printList.size() - 1, 0);
        updateTotal();
        if (isImmediateMode()) {
          printLabels(null);
        }
      }
    } finally {
      entryPanel.setFocus();
    }
  }

  private boolean inputPriceOrQuantity(GoodsLabelInfo goodsInfo) {
    if (priceQtyRadio.getSelectionIndex() == 0) return inputPrice(goodsInfo);
    else return inputQuantity(goodsInfo);
  }

  /**
   * A cancel returns false. Zero or negative prices are asked again silently. A price with more
   * digits than getPriceNumber() is refused; for example, 12345 fails a limit of 4.
   */
  private boolean inputPrice(GoodsLabelInfo goodsInfo) {
    while (true) {
      Integer price = new PriceInputDialog(getShell(),
          goodsInfo.getGoods().getFullName()+" の価格").open();
      if (price == null) return false;
      if (price <= 0) continue;
      String priceStr = ""+price;
      if (priceStr.length() > janConfig.getPriceNumber()) {
        MessageDialogs.showInfo(getShell(), "価格桁数が大きすぎます");
        continue;
      }
      goodsInfo.setPrice(new GsMoney(price));
      return true;
    }
  }

  /**
   * Quantity entry needs a unit price to derive the label price. The derived price, without
   * formatting, must fit getPriceNumber() digits or the quantity is asked again. Zero quantities
   * are asked again, and a cancel returns false.
   */
  private boolean inputQuantity(GoodsLabelInfo goodsInfo) {
    Price unitPrice = goodsInfo.getUnitPrice();
    if (unitPrice == null) {
      MessageDialogs.showInfo(getShell(),
          "この商品は販売価格が設定されていません。\n"
        + "数量指定はできません。");
      return false;
    }
    while (true) {
      GsQuantity quantity = new QuantityDialog(getShell(),
          goodsInfo.getGoods().getFullName()+" の数量"
          ).setValue(goodsInfo.getGoods().gds_frac_quantity).getValue();
      if (quantity == null) return false;
      if (quantity.isZero()) continue;
      GsMoney price = goodsInfo.calcPrice(quantity);
      if (price.toUnformattedString().length() > janConfig.getPriceNumber()) {
        MessageDialogs.showInfo(getShell(), "価格桁数が大きすぎます");
        continue;
      }
      goodsInfo.setQuantity(quantity);
      return true;
    }
  }

  @EventHandler
  public void printLabels(SelectionEvent e) {
    // Commits newly created goods before printing, whether or not the print then succeeds.
    commitPendingGoods();
    try {
      // validatePrintList does the printing through printer.printAll. An error message stops the
      // method here and leaves the list as it is.
      String error = validatePrintList(printList);
      if (error != null) {
        MessageDialogs.showInfo(getShell(), error);
        return;
      }

      // The list is kept only in stock mode with the keep option checked; otherwise it is replaced
      // by an empty list and the grid is reset.
      if (!isImmediateMode() && keepButton.getSelection()) {
        //即時でなく、印刷後クリアしない場合には、キープする
      } else {
        printList = new ArrayList<>();
        infoGrid.setRowCount(0);
        updateTotal();
      }
    } finally {
      entryPanel.setFocus();
    }
  }

  /**
   * 商品の変更をコミットする
   */
  protected void commitPendingGoods() {
    if (goodsInserted) {
      session.commit(null);
      goodsInserted = false;
    }
  }

  /**
   * @return エラーメッセージ。null=エラーなし
   */
  protected String validatePrintList(List<GoodsLabelInfo> list) {
    // Returns the result of printAll, which prints and yields an error message or null.
    return printer.printAll(printList);
  }

  /**
   * 設定
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean oneByOne = false;
    public boolean quantitySpec = false;
    public boolean immediatePrint = true;
    public boolean keepPrintList = false;
  }

  /**
   * Uses the reverse of the index mapping in initialize. Any exception from putObject is
   * swallowed, so closing the window goes on regardless.
   */
  public void saveSettings() {
    settings.oneByOne = singleMultiRadio.getSelectionIndex() == 0;
    settings.quantitySpec = priceQtyRadio.getSelectionIndex() == 1;
    settings.immediatePrint = isImmediateMode();
    settings.keepPrintList = keepButton.getSelection();

    try {
      SettingsStore.putObject(session, settings);
    } catch (Exception e) {
    }
  }

  /**
   * Wraps the panel in a dialog window; onClose saves the panel settings before the base close
   * runs.
   */
  public static class NonpluLabelWindow extends AbstractPanelDialog<NonpluLabelPanel> {

    public NonpluLabelWindow(Control parent) {
      this(parent, new NonpluLabelPanel());
    }

    public NonpluLabelWindow(Control parent, NonpluLabelPanel panel) {
      super(parent, "NONPLUラベル印刷", panel);
    }

    @Override
    protected void onClose() {
      panel.saveSettings();
      super.onClose();
    }
  }

}
