/*
 * Shows a confirmation screen for a goods import sheet before anything is written. A virtual table
 * lists each imported row with its 1-based line number, the optional code, JAN and part-number
 * match results, the planned action and the sheet's display columns, while a side grid lists the
 * errors of the one selected row. setDataModel builds the table columns from the sheet's template,
 * and reset then refreshes the table, the status label and the button states. The inner
 * ButtonPanel reads the outer dataTable and model to re-mark the selected rows (append-or-update,
 * dispose, ignore), copy their goods ids to the clipboard, or run append, update or dispose
 * through separate dialogs. Each of these actions ends with the outer reset, so the counts and
 * buttons follow the model. The factory wraps the panel in a dialog and forwards its input to
 * setDataModel.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.SingleItem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportSheet;
import com.cm55.gs.swt.goods.importwindow.DiscontinuedPanel.DiscontinuedDialog;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.RowAction;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.GoodsImportRow;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.ImportSummary;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品一括インポート実行 確認画面
 *
 *
 */
public class GoodsRegisterImportPanel extends BasePanel {

  // ------------------------------------------------------------------------------------------------------------------
  //
  // ＊＊＊ staticメンバ ＊＊＊
  //
  // ------------------------------------------------------------------------------------------------------------------


  private static final Logger logger = LoggerFactory.getLogger(GoodsRegisterImportPanel.class);

