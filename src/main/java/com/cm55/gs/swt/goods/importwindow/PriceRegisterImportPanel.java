/*
 * Shows a confirmation screen for a price update import. A virtual table lists each row's line
 * number, the optional code, JAN and part-number match results, the row state and the display
 * columns, while a side grid shows the errors of the one selected row. setDataModel takes the
 * price template from the model, gives the setting built from it to PriceSettingPanel and rebuilds
 * the columns. The inner ButtonPanel marks the selected rows as update or ignore, copies their
 * goods ids to the clipboard, and runs the update. Before the update it checks the current
 * PriceSetting for an error, then passes that setting to model.getUpdateRows for the update
 * dialog. The price setting can be edited through a dialog opened from PriceSettingPanel.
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
import com.cm55.gs.db.goods.imp.GoodsUpdateImport;
import com.cm55.gs.db.goods.imp.GoodsUpdateImport.UpdateRow;
import com.cm55.gs.db.goods.imp.GoodsUpdateImport.UpdateStatus;
import com.cm55.gs.db.goods.imp.PriceRegisterImportTemplate;
import com.cm55.gs.db.goods.imp.PriceRegisterImportTemplate.PriceSetting;
import com.cm55.gs.db.imp.ImportContext;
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
 * 商品価格一括インポート実行 確認画面
 *
 *
 */
public class PriceRegisterImportPanel extends BasePanel {

  // ------------------------------------------------------------------------------------------------------------------
  //
  // ＊＊＊ staticメンバ ＊＊＊
  //
  // ------------------------------------------------------------------------------------------------------------------


  private static final Logger logger = LoggerFactory.getLogger(PriceRegisterImportPanel.class);

  /**
   * Points the help viewer at the parameter section of the price import help page.
   */
  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/PriceRegisterImport.html#Parameter");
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
   * Holds the PriceSetting used by execUpdate. It is added as a child and placed next to the data
   * area.
   */
  private PriceSettingPanel priceSettingPanel; //価格設定用

  /**
   * モデル
   */
  private GoodsUpdateImport model;

  /** テンプレート */
  private PriceRegisterImportTemplate template;

  /**
   * 行の詳細説明
   */
  private String[] rowDetails = new String[0];

  public PriceRegisterImportPanel() {
    // Itemをそれぞれ作る
    addChildren(actionPanel = new ButtonPanel());
    addChildren(priceSettingPanel = new PriceSettingPanel());
    Item data = new LabeledItem(null, "読込データ", new FormItem(this, new GridItem(new Item[] {
        new FieldItem("dataTable", FillableTablePanel.class),
        new FieldItem("warningGrid", Grid.class)
        }, new int[] { 80, 20 })));
    //Param()　=　価格設定
    Item param = new ColumnLayout(null, priceSettingPanel.getPanelItem(), null);
    // Puts the data area and the price-setting column together, and places the status and buttons
    // in the outer column layout.
    Item params = new CompositeItemBuilder(null, data, param);
    // Itemを配置する

    Item buttonItems = new ItemList(new Item[] { new LabelItem("statusLabel", ""), actionPanel.getPanelItem() });

    panelItem = new FormItem(this, new ColumnLayout(null, params, buttonItems));

  }

  /**
   * Handlers are bound by method name. While model is still null, the first actionPanel.reset only
   * disables the update button.
   */
  @Override
  protected void initialize() {

    dataTable.addListener(TableSelectionEvent.class, this, "dataSelection");
    dataTable.addListener(FillItemEvent.class, this, "fillItem");

    actionPanel.reset();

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
  public void setDataModel(GoodsUpdateImport dataModel) {
    // The template is cast to PriceRegisterImportTemplate, so a model with any other template
    // class throws ClassCastException here. The setting the template builds becomes the panel's
    // starting price setting before the columns are built.
    if (logger.isTraceEnabled())
      logger.trace("setInput");
    this.model = dataModel;
    this.template = (PriceRegisterImportTemplate) dataModel.getTemplate();
    priceSettingPanel.setPriceSetting(template.buildSetting());
    buildColumns();

  }

  /**
   * テーブルに列を作る
   */
  private void buildColumns() {
    // dataTable.clear runs before the header and columns are added, and the columns are then taken
    // from the current model and template.
    dataTable.clear();
    dataTable.setHeaderVisible(true);
    dataTable.addColumn("[行]", 50, 2);

    // These conditions must match those in fillItem, so that each added text falls under its own
    // column.
    if(template.hasFunc(GoodsColumnFunc.Code.class))
      dataTable.addColumn("[ｺｰﾄﾞ]", 50,  1);
    if(template.hasFunc(GoodsColumnFunc.JanCode.class))
      dataTable.addColumn("[JAN]", 50,  1);
    if(template.hasFunc(GoodsColumnFunc.SuppCode.class))
      dataTable.addColumn("[品番]", 50,  1);
    dataTable.addColumn("[処理]", 50,  1);
    ImportContext ctx = new ImportContext(session);
    // Columns without a positive width of their own share 800 evenly. For example, 4 display
    // columns give 200 each. Zero display columns make this division throw ArithmeticException.
    int defaultWidth = 800 / model.getDisplayColumnCount();
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      String columnTitle = model.getDisplayTitle(ctx, i);

      int width = model.getColumnWidth(i);
      if (width <= 0)
        width = defaultWidth;

      // Turns the shift code into an alignment: 0 gives LEFT, 1 gives CENTER, and anything else
      // gives RIGHT.
      int shift = model.getColumnShift(i);
      switch (shift) {
        case 0:
          shift = SWT.LEFT;
          break;
        case 1:
          shift = SWT.CENTER;
          break;
        default:
          shift = SWT.RIGHT;
          break;
      }
      if (logger.isTraceEnabled())
        logger.trace("title:" + columnTitle + ", width:" + width + ", shift:" + shift);
      dataTable.addColumn(columnTitle, width, shift);
    }

    // Sets the row count for the virtual table and refreshes the status and buttons.
    dataTable.setItemCount(model.getRowCount());
    reset();

  }

