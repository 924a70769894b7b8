/*
 * Builds a trade search screen whose condition sub-panels each write their current value into one
 * shared TradeExtractModel field when the user changes them. The model then fires a
 * ModelChangedEvent, which modelChanged handles by summing sales, profit, receivable and return
 * amounts over the model's valid ids with two SQL aggregates and showing them in totalLabel. The
 * result table lists CustomerTrade ids, sorted by trade date. Its row selection is synced both
 * ways with the CustomerTrade store. The model is created only in initialize(), so every sub-panel
 * callback and handler that touches it depends on initialize having run first.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.grid.GridItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.closing.TradeExtractModel;
import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.chooser.GoodsSelector;
import com.cm55.gs.swt.chooser.ItemListPanel;
import com.cm55.gs.swt.chooser.ResultTablePanel;
import com.cm55.gs.swt.chooser.ResultTablePanel.ColumnDef;
import com.cm55.gs.swt.clip.TradeClipFrame;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.customer.counting.CustomerExtractPage;
import com.cm55.gs.swt.date2.DateSpanField;
import com.cm55.gs.swt.date2.IntSpanEditor;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.TerminalSelector;
import com.cm55.gs.swt.staff.StaffSelector;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 取引データの検索パネル
 */
public class TradeExtractPanel extends BasePanel {

  /**
   * Used only for trace output in modelChanged and the two radio-group change handlers.
   */
  private static final Logger logger = LoggerFactory.getLogger(TradeExtractPanel.class);

  /**
   * Sub-panels are created at field initialisation so the constructor can register them and take
   * their panel items; as inner classes they write into the enclosing panel's model.
   */
  private final SingleGoodsPanel singleGoodsPanel = new SingleGoodsPanel();

  private final MultiGoodsPanel multiGoodsPanel = new MultiGoodsPanel();

  private final SingleCustomerPanel singleCustomerPanel = new SingleCustomerPanel();

  private final CustomerGroupPanel customerGroupPanel = new CustomerGroupPanel();

  private final MultiCustomerPanel multiCustomerPanel = new MultiCustomerPanel();

  private final CompletedTypePanel completedTypePanel = new CompletedTypePanel();

  private final CreditTypePanel creditTypePanel = new CreditTypePanel();

  private final SalesBalancePanel salesBalancePanel = new SalesBalancePanel();

  private final StaffPanel staffPanel = new StaffPanel();

  private final TerminalPanel terminalPanel = new TerminalPanel();

  private final SalesPeriodPanel salesPeriodPanel = new SalesPeriodPanel();

  private final SalesAmountPanel salesAmountPanel = new SalesAmountPanel();

  private final GrossProfitPanel grossProfitPanel = new GrossProfitPanel();

  private final GrossProfitRatePanel grossProfitRatePanel = new GrossProfitRatePanel();

  /**
   * Null until initialize(); the sub-panels' changed() callbacks dereference it, so they must not
   * fire before then.
   */
  private TradeExtractModel model;

  /**
   * Receives the model as its extractor in initialize().
   */
  private ItemListPanel conditionPanel;

  public ResultTablePanel tradeList;


