/*
 * Runs one round of a stocktake as a modal screen. On initialization it loads the stocktake
 * currently executing, and its part data and current action (the round), into fields that every
 * handler shares. The user imports POT scanner data for the round, which is registered under a
 * save point, printed and closes the screen. The user can also view the survey targets or the data
 * registered so far. Ending a round either finishes the whole stocktake and asks the RMI realizer
 * to overwrite stock quantities, or creates a next round for the invalid goods and keeps the
 * screen open.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.stocktake.ActionReport;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.RMIStocktakeRealizer;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.StockRow;
import com.cm55.gs.swt.pot.StockTakeImport;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.staff.StaffSelector;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 棚卸処理画面
 *
 */
public class StocktakeScreen extends BasePanel {

  static private final Logger log = LoggerFactory.getLogger(StocktakeScreen.class);

  /**
   * Filled by refreshInfo with the stocktake name and start date; its name matches the first
   * SpacerItem id in the info row.
   */
  @Bound
  public Label infoLabel1;

  /**
   * Filled by refreshInfo with the round number, the depot scope and either the target count or
   * the re-survey count.
   */
  @Bound
  public Label infoLabel2;

  /**
   * Supplies the staff member passed to StockTakeImport as the worker for the imported data.
   */
  private StaffSelector goodsSelector;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/StocktakeList.html#Input");
  }

  /**
   * Set by loadStocktake; the handlers read its id, name and start date.
   */
  private Stocktake stocktake;

  /**
   * Null means the stocktake covers all goods; otherwise it holds the target goods for the first
   * round.
   */
  private Stocktake.PartData partData;

  /**
   * Current round; endAction replaces it when a further round is created.
   */
  private StocktakeAction round;

  public StocktakeScreen() {
    addChildren(goodsSelector = new StaffSelector());

    Item infoItem = new LabeledItem(null, "情報",
        new ItemList(new Item[] {new SpacerItem("infoLabel1", ""), new SpacerItem("infoLabel2", "")}));

    Item potItem = new LabeledItem(null, "POTデータ取得",
        new Layouts.CompositeItemBuilder(new LabelItem(null, "作業担当者："),
            goodsSelector.getPanelItem(), new ButtonItem(null, "POTデータ取得", "registerData")));

    Item controlItem = new LabeledItem(null, "操作",
    new ActionItem(new ItemGroup(new Item[] {
        new ButtonItem(null, "調査対象一覧", "surveyList"),
        new ButtonItem(null, "登録済データ一覧", "showRegistered"),
        new ButtonItem(null, "棚卸処理終了", "endAction")})
    ));

    // The third argument of each ButtonItem is the same name as an @EventHandler method below.
    panelItem = new FormItem(this, new ItemList(new Item[] {infoItem, potItem, controlItem}));
  }

  @Override
  protected void initialize() {
    // Must run before any handler, because every handler reads stocktake and round.
    loadStocktake();
  }

  private final void loadStocktake() {
    Stocktake.StocktakeStore stocktakeStore = (Stocktake.StocktakeStore) session.getStore(Stocktake.class);
    stocktake = stocktakeStore.findExecuting();
    partData = stocktake.getPartData();
    assert stocktake!=null;
    round = stocktake.getAction();
    refreshInfo();
  }

  protected void refreshInfo() {
    StringBuilder infoStr = new StringBuilder();
    infoStr.append(stocktake.stt_name + "　");
    infoStr.append("開始日：" + stocktake.stt_start_date.toString() + "　　");
    infoLabel1.setText(infoStr.toString());
    infoStr = new StringBuilder();
    // sta_number counts from zero, so sta_number 0 is shown as round 1.
    infoStr.append("第 " + (round.sta_number + 1) + " 回目処理　　");
    if (stocktake.getDepot() == null) {
      infoStr.append("全店対象　　");
    } else {
      infoStr.append(stocktake.getDepot().dpt_name + "デポ対象　　");
    }
    // The first round reports its target size. A later round reports how many goods the previous
    // round marked invalid, which is what this round must re-survey.
    if (round.sta_number == 0) {
      if (partData == null) {
        infoStr.append("対象商品は全商品です");
      } else {
        infoStr.append("対象商品は " + partData.targetGoods.size() + " 件です");
      }
    } else {
      StocktakeAction prev = round.getPrevious();
      assert (prev != null);
      int num = prev.getInvalidGoodsIds().size();
      infoStr.append("無効による再調査数：" + num);
    }
    infoLabel2.setText(infoStr.toString());
  }

  @EventHandler
  public void registerData(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("registerData");
    // POTデータファイルを得る
    PhlFile localFile = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), "棚卸", "stock.dat");
    // A null file means the upload dialog produced no file, so nothing is imported.
    if (localFile == null)
      return;

    // StockTakeImportを生成する
    StockTakeImport stockData;
    try {
      stockData =
          new StockTakeImport(getShell(), round, goodsSelector.getStaff(), new ByteArrayInputStream(localFile.bytes));
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "データが読み込めません");
      return;
    }
    // データを登録
    Transaction savept = session.setSavePoint();
    try {
      // DataLoadDialogを起動し登録させる
      DataLoadPanel.DataLoadDialog<Object> dialog =
          new DataLoadPanel.DataLoadDialog<Object>(getShell(), "棚卸調査データ", stockData);
      dialog.getResult(session);
      savept.commit();
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(), "書き込みエラーが発生しました。受入データはデータベースに格納されていません。");
      return;
    } finally {
      savept.rollback();
    }
    // Only when at least one row was accepted does the code commit, print and close the screen;
    // with zero accepted rows the screen stays open for another import.
    if (stockData.getAcceptedCount() > 0) {
      session.commit(null); // キャッシュ放出
      // 登録データを印刷する
      try {
        printRegistered(stockData);
      } catch (Exception ex) {
        // A print failure is only reported, because the data is already committed at this point;
        // the screen still closes.
        MessageDialogs.showError(getShell(), "印刷エラーが発生しました。受入データはデータベースに格納されています。");
      }
      // StocktakeScreenを閉じる
      dispatch(new CloseAction());
    }
  }

  protected void printRegistered(StockTakeImport stockData) {
    if (log.isTraceEnabled())
      log.trace("printRegistered");
    // 印刷
    Table2 table = new Table2();
    table.setTitle("棚卸データ");
    // Column widths are passed as numbers; the name and maker columns use negative values.
    final int width = 3;
    table.setColumns(new Column[] {new Column("有効", width, 1),
        new Column("ロケ", 5, 0),
        new Column("コード", 4, 2),
        new Column("商品名", -100, 0),
        new Column("メーカー", -20, 0),
        new Column("JAN", 7, 2),
        new Column("数量", 3, 2)});

    for (int j = 0; j < stockData.getRowCount(); ++j) {
      // 商品を取得する
      StockRow stock = stockData.getRow(j);
      // Rows flagged as processed are left out of the printout.
      if (stock.processed)
        continue;
      // 基本的な情報を出力する
      Row row = table.addRow();
      // A row prints ○ only if it is valid and also belongs to this round's targets; a valid row
      // for a non-target item prints ×.
      boolean valid = stock.isValid() && stockData.isTargetRow(stock);
      if (valid) {
        row.addTextCell("○");
      } else {
        row.addTextCell("×");
      }
      row.addTextCell(stock.location.toString());
      // Unknown goods still fill the three goods cells with 不明, so every row keeps the seven cells
      // declared in setColumns.
      if (stock.goods != null) {
        row.addTextCell(stock.goods.gds_code + "");
        row.addTextCell(stock.goods.getFullName());
        row.addTextCell(stock.goods.getMakerName());
      } else {
        row.addTextCell("不明");
        row.addTextCell("不明");
        row.addTextCell("不明");
      }
      row.addTextCell(stock.janCode);
      row.addTextCell(stock.quantity + "");
    }
    // 印刷する
    PrintDialogs.printTables(getShell(), "棚卸データ", new Table2[] {table});
  }

  @EventHandler
  public void surveyList(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("showInvalid");
    StocktakeAction prev = round.getPrevious();
    // No previous action means this is the first round, so there is no invalid list to show; the
    // message depends only on whether the stocktake is partial.
    if (prev == null) {
      if (partData == null)
        MessageDialogs.showInfo((Control) getShell(), "全体棚卸の初回調査です。すべての商品を調査してください");
      else
        MessageDialogs.showInfo((Control) getShell(), "部分棚卸の初回調査です。指定した商品すべてを調査してください");
      return;
    }
    StocktakeSummary summary = prev.getSummary();
    StocktakeLists.DataListWindow window = new StocktakeLists.DataListWindow(getShell(), "前回無効データ一覧");
    window.open(session, summary);
  }

  @EventHandler
  public void showRegistered(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("showRegistered");
    StocktakeSummary action = round.getSummary();
    StocktakeLists.DataListWindow window = new StocktakeLists.DataListWindow(getShell(), "今回登録済データ一覧");
    window.open(session, action);
  }

  @EventHandler
  public void endAction(SelectionEvent e) {

    if (log.isTraceEnabled())
      log.trace("endAction");

    // 実行の確認

    StringBuilder s = new StringBuilder();
    s.append("棚卸「" + stocktake.stt_start_date + "」の第 " + (round.sta_number + 1) + " 回目の処理を終了しますか？\n\n");

    // In round one the user is only warned. In later rounds the code refuses to end while any
    // goods invalid in the previous round are still unsurveyed; for example, 2 missing IDs show an
    // error and return before any confirmation.
    if (round.sta_number == 0) {
      s.append("※対象商品のすべてを調査し終わったことを確認してください\n");
      s.append("※調査漏れがあると、その商品は一つも存在しないことになってしまいます\n");
    } else {
      Set<Long> missed = round.getMissingGoodsIds();
      if (missed.size() > 0) {
        MessageDialogs.showError(getShell(), "前回処理の無効商品のうち、" + missed.size() + "件が未調査です");
        return;
      }
    }
    s.append("\n\n「はい」を押すと、まず今回調査データの集計を行います。\n");
    // sta_number + 2 is the display number of the next round; for example, sta_number 0 gives
    // round 2.
    s.append("調査中に出入りのあった商品については、調査無効となり、第 " + (round.sta_number + 2) + " 回目の調査対象となります。\n");
    s.append("そのような商品が無い場合は今回の棚卸処理が終了します。\n");
    boolean confirm = MessageDialogs.askYesNo(getShell(), s.toString());
    if (!confirm)
      return;

    // 今回処理のレポートを生成する
    ProgressDialog dialog = new ProgressDialog(getShell(), "登録データ調査中");
    // The report is built inside a progress dialog, and its result is cast back from the
    // callback's return value.
    final ActionReport report = (ActionReport) dialog.run(new Invoker.Callback<ActionReport>() {
      @Override
      public ActionReport execute(ProgressInfo progressInfo) {
        return round.generateReport(progressInfo);
      }
    });

    // レポートの内容を表示
    if (report.invalidDepotCount == 0) {

      // No invalid depots means every survey row is valid, so ending this round also ends the
      // stocktake.
      confirm = MessageDialogs.askYesNo(getShell(), "今回の調査データはすべて有効です。\n" + "今回の処理を終了すると同時に棚卸自体を終了し、さらに在庫数量を強制変更します。\n\n" + 
          "この処理は店舗稼動中には行わないでください。\n" + 
          "本処理が終了するまで販売処理等は一切停止してしまいます。\n" + 
          "その場合は「いいえ」を押して、後で実行してください\n" + 
          "\n処理終了を実行しますか？");

      if (!confirm)
        return;

      // The round is finished and committed before the remote stock change. A later realize
      // failure therefore leaves the stocktake ended with quantities unchanged, as the error
      // message states.
      report.finish(null);
      session.commit(null); // キャッシュ放出

      final RMIStocktakeRealizer realizer = AppContext.rmiClient.getStocktakeRealizer();
      // Progress reported by the remote realizer is forwarded to an external child of the dialog's
      // ProgressInfo through the SimpleProgress adapter.
      final Boolean realized = (Boolean) new ProgressDialog(getShell(), "在庫数変更中").run(new Invoker.Callback<Boolean>() {
        @Override
        public Boolean execute(ProgressInfo progress) {
          final ProgressInfo.ExternalProgress per = progress.addExternalChild();
          SimpleProgress simpleProgress = new SimpleProgress() {
            @Override
            public void setProgress(String title, int percent) {
              per.set(title, percent);
            }
          };
          return realizer.realize(stocktake.f_id, simpleProgress);

        }
      });
      // Both null and FALSE count as failure; in either case the screen still closes.
      if (!Boolean.TRUE.equals(realized)) {
        MessageDialogs.showError(getShell(), "在庫数の変更に失敗しました。棚卸処理は終了済みですが、在庫数は変更されていません。");
      }
      // 親ウィンドウを閉じる
      dispatch(new CloseAction());
    } else {
      // 問題あり
      MessageDialogs.showInfo((Control) getShell(), report.invalidDepotCount + "個のデポ、" + report.invalidGoodsIds.size() + "件の商品について無効データがあります。\n" + "今回の処理を終了させ、無効となった商品を調査するための新たな処理を開始します。");
      // 新たな処理を開始させる
      StocktakeAction created = report.createNextAction();

      // The new round is committed and becomes the current round, and the labels are redrawn; the
      // screen stays open for surveying the invalid goods.
      session.commit(null);
      round = created;
      refreshInfo();
    }
  }

  /** StocktakeScreenを表示するためのダイアログ */
  static public class StocktakeWindow extends AbstractPanelDialog<StocktakeScreen> {
    /**
     * Each dialog builds a fresh screen; a CloseAction dispatched by the screen calls the dialog's
     * close method.
     */
    public StocktakeWindow(Control parent) {
      super(parent, DialogMode.PRIMARY_MODAL, "棚卸処理", new StocktakeScreen(), true);
      panel.addListener(CloseAction.class, this, "close");
      skipBounds = true;
      setWidth(640);
    }
  }

  /**
   * Carries no data; it exists only as the event type that registerData and endAction dispatch to
   * close the hosting dialog.
   */
  class CloseAction {}
}