  /**
   * データ表の行が選択されたとき
   */
  @EventHandler
  public void dataSelection(TablePanel.TableSelectionEvent e) {
    // 警告表より表示
    warningGrid.setRowCount(0);
    // Only a single selected row fills the warning grid. Otherwise the grid stays at the 0 rows
    // set above, so the old rowDetails is never read.
    if (e.count == 1) {
      // 1行だけ選択

      // warningGridを更新する。
      List<String> list = model.getRow(e.first).getErrors();
      rowDetails = list.toArray(new String[0]);
      warningGrid.setRowCount(rowDetails.length);

      // For a row that matches an existing product, the goods id is selected in the session's
      // goods store, with this panel as the source.
      Long goodsId = model.getRow(e.first).getGoodsId();
      if (goodsId != null) {
        // 既存商品があるときは商品情報を開く。
        GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
        goodsStore.select(this, goodsId);
      }
    }
    actionPanel.reset();
  }

  /**
   * SWTTableが行を表示するとき呼び出され、行に該当するテキストを埋める
   */
  @EventHandler
  public void fillItem(FillItemEvent e) {
    // Texts follow the column order built in buildColumns: line number, match results, the row
    // state's description, then the display cells, with null cells shown as empty strings.
    assert e.index < model.getRowCount();
    List<String> str = new ArrayList<>();
    final UpdateRow row = model.getRow(e.index);
    str.add(String.valueOf(e.index + 1));
    if(template.hasFunc(GoodsColumnFunc.Code.class))
      str.add(row.getCodeResult().desc);
    if(template.hasFunc(GoodsColumnFunc.JanCode.class))
      str.add(row.getJanResult().desc);
    if(template.hasFunc(GoodsColumnFunc.SuppCode.class))
      str.add(row.getSuppResult().desc);
    str.add(row.getState().desc);
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      String value = model.getRow(e.index).getCellText(i);
      if (value == null)
        value = "";
      str.add(value);
    }
    e.item.setText(str.toArray(new String[0]));
  }

  /**
   * Recomputes the status label from getStatus and updates the button states. It is called after
   * each marking action and after the update dialog.
   */
  public void reset() {
    dataTable.redraw();
    statusLabel.setText(model.getStatus().toString());
    actionPanel.reset();
  }

  /**
   * インポート・ボタンパネル
   */
  public class ButtonPanel extends BasePanel {
    /**
     * ButtonItem arguments are the field name, the caption and the handler method name. This panel
     * offers only the update and ignore marks and one execute button.
     */
    public ButtonPanel() {
      addChildren(infoButton = new GoodsInfoButton());
      // 処理指定
      Item actionItem = new LabeledItem(null, "処理の指定", new SingleItem(new ItemGroup(new Item[] {
          new ButtonItem("markUpdateButton", "更新行", "markUpdate"),
          new ButtonItem("markIgnoreButton", "行の無視", "ignoreLines") })));

      // 処理実行
      Item execItem = new LabeledItem(null, "処理の実行", new SingleItem(new ItemGroup(new Item[] {
          new ButtonItem("execUpdateButton", "更新処理", "execUpdate")
          })));

      Item execAction = new CompositeItemBuilder(null, new CompositeItemBuilder(null, new ActionItem(actionItem), null),
          execItem);

      // 先頭に商品情報ボタンとクリップボードボタン
      Item allItem = new CompositeItemBuilder(null,
          new LabeledItem(null, "", new CompositeItemBuilder(
              infoButton.getPanelItem(),
              null,
              new ButtonItem("toClipButton", "ｸﾘｯﾌﾟﾍ", "toClip"))),
          execAction);

      panelItem = new FormItem(this, allItem);
    }

    /**
     * The selection-based buttons start disabled. execUpdateButton is set by reset from the update
     * count.
     */
    @Override
    protected void initialize() {
      toClipButton.setEnabled(false);
      markUpdateButton.setEnabled(false);
      markIgnoreButton.setEnabled(false);

    }

    /**
     * With a null model, only the update button is disabled before returning. Otherwise the
     * selection buttons need at least one selected row, and the update button needs updateCount
     * above zero.
     */
    private void reset() {
      int[] selections = dataTable.getSelectionIndices();
      if (model == null) {
        execUpdateButton.setEnabled(false);
        return;
      }

      toClipButton.setEnabled(selections.length > 0);
      markUpdateButton.setEnabled(selections.length > 0);
      markIgnoreButton.setEnabled(selections.length > 0);
      // 全体ステータスをもとに実行ボタンは設定
      UpdateStatus status = model.getStatus();
      execUpdateButton.setEnabled(status.updateCount > 0);
    }
    @Bound
    public Button toClipButton;

    /**
     * Copies the goods ids of the selected rows to the clipboard, skipping rows with no id and
     * doing nothing if none remain.
     */
    @EventHandler
    public void toClip(SelectionEvent ev) {
      List<Long>goodsIds = new ArrayList<>();
      for (int index : dataTable.getSelectionIndices()) {
        // goodsIdを集める
        UpdateRow row = model.getRow(index);
        Long goodsId = row.getGoodsId();
        if (goodsId != null)
          goodsIds.add(goodsId);
      }
      if (goodsIds.size() == 0)
        return;
      GoodsClipboard.getInstance().addRecords(session, goodsIds.toArray(new Long[0]));
    }
    private GoodsInfoButton infoButton;

    @Bound
    public Button markUpdateButton;

    /**
     * Sets UPDATE on each selected row directly through setState, with no acceptance check like
     * the one in the goods panel's tryChangeAction.
     */
    @EventHandler
    public void markUpdate(SelectionEvent ev) {
      for (int index : dataTable.getSelectionIndices()) {
        final UpdateRow row = model.getRow(index);
        row.setState(GoodsUpdateImport.RowState.UPDATE);
      }
      PriceRegisterImportPanel.this.reset();
    }

    @Bound
    public Button markIgnoreButton;

    /**
     * Sets IGNORE directly on each selected row, then refreshes the totals.
     */
    @EventHandler
    public void ignoreLines(SelectionEvent ev) {
      for (int index : dataTable.getSelectionIndices()) {
        final UpdateRow row = model.getRow(index);
        row.setState(GoodsUpdateImport.RowState.IGNORE);
      }
      PriceRegisterImportPanel.this.reset();
    }

    @Bound
    public Button execUpdateButton;

    /**
     * Stops with a message when no row is marked for update, or when the current price setting
     * reports an error. Otherwise the update rows, built for that setting, go to the price update
     * dialog, and reset runs afterwards.
     */
    @EventHandler
    public void execUpdate(SelectionEvent ev) {
      // 更新必要があるか
      UpdateStatus status = model.getStatus();
      if (status.updateCount == 0) {
        MessageDialogs.showInfo(getShell(), "更新対象行がありません");
        return;
      }

      // getPriceSettingチェックかける
      PriceSetting priceSetting = priceSettingPanel.getPriceSetting();
      String msg = priceSetting.getError();
      if (msg != null) {
        MessageDialogs.showInfo(getShell(), msg);
        return;
      }

      // 正しく取得できていれば表示
      PriceUpdateDialog.PriceUpdateDialogFactory dialog = new PriceUpdateDialog.PriceUpdateDialogFactory(getShell());
      Boolean done = dialog.executeWith(session, model.getUpdateRows(priceSetting));
      PriceRegisterImportPanel.this.reset();
    }


  }

  /**
   * Factory
   */
  public static class PriceRegisterImportFactory extends BaseErrorDialog <PriceRegisterImportPanel, GoodsUpdateImport> {
    public PriceRegisterImportFactory(Control parent) {
      super(parent, "インポート確認", new PriceRegisterImportPanel());
    }

    @Override
    protected void setInput(GoodsUpdateImport value) {
      panel.setDataModel(value);
    }
  }

  /**
   * Keeps the PriceSetting supplied by setDataModel and offers a button that opens the price
   * import dialog on it. The dialog receives this same reference, and getPriceSetting hands the
   * same reference to execUpdate.
   */
  public class PriceSettingPanel extends BasePanel {

    private PriceSetting priceSetting;

    public PriceSettingPanel() {

      Item function = new ButtonItem(null, "設定編集", "settingDialog");
      Item grid = new ColumnLayout(function, null, null);
      Item all = new LabeledItem(null, "", grid);
      panelItem = new FormItem(this, all);
    }
    /**
     * Replaces the held setting. It is called from setDataModel with the setting the template
     * builds.
     */
    public void setPriceSetting(PriceSetting priceDateSetting) {
      if(logger.isTraceEnabled()) {
        logger.trace("PriceDatePanel setInput ");
      }
      this.priceSetting = priceDateSetting;
    }

    /**
     * Opens the setting dialog through its factory, loading it with the session and the held
     * PriceSetting.
     */
    @EventHandler
    public void settingDialog(SelectionEvent ev) {
      PriceImportDialog.PriceImportDialogFactory dialog = new PriceImportDialog.PriceImportDialogFactory(getShell());
      dialog.loadContent(session, priceSetting);
    }

    /**
     * Returns the held reference as is, not a copy made here.
     */
    public PriceSetting getPriceSetting() {
      return priceSetting;
    }
  }

}