  /**
   * Points the help viewer at the confirmation section of the goods import help page.
   */
  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GoodsRegisterImport.html#Confirm");
  }

  // ------------------------------------------------------------------------------------------------------------------
  //
  // ＊＊＊ インスタンスメンバ ＊＊＊
  //
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * テーブル・パネル
   */
  @Bound
  public FillableTablePanel dataTable;

  /**
   * 警告グリッド
   */
  @Bound
  public Grid warningGrid;

  /**
   * ステータス
   */
  @Bound
  public Label2 statusLabel;

  /**
   * ボタン類
   */
  private ButtonPanel actionPanel;

  /**
   * モデル
   */
  private GoodsImportSheet model;

  /** テンプレート */
  private ImportTemplate template;

  /**
   * 行の詳細説明
   */
  private String[] rowDetails = new String[0];

  public GoodsRegisterImportPanel() {
    // Itemをそれぞれ作る
    addChildren(actionPanel = new ButtonPanel());
    // The table and the warning grid share one row, weighted 80 to 20.
    Item data = new LabeledItem(null, "読込データ",
        new FormItem(this,
            new GridItem(new Item[] { new FieldItem("dataTable", FillableTablePanel.class),
                new FieldItem("warningGrid", Grid.class) }, new int[] { 80, 20 })));

    // Itemを配置する
    Item items = new ItemList(new Item[] { new LabelItem("statusLabel", ""), actionPanel.getPanelItem() });
    // The status label and the button panel are laid out in a list that sits together with the
    // data area in one column layout.
    panelItem = new FormItem(this, new ColumnLayout(null, data, items));
  }

  /**
   * The listeners are registered by method name, so renaming dataSelection or fillItem also means
   * changing these strings. The first actionPanel.reset runs while model may still be null, which
   * leaves only the execute buttons disabled.
   */
  @Override
  protected void initialize() {

    dataTable.addListener(TableSelectionEvent.class, this,
        "dataSelection");
    dataTable.addListener(FillItemEvent.class, this, "fillItem");
    actionPanel.reset();

    // The single column reads rowDetails by row index. The grid's row count must therefore never
    // exceed rowDetails.length, and dataSelection sets the two together.
    warningGrid.setColumns(new Column[] { new Column("行詳細", null) {
      @Override
      protected String getText(int row) {
        return rowDetails[row];
      }
    } });
  }

  /**
   * 入力から初期化
   */
  public void setDataModel(GoodsImportSheet dataModel) {

    // Builds the fixed leading columns, then one column per display column of the sheet, and
    // finally sizes the virtual table to the sheet's row count.
    this.model = dataModel;
    this.template = dataModel.getTemplate();
    dataTable.setHeaderVisible(true);
    dataTable.addColumn("[行]", 50, 2);
    // The optional columns depend on the template's functions. fillItem repeats exactly these
    // checks in this order, so the texts it produces line up with the columns created here.
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {
      dataTable.addColumn("[ｺｰﾄﾞ]", 50, 1);
    }
    if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
      dataTable.addColumn("[JAN]", 50, 1);
    }
    if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
      dataTable.addColumn("[品番]", 50, 1);
    }
    dataTable.addColumn("[処理]", 50, 1);

    ImportContext ctx = new ImportContext(session);

    // Columns whose own width is zero or less share 800 evenly. For example, 5 display columns
    // give each such column 160. A sheet with no display columns makes this integer division throw
    // ArithmeticException.
    int defaultWidth = 800 / dataModel.getDisplayColumnCount();
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String columnTitle = dataModel.getDisplayTitle(ctx, i);

      int width = dataModel.getColumnWidth(i);
      if (width <= 0) {
        width = defaultWidth;
      }

      // Turns the sheet's shift code into an SWT alignment: 0 gives LEFT, 1 gives CENTER, and any
      // other value, such as 2 or -1, gives RIGHT.
      int shift = dataModel.getColumnShift(i);
      switch (shift) {
        case 0 -> shift = SWT.LEFT;
        case 1 -> shift = SWT.CENTER;
        default -> shift = SWT.RIGHT;
      }
      if (logger.isTraceEnabled()) {
        logger.trace("title:" + columnTitle + ", width:" + width + ", shift:" + shift);
      }
      dataTable.addColumn(columnTitle, width, shift);
    }

    // After the item count is set, the table asks for row texts through FillItemEvent. reset then
    // redraws the table and recomputes the status and buttons for the new model.
    dataTable.setItemCount(dataModel.getRowCount());
    reset();

  }

  /**
   * データ表の行が選択されたとき
   */
  @EventHandler
  public void dataSelection(TablePanel.TableSelectionEvent e) {
    // 警告表より表示
    warningGrid.setRowCount(0);
    // Errors are shown only when exactly one row is selected. With no selection or several
    // selected rows the grid stays empty, because its row count was set to 0 just above.
    if (e.count == 1) {
      // 1行だけ選択

      // warningGridを更新する。
      List<String> list = model.getRow(e.first).getErrors();
      rowDetails = list.toArray(new String[0]);
      warningGrid.setRowCount(rowDetails.length);

      // When the selected row already matches an existing product, that goods id is selected in
      // the session's goods store, with this panel passed as the source.
      Long goodsId = model.getRow(e.first).getGoodsId();
      if (goodsId != null) {
        // 既存商品があるときは商品情報を開く。
        GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
        goodsStore.select(this, goodsId);
      }
    }
    // The selection may have changed to or from empty, which enables or disables the
    // selection-based buttons.
    actionPanel.reset();
  }

  /**
   * SWTTableが行を表示するとき呼び出され、行に該当するテキストを埋める
   */
  @EventHandler
  public void fillItem(FillItemEvent e) {
    // Texts are built in column order: the 1-based line number, each enabled match-result
    // description, the action description, then every display cell. For example, index 0 with only
    // the Code function enabled gives "1", the code result, the action, and then the cells.
    assert e.index < model.getRowCount();
    List<String> str = new ArrayList<>();
    final GoodsImportRow row = model.getRow(e.index);
    str.add(String.valueOf(e.index + 1));
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {
      str.add(row.getCodeResult().desc);
    }
    if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
      str.add(row.getJanResult().desc);
    }
    if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
      str.add(row.getSuppResult().desc);
    }
    str.add(row.getAction().desc);
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      // A null cell becomes an empty string, so the array passed to setText never holds null.
      String value = model.getRow(e.index).getCellText(i);
      if (value == null)
        value = "";
      str.add(value);
    }
    e.item.setText(str.toArray(new String[0]));
  }

  /**
   * Called after every change to row actions or after an execute dialog. countStatus is recomputed
   * each time, so the label always shows the current totals.
   */
  public void reset() {
    dataTable.redraw();
    statusLabel.setText(model.countStatus().toString());
    actionPanel.reset();
  }

  /**
   * インポート・ボタンパネル
   */
  public class ButtonPanel extends BasePanel {
    public ButtonPanel() {
      addChildren(infoButton = new GoodsInfoButton());
      // 処理指定
      Item actionItem = new LabeledItem(null, "処理の指定",
          new SingleItem(new ItemGroup(new Item[] {
              new ButtonItem("markAppendOrContButton", "新規・更新行", "markAppendOrUpdate"),
              new ButtonItem("markDisposeButton", "廃番設定行", "markDispose"),
              new ButtonItem("markIgnoreButton", "行の無視", "ignoreLines") })));

      // 処理実行
      Item execItem = new LabeledItem(null, "処理の実行",
          new SingleItem(new ItemGroup(new Item[] { new ButtonItem("execAppendButton", "新規登録", "execAppend"),
              new ButtonItem("execUpdateButton", "更新処理", "execUpdate"),
              new ButtonItem("execDisposeButton", "廃番処理", "execDispose") })));

      Item execAction = new CompositeItemBuilder(null, new CompositeItemBuilder(null, new ActionItem(actionItem), null),
          execItem);

      // 先頭に商品情報ボタンとクリップボードボタン
      Item allItem = new CompositeItemBuilder(null,
              new LabeledItem(null, "",
                      new CompositeItemBuilder(
                              infoButton.getPanelItem(),
                              null,
                              new ButtonItem("toClipButton", "ｸﾘｯﾌﾟﾍ", "toClip"))),
              execAction);

      panelItem = new FormItem(this, allItem);
    }

    /**
     * The selection-based buttons start disabled. The execute buttons are left for reset, which
     * sets them from the model's counts.
     */
    @Override
    protected void initialize() {
      toClipButton.setEnabled(false);
      markAppendOrContButton.setEnabled(false);
      markDisposeButton.setEnabled(false);
      markIgnoreButton.setEnabled(false);
    }

    /**
     * With no model, only the execute buttons are disabled and the method returns early. Otherwise
     * the selection buttons are enabled when at least one row is selected, and each execute button
     * is enabled when its count is above zero.
     */
    private void reset() {
      int[] selections = dataTable.getSelectionIndices();
      if (model == null) {
        execAppendButton.setEnabled(false);
        execUpdateButton.setEnabled(false);
        execDisposeButton.setEnabled(false);
        return;
      }

      toClipButton.setEnabled(selections.length > 0);
      markAppendOrContButton.setEnabled(selections.length > 0);
      markDisposeButton.setEnabled(selections.length > 0);
      markIgnoreButton.setEnabled(selections.length > 0);
      // 全体ステータスをもとに実行ボタンは設定
      ImportSummary status = model.countStatus();
      execAppendButton.setEnabled(status.appendCount > 0);
      execUpdateButton.setEnabled(status.updateCount > 0);
      execDisposeButton.setEnabled(status.dispose > 0);
    }

    @Bound
    public Button toClipButton;

    /**
     * Collects the goods ids of the selected rows that match an existing product. Rows without an
     * id are skipped, and nothing reaches the clipboard when none of the rows has one.
     */
    @EventHandler
    public void toClip(SelectionEvent ev) {
      List<Long> goodsIds = new ArrayList<>();
      for (int index : dataTable.getSelectionIndices()) {
        // goodsIdを集める
        GoodsImportRow row = model.getRow(index);
        Long goodsId = row.getGoodsId();
        if (goodsId != null)
          goodsIds.add(goodsId);
      }
      if (goodsIds.size() == 0) {
        return;
      }
      GoodsClipboard.getInstance().addRecords(session, goodsIds.toArray(new Long[0]));
    }

    private GoodsInfoButton infoButton;

    @Bound
    public Button makerCheckButton;

    @Bound
    public Button markAppendOrContButton;

    /**
     * Each selected row is first asked to become APPEND. If that is refused, it is asked to become
     * UPDATE. If both are refused, the row keeps its current action.
     */
    @EventHandler
    public void markAppendOrUpdate(SelectionEvent ev) {
      for (int index : dataTable.getSelectionIndices()) {
        final GoodsImportRow row = model.getRow(index);
        // 登録か更新行を設定する
        // 新規登録が不可能なときは更新行を設定する
        if (!row.tryChangeAction(RowAction.APPEND)) {
          row.tryChangeAction(RowAction.UPDATE);
        }
      }
      GoodsRegisterImportPanel.this.reset();
    }

    @Bound
    public Button markDisposeButton;

    /**
     * A row that refuses DISPOSE keeps its current action. Only rows that accept the change are
     * counted in the dispose total.
     */
    @EventHandler
    public void markDispose(SelectionEvent ev) {
      for (int index : dataTable.getSelectionIndices()) {
        final GoodsImportRow row = model.getRow(index);
        row.tryChangeAction(RowAction.DISPOSE);
      }
      GoodsRegisterImportPanel.this.reset();
    }

    @Bound
    public Button markIgnoreButton;

    /**
     * Marks every selected row as IGNORE, as far as each row accepts the change, and then
     * refreshes the counts and buttons.
     */
    @EventHandler
    public void ignoreLines(SelectionEvent ev) {
      for (int index : dataTable.getSelectionIndices()) {
        final GoodsImportRow row = model.getRow(index);
        row.tryChangeAction(RowAction.IGNORE);
      }
      GoodsRegisterImportPanel.this.reset();
    }

    @Bound
    public Button execAppendButton;

    /**
     * The count is checked again here and a message is shown when there are no append rows. Only
     * the rows the sheet returns from getAppendRows reach the import dialog, and reset runs
     * afterwards so the counts and buttons reflect the model.
     */
    @EventHandler
    public void execAppend(SelectionEvent ev) {

      ImportSummary status = model.countStatus();
      if (status.appendCount == 0) {
        MessageDialogs.showInfo(getShell(), "新規登録行がありません");
        return;
      }
      final GoodsImportWindow.ImportDialog dialog = new GoodsImportWindow.ImportDialog(getShell());
      dialog.executeWith(session, model.getAppendRows());
      GoodsRegisterImportPanel.this.reset();
    }

    @Bound
    public Button execUpdateButton;

    /**
     * Works like execAppend, but passes the sheet's update rows to the update dialog.
     */
    @EventHandler
    public void execUpdate(SelectionEvent ev) {
      ImportSummary status = model.countStatus();
      if (status.updateCount == 0) {
        MessageDialogs.showInfo(getShell(), "更新対象行がありません");
        return;
      }

      final GoodsUpdatePanel.UpdateDialog dialog = new GoodsUpdatePanel.UpdateDialog(getShell());
      dialog.executeWith(session, model.getUpdateRows());
      GoodsRegisterImportPanel.this.reset();
    }

    @Bound
    public Button execDisposeButton;

    /**
     * Works like execAppend, but passes the sheet's dispose rows to the discontinued dialog.
     */
    @EventHandler
    public void execDispose(SelectionEvent ev) {
      ImportSummary status = model.countStatus();
      if (status.dispose == 0) {
        MessageDialogs.showInfo(getShell(), "廃番登録行がありません");
        return;
      }

      final DiscontinuedDialog dialog = new DiscontinuedDialog(getShell());
      dialog.executeWith(session, model.getDisposeRows());
      GoodsRegisterImportPanel.this.reset();
    }

  }

  /**
   * Factory
   */
  public static class GoodsRegisterImportFactory extends
      BaseErrorDialog<GoodsRegisterImportPanel, GoodsImportSheet> {
    /**
     * Gives the base dialog a new panel and its title. setInput hands each input sheet to
     * setDataModel, which builds the columns and fills the table.
     */
    public GoodsRegisterImportFactory(Control parent) {
      super(parent, "インポート確認", new GoodsRegisterImportPanel());
    }

    @Override
    protected void setInput(GoodsImportSheet value) {
      panel.setDataModel(value);
    }
  }
}