  /**
   * Placed in the action row under the results, next to the export buttons.
   */
  private TradeInfoPanel tradeFilterPanel;
  @Bound public Label2 totalLabel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/TradeExtractor.html");
  }

  /**
   * Builds only the widget tree and layout; anything needing the session or model waits for
   * initialize().
   */
  public TradeExtractPanel(boolean otherExtractPanel) {
    addChildren(
      singleGoodsPanel, multiGoodsPanel, singleCustomerPanel,
      customerGroupPanel, multiCustomerPanel, completedTypePanel, creditTypePanel,
      salesBalancePanel, staffPanel, terminalPanel, salesPeriodPanel, salesAmountPanel,
      grossProfitPanel, grossProfitRatePanel
    );

    addChildren(tradeFilterPanel = new TradeInfoPanel());

    addChildren(conditionPanel = new ItemListPanel());

    //
    // 取引テーブルパネル
    //
    tradeList = new ResultTablePanel() {
      {
        // Every cell formatter loads the CustomerTrade for the row id from the session, so table
        // rows hold trade ids, not trade objects.
        columns = new ColumnDef[]{
          //
          // 日時
          //
          new ColumnDef("日時", 120, 0) {
            @Override public String formatCell(Long id) {
              CustomerTrade custTrade = (CustomerTrade) session.getById(id);
              return custTrade.getTrace().toDateTimeString();
            }
          },
          //
          // 連番
          //
          new ColumnDef("No.", 80, 2) {
            @Override public String formatCell(Long id) {
              CustomerTrade custTrade = (CustomerTrade) session.getById(id);
              // Appending "" turns the serial number into a String.
              return custTrade.ctd_serial + "";
            }
          },
          //
          // 顧客
          //
          new ColumnDef("顧客", 160, 0) {
            @Override public String formatCell(Long id) {
              CustomerTrade custTrade = (CustomerTrade) session.getById(id);
              return custTrade.getDisplayName();
            }
          },
        };
      }

      // The row label comes from the trade store's find result, not from the session load used by
      // the cells.
      protected String getRowLabel(Long id) {
        CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
        return tradeStore.getRecord(id).toString();
      }

      // A null id means no row is selected and is ignored. Otherwise the row is pushed into the
      // store, whose SelectionChange reaches tradeSelection, which selects the same id back in the
      // table.
      @Override protected void onRowSelected(Long id) {
        if  (id == null) return;
        CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
        tradeStore.select(null, id);
      }

      @Override
      protected Comparator<Long> createComparator() {
        // Orders rows by trade date and time, ascending, loading both trades on each comparison.
        return new Comparator<Long>() {
          @Override public int compare(Long a, Long b) {
            CustomerTrade aTrade = (CustomerTrade) session.getById(a);
            CustomerTrade bTrade = (CustomerTrade) session.getById(b);
            return aTrade.getTrace().toTimestamp().compareTo(bTrade.getTrace().toTimestamp());
          }
        };
      }

    };
    addChildren(tradeList);


    //
    // 子パネルレイアウト Item(Group)
    //
    List<GroupSpec.ItemDefinition> tabPages = new ArrayList<>();
    {

      // The tab page "基本" holds the condition sub-panels in this order; the three amount editors
      // share the page "金額", each preceded by a spacer caption.
      tabPages.add(new GroupSpec.ItemDefinition("基本",
        new ItemList(new Item[] {
          //
          // 単一商品
          //
          singleGoodsPanel.getPanelItem(),
          //
          // 複数商品
          //
          multiGoodsPanel.getPanelItem(),
          //
          // 単一顧客
          //
          singleCustomerPanel.getPanelItem(),
          //
          // 顧客世帯・グループ
          //
          customerGroupPanel.getPanelItem(),
          //
          // 顧客複数
          //
          multiCustomerPanel.getPanelItem(),
          //
          // 完了タイプ
          //
          completedTypePanel.getPanelItem(),
          //
          // 売掛タイプ
          //
          creditTypePanel.getPanelItem(),
          //
          // 売掛残額範囲
          //
          salesBalancePanel.getPanelItem(),
          //
          // スタッフ
          //
          staffPanel.getPanelItem(),
          //
          // 端末
          //
          terminalPanel.getPanelItem(),
          //
          // 売上期間
          //
          salesPeriodPanel.getPanelItem()
        })
      ));
      //
      // 売上額（基本の頁に続けると画面の高さを超えるので、頁を分ける）
      //
      tabPages.add(new GroupSpec.ItemDefinition("金額",
        new ItemList(new Item[] {
          new LabeledItem(null, "",
            new RowItems(new Item[] {
              new SpacerItem(null, "販売額"), salesAmountPanel.getPanelItem(),
              new SpacerItem(null, "粗利額"), grossProfitPanel.getPanelItem(),
              new SpacerItem(null, "粗利率"), grossProfitRatePanel.getPanelItem()
            })
          )
        })
      ));
    }

    // The tab list is turned into an array because GroupSpec takes the item definitions as an
    // array.
    Item condItem = new GroupSpec(null, null,
      tabPages.toArray(new GroupSpec.ItemDefinition[0]));

    Item areaItem = new LabeledItem(null, "抽出条件",
      conditionPanel.getPanelItem());

    // Shows the table, then the total label and an action row whose button keys (toClip,
    // listExport, detailExport) match the @EventHandler methods below. The whole form splits 40/60
    // horizontally, and the right side is split 30/70 between conditions and results.
    Item resultItem = new LabeledItem(null, "抽出結果",
      new Layouts.ColumnLayout(null,
        tradeList.getPanelItem(),
        new ItemList(new Item[] {
          new LabelItem("totalLabel", ""),
          new ActionItem(
            new ItemGroup(new Item[] {
              tradeFilterPanel.getPanelItem(),
              new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip"),
              new ButtonItem(null, "ﾘｽﾄｴｸｽﾎﾟｰﾄ", "listExport"),
              new ButtonItem(null, "明細ｴｸｽﾎﾟｰﾄ", "detailExport")
            })
          )
        })
      )
    );

    //
    // 全体レイアウト
    //
    this.panelItem = new FormItem(this, new HorizontalLayout(new Item[] {
      new Layouts.ColumnLayout(condItem, null, null),
      new GridItem(new Item[] {areaItem, resultItem}, new int[] {30, 70})
    }, new int[] {40, 60}));

  }

  /**
   * Creates the model from the session, subscribes modelChanged, and gives the same model to both
   * the condition list and the result table so they share one extraction state.
   */
  @Override protected void initialize() {
    model = new TradeExtractModel(session);
    model.addListener(ConditionItemList.ItemEvent.class, this, "modelChanged");

    // The amount, profit and rate editors start disabled; SalesPeriodPanel.changed enables them
    // only once the sales period span is not open.
    salesAmountPanel.setEnabled(false);
    grossProfitPanel.setEnabled(false);
    grossProfitRatePanel.setEnabled(false);

    conditionPanel.setExtractor(model);
    tradeList.setExtractor(model);

    // Listening to the store lets selections made elsewhere show up in this table.
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
    tradeStore.addListener(SelectionChange.class, this, "tradeSelection");
  }

  @EventHandler
  public void tradeSelection(SelectionChange<CustomerTrade> e) {
    // Only a single selected trade is mirrored; an empty or multiple selection leaves the table
    // unchanged.
    if (!e.isUnique()) return;
    tradeList.selectById(e.loadUnique().f_id);
  }

  @EventHandler public void toClip(SelectionEvent e) {
    // Copies the current result rows into the shared TradeClipFrame instance.
    tradeList.copyResults(TradeClipFrame.getInstance());
  }

  /**
   * 取引リストをエクスポートする
   */
  @EventHandler public void listExport(SelectionEvent e) {

    // Nothing is exported when there are no results; a cancelled save dialog (null file) also
    // stops here.
    Long[] ids = tradeList.getResultIds();
    if (ids == null || ids.length == 0) return;

    File file = FileDialogs.saveFileInDir(getShell(), "取引リスト保存先", "xls", null, true);
    if (file == null) return;

    // The exporter takes the id array captured now, so later changes to the result list do not
    // affect this export.
    TradeListExporter exporter = new TradeListExporter(session, ids);

    try {
      new ProgressDialog(getShell(), "取引リストエクスポート中").run(
          new Invoker.Callback<Object>() {
            @Override public Object execute(ProgressInfo progRoot) {
              // Checked exceptions from the writer are wrapped so they can leave the callback; the
              // outer catch shows the wrapped cause in a warning dialog.
              try {
                exporter.writeTradeList(progRoot, file);
                return null;
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            }
          }
        );
    } catch (RuntimeException ex) {
      // Appending "" turns the cause into text for the dialog, including when it is null.
      MessageDialogs.showWarning(getShell(), ex.getCause() + "");
    }
  }


  /**
   * 明細エクスポート
   */
  @EventHandler public void detailExport(SelectionEvent e) {
    // Same empty-result guard as listExport.
    Long[] ids = tradeList.getResultIds();
    if (ids == null || ids.length == 0) return;

    // Delegates the detail export to ExportDialog, using a GoodsExportPanel for options and
    // CustTradeListExporter as the exporter class over the current result ids.
    new ExportDialog<CustTradeListExporter, Long[]>(
      getShell(), new GoodsExportPanel<>()
    ).exportData(session, CustTradeListExporter.class, ids);
  }

  /**
   * Recomputes the summary shown in totalLabel each time the model reports a change, using the
   * model's valid ids rather than the table contents.
   */
  @EventHandler public void modelChanged(ConditionItemList.ItemEvent e) {
    if (logger.isTraceEnabled()) logger.trace("modelChanged " + e);

    Long[] ids = model.getValidIds();

    //
    // 抽出データ
    //
    class TradeSummary {
      /**
       * Accumulators filled by the query callbacks; each query returns one aggregate row, so each
       * field is added to once.
       */
      double salesAmount = 0;
      double salesUnpaid = 0;
      double grossProfit = 0;
      double returnAmount = 0;
      @Override
      public String toString() {
        // The consumption tax settings are reloaded from the session every time the summary is
        // formatted.
        GsConsumptionTax tax = GsConsumptionTax.loadFromSession(session);
        // 税抜き金額計算
        double bodyPrice = salesAmount - tax.taxAmount(new EDate(), new GsPrice(salesAmount)).toDouble();
        // The simple profit rate is gross profit over the tax-excluded sales, in percent. Example:
        // salesAmount 1100 with a tax amount of 100 gives bodyPrice 1000, and grossProfit 250
        // gives 25. With no sales and no profit, 0/0 is NaN, which Math.round turns into 0.
        int profitRate = (int)Math.round((grossProfit / bodyPrice) * 100.0);
        // "うち売掛" is sales minus the summed ctd_on_sales_receiving, each amount rounded to money
        // for display.
        return "売上(込)：" + new GsPrice(salesAmount).roundToMoney()
           + " 　うち売掛：" + new GsPrice(salesAmount - salesUnpaid).roundToMoney()
           + "　　粗利：" + new GsPrice(grossProfit).roundToMoney()
           + "　　単純粗利率：" + profitRate
           + "　　返品（込）：" + new GsPrice(returnAmount).roundToMoney();
      }
    }
    // A local class instance is used so the anonymous callbacks can update its fields, which a
    // plain local double could not allow.
    TradeSummary data = new TradeSummary();

    //
    // 集計
    //
    session.queryAsync(null,
      "select sum(ctd_sales_price),sum(ctd_gross_profit), sum(ctd_on_sales_receiving) from gs_cust_trade where f_id in ([) and ctd_sales_price >= 0",
      new Object[] {ids},
      new QueryResult.RowCallback() {
        // The first query only counts trades with ctd_sales_price >= 0, so returns are kept out of
        // sales, profit and receivable totals.
        @Override public void onRow(QueryResult qr) {
          data.salesAmount += qr.getDouble(0);
          data.grossProfit += qr.getDouble(1);
          data.salesUnpaid += qr.getDouble(2);
        }
      }
    );

    //
    // 返品分
    //
    session.queryAsync(null,
      "select sum(ctd_sales_price) from gs_cust_trade where f_id in ([) and ctd_sales_price < 0",
      new Object[] {ids},
      new QueryResult.RowCallback() {
        // The second query sums only negative sales prices, so returnAmount is zero or negative.
        @Override public void onRow(QueryResult qr) {
          data.returnAmount += qr.getDouble(0);
        }
      }
    );

    // The label text is TradeSummary.toString().
    totalLabel.setText(data + "");
  }

  /**
   * 単一商品指定
   *
   */
  public class SingleGoodsPanel extends BasePanel {

    /**
     * The anonymous subclass forwards every selection change into model.goods.
     */
    protected GoodsSelector goodsSelector;

    public SingleGoodsPanel() {
      addChildren(goodsSelector = new GoodsSelector(null) {

        @Override protected void changed() {
          model.goods.setCondition(goodsSelector.getValue());
        }

      });

      this.panelItem = new FormItem(this,
        new LabeledItem(null, "単一商品",
          goodsSelector.getPanelItem()));
    }

    @Override protected void initialize() {
    }
  }

  /**
   * 複数商品指定
   *
   */
  public class MultiGoodsPanel extends BasePanel {
    /**
     * Selected means no multi-goods condition is set; its selection is kept in step with
     * model.goodsIds.
     */
    @Bound public Button noneButton;
    @Bound public Label2 countLabel;

    public MultiGoodsPanel() {
      this.panelItem = new FormItem(this,
        new LabeledItem(null, "複数商品",
            new Layouts.CompositeItemBuilder(
              new ButtonItem2("noneButton", "指定無し", "noneCheck"),
              new Layouts.CompositeItemBuilder(
                new ButtonItem(null, "商品指定", "selectGoods"),
                new LabelItem("countLabel", ""),
                null
              ),
              null)
            )
          );
    }

    @Override protected void initialize() {
      // Starts in the "none" state.
      noneButton.setSelection(true);
    }

    @EventHandler public void noneCheck(SelectionEvent e) {
      // Clicking an already-selected toggle would unselect it, so it is forced back on; it can
      // only be turned off by choosing goods.
      if (!noneButton.getSelection()) {
        noneButton.setSelection(true);
        return;
      }
      // A null goodsIds removes the multi-goods condition from the model.
      model.goodsIds.setCondition(null);
      countLabel.setText("");
    }

    @EventHandler public void selectGoods(SelectionEvent e) {
      // The counting dialog returns null on cancel, which leaves the current condition untouched.
      Long[] idArray = new GoodsExtractWindow.CountingDialog(getShell()).open(session);
      if (idArray == null) return;

      // The HashSet drops duplicate ids, so the count shown is the number of distinct goods.
      // Example: [3, 5, 3] gives 2.
      Set<Long> idSet = new HashSet<>(Arrays.asList(idArray));
      model.goodsIds.setCondition(idSet);

      noneButton.setSelection(false);
      countLabel.setText("対象商品数：" + idSet.size());
    }


  }

  /**
   * 単一顧客指定
   *
   */
  public class SingleCustomerPanel extends BasePanel {

    /**
     * The anonymous subclass writes the chosen customer into model.customer on every change.
     */
    protected CustomerPanel2 customerSelector;

    @Override protected void initialize() { }

    public SingleCustomerPanel() {
      addChildren(customerSelector = new CustomerPanel2() {
        @Override protected void changed() {
          model.customer.setCondition(customerSelector.getSelectedCustomer());
        }
      });
      panelItem = new FormItem(this,
        new LabeledItem(null, "単一顧客",
          customerSelector.getPanelItem()));
    }

    private final void noop() {
    }

  }

  /**
   * 顧客世帯・グループ指定
   *
   */
  public class CustomerGroupPanel extends BasePanel {

    /**
     * Same pattern as the single customer panel, but it writes into model.customerGroup.
     */
    protected CustomerPanel2 customerGroupSelector;
    @Override protected void initialize() {}
    public CustomerGroupPanel() {
      addChildren(customerGroupSelector = new CustomerPanel2() {
        @Override protected void changed() {
          model.customerGroup.setCondition(customerGroupSelector.getSelectedCustomer());
        }
      });

      panelItem = new FormItem(this,
        new LabeledItem(null, "顧客世帯・グループ",
         customerGroupSelector.getPanelItem()));
    }

    private final void noop() {
    }

  }

  /**
   * 複数顧客指定
   *
   */
  public class MultiCustomerPanel extends BasePanel {
    /**
     * Works like MultiGoodsPanel's toggle and count label, but for model.customerIds.
     */
    @Bound public Button noneButton;
    @Bound public Label2 countLabel;

    public MultiCustomerPanel() {
      this.panelItem = new FormItem(this,
        new LabeledItem(null, "複数顧客",
            new Layouts.CompositeItemBuilder(
              new ButtonItem2("noneButton", "指定無し", "noneCheck"),
              new Layouts.CompositeItemBuilder(
                new ButtonItem(null, "顧客指定", "selectCustomer"),
                new LabelItem("countLabel", ""),
                null
              ),
              null)
            )
          );
    }

    @Override protected void initialize() {
      noneButton.setSelection(true);
    }

    /**
     * Keeps the toggle from being cleared by a direct click; only selectCustomer turns it off.
     */
    @EventHandler public void noneCheck(SelectionEvent e) {
      if (!noneButton.getSelection()) {
        noneButton.setSelection(true);
        return;
      }
      model.customerIds.setCondition(null);
      countLabel.setText("");
    }

    @EventHandler public void selectCustomer(SelectionEvent e) {
      // A null return means the dialog was cancelled, and the condition stays as it was.
      Long[] idArray = new CustomerExtractPage.ExtractDialog(getShell()).open(session);
      if (idArray == null) return;

      // Duplicates collapse in the set, so the label counts distinct customers.
      Set<Long> idSet = new HashSet<>(Arrays.asList(idArray));
      model.customerIds.setCondition(idSet);

      noneButton.setSelection(false);
      countLabel.setText("対象顧客数：" + idSet.size());
    }
  }

  /**
   * 完了タイプ
   *
   */
  public class CompletedTypePanel extends BasePanel {

    /**
     * Radio buttons are built from CompletedType.LABELS, so the button index is treated as the
     * enum ordinal.
     */
    @Bound public RadioGroup typeButtons;

    public CompletedTypePanel() {
      this.panelItem = new FormItem(this,
        new LabeledItem(null, "完了タイプ",
            new RadioOptions("typeButtons", TradeExtractModel.CompletedType.LABELS, "changed")
          )
        );
    }

    @Override protected void initialize() {
      // Selects the NONE button by its ordinal, which relies on LABELS being in enum declaration
      // order.
      typeButtons.select(TradeExtractModel.CompletedType.NONE.ordinal());
    }

    private final void noop() {
    }


    @EventHandler public void changed(SelectionEvent e) {
      if (logger.isTraceEnabled()) logger.trace("CompletedTypePanel.changed " + e);
      model.completedType.setCondition(getSelectedType());
    }

    public TradeExtractModel.CompletedType getSelectedType() {
      // Maps the selected button index back to an enum constant by ordinal; a button must be
      // selected for the index to be valid.
      return TradeExtractModel.CompletedType.values()[typeButtons.getSelectionIndex()];
    }

  }

  /**
   * 売掛タイプ
   *
   */
  public class CreditTypePanel extends BasePanel {
    /**
     * Same index-to-ordinal mapping as CompletedTypePanel, using CreditType.LABELS.
     */
    @Bound public RadioGroup typeButtons;

    public CreditTypePanel() {
      this.panelItem = new FormItem(this,
        new LabeledItem(null, "売掛タイプ",
            new RadioOptions("typeButtons", TradeExtractModel.CreditType.LABELS, "changed")
          )
        );
    }

    @Override protected void initialize() {
      // Starts on the CreditType.NONE button.
      typeButtons.select(TradeExtractModel.CreditType.NONE.ordinal());
    }

    private final void noop() {
    }


    @EventHandler public void changed(SelectionEvent e) {
      if (logger.isTraceEnabled()) logger.trace("CreditTypePanel.changed " + e);
      model.creditType.setCondition(getSelectedType());
    }

    public TradeExtractModel.CreditType getSelectedType() {
      // The selection index must match a CreditType ordinal.
      return TradeExtractModel.CreditType.values()[typeButtons.getSelectionIndex()];
    }

  }

  /**
   * 売掛残額範囲
   *
   */
  public class SalesBalancePanel extends IntSpanEditor {
    /**
     * Integer range editor labelled for the receivable balance, with a yen unit.
     */
    public SalesBalancePanel() {
      super("売掛残額範囲", " 円");
    }

    @Override protected void changed() {
      // The span from the editor is stored in model.creditBalance.
      model.creditBalance.setCondition(getSpan());
    }
  }

  /**
   * スタッフ
   *
   */
  public class StaffPanel extends BasePanel {

    protected StaffSelector staffSelector;

    public StaffPanel() {
      // Every staff change is forwarded to model.staff.
      addChildren(staffSelector = new StaffSelector(true) {
        @Override protected void changed() {
          model.staff.setCondition(staffSelector.getStaff());
        }
      });
      panelItem = new FormItem(this,
        new LabeledItem(null, "スタッフ",
          staffSelector.getPanelItem()));
    }

    @Override protected void initialize() {
    }

    private final void noop() {
    }
  }

  /**
   * 端末
   *
   */
  public class TerminalPanel extends BasePanel {

    protected TerminalSelector terminalSelector;

    public TerminalPanel() {
      addChildren(terminalSelector = new TerminalSelector(true, null) {
        @Override protected void changed() {
          // The selector value is stored in model.terminal.
          model.terminal.setCondition(terminalSelector.getValue());
        }
      });

      panelItem = new FormItem(this,
        new LabeledItem(null, "端末",
          terminalSelector.getPanelItem()));
    }

    @Override protected void initialize() {
    }
    private final void noop() {
    }

  }

  /**
   * 売上期間
   *
   */
  public class SalesPeriodPanel extends DateSpanField {
    public SalesPeriodPanel() {
      super("売上期間");
    }

    /**
     * Stores the period, then enables the amount, profit and rate editors only when the span is
     * not open; an open span disables all three again.
     */
    @Override protected void changed() {
      DateSpan dateSpan = getSpan();
      model.salesPeriod.setCondition(dateSpan);
      boolean enabled = !dateSpan.isOpen();
      salesAmountPanel.setEnabled(enabled);
      grossProfitPanel.setEnabled(enabled);
      grossProfitRatePanel.setEnabled(enabled);
    }

  }

  /**
   * 売上額
   *
   */
  public class SalesAmountPanel extends IntSpanEditor {
    /**
     * Unit-only editor, because the spacer caption in the layout supplies its label.
     */
    public SalesAmountPanel() {
      super(null, "円");
    }

    @Override protected void changed() {
      model.salesAmount.setCondition(getSpan());
    }
  }

  /**
   * 粗利額
   *
   */
  public class GrossProfitPanel extends IntSpanEditor {
    /**
     * Range for gross profit in yen; it writes model.grossProfit.
     */
    public GrossProfitPanel() {
      super(null, " 円");
    }

    @Override protected void changed() {
      model.grossProfit.setCondition(getSpan());
    }
  }

  /**
   * 粗利率
   *
   */
  public class GrossProfitRatePanel extends IntSpanEditor {
    /**
     * Range for the gross profit rate in percent; it writes model.grossProfitRate.
     */
    public GrossProfitRatePanel() {
      super(null, " ％");
    }

    @Override protected void changed() {
      model.grossProfitRate.setCondition(getSpan());
    }
  }

  /**
   * Returns every id in the result list, not only the highlighted rows.
   */
  protected Long[] getSelectedIds() {
    return tradeList.getResultIds();
  }

  /**
   * Modal wrapper whose output is the result ids of the embedded panel.
   */
  public static class TradeExtractDialog extends AbstractOutputDialog<TradeExtractPanel, Long[]> {
    public TradeExtractDialog(Control parentControl, boolean otherExtractPanel) {
      super(parentControl, "取引抽出", new TradeExtractPanel(otherExtractPanel));
    }

    @Override
    protected Long[] getOutput() {
      return panel.getSelectedIds();
    }
  }

  /**
   * Opens the same panel in a dialog that produces no output value.
   */
  public static class TradeExtractOpener extends AbstractPanelDialog<TradeExtractPanel> {
    public TradeExtractOpener(Control parentControl, boolean otherExtractPanel) {
      super(parentControl, "取引抽出", new TradeExtractPanel(otherExtractPanel));
    }
  }
}
