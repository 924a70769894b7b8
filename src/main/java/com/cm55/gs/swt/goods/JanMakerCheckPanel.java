/*
 * Checks every goods barcode against maker barcodes, lists the mismatches in a virtual table,
 * opens a goods record when a row is selected and can rewrite selected goods to the computed
 * maker. makerCheck clears the table, runs the checker under a wait cursor, builds five columns
 * and installs a MakerMistakeList as resultView. The table's SetData listener then fills rows on
 * demand from resultView. autoRepair passes the selected row indices to resultView.repairSelected,
 * which locks the records, fixes their makers and resets the panel. resultView is the state shared
 * by these handlers, and null means that no result is shown.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.ItemContainer.TopLeftAlign;
import com.cm55.gs.bl.goodslist.MakerBarcodeChecker;
import com.cm55.gs.bl.goodslist.MakerBarcodeChecker.MakerMismatch;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class JanMakerCheckPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(JanMakerCheckPanel.class);

  @Bound
  public Group resultGroup;

  @Bound
  public FillableTablePanel resultTable;

  /**
   * The SWT table inside resultTable, set in initialize; every other method assumes initialize has
   * run.
   */
  private Table table;

  private GoodsInfoButton infoButton;

  
  public static class JanMakerCheckDialog extends BasePanel.AbstractPanelDialog<JanMakerCheckPanel>{
    public JanMakerCheckDialog(Control control) {
      super(control, "JANメーカーチェック", new JanMakerCheckPanel());
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/JanMakerCheck.html");
  }
  
  public JanMakerCheckPanel() {
    addChildren(infoButton = new GoodsInfoButton());
    Item methodButtons = new ItemGroup(new Item[] {
        new ButtonItem(null, "チェック実行", "makerCheck")});
    Item ctrlButtons = new ItemGroup(new Item[] {
        new ButtonItem(null, "自動修正", "autoRepair")});
    panelItem
        = new FormItem(this, new Layouts.ColumnLayout(
            new LabeledItem(null, "チェック項目", new TopLeftAlign(
                methodButtons)),
            new LabeledItem("resultGroup", "", new Layouts.ColumnLayout(
                null,
                new FieldItem("resultTable", FillableTablePanel.class),
                new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), null, ctrlButtons))),
            null));    
  }
  
  @Override 
  protected void initialize() {
    
    table = resultTable.getTableViewer().getTable();
    // In a virtual table SWT asks for each row's text through SetData only when the row is shown;
    // the index maps directly into resultView.mistakens.
    table.addListener(SWT.SetData, new Listener() {
      public void handleEvent(Event event) {
        if (resultView == null) return;
        TableItem item = (TableItem) event.item;
        int index = table.indexOf(item);
        resultView.fillItem(index, item);
      }
    });

    // The handler is looked up by the name "goodsSelection", so renaming that method breaks the
    // subscription.
    resultTable.addListener(TableSelectionEvent.class, this, "goodsSelection");

  }
  
  private final void doNothing() {}

  protected void reset() {
    resultGroup.setText("");
    table.clearAll();
    // Every run of makerCheck adds five new columns, so reset disposes the old ones, from last to
    // first, to keep them from piling up.
    for (int i = table.getColumnCount() -1; i >= 0; i--) {
      table.getColumn(i).dispose();
    }
    // Zero rows together with a null resultView form the empty state that the SetData listener and
    // autoRepair check for.
    table.setItemCount(0);
    resultView = null;
    table.setHeaderVisible(false);
  }

  /** メーカーミスチェック結果を表示する。 */
  protected void showResults(MakerMistakeList results) {
    if (results != null) {
      // setItemCount creates that many virtual rows, which SetData fills later; if results is null
      // the count stays as reset left it, 0.
      table.setItemCount(results.getResultCount());
    }
    // 結果ビューを設定する
    this.resultView = results;
    // ヘッダを表示する
    table.setHeaderVisible(true);
  }
  
  @EventHandler
  protected void goodsSelection(TableSelectionEvent e) {
    int [] indices = resultTable.getSelectionIndices();
    if (indices.length == 0) return;
    // Only the first selected row is opened when several rows are selected.
    int index = indices[0];

    // レコードの特定
    MakerMismatch m = resultView.mistakens[index];
    
    // The row index is used directly as an index into mistakens, the same mapping fillItem uses.
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(this, m.goodsId);
  }
  
  /** 現在表示している結果 */
  private MakerMistakeList resultView;

  @EventHandler
  public void makerCheck(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("makerCheck");
    MessageDialogs.showError(table,
        "全商品のバーコードについて、メーカーバーコードと照合し、差異のあるものを表示します。"
        + "\n「選択中」は、その商品データに現在設定されているメーカーを表します。"
        + "\n「算出結果」は、商品バーコードとメーカーバーコードから判別したメーカーです"
        + "\n\n※算出結果が必ずしも正しいとは限らないことに注意してください。"
        + "\nそもそものメーカーバーコード設定が誤っている場合があるからです。");
    
    // リセット
    reset();
    
    // チェッカーを生成し、メーカーミスを検出する
    MakerBarcodeChecker checker =
        new MakerBarcodeChecker(session);
    // Disposing the cursor in finally restores it even if findMistakes throws.
    WaitCursor cursor = new WaitCursor(table);
    MakerMismatch [] mistakens;
    try {
      mistakens = checker.findMistakes();
    } finally {
      cursor.dispose();
    }
    
    // 結果表示
    resultGroup.setText("メーカー違い "+mistakens.length+"件");

    // テーブルカラム設定
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setText("バーコード");
    column.setWidth(120);
    
    column = new TableColumn(table, SWT.RIGHT);
    column.setText("商品ｺｰﾄﾞ");
    column.setWidth(70);
    
    column = new TableColumn(table, SWT.LEFT);
    column.setText("商品名");
    column.setWidth(200);

    column = new TableColumn(table, SWT.LEFT);
    column.setText("選択中メーカー");
    column.setWidth(200);

    column = new TableColumn(table, SWT.LEFT);
    column.setText("算出結果メーカー");
    column.setWidth(200);

    showResults(new MakerMistakeList(checker, mistakens));
  }

  /**
   * Inner class so that it can reach the panel's table, session and reset.
   */
  public class MakerMistakeList {
    
    protected MakerBarcodeChecker.MakerMismatch[] mistakens;
    protected MakerBarcodeChecker checker;
    

    MakerMistakeList(
        MakerBarcodeChecker checker,
        MakerBarcodeChecker.MakerMismatch[] mistaken) {
      this.mistakens = mistaken;
      this.checker = checker;
    }

    /**
     * 結果の数を得る。
     */
    int getResultCount() {
      return mistakens.length;
    }

    /**
     * テーブルアイテムに入れ込む。
     * @param index
     * @param item
     */
    public void fillItem(int index, TableItem item) {
      // A missing selected or computed maker is shown as a placeholder text rather than left
      // blank.
      MakerMismatch mm = mistakens[index];
      Maker selected = mm.getSelectedMaker();
      Maker real = mm.getRealMaker();
      
      item.setText(new String[] {
          mm.getBarcode(),
          mm.getGoods().gds_code + "",
          mm.getGoods().getFullName(),
          selected == null ? "(未設定)" : selected.getName(),
          real == null ? "(算出不可)" : real.getName()
      });
    }
    /**
     * Example: 5 rows selected, 2 without realMakerId, gives "指定された5件のうち、算出結果の無い2件は無視されます。"
     * followed by "3件の商品について…"; if all 5 lack it, only a warning is shown.
     */
    public void repairSelected(int[]selections) {
      
      // 算出結果メーカーのあるものだけを対象とする
      int noRealCount = 0;
      ArrayList<MakerMismatch> mmList = new ArrayList<MakerMismatch>();
      for (int index: selections) {
        MakerMismatch mm = mistakens[index];
        if (mm.realMakerId == null) {
          noRealCount++;
          continue;
        }
        mmList.add(mm);
      }
      if (noRealCount == selections.length) {
        MessageDialogs.showWarning(table, "算出結果メーカーがありません");
        return;
      }
      
      StringBuilder buf = new StringBuilder();
      if (noRealCount > 0) {
        buf.append("指定された" + selections.length + "件のうち、算出結果の無い" + noRealCount
            + "件は無視されます。\n");
      }
      buf.append(mmList.size() + "件の商品についてメーカーを書き換えますか？");
      
      boolean yes = MessageDialogs.askConfirm(table.getShell(), buf.toString());
      if (!yes)
        return;
      
      MakerMismatch[] mistakenArray = mmList.toArray(new MakerMismatch[0]);
      // The goods ids of the kept mismatches are gathered so the records can be locked; if locking
      // fails, nothing is changed.
      Long[] goodsIds = new Converter<MakerMismatch,Long>(Long.class) {
        @Override
        public Long convert(MakerMismatch mm) {return mm.goodsId;}
      }.toTypedArray(mistakenArray);
      
      boolean succeeded = AccessChecker.lockRecordIds(getShell(), session, goodsIds);
      if (!succeeded) return;

      try {
        checker.fixMakers(mistakenArray);
        // Passing null releases the record locks taken above.
        session.commit(null);
      } catch(Exception e) {
        session.rollback();
        MessageDialogs.showWarning(table, "自動修正中にエラーが発生しました");
      }
      // The result is cleared after the repair, so the user has to run the check again to see the
      // mismatches that remain.
      reset();
      
    }
  }

  @EventHandler
  public void autoRepair(SelectionEvent e) {
    
    // 結果が無ければ即座リターン
    if (resultView == null) return;
    
    // These are row indices into resultView.mistakens; each selected row is passed on whether or
    // not it has a computed maker.
    int[] selections
        = table.getSelectionIndices();
    if (selections == null || selections.length == 0) {
      MessageDialogs.showWarning(table, "何も選択されていません");
      return;
    }
    resultView.repairSelected(selections);
  }

}
