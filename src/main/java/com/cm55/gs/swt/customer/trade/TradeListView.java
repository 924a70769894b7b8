/*
 * Builds an ordered list of customer trade ids from customer search selections, from settled
 * trades for today or a picked date, from a condition dialog and from the trade clip. It shows the
 * list in a grid whose cells fetch each trade from the session by row index. Selecting a row shows
 * that trade in the embedded TradeDetailPanel. After every change the grid row count is reset and
 * updateTotalText rewrites the group title with the count and totals queried for all listed ids.
 * Both exports empty the grid and the detail first and restore the row count afterwards, even when
 * the export fails.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.calendar.DatePicker.Range;
import com.cm55.gs.swt.clip.TradeClipFrame;
import com.cm55.gs.swt.customer.CustomerCodeSearchPanel;
import com.cm55.gs.swt.customer.CustomerCodeSearchPanel.TradeSelection;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 取引リストを表示するパネル。
 * 既にリストに加わった取引idを保持する。
 *
 */
public class TradeListView extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    // Help page opened for this view.
    return new HelpLauncher("window/sales/TradeList.html");
  }

  private static final Logger logger = LoggerFactory.getLogger(TradeListView.class);

  private CustomerCodeSearchPanel customerPanel;

  @Bound
  public Grid tradeListGrid;

  private TradeDetailPanel detailPanel;

  /**
   * Ids are appended in arrival order with no duplicate check, so a grid row index is the list
   * index and one trade can fill several rows.
   */
  private List<Long> tradeIds;

  @Bound
  public Group tradeListGroup;

  public TradeListView() {

    addChildren(customerPanel = new CustomerCodeSearchPanel());
    addChildren(detailPanel = new TradeDetailPanel());

    Item selectionItem = new LabeledItem("tradeListGroup", "取引選択",
        new ColumnLayout(null,
            new FieldItem("tradeListGrid", Grid.class),

            new CompositeItemBuilder(null,
                customerPanel.getPanelItem(),

                new CompositeItemBuilder(null,
                    new ItemGroup(
                        new ButtonItem(null, "本日分", "extractToday"),
                        new ButtonItem(null, "日付指定", "extractDate"),
                        new ButtonItem(null, "条件抽出", "extractCondition"),
                        new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"),
                        new ButtonItem(null, "クリア", "clearAll")
                        ),

                    new ItemGroup(
                        new ButtonItem(null, "ﾘｽﾄｴｸｽﾎﾟｰﾄ", "listExport"),
                        new ButtonItem(null, "明細ｴｸｽﾎﾟｰﾄ", "detailExport")
                        )

                    )
                )

            )
        );


    // Detail panel and selection area share the grid with weights 70 and 30.
    panelItem = new FormItem(this, new GridItem(new Item[] {
        detailPanel.getPanelItem(),
        selectionItem
    }, new int[] {70,30}));

  }

  @Override
  protected void initialize() {

    // Created here rather than in the constructor, so every handler and updateTotalText relies on
    // initialize having run.
    tradeIds = new ArrayList<>();

    // Each column's getText resolves the trade for its row through getTrade, so drawing a cell
    // goes through session.getById with the id at that list position.
    tradeListGrid.setColumns(new Column[] {
        new Column("状態", "状態＊＊＊") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getState().desc;
          }
        },
        new Column("日付", "1111/11/11**") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getTrace().trc_date.toString();
          }
        },
        new Column("時刻", "11:11:11**") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getTrace().trc_time.toString();
          }
        },
        new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getTrace().getStaff().getName();
          }
        },
        new Column("端末", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getTrace().getTerminal().trm_name;
          }
        },
        new Column("顧客", null) {
          @Override
          protected String getText(int row) {
            return getTrade(row).getDisplayName();
          }
        },
        new Column("種別", "＊＊＊") {
          @Override
          protected String getText(int row) {
            return getTrade(row).getTradeType().desc;
          }
        },
        new RightTextColumn("合計金額", "0123456789012") {
          @Override
          protected String getText(int row) {
            return getTrade(row).ctd_sales_price.toString();
          }
        },
        new RightTextColumn("売掛金額", "0123456789012") {
          @Override
          protected String getText(int row) {
            return getTrade(row).ctd_receivable_money.toString();
          }
        },
        new TextColumn("締", "***") {
          @Override
          protected String getText(int row) {
            // Any nonzero ctd_close_number shows a circle; zero leaves the cell blank.
            return getTrade(row).ctd_close_number != 0 ? "○" : "";
          }
        },
    });

    tradeListGrid.setRowSelect(true);
    // Listeners are bound by method name as a string, so renaming tradeGridSelection or
    // tradeSelection breaks the link without a compile error.
    tradeListGrid.addListener(GridSelectionEvent.class, this, "tradeGridSelection");

    customerPanel.addListener(TradeSelection.class, this, "tradeSelection");
    customerPanel.setFocus();
    // With the list still empty, this sets the title to "0 件の取引" and runs no query.
    updateTotalText();
  }

  /**
   * すべてのまとめ、総計をグループのテキストに設定する。
   */
  private void updateTotalText() {
    // The title always starts with the trade count; totals are added only when at least one id is
    // listed.
    StringBuilder buf = new StringBuilder();
    buf.append(tradeIds.size() + " 件の取引");
    if (tradeIds.size() > 0) {
      // The wait cursor is created only when a query will run and is disposed in finally even if
      // the query throws.
      WaitCursor cursor = new WaitCursor(getShell());
      try {
        TradeTotal total = new TradeTotal(this);
        // The [ placeholder takes the Long array of every listed id; the callback runs once per
        // returned row and adds that row's figures to total.
        session.queryAsync(null, "select ctd_sales_price, ctd_gross_profit, ctd_gross_profit_rate from gs_cust_trade CTD where f_id in ([)",
          new Object[] {tradeIds.toArray(new Long[] {})},
            new QueryResult.RowCallback() {
              @Override
              public void onRow(QueryResult result) {
                GsMoney salesPriceInc = new GsMoney(result.getNumber(0));
                GsPrice grossProfit = new GsPrice(result.getNumber(1));
                float grossProfitRate = result.getNumber(2).floatValue();
                // 税抜売上 = 粗利 * 100 / 粗利率
                GsPrice salesPriceExc = grossProfit.multiply(100).divide(grossProfitRate);
                // The quotient's sign is flipped when gross profit is negative, e.g. profit -300
                // at rate -25 gives -30000 / -25 = 1200, which is negated to -1200 so pre-tax
                // sales follow the sign of the profit.
                if (grossProfit.isNegative()) salesPriceExc = salesPriceExc.negate();

                // Each row becomes its own TradeTotal and is added into the running total, which
                // begins at zero.
                TradeTotal oneTotal = new TradeTotal(TradeListView.this, salesPriceInc, salesPriceExc, grossProfit);
                if (logger.isTraceEnabled()) logger.trace("oneTotal:" + oneTotal.toString());
                total.accumulate(oneTotal);
                if (logger.isTraceEnabled()) logger.trace("allTotal:" + total);
              }
            });
        // incTotal is the sum of tax-inclusive sales prices.
        buf.append("　取引合計：" + total.incTotal.toString());

        // Gross profit and the average rate appear only for users with the GROSS_PROFIT
        // permission.
        if (AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) {
          buf.append("　粗利合計：" + total.grossProfit.toString());
          buf.append("　平均粗利率：" + total.getGrossProfitRate());
        }

      } finally {
        cursor.dispose();
      }
    }
    tradeListGroup.setText(buf.toString());

  }

  private CustomerTrade getTrade(int index) {
    // The index is a grid row, which equals the position in tradeIds; the trade is fetched anew
    // from the session on each call.
    return (CustomerTrade) session.getById(tradeIds.get(index));
  }

  /**
   * 顧客パネルで取引が選択されたとき。
   * @param e
   */
  @EventHandler
  public void tradeSelection(TradeSelection e) {
    // Adds the single trade picked in the customer panel, grows the grid by one row and selects
    // that new last row.
    tradeIds.add(e.trade.f_id);
    tradeListGrid.setRowCount(tradeIds.size());
    tradeListGrid.setSelection(tradeIds.size()-1, 0);
    updateTotalText();
  }

  /**
   * 本日の取引を抽出
   * @param e
   */
  @EventHandler
  public void extractToday(SelectionEvent e) {
    // new EDate() is taken as today's date for the shared date extraction.
    extractDate(new EDate());
    customerPanel.setFocus();
  }

  /**
   * 日付を指定して取引抽出
   * @param e
   */
  @EventHandler
  public void extractDate(SelectionEvent e) {
    try {
    // A null date means the picker was cancelled; the finally block still returns focus to the
    // customer panel.
    EDate date = DatePicker.pickDate(getShell(), Range.DONTCARE);
    if (date == null) return;
    extractDate(date);
    } finally {
      customerPanel.setFocus();
    }

  }

  /**
   * Overload shared by extractToday and the date-picker handler; it appends matching ids and never
   * replaces the list.
   */
  @EventHandler
  private void extractDate(EDate date) {
    // Joins trace records to customer trades on the trace id, keeps rows for the given date that
    // have a trade whose state is among the settled states, and orders them by date and time.
    Long[] ids = session.queryArray(Long.class,
        "select CTD.f_id from gs_trace TRC left outer join gs_cust_trade CTD on ctd_trace_id=TRC.f_id where trc_date=? and CTD.f_id is not null and  ctd_trade_state in ([)"
        + " order by trc_date, trc_time",
        date,
        TradeState.getSettledStateOrdinals());
    tradeIds.addAll(Arrays.asList(ids));
    tradeListGrid.setRowCount(tradeIds.size());
    updateTotalText();
  }


  /**
   * 条件を指定して取引抽出
   * @param e
   */
  @EventHandler
  public void extractCondition(SelectionEvent e) {
    try {
    // A null result from the dialog means nothing was extracted, so the list and the totals stay
    // as they are.
    TradeExtractPanel.TradeExtractDialog condition = new TradeExtractPanel.TradeExtractDialog(getShell(), true);
    Long[] ids = condition.execute(session);
    if (ids == null) return;
    tradeIds.addAll(Arrays.asList(ids));
    tradeListGrid.setRowCount(tradeIds.size());
    updateTotalText();
    } finally {
      customerPanel.setFocus();
    }
  }

  @EventHandler
  public void getClip(SelectionEvent e) {
    try {
    // The clip's trades are reduced to their f_id values and appended in the clip's order.
    CustomerTrade[] trades = TradeClipFrame.loadTrades(session);
    tradeIds.addAll(new Converter<CustomerTrade, Long>(Long.class) {
      @Override
      public Long convert(CustomerTrade src) {
        return src.f_id;
      }
    }.toList(trades));
    tradeListGrid.setRowCount(tradeIds.size());
    updateTotalText();
    } finally {
      customerPanel.setFocus();
    }
  }

  /**
   * すべてクリア
   * @param e
   */
  @EventHandler
  public void clearAll(SelectionEvent e) {
    // A fresh list replaces the old one; the grid drops to zero rows and the title goes back to
    // the zero count.
    tradeIds = new ArrayList<>();
    tradeListGrid.setRowCount(0);
    updateTotalText();
  }

  /**
   * 取引リストエクスポート
   * @param e
   */
  @EventHandler
  public void listExport(SelectionEvent e) {

    // Nothing to export when the list is empty.
    if (tradeIds.size() == 0) {
      MessageDialogs.showInfo(getShell(), "取引が一つもありません");
      return;
    }

    // A null file means the save dialog was cancelled, and the method returns before the grid or
    // the detail is touched.
    File file = FileDialogs.saveFileInDir(getShell(), "取引リスト保存先", "xls", null, true);
    if (file == null) return;

    // Empties the grid and the detail before the export; the finally block restores the row count
    // from tradeIds whether or not the export succeeds.
    resetDetail();
    try {

    // The exporter takes an array of all listed ids as they are at this moment.
    final TradeListExporter exporter = new TradeListExporter(session, tradeIds.toArray(new Long[] {}));
    try {
      new ProgressDialog(getShell(), "取引リストエクスポート中").run(new Invoker.Callback<Object>() {

        @Override
        public Object execute(ProgressInfo progRoot) {
          // Checked exceptions from writeTradeList are wrapped in a RuntimeException so they can
          // leave the callback; the catch below shows the wrapped cause as text.
          try {
            exporter.writeTradeList(progRoot, file);
            return null;
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      });

    } catch (RuntimeException ex) {
      MessageDialogs.showInfo(getShell(), ex.getCause() + "");
    }
    } finally {
      refreshRowCount();
    }
  }

  @EventHandler
  public void detailExport(SelectionEvent e) {

    if (tradeIds.size() == 0) {
      MessageDialogs.showInfo(getShell(), "取引が一つもありません");
      return;
    }

    resetDetail();
    try {
      // The detail export passes the exporter class and the array of all listed ids to an
      // ExportDialog built on a GoodsExportPanel.
      new ExportDialog<CustTradeListExporter, Long[]>(getShell(), new GoodsExportPanel<>()).exportData(
          session, CustTradeListExporter.class, tradeIds.toArray(new Long[] {}));
    } finally {
      refreshRowCount();
    }
  }

  private void resetDetail() {
    tradeListGrid.setRowCount(0);
    detailPanel.setTrade(null);
  }
  private void refreshRowCount() {
    tradeListGrid.setRowCount(tradeIds.size());
  }

  /**
   * トレード詳細表示
   * @param e
   */
  @EventHandler
  public void tradeGridSelection(GridSelectionEvent e) {
    // A negative row means no selection, and the detail panel is cleared.
    if (e.row < 0) detailPanel.setTrade(null);
    else detailPanel.setTrade(getTrade(e.row));
    customerPanel.setFocus();
  }

  /**
   * Dialog titled 顧客取引リスト hosting a new TradeListView.
   */
  public static class TradeListViewFactory extends AbstractPanelDialog<TradeListView> {
    public TradeListViewFactory(Control shell) {
      super(shell, "顧客取引リスト", new TradeListView());
    }
  }

}
