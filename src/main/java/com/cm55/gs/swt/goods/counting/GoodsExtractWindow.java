/*
 * Builds a goods-extraction screen with grouped condition editors on the left, and on the right a
 * condition list above a result table of goods IDs. Each editor is an inner panel or anonymous
 * subclass whose change callback writes one field of a shared GoodsExtractModel. That same model
 * is handed to both the condition list and the result table in initialize, so every editor, the
 * list and the table work on one object. Because the model is created only in initialize, every
 * callback relies on initialize having run first. Results can follow the goods store's selection,
 * be copied to the goods clipboard, be exported, or be returned as IDs by the counting dialog.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.condition.ConditionItemList.NodeItem;
import com.cm55.gs.bl.goodslist.GoodsConditionList;
import com.cm55.gs.bl.goods.condition.ExistenceCondition;
import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.chooser.BooleanChoice;
import com.cm55.gs.swt.chooser.ItemListPanel;
import com.cm55.gs.swt.chooser.ResultTablePanel;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.chooser.TriStateRadio;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.date2.DateSpanField;
import com.cm55.gs.swt.date2.IntSpanEditor;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.HistoryTab;
import com.cm55.gs.swt.goods.counting.JanHeadPanel.JanHeadDialog;
import com.cm55.gs.swt.goods.counting.ExistencePanel.ExistenceDialog;
import com.cm55.gs.swt.goods.staple.StapleSelector;
import com.cm55.gs.swt.maker.MakerSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ClassTreeBase;
import com.cm55.gs.swt.panel.classtree.ObtainedClassTreePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.usercolumn.DefinitionSelectionPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GoodsExtractWindow extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(GoodsExtractWindow.class);

  /**
   * Shows the window as a dialog; each action constructs a new GoodsExtractWindow, so no condition
   * state carries over between openings.
   */
  static public class ExtractWindowAction extends BasePanel.AbstractPanelDialog<GoodsExtractWindow> {
    public ExtractWindowAction(Control parentControl) {
      super(parentControl, "商品抽出", new GoodsExtractWindow());
    }
  }

  /**
   * Same window shown as a modeless popup panel which, like the goods search window, closes on
   * Escape.
   */
  static public class ExtractSearchAction extends BasePanel.PopupPanel<GoodsExtractWindow> {
    public ExtractSearchAction(Control parentControl) {
      super(parentControl, "抽出検索", new GoodsExtractWindow());
      setEscapeClosable(true);
    }
  }

  /**
   * Dialog variant whose output is the extraction result as an array of goods IDs.
   */
  public static class CountingDialog extends BasePanel.AbstractOutputDialog<GoodsExtractWindow, Long[]> {
    public CountingDialog(Control p) {
      super(p, "商品抽出", new GoodsExtractWindow());
    }

    @Override
    protected Long[] getOutput() {
      // Returns every ID in the result table, because getSelectedIds reads getResultIds, not only
      // a highlighted row. It can be null, the case doExport reports as having no data.
      return panel.getSelectedIds();
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsExtractor.html");
  }

  public final AllGoodsCheck allGoodsCheck = new AllGoodsCheck();

  public final NameSearchPanel nameSearch = new NameSearchPanel();

  public final PurchasePeriodSpan purchasePeriod = new PurchasePeriodSpan();

  public final SalesPeriodSpan salesPeriod = new SalesPeriodSpan();

  /* 在庫範囲 */
  private final StockCountRange stockCountRange = new StockCountRange();

  /* 在庫金額 */
  private final StockAmountRange stockAmountRange = new StockAmountRange();

  /* 発注済未入荷数量範囲 */
  private final OrderedNotReceivedRange orderedRange = new OrderedNotReceivedRange();

  /* 設定売価範囲 */
  private final SalesPriceRange salesAmountRange = new SalesPriceRange();

  /* 設定仕入れ価格範囲 */
  private final PurchasePriceRange purchaseAmountRange = new PurchasePriceRange();

  /* 設定運賃範囲 */
  private final ShippingCostRange shippingRange = new ShippingCostRange();

  /* 設定粗利率範囲 */
  private final MarginRateRange marginRateRange = new MarginRateRange();

  /* 売上・仕入集計期間 */
  private final SalesPurchaseSumSpan salesPurchaseSpan = new SalesPurchaseSumSpan();

  /* 仕入単価 */
  private final PurchaseAmountRange purchaseUnitPrice = new PurchaseAmountRange();

  /* 仕入数量 */
  private final PurchaseQuantityRange purchaseQuantityRange = new PurchaseQuantityRange();

  /* 売上単価 */
  private final SalesAmountRange salesUnitPrice = new SalesAmountRange();

  /* 売上数量 */
  private final SalesQuantityRange salesQuantityRange = new SalesQuantityRange();

  /* 粗利額 */
  private final ReturnPriceRange grossProfitRange = new ReturnPriceRange();

  /* 粗利率 */
  private final MarginPercentRange grossProfitRateRange = new MarginPercentRange();

  /* 返品数量 */
  private final ReturnCountRange returnQuantityRange = new ReturnCountRange();

  /* 返品金額 */
  private final ReturnTotalRange returnAmountRange = new ReturnTotalRange();

  /* 売上の有無 */
  private final SalesTypePanel salesExistenceRange = new SalesTypePanel(null);

  /**
   * All four arbitrary-category panels use one class. The constructor argument picks which slot of
   * bizModel.arbitraryCategories a panel writes, so the values 0 to 3 must stay distinct.
   */
  private final BasicCategoryPanel basicCategory = new BasicCategoryPanel();
  private final SeasonCategoryPanel seasonCategory = new SeasonCategoryPanel();
  private final ArbitraryCategoryPanel arbitraryCategory0 = new ArbitraryCategoryPanel(0);
  private final ArbitraryCategoryPanel arbitraryCategory1 = new ArbitraryCategoryPanel(1);
  private final ArbitraryCategoryPanel arbitraryCategory2 = new ArbitraryCategoryPanel(2);
  private final ArbitraryCategoryPanel arbitraryCategory3 = new ArbitraryCategoryPanel(3);

  private final SupplierPanel supplierPanel = new SupplierPanel();

  private final MakerPanel makerPanel = new MakerPanel();

  /* 定番区分指定 */
  private final TriStateRadio stapleDivisionToggle =
      new TriStateRadio("定番区分指定", "区分指定無し", "区分指定あり") {
        @Override
        protected void onValueChanged(Boolean value) {
          // The Boolean from the radio is passed through unchanged, so whatever the radio reports
          // for its unspecified option reaches the model as is; the other TriStateRadio fields
          // below follow the same pattern with their own model field.
          bizModel.stapleSpecified.setCondition(value);
        }
      };

  /* 消費税課税有無 */
  private final TriStateRadio taxTypeToggle = new TriStateRadio("消費税課税有無", "課税", "非課税") {
    @Override
    protected void onValueChanged(Boolean value) {
      bizModel.taxExempt.setCondition(value);
    }
  };

  /* 経費 */
  private final TriStateRadio expenseToggle = new TriStateRadio("経費", "通常商品", "経費") {
    @Override
    protected void onValueChanged(Boolean value) {
      bizModel.expense.setCondition(value);
    }
  };

  /* 数量小数点 */
  private final TriStateRadio quantityDecimalToggle =
      new TriStateRadio("数量小数点", "無し", "有り") {
        @Override
        protected void onValueChanged(Boolean value) {
          bizModel.decimalQuantity.setCondition(value);
        }
      };

  /* 税込み売価小数点 */
  private final TriStateRadio taxIncludedDecimalToggle =
      new TriStateRadio("税込売価小数点", "無し", "有り") {
        @Override
        protected void onValueChanged(Boolean value) {
          bizModel.taxIncludedDecimal.setCondition(value);
        }
      };

  /* 商品名追加 */
  private final TriStateRadio addProductNameToggle = new TriStateRadio("追加商品名", "無し", "有り") {
    @Override
    protected void onValueChanged(Boolean value) {
      bizModel.addedGoodsName.setCondition(value);
    }
  };

  /* 可変税込売価 */
  private final TriStateRadio variableTaxSalesPriceToggle =
      new TriStateRadio("可変税込売価", "無し", "有り") {
        @Override
        protected void onValueChanged(Boolean value) {
          bizModel.variableTaxSelling.setCondition(value);
        }
      };

  /* 可変税別仕入価 */
  private final TriStateRadio variableTaxPurchasePriceToggle =
      new TriStateRadio("可変税別仕入価", "無し", "有り") {
        @Override
        protected void onValueChanged(Boolean value) {
          bizModel.variableTaxPurchase.setCondition(value);
        }
      };

  /* サービス */
  private final TriStateRadio serviceToggle = new TriStateRadio("サービス", "いいえ", "はい") {
    @Override
    protected void onValueChanged(Boolean value) {
      bizModel.service.setCondition(value);
    }
  };

  private final StapleCodePanel stapleCodePanel = new StapleCodePanel();

  private final GoodsRegDateSpan goodsRegDate = new GoodsRegDateSpan();

  private final DisplayTypePanel displayTypePanel = new DisplayTypePanel();

  private final JanHeadPanel janHeadPanel = new JanHeadPanel();

  private final LocExistPanel locExistPanel = new LocExistPanel();

  /* 商品画像 */
  private final TriStateRadio imageToggle = new TriStateRadio("商品画像", "画像無し", "画像あり") {
    @Override
    protected void onValueChanged(Boolean value) {
      bizModel.hasImage.setCondition(value);
    }
  };

  private final LimitTypePanel limitTypePanel = new LimitTypePanel();

  private final TriStateRadio orderComparisonToggle =
      new TriStateRadio("発注点比較", "発注点割れ", "発注点越え") {
        @Override
        protected void onValueChanged(Boolean value) {
          bizModel.orderCompare.setCondition(value);
        }
      };

  private final GoodsClipPanel goodsClipPanel = new GoodsClipPanel();

  /**
   * Forwards the chosen user-defined column binding, from a selector built for the Goods class,
   * straight into the model.
   */
  private final DefinitionSelectionPanel userDefinedListToggle =
      new DefinitionSelectionPanel("ユーザ定義列", Goods.class) {
        @Override
        protected void onSelectionChanged(UserColDefTable.UserColBinding defValue) {
          bizModel.userDefined.setCondition(defValue);
        }
      };

  /**
   * Created in initialize from session and null until then; every change callback in this class
   * writes into it.
   */
  private GoodsConditionList bizModel;

  /**
   * Shows the current conditions; it receives bizModel in initialize.
   */
  private ItemListPanel extractCondition;
  /**
   * Anonymous subclass defined in the constructor; rows are goods IDs, and it receives bizModel in
   * initialize.
   */
  private ResultTablePanel resultTable;
  private GoodsInfoButton goodsList;
  private HistoryTab goodsOption;

  public GoodsExtractWindow() {
    // Registers every condition editor as a child. Every editor placed in condItem below also
    // appears here, though in a different order; the screen order comes from the GroupSpec. A new
    // editor needs both an entry here and an item in condItem.
    addChildren(allGoodsCheck, nameSearch, purchasePeriod, salesPeriod, stockCountRange, stockAmountRange,
        orderedRange, salesPurchaseSpan, purchaseUnitPrice, purchaseQuantityRange, salesUnitPrice,
        salesQuantityRange, grossProfitRange, grossProfitRateRange, returnQuantityRange, returnAmountRange,
        salesExistenceRange, basicCategory, stapleDivisionToggle, taxTypeToggle, expenseToggle,
        quantityDecimalToggle, taxIncludedDecimalToggle, addProductNameToggle, variableTaxSalesPriceToggle,
        variableTaxPurchasePriceToggle, serviceToggle, stapleCodePanel, seasonCategory, this.arbitraryCategory0,
        this.arbitraryCategory1, this.arbitraryCategory2, this.arbitraryCategory3,
        supplierPanel, makerPanel, goodsRegDate, displayTypePanel, janHeadPanel, locExistPanel,
        imageToggle, orderComparisonToggle, limitTypePanel, salesAmountRange, purchaseAmountRange,
        shippingRange, marginRateRange, goodsClipPanel, userDefinedListToggle);

    // 子パネルの追加
    addChildren(goodsList = new GoodsInfoButton());
    // goodsList and goodsOption are placed in the action row under the result table.
    addChildren(goodsOption = new HistoryTab());
    addChildren(extractCondition = new ItemListPanel());
    // 結果表のカラム定義。イベントを追加。
    resultTable = new ResultTablePanel() {
      {
        // Column definitions are set in an instance initializer of the anonymous subclass. Each
        // cell loads its goods from the row's ID when it is formatted.
        columns = new ResultTablePanel.ColumnDef[] {
            new ResultTablePanel.ColumnDef("ｺｰﾄﾞ", 60, 2) {
              @Override
              public String formatCell(Long id) {
                Goods goods = (Goods) session.getById(id);
                // Appending an empty string turns the goods code into the cell text.
                return goods.gds_code + "";
              }
            },
            new ResultTablePanel.ColumnDef("名称", 300, 0) {
              @Override
              public String formatCell(Long id) {
                Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
                // The name cell uses the goods store's load and getFullName, not session.loadById
                // as the code column does.
                return goodsStore.getRecord(id).getFullName();
              }
            }};
      }

      @Override
      protected void onRowSelected(Long id) {
        // idには、テーブルで選択された項目のidが設定される。
        if (id == null) {
          // A null id means no row is selected, so nothing is loaded or published.
          return;
        }

        // 選択された商品IDをもとに商品コレクションから商品を読み込む
        Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
        Goods goods = goodsStore.getRecord(id);

        // 読み込んだ商品の選択を商品ストアに通知する
        goodsStore.select(null, goods);
      }

      @Override
      protected Comparator<Long> createComparator() {
        // Orders rows by goods code. Each comparison loads both goods through the session, so
        // sorting does two loads per comparison.
        return new Comparator<Long>() {
          public int compare(Long a1, Long b1) {
            Goods aGoods = (Goods) session.getById(a1);
            Goods bGoods = (Goods) session.getById(b1);
            // Returns the difference of the codes. For example, codes 12 and 30 give -18, so the
            // goods with code 12 sorts first.
            return aGoods.gds_code - bGoods.gds_code;
          }
        };
      }
    };
    addChildren(resultTable);

    // 条件アイテム
    Item condItem = new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("　基本1　", new ItemList(new Item[] {allGoodsCheck.getPanelItem(),
            goodsRegDate.getPanelItem(), nameSearch.getPanelItem(), janHeadPanel.getPanelItem(), makerPanel.getPanelItem(),
            supplierPanel.getPanelItem(), stapleDivisionToggle.getPanelItem(), stapleCodePanel.getPanelItem(),
            limitTypePanel.getPanelItem()})),
        new GroupSpec.ItemDefinition("　基本2　",
            new ItemList(new Item[] {taxTypeToggle.getPanelItem(), expenseToggle.getPanelItem(),
                quantityDecimalToggle.getPanelItem(), taxIncludedDecimalToggle.getPanelItem(), addProductNameToggle.getPanelItem(),
                variableTaxSalesPriceToggle.getPanelItem(), variableTaxPurchasePriceToggle.getPanelItem(),
                serviceToggle.getPanelItem(), imageToggle.getPanelItem()})),
        new GroupSpec.ItemDefinition("　分類　",
            new ItemList(new Item[] {basicCategory.getPanelItem(), seasonCategory.getPanelItem(),
                this.arbitraryCategory0.getPanelItem(), this.arbitraryCategory1.getPanelItem(),
                this.arbitraryCategory2.getPanelItem(), this.arbitraryCategory3.getPanelItem()})),
        new GroupSpec.ItemDefinition("　価格　",
            new ItemList(new Item[] {salesAmountRange.getPanelItem(), purchaseAmountRange.getPanelItem(),
                shippingRange.getPanelItem(), marginRateRange.getPanelItem()})),
        new GroupSpec.ItemDefinition("売上・仕入", new ItemList(new Item[] {salesPeriod.getPanelItem(),
            purchasePeriod.getPanelItem(), salesPurchaseSpan.getPanelItem(),
            new LabeledItem(null, "", new RowItems(new Item[] {new SpacerItem(null, "売上価格"),
                salesUnitPrice.getPanelItem(), new SpacerItem(null, "売上数量"), salesQuantityRange.getPanelItem(),
                new SpacerItem(null, "仕入価格"), purchaseUnitPrice.getPanelItem(),
                new SpacerItem(null, "仕入数量"), purchaseQuantityRange.getPanelItem(),
                new SpacerItem(null, "粗利額"), grossProfitRange.getPanelItem(),
                new SpacerItem(null, "粗利率"), grossProfitRateRange.getPanelItem(),
                new SpacerItem(null, "返品数量"), returnQuantityRange.getPanelItem(),
                new SpacerItem(null, "返品金額"), returnAmountRange.getPanelItem(),
                new SpacerItem(null, "売上の有無"), salesExistenceRange.getPanelItem()}))})),
        new GroupSpec.ItemDefinition("　在庫　", new ItemList(new Item[] {locExistPanel.getPanelItem(),
            stockCountRange.getPanelItem(), stockAmountRange.getPanelItem(), orderedRange.getPanelItem(),
            orderComparisonToggle.getPanelItem(), displayTypePanel.getPanelItem()})),
        new GroupSpec.ItemDefinition(" その他 ",
            new ItemList(new Item[] {goodsClipPanel.getPanelItem(), userDefinedListToggle.getPanelItem()})));
    Item areaItem = new LabeledItem(null, "抽出条件", extractCondition.getPanelItem());
    // The third ButtonItem argument names the handler method; "toClip" and "doExport" must match
    // the methods below. The id "exportButton" matches the bound field of that name.
    Item resultItem = new LabeledItem(null, "抽出結果", //
        // 列レイアウト
        new Layouts.ColumnLayout(null, //
            resultTable.getPanelItem(), //
            new ActionItem(new ItemGroup(new Item[] {
                goodsList.getPanelItem(), goodsOption.getPanelItem(), new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip"),
                new ButtonItem("exportButton", "ｴｸｽﾎﾟｰﾄ", "doExport")}))));
    // Each weight array pairs element by element with its items: conditions 40 and right column
    // 60, then within the right column the condition area 30 and the results 70.
    panelItem = new FormItem(this,
        new HorizontalLayout(new Item[] {new Layouts.ColumnLayout(condItem, null, null),
            new GridItem(new Item[] {areaItem, resultItem}, new int[] {30, 70})}, new int[] {40, 60}));
  }

  @Override
  protected void initialize() {
    // Must come first, since the lines below and every editor callback use bizModel.
    bizModel = new GoodsConditionList(session);

    // The sum-dependent editors start disabled. SalesPurchaseSumSpan.changed enables them only
    // when the sum period is not open.
    salesUnitPrice.setEnabled(false);
    salesQuantityRange.setEnabled(false);
    purchaseUnitPrice.setEnabled(false);
    purchaseQuantityRange.setEnabled(false);
    grossProfitRange.setEnabled(false);
    grossProfitRateRange.setEnabled(false);
    returnQuantityRange.setEnabled(false);
    returnAmountRange.setEnabled(false);
    salesExistenceRange.setEnabled(false);

    // The condition list and the result table get the same model instance, so both reflect the
    // same conditions.
    extractCondition.setExtractor(bizModel);
    resultTable.setExtractor(bizModel);
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // The listener is bound by method name; renaming goodsSelection would silently break this
    // hookup.
    goodsStore.addListener(SelectionChange.class, this, "goodsSelection");
  }

  @Override
  public void dispose2() {
    super.dispose2();
    session.getStore(Goods.class).removeListener(SelectionChange.class, this);
  }

  public GoodsConditionList getBizModel() {
    return bizModel;
  }


  @EventHandler
  public void goodsSelection(SelectionChange<Goods> e) {
    // Only a single-goods selection moves the table highlight; other selections are ignored.
    if (!e.isUnique())
      return;
    // Highlights the row whose ID equals the selected goods' f_id.
    resultTable.selectById(e.loadUnique().f_id);
  }

  @EventHandler
  public void toClip(SelectionEvent e) {
    // Copies the result rows into the process-wide goods clipboard instance.
    resultTable.copyResults(GoodsClipboard.getInstance());
  }

  @EventHandler
  public void print(SelectionEvent e) {
    resultTable.print();
  }

  /**
   * Injected from the ButtonItem whose id is "exportButton".
   */
  @Bound
  public Button exportButton;

  @EventHandler
  public void doExport(SelectionEvent e) {
    Long[] ids = resultTable.getResultIds();
    // A null result means no extraction has produced rows, so a warning is shown instead of
    // opening the export dialog.
    if (ids == null) {
      MessageDialogs.showWarning(getShell(), "データがありません");
      return;
    }
    // Bundles the table's extra column definitions with the IDs, so the exporter gets both the
    // rows and the columns to emit.
    Pair<ResultTablePanel.ColumnDef[], Long[]> data = new Pair<>(resultTable.getExtraColumns(), ids);
    new ExportDialog<>(getShell(), new GoodsExportPanel<>()).exportData(session,
        GoodsExtractExporter.class, data);
  }

  /**
   * Returns all result IDs, or null when the table has none; CountingDialog uses this as its
   * output.
   */
  public Long[] getSelectedIds() {
    return resultTable.getResultIds();
  }

  /* 全商品 */
  public class AllGoodsCheck extends BooleanChoice {
    public AllGoodsCheck() {
      super("全商品", "全商品選択");
    }

    @Override
    protected void onChoiceChanged(boolean value) {
      // The checkbox state goes straight into the model's all-goods flag.
      bizModel.allGoods.setCondition(value);
    }

  }

  /* 商品名称のパネル */
  public class NameSearchPanel extends BasePanel {

    public NameSearchPanel() {
      // The FieldItem name "textEdit" is what binds the TextEdit to the field below.
      panelItem = new FormItem(this,
          new LabeledItem(null, "商品名称", new FieldItem("textEdit", TextEdit.class)));
    }

    @Bound
    public TextEdit textEdit;

    @Override
    protected void initialize() {
      textEdit.addListener(TextEdit.TextChangedEvent.class, this, "modified");
    }

    @EventHandler
    public void modified(TextEdit.TextChangedEvent e) {
      // Every text change pushes the whole current text, so the model always holds exactly what is
      // in the field.
      bizModel.name.setCondition(textEdit.getText());
    }
  }

  public class PurchasePeriodSpan extends DateSpanField {
    public PurchasePeriodSpan() {
      super("仕入期間");
    }

    @Override
    protected void changed() {
      // Each DateSpanField subclass here differs only in caption and target field.
      bizModel.supplierPeriod.setCondition(getSpan());
    }
  }

  public class SalesPeriodSpan extends DateSpanField {
    public SalesPeriodSpan() {
      super("売上期間");
    }

    @Override
    protected void changed() {
      bizModel.salesPeriod.setCondition(getSpan());
    }
  }

  public class SalesPurchaseSumSpan extends DateSpanField {
    public SalesPurchaseSumSpan() {
      super("売上仕入集計期間");
    }

    @Override
    protected void changed() {
      // Stores the sum period first, then derives the enabled state of the nine sum-dependent
      // editors from that same span.
      DateSpan dateSpan = getSpan();
      bizModel.salesSpan.setCondition(dateSpan);

      // For example, a span for which isOpen returns true gives enabled false, and all nine
      // editors grey out again, matching their state after initialize.
      boolean enabled = !dateSpan.isOpen();
      purchaseUnitPrice.setEnabled(enabled);
      purchaseQuantityRange.setEnabled(enabled);
      salesUnitPrice.setEnabled(enabled);
      salesQuantityRange.setEnabled(enabled);
      grossProfitRange.setEnabled(enabled);
      grossProfitRateRange.setEnabled(enabled);
      returnQuantityRange.setEnabled(enabled);
      returnAmountRange.setEnabled(enabled);
      salesExistenceRange.setEnabled(enabled);
    }

  }

  public class GoodsRegDateSpan extends DateSpanField {
    public GoodsRegDateSpan() {
      super("商品登録日範囲");
    }

    @Override
    protected void changed() {
      bizModel.registeredDate.setCondition(getSpan());
    }
  }

  /* 設定売価範囲 */
  public class SalesPriceRange extends IntSpanEditor {
    /**
     * The IntSpanEditor subclasses below differ only in caption, unit and the model field their
     * changed override writes.
     */
    public SalesPriceRange() {
      super("設定売価範囲(別)", "円");
    }

    @Override
    protected void changed() {
      bizModel.sellingPriceSpan.setCondition(getSpan());
    }
  }

  /* 設定仕入れ価格範囲 */
  public class PurchasePriceRange extends IntSpanEditor {
    public PurchasePriceRange() {
      super("設定仕入価格範囲(別)", "円");
    }

    @Override
    protected void changed() {
      bizModel.purchasePriceSpan.setCondition(getSpan());
    }
  }

  /* 設定運賃範囲 */
  public class ShippingCostRange extends IntSpanEditor {
    public ShippingCostRange() {
      super("設定運賃範囲(別)", "円");
    }

    @Override
    protected void changed() {
      bizModel.carfareSpan.setCondition(getSpan());
    }
  }

  /* 設定粗利率範囲 */
  public class MarginRateRange extends IntSpanEditor {
    public MarginRateRange() {
      super("設定粗利率範囲", "％");
    }

    @Override
    protected void changed() {
      bizModel.grossProfitRateSpan.setCondition(getSpan());
    }
  }

  /* 在庫数量範囲 */
  public class StockCountRange extends IntSpanEditor {
    public StockCountRange() {
      super("在庫数量範囲", "個");
    }

    @Override
    protected void changed() {
      bizModel.stockQuantity.setCondition(getSpan());
    }
  }

  /* 在庫金額範囲 */
  public class StockAmountRange extends IntSpanEditor {
    public StockAmountRange() {
      super("在庫金額範囲", "円");
    }

    @Override
    protected void changed() {
      bizModel.stockAmount.setCondition(getSpan());
    }
  }

  /* 発注済未入荷範囲 */
  public class OrderedNotReceivedRange extends IntSpanEditor {
    public OrderedNotReceivedRange() {
      super("発注済未入荷数量範囲", "個");
    }

    @Override
    protected void changed() {
      bizModel.orderedPendingQuantity.setCondition(getSpan());
    }
  }

  /* 以下は売上仕入集計期間の指定時のみ有効 */

  /* 売上単価範囲 */
  public class SalesAmountRange extends IntSpanEditor {
    public SalesAmountRange() {
      // No caption here; the label comes from the SpacerItem placed before it in the row.
      super(null, "円");
    }

    @Override
    protected void changed() {
      bizModel.salesAmount.setCondition(getSpan());
    }
  }

  /* 売上数量範囲 */
  public class SalesQuantityRange extends IntSpanEditor {
    public SalesQuantityRange() {
      super(null, "個");
    }

    @Override
    protected void changed() {
      bizModel.salesQuantity.setCondition(getSpan());
    }
  }

  /* 仕入単価範囲 */
  public class PurchaseAmountRange extends IntSpanEditor {
    public PurchaseAmountRange() {
      super(null, "円");
    }

    @Override
    protected void changed() {
      bizModel.purchaseAmount.setCondition(getSpan());
    }
  }

  /* 仕入数量範囲 */
  public class PurchaseQuantityRange extends IntSpanEditor {
    public PurchaseQuantityRange() {
      super(null, "個");
    }

    @Override
    protected void changed() {
      bizModel.purchaseQuantity.setCondition(getSpan());
    }
  }

  /* 粗利額範囲 */
  public class ReturnPriceRange extends IntSpanEditor {
    public ReturnPriceRange() {
      // Writes grossProfit, so it feeds the gross-profit amount despite the class name.
      super(null, " 円");
    }

    @Override
    protected void changed() {
      // Active only while the sum-period editor has enabled it.
      bizModel.grossProfit.setCondition(getSpan());
    }
  }

  /* 粗利率範囲 */
  public class MarginPercentRange extends IntSpanEditor {
    /**
     * Writes grossProfitRate.
     */
    public MarginPercentRange() {
      super(null, " ％");
    }

    @Override
    protected void changed() {
      bizModel.grossProfitRate.setCondition(getSpan());
    }
  }

  /* 返品数量範囲 */
  public class ReturnCountRange extends IntSpanEditor {
    public ReturnCountRange() {
      super(null, " 個");
    }

    @Override
    protected void changed() {
      bizModel.returnQuantity.setCondition(getSpan());
    }
  }

  /* 返品金額範囲 */
  public class ReturnTotalRange extends IntSpanEditor {
    public ReturnTotalRange() {
      super(null, " 円");
    }

    @Override
    protected void changed() {
      bizModel.returnAmount.setCondition(getSpan());
    }
  }

  /* 売上の有無 */
  public class SalesTypePanel extends BasePanel {

    public SalesTypePanel(String title) {

      // The radio buttons follow SalesType.descriptions in order, and "changed" names the handler
      // method below.
      Item item = new RadioOptions("typeButtons", GoodsConditionList.SalesType.descriptions, "changed");
      // Only whether title is null matters; when it is non-null, the label text is fixed
      // regardless of the value passed.
      if (title != null) {
        item = new LabeledItem(null, "売上の有無", item);
      }

      panelItem = new FormItem(this, item);
    }

    @Bound
    public RadioGroup typeButtons;

    @Override
    protected void initialize() {
      // Starts on SalesType.NONE by its ordinal, so button order must match enum declaration
      // order.
      typeButtons.select(GoodsConditionList.SalesType.NONE.ordinal());
    }

    @EventHandler
    public void changed(SelectionEvent e) {
      if (LOG.isTraceEnabled())
        LOG.trace("SalesTypePanel.changed " + e);
      bizModel.salesType.setCondition(getSalesType());
    }

    @Override
    protected void applyEnabled() {
      // Forwards the panel's enabled flag to the radio group, which is how setEnabled from
      // SalesPurchaseSumSpan reaches the buttons.
      typeButtons.setEnabled(enabled);
    }

    public GoodsConditionList.SalesType getSalesType() {
      // Maps the button index to the enum by position. For example, selecting the third button
      // gives index 2 and values()[2].
      return GoodsConditionList.SalesType.values()[typeButtons.getSelectionIndex()];
    }
  }

  /* 基本分類 */
  public class BasicCategoryPanel extends ClassTreeBase {

    public BasicCategoryPanel() {
      super("基本分類", true);
    }

    @Override
    protected void initialize() {
      // The superclass initialize runs before the tree is set.
      super.initialize();
      ClassTree.ClassTreeStore store = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
      // Loads the predefined tree under RootIds.goodsCategoryDefault; the seasonal panel differs
      // only in its root id.
      setTree(store.getPredefinedTree(RootIds.goodsCategoryDefault));
    }

    @Override
    protected void changed() {
      bizModel.basicCategory.setCondition(getSelection());
    }
  }

  /* 季節分類 */
  public class SeasonCategoryPanel extends ClassTreeBase {

    public SeasonCategoryPanel() {
      super("季節分類", true);
    }

    @Override
    protected void initialize() {
      super.initialize();
      ClassTree.ClassTreeStore store = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
      setTree(store.getPredefinedTree(RootIds.goodsCategorySeasonal));
    }

    @Override
    protected void changed() {
      bizModel.seasonCategory.setCondition(getSelection());
    }
  }

  /* 任意分類 */
  public class ArbitraryCategoryPanel extends ObtainedClassTreePanel {
    private int index;

    public ArbitraryCategoryPanel(int index) {
      // Trees come from TreeObtainers.createUniqueTreeObtainer rather than a fixed root, unlike
      // the basic and seasonal panels.
      super("任意分類", true, TreeObtainers.createUniqueTreeObtainer(false));
      this.index = index;
    }

    @Override
    protected void changed() {
      // Each panel owns one slot of the model's arbitraryCategories array, so the array needs at
      // least four entries for indexes 0 to 3.
      NodeItem treeNodeItem = bizModel.anyCategories[index];
      // Copies the current tree's name into the condition along with the selection, since which
      // tree is used varies per panel.
      treeNodeItem.setName(tree.getName());
      treeNodeItem.setCondition(getSelection());
    }
  }

  /* メーカーパネル */
  public class MakerPanel extends BasePanel {

    protected MakerSelectPanel makerSelector;

    public MakerPanel() {
      // The selector is an anonymous subclass whose changed override pushes the chosen maker into
      // the model.
      addChildren(makerSelector = new MakerSelectPanel() {
        @Override
        protected void changed() {
          bizModel.maker.setCondition(makerSelector.getMaker());
        }
      });
      panelItem = new FormItem(this, new LabeledItem(null, "メーカー", makerSelector.getPanelItem()));
    }

    /**
     * Nothing to wire here; updates flow through the selector's changed override.
     */
    @Override
    protected void initialize() {}
  }

  /* 仕入先パネル */
  public class SupplierPanel extends BasePanel {

    protected SupplierSelectPanel supplierSelector;

    public SupplierPanel() {
      // Same pattern as MakerPanel, writing the chosen supplier.
      addChildren(supplierSelector = new SupplierSelectPanel() {
        @Override
        protected void changed() {
          bizModel.supplier.setCondition(supplierSelector.getSupplier());
        }
      });
      panelItem = new FormItem(this, new LabeledItem(null, "仕入先", supplierSelector.getPanelItem()));
    }

    @Override
    protected void initialize() {}
  }

  /* 定番区分パネル */
  public class StapleCodePanel extends BasePanel {

    protected StapleSelector stapleCodeSelector;

    public StapleCodePanel() {
      addChildren(stapleCodeSelector = new StapleSelector("定番区分"));
      panelItem = new FormItem(this, stapleCodeSelector.getPanelItem());
    }

    @Override
    protected void initialize() {
      // Listener bound by method name "stapleSelection".
      stapleCodeSelector.addListener(ObjectSelector.CategoryStateSelection.class, this, "stapleSelection");
    }

    @EventHandler
    public void stapleSelection(ObjectSelector.CategoryStateSelection e) {
      // The event's value is cast to Staple before it is stored.
      bizModel.staple.setCondition((Staple) e.value);
    }
  }

  /* JANヘッドパネル */
  public class JanHeadPanel extends BasePanel {

    public JanHeadPanel() {
      // Layout is a "none" check button plus a set button on one line, with a description label.
      panelItem =
          new FormItem(this, new LabeledItem(null, "JANヘッド", new Layouts.CompositeItemBuilder(
              new Layouts.CompositeItemBuilder(null, new ButtonItem2("noneButton", "指定無し", "noneCheck"),
                  new ButtonItem("setButton", "設定", "setJanHead")),
              new LabelItem("descLabel", ""), null)));
    }

    @Bound
    public Button noneButton;

    @Bound
    public Button setButton;

    @Bound
    public Label2 descLabel;

    @Override
    protected void initialize() {
      // Starts in the "no JAN head" state, matching the model's initial value.
      noneButton.setSelection(true);
    }

    @EventHandler
    public void noneCheck(SelectionEvent e) {
      // Unchecking is undone, so the check button only ever switches on; leaving the "none" state
      // happens only through setJanHead.
      if (!noneButton.getSelection()) {
        noneButton.setSelection(true);
        return;
      }
      // Clears the JAN head condition.
      bizModel.janHead.setCondition(null);
    }

    @EventHandler
    public void setJanHead(SelectionEvent e) {
      Pair<JanType, String> input = null;
      // Seeds the dialog with the current type and head, or with null when no head is set.
      GoodsConditionList.JanHead janHeadType = bizModel.janHead.getCondition();
      if (janHeadType != null) {
        input = new Pair<>(janHeadType.janType, janHeadType.head);
      }
      Pair<JanType, String> result = new JanHeadDialog(setButton).edit(session, input);

      // A null result means the dialog was cancelled, so the model and the check button are left
      // unchanged.
      if (result == null) {
        return;
      }

      bizModel.janHead.setCondition(new GoodsConditionList.JanHead(result.first, result.second));

      // Unchecks "none" so the button reflects that a head is now set.
      noneButton.setSelection(false);
    }
  }

  /* ロケ存在パネル */
  public class LocExistPanel extends BasePanel {

    public LocExistPanel() {
      panelItem =
          new FormItem(this, new LabeledItem(null, "ロケ存在", new Layouts.CompositeItemBuilder(
              new Layouts.CompositeItemBuilder(null, new ButtonItem2("noneButton", "指定無し", "noneCheck"),
                  new ButtonItem("setButton", "設定", "setLocExist")),
              new LabelItem("descLabel", ""), null)));
    }

    @Bound
    public Button noneButton;

    @Bound
    public Button setButton;

    @Bound
    public Label2 descLabel;

    @Override
    protected void initialize() {
      noneButton.setSelection(true);
    }

    @EventHandler
    public void noneCheck(SelectionEvent e) {
      // Same one-way check button as JanHeadPanel: unchecking is reverted, and checking clears the
      // condition.
      if (!noneButton.getSelection()) {
        noneButton.setSelection(true);
        return;
      }
      bizModel.locationExist.setCondition(null);
    }

    @EventHandler
    public void setLocExist(SelectionEvent e) {
      ExistenceCondition type = bizModel.locationExist.getCondition();
      // The current value, possibly null, is passed in directly as the dialog's starting state.
      type = new ExistenceDialog(setButton).edit(session, type);
      // Cancel returns null and leaves everything as it was.
      if (type == null) {
        return;
      }

      bizModel.locationExist.setCondition(type);

      // A location condition is now set, so "none" is unchecked.
      noneButton.setSelection(false);
    }
  }

  public class DisplayTypePanel extends BasePanel {

    public DisplayTypePanel() {

      // The radio buttons follow DisplayType.descriptions in order.
      panelItem = new FormItem(this,
          new LabeledItem(null, "展示タイプ",
              new RadioOptions("typeButtons", GoodsConditionList.DisplayType.descriptions, "changed")));
    }

    @Bound
    public RadioGroup typeButtons;

    @Override
    protected void initialize() {
      // Starts on DisplayType.NONE by its ordinal.
      typeButtons.select(GoodsConditionList.DisplayType.NONE.ordinal());
    }

    @EventHandler
    public void changed(SelectionEvent e) {
      if (LOG.isTraceEnabled())
        LOG.trace("DisplayTypePanel.changed " + e);
      bizModel.displayType.setCondition(getDisplayType());
    }

    public GoodsConditionList.DisplayType getDisplayType() {
      // Index-to-enum by position, so the descriptions must be listed in enum declaration order.
      return GoodsConditionList.DisplayType.values()[typeButtons.getSelectionIndex()];
    }

  }

  /* 消費・賞味期限タイプ */
  public class LimitTypePanel extends BasePanel {

    public LimitTypePanel() {

      panelItem = new FormItem(this, new LabeledItem(null, "消費・賞味期限タイプ",
          new RadioOptions("typeButtons", Goods.LimitType.descriptions, "changed")));
    }

    @Bound
    public RadioGroup typeButtons;

    @Override
    protected void initialize() {
      // Starts on Goods.LimitType.NONE by its ordinal.
      typeButtons.select(Goods.LimitType.NONE.ordinal());
    }

    @EventHandler
    public void changed(SelectionEvent e) {
      if (LOG.isTraceEnabled())
        LOG.trace("LimitTypePanel.changed " + e);
      bizModel.consumptionType.setCondition(getLimitType());
    }

    public Goods.LimitType getLimitType() {
      // Same positional mapping as the other radio panels.
      return Goods.LimitType.values()[typeButtons.getSelectionIndex()];
    }
  }
  
  public class GoodsClipPanel extends BooleanChoice {
    public GoodsClipPanel() {
      super("商品クリップ", "ｸﾘｯﾌﾟ取得");
    }

    @Override
    protected void onChoiceChanged(boolean value) {
      if (!value) {
        // 商品クリップ検索条件を取りさる
        bizModel.clipGet.setCondition(null);
        return;
      }
      // Takes a snapshot of the clipboard's goods IDs at the moment of checking; later clipboard
      // changes are not seen until the box is toggled off and on again.
      bizModel.clipGet.setCondition(Arrays.asList(GoodsClipboard.queryIds2(session)));
    }
  }

}
