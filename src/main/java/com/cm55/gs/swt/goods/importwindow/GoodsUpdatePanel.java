/*
 * A dialog panel where the user reviews imported goods rows and chooses what an update run writes.
 * setInput takes a GoodsUpdater and builds four fixed table columns plus the sheet's display
 * columns. It also enables option check buttons according to which column functions the template
 * has and whether the sheet has a supplier. fillItem draws rows on demand from that updater. The
 * maker, furigana and enable/disable handlers write into the same updater and redraw the table.
 * collectOutput checks the choices, pushes dates and flags into the updater, asks for confirmation
 * and runs it under a progress dialog; UpdateDialog connects setInput and collectOutput to the
 * dialog's input and output.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.Grid;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsImportSheet;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.GoodsImportRow;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Class1;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Name;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Yomi;
import com.cm55.gs.db.goods.imp.GoodsUpdater;
import com.cm55.gs.db.goods.imp.GoodsUpdater.UpdateOptionSet;
import com.cm55.gs.db.goods.imp.GoodsUpdater.UpdateOption;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractInputDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.calendar.DatePicker.Range;
import com.cm55.gs.swt.furigana.FuriganaAction;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.importwindow.MakerCheckWindow.MakerCheckDialog;
import com.cm55.gs.swt.goods.importwindow.CategorySelector.CategorySelectorPanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.ProgressInfo;
import com.cm55.util.ProgressInfo.ProgressException;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 更新する商品を選択する。
 *
 */
public class GoodsUpdatePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GoodsUpdatePanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return
      new HelpLauncher("window/goods/GoodsRegisterImport.html#Update");
  }

  /** 更新対象の商品を表示する */
  @Bound
  public FillableTablePanel updateTable;

  /** 選択行の警告を表示するテーブル */
  @Bound
  public Grid warningGrid;

  /** 内部データ表現 */
  private GoodsUpdater goodsRows;

  /** 選択行の警告。 */
  private String[] warnings;

  /** 商品登録情報 */
  private ImportTemplate template;

  /** 商品情報を表示するためのボタン */
  private GoodsInfoButton infoButton;

  /** 分類項目の選択 */
  private CategorySelectorPanel nodeSelector;

  /** 有効にするボタン */
  @Bound
  public Button enableButton;

  /** 無効にするボタン */
  @Bound
  public Button disableButton;

  /**
   * メーカー設定ボタン。
   */
  @Bound
  public Button makerButton;

  /** フリガナ設定ボタン */
  @Bound
  public Button furiganaButton;

  /** 仕入れ価格日付 */
  protected DateSelector purchasePriceDateSelector;

  /** 新価格日付 */
  @Bound
  public DateSelector newSalesPriceDateSelector;

  /**
   * 主仕入先にするかどうか。
   */
  @Bound
  public Button makeMainSuppCheck;

  /**
   * メーカー項目を書き込むかどうか
   */
  @Bound
  public Button writeMakerCheck;

  /** 更新オプション選択ボタン。{@link UpdateOption}と対応する */
  @Bound
  public List<Button> optionButtons = new ArrayList<>();

  /**
   * A labeled row with a "選択" button and a label showing a date. A pick from DatePicker is kept
   * only when the subclass's validateDate accepts it.
   */
  public static abstract class DateSelector extends BasePanel {

    @Bound
    public Button button;

    @Bound
    public Label2 label;

    /**
     * Starts as a fresh EDate, but the label stays empty until setDate or change runs. setInput
     * calls setDate on both selectors before the panel is used.
     */
    private EDate date = new EDate();

    private DateSelector(String labelText) {
      // The item names "button" and "label" match the two @Bound fields of this class.
      Item compositeItem = new LabeledItem(null, labelText,
        new RowItems(
          new ButtonItem("button", "選択", "change"),
          new LabelItem("label", "")
          ));
      panelItem = new FormItem(this, compositeItem);
    }

    public void setDate(EDate date) {
      this.date = date;
      // setDate does not call validateDate, so dates taken from the updater are shown without the
      // picker's checks.
      label.setText(date.toString());
    }

    public EDate getDate() {
      return date;
    }

    @EventHandler
    public void change(SelectionEvent e) {
      EDate fromDate = DatePicker.pickDate(getShell(), Range.DONTCARE);
      // A null pick means the picker was closed without a date. A rejected pick also returns
      // early, keeping the previous date and label.
      if (fromDate == null) return;
      if (!validateDate(fromDate)) return;
      date = fromDate;
      label.setText(date.toString());
    }

    protected abstract boolean validateDate(EDate date);

    /**
     * Mirrors the panel's enabled state onto both widgets, so optionChanged can grey out the whole
     * date row with one setEnabled call.
     */
    @Override
    protected void applyEnabled() {
      button.setEnabled(isEnabled());
      label.setEnabled(isEnabled());
    }
  }

  public GoodsUpdatePanel() {

    addChildren(nodeSelector = new CategorySelectorPanel(true));
    addChildren(infoButton = new GoodsInfoButton());

    // Purchase date: only dates comparing below a fresh EDate are rejected, so a date equal to it
    // is accepted.
    addChildren(purchasePriceDateSelector = new DateSelector("仕入価格適用日付") {
      @Override
      protected boolean validateDate(EDate date) {
        if (date.compareTo(new EDate()) < 0) {
          MessageDialogs.showWarning(getShell(), "本日以前の日付は指定できません");
          return false;
        }
        return true;
      }
    });

    // Sales date: the check uses <= 0, so a date equal to a fresh EDate is also rejected, unlike
    // the purchase selector.
    addChildren(newSalesPriceDateSelector = new DateSelector("販売価格適用日付") {
      @Override
      protected boolean validateDate(EDate date) {
        if (date.compareTo(new EDate()) <= 0) {
          MessageDialogs.showWarning(getShell(), "指定できるのは明日以降です");
          return false;
        }
        return true;
      }
    });

    /**
     * アイテムを作成する
     */
    Item updateGoodsItem = new LabeledItem(null, "更新商品リスト",
      new GridItem(new Item[] {
        new FieldItem("updateTable", FillableTablePanel.class),
        new FieldItem("warningGrid", Grid.class)
      }, new int[] {80, 20})
    );

    // The first two checks are fixed. After them comes one check per UpdateOption in values()
    // order, all bound to "optionButtons", so that list is filled in ordinal order. setInput and
    // buildOptionSet index it by ordinal().
    ArrayList<Item> checks = new ArrayList<>();
    checks.add(new ButtonItem2("makeMainSuppCheck", "主仕入先にする", null));
    checks.add(new ButtonItem2("writeMakerCheck", "メーカーを書き込む", null));
    for (UpdateOption ct:UpdateOption.values()) {
      checks.add(new ButtonItem2("optionButtons", ct.desc + "を書き込む", "optionChanged"));
    }

    Item optionMode = new LabeledItem(null, "書込オプション",
      new ColumnLayout(null,
        new ItemList(checks.toArray(new Item[0])),
        new ItemGroup(
          new ButtonItem(null, "全てON", "allOptionOn"),
          new ButtonItem(null, "全てOFF", "allOptionOff")
          )
      )
    );

    Item leftButtons = new CompositeItemBuilder(
      new LabeledItem(null, "", new ItemGroup(
          infoButton.getPanelItem(),
          new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip")
        )
      ),
      new LabeledItem(null, "分類項目", nodeSelector.getPanelItem()),
      new LabeledItem(null, "", new ItemGroup(
          new ButtonItem("enableButton", "有効にする", "enableSelections"),
          new ButtonItem("disableButton", "無効にする", "disableSelections"),
          new ButtonItem("makerButton", "メーカー設定", "writeMakerCheck"),
          new ButtonItem("furiganaButton", "ふりがな", "furigana")
          ))
      );

    Item layout =
      new CompositeItemBuilder(
        null,
        new ColumnLayout(
          null,
            updateGoodsItem,
            leftButtons
            ),
        new ButtonRowItem(
          new ItemList(
            optionMode,
            purchasePriceDateSelector.getPanelItem(),
            newSalesPriceDateSelector.getPanelItem()
            ))
      );

    panelItem = new FormItem(this, layout);

  }

  @Override
  protected void initialize() {

    // Both listeners are registered by method name. fillItem supplies row texts on demand, and
    // tableSelectionChanged refreshes the buttons and the warning grid.
    updateTable.addListener(TableSelectionEvent.class, this, "tableSelectionChanged");
    updateTable.addListener(FillItemEvent.class, this, "fillItem");
    warningGrid.setColumns(new Column[] {
      new Column("警告", null) {
        @Override
        protected String getText(int row) {
          // Reads the warnings array that tableSelectionChanged fills. The grid's row count is
          // always set to that array's length right after it is replaced.
          return warnings[row];
        }
      }
    });

    // Both buttons stay disabled until tableSelectionChanged sees at least one highlighted row.
    enableButton.setEnabled(false);
    disableButton.setEnabled(false);
  }

  /**
   * Must run after initialize, because it adds columns to the bound table and reads the bound
   * buttons. It also replaces the panel's updater and template references.
   */
  protected void setInput(GoodsUpdater rows) {
    if (log.isTraceEnabled()) log.trace("setInput ... ");

    this.goodsRows = rows;
    purchasePriceDateSelector.setDate(rows.getToday());
    newSalesPriceDateSelector.setDate(rows.getTomorrow());

    /** データモデル */
    GoodsImportSheet model = rows.getModel();

    /** 仕入先 */
    Supplier supplier = model.getSupplier();

    /** テンプレート */
    template = model.getTemplate();

    // The four fixed columns added here must match COLUMN_COUNT, which fillItem also relies on.
    // Both asserts check this.
    updateTable.addColumn("[行]", 50, 2);

    updateTable.addColumn("[警告]", 50, 1);

    updateTable.addColumn("[有効]", 50, 1);

    updateTable.addColumn("[メーカー設定]", 100, 0);
    assert COLUMN_COUNT == updateTable.getColumnCount();

    // ＤＢのアクセス用のコンテキスト
    ImportContext importContext = new ImportContext(session);

    // Default width shares 800 among the display columns; for example, 5 columns gives 160 each.
    // It applies only where getColumnWidth returns 0 or less.
    int columnWidth = 800/model.getDisplayColumnCount();

    // 4
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      String name = model.getDisplayTitle(importContext, i);
      int width = model.getColumnWidth(i);
      if (width <= 0) width = columnWidth;
      int shift = model.getColumnShift(i);
      // Maps the sheet's shift code to an SWT alignment: 0 gives left, 1 gives center, and any
      // other value gives right.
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

      if (log.isTraceEnabled()) log.trace("title:" + name + ", width:" + width + ", shift:" + shift);
      updateTable.addColumn(name, width, shift);
    }

    // Setting the item count makes the table call fillItem for each of the updater's rows.
    updateTable.setItemCount(rows.getRowCount());

    /**
     * 商品分類、商品名称よみが含まれていない場合はそれぞれ無効にする。
     */
    nodeSelector.setEnabled(template.hasFunc(Class1.class));
    furiganaButton.setEnabled(template.hasFunc(Yomi.class));

    // 主仕入先ボタンに反映
    if (supplier == null) {
      makeMainSuppCheck.setEnabled(false);
      makeMainSuppCheck.setSelection(false);
    } else {
      makeMainSuppCheck.setEnabled(true);
      makeMainSuppCheck.setSelection(true);
    }

    // メーカーボタン
    writeMakerCheck.setSelection(true);

    // オプションボタン
    for (UpdateOption ct:UpdateOption.values()) {

      // Each option button starts disabled and off. It is turned on and enabled when the template
      // has any of the option's funcClasses, unless the option needs a supplier and the sheet has
      // none.
      Button optionButton = optionButtons.get(ct.ordinal());
      optionButton.setEnabled(false);
      optionButton.setSelection(false);

      /** 仕入先指定が必要なオプションで、仕入先情報が無ければ設定できない。 */
      if (ct.needsSupplier && supplier == null) continue;

      for (Class<? extends GoodsColumnFunc> cls:ct.funcClasses) {

        if (template.hasFunc(cls)) {
          optionButton.setEnabled(true);
          optionButton.setSelection(true);
          break;
        }
      }

    }
    // Recomputes the date rows' enabled state from the option selections just made.
    optionChanged(null);
  }

  @EventHandler
  protected void fillItem(FillItemEvent e) {
    // Texts follow the column order: the 1-based row number (index 0 shows "1"), "あり" when the row
    // has any warning, "○" when the updater marks the row enabled, and the maker name. The sheet's
    // display cells come after these.
    GoodsImportRow row = goodsRows.getRow(e.index);

    List<String> columnTexts = new ArrayList<>();

    // 行
    columnTexts.add("" + (e.index+1));
    // 警告
    columnTexts.add(goodsRows.getWarnings(e.index).size() > 0 ? "あり" : "");
    // 有効
    columnTexts.add(goodsRows.isSelected(e.index) ? "○" : "");
    // メーカー
    if (null != row.getMakerId()) {

      // The maker is looked up through the session by id each time the row is drawn.
      Maker maker = (Maker) session.getById(row.getMakerId());

      columnTexts.add(maker.getName());

    } else {
      columnTexts.add("");
    }

    assert columnTexts.size() == COLUMN_COUNT;

    // カラム
    GoodsImportSheet model = goodsRows.getModel();
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      String s = row.getCellText(i);
      // A null cell becomes an empty string so the array passed to setText has no nulls.
      if (s == null) s = "";
      columnTexts.add(s);
    }

    e.item.setText(columnTexts.toArray(new String[0]));
  }

  /**
   * Number of fixed leading columns that come before the sheet's display columns.
   */
  private static final int COLUMN_COUNT = 4;


  /**
   * テーブルの選択が変更された。
   */
  @EventHandler
  public void tableSelectionChanged() {

    // The enable/disable buttons follow whether any row is highlighted. Warnings are shown only
    // for exactly one highlighted row; otherwise the grid is emptied.
    int[] sels = updateTable.getSelectionIndices();
    enableButton.setEnabled(sels.length > 0);
    disableButton.setEnabled(sels.length > 0);

    if (sels.length != 1) {
      warningGrid.setRowCount(0);
      return;
    }

    GoodsImportRow row = goodsRows.getRow(sels[0]);
    Long goodsId = row.getGoodsId();
    if (goodsId != null) {
      GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
      // For a row that has a goods id, the id is passed to GoodsStore.select together with this
      // panel.
      goodsStore.select(this, goodsId);

    }

    // The array is replaced before setRowCount, so the grid's getText reads the new warnings.
    warnings = goodsRows.getWarnings(sels[0]).toArray(new String[0]);
    warningGrid.setRowCount(warnings.length);
  }

  @EventHandler
  public void toClip(SelectionEvent e) {

    // This works on rows the updater marks enabled, not on rows highlighted in the table.
    if (goodsRows.countSelected() == 0) {
      MessageDialogs.showWarning(getShell(), "有効行がありません");
      return;
    }

    Long[] goodsIds = new Long[goodsRows.countSelected()];
    int index = 0;

    // Ids are collected in row order into an array sized by countSelected(). The assert checks
    // that exactly that many enabled rows were found.
    for (int i = 0; i < goodsRows.getRowCount(); i++) {
      if (!goodsRows.isSelected(i)) continue;
      goodsIds[index++] = goodsRows.getRow(i).getGoodsId();
    }
    assert index == goodsRows.countSelected();

    GoodsClipboard.getInstance().addRecords(session, goodsIds);
  }

  /**
   * 選択行を有効にする。
   */
  @EventHandler
  public void enableSelections(SelectionEvent e) {
    // Sets the updater's enabled flag on each highlighted table row. The redraw refreshes the "○"
    // column.
    int[] sels = updateTable.getSelectionIndices();
    if (sels.length == 0) return;

    for (int row:sels) {
      goodsRows.setSelected(row, true);
    }
    updateTable.redraw();
  }

  /**
   * 選択行を無効にする。
   */
  @EventHandler
  public void disableSelections(SelectionEvent e) {

    int[] sels = updateTable.getSelectionIndices();
    if (sels.length == 0) return;

    for (int row:sels) {
      goodsRows.setSelected(row, false);
    }
    updateTable.redraw();
  }

  /**
   * メーカーを設定する
   */
  @EventHandler
  public void writeMakerCheck(SelectionEvent e) {

    // The dialog works on the same updater. The redraw refreshes the maker column afterwards.
    new MakerCheckDialog(getShell()).loadContent(session, goodsRows);
    updateTable.redraw();
  }

  /**
   * 全てのオプションボタンをONにする
   */
  @EventHandler
  public void allOptionOn(SelectionEvent e) {
    // The two fixed checks are ticked directly. Option buttons are ticked only when enabled, so
    // options the template cannot supply stay off.
    makeMainSuppCheck.setSelection(true);
    writeMakerCheck.setSelection(true);
    for (Button button:optionButtons) {
      if (!button.isEnabled()) continue;
      button.setSelection(true);
    }
    optionChanged(null);
  }

  /**
   * 全てのオプションボタンをOFFにする
   */
  @EventHandler
  public void allOptionOff(SelectionEvent e) {
    makeMainSuppCheck.setSelection(false);
    writeMakerCheck.setSelection(false);
    // Clears every option button, including disabled ones.
    for (Button button:optionButtons) {
      button.setSelection(false);
    }
    optionChanged(null);
  }

  @EventHandler
  public void optionChanged(SelectionEvent e) {
    // Each date row is enabled only when the chosen options include at least one purchase option
    // or price option respectively. Code calls this with a null event.
    UpdateOptionSet optionSet = buildOptionSet();
    purchasePriceDateSelector.setEnabled(optionSet.countPurchaseOptions() > 0);
    newSalesPriceDateSelector.setEnabled(optionSet.countPriceOptions() > 0);
  }

  /** オプションセットを組み立てる */
  private UpdateOptionSet buildOptionSet() {
    // Adds each UpdateOption whose button, found by ordinal, is ticked. For example, ticking only
    // the first option's button yields a set holding just that option.
    UpdateOptionSet optionSet = new UpdateOptionSet();

    for (UpdateOption ct:UpdateOption.values()) {

      int i = ct.ordinal();
      if (!optionButtons.get(i).getSelection()) continue;

      optionSet.add(ct);
    }
    return optionSet;
  }

  @EventHandler
  public void furigana(SelectionEvent e) {
    // Both a name column and a reading column must be in the template. Otherwise the conversion is
    // not started.
    if (!(template.hasFunc(Name.class) && template.hasFunc(Yomi.class))) {
      MessageDialogs.showWarning(getShell(), "商品名称列か商品名よみ列が指定されていません。");
      return;
    }

    /*
     * 商品名称列からふりがなを生成する。
     */
    FuriganaAction flistExec = new FuriganaAction(session);

    // 現在の商品名称を得る
    String[] names = new String[goodsRows.getRowCount()];
    for (int i = 0; i < goodsRows.getRowCount(); i++) {
      // Names are read from every row, not only enabled ones. The readings are then written back
      // by the same index.
      names[i] = goodsRows.getRow(i).getStringValueByClass(Name.class);
    }

    // フリガナ化する
    String[] furiganas = flistExec.convertNames(getShell(), names);
    // When the conversion returns null, nothing is written and no redraw happens.
    if (furiganas == null) return;

    // フリガナに入れる
    for (int i = 0; i < goodsRows.getRowCount(); i++) {
      goodsRows.getRow(i).setStringValue(Yomi.class, furiganas[i]);
    }
    updateTable.redraw();

  }

  /**
   * Returns null when a check fails, the user declines, or the run is cancelled or fails. It
   * returns true after a completed run.
   */
  protected Boolean collectOutput() {
    if (log.isTraceEnabled()) log.trace("getOutput");

    // まず引数をチェック
    boolean something = false;
    // At least one option button must be ticked. The main-supplier and maker checks alone do not
    // count.
    for (Button button:optionButtons) {
      if (button.getSelection()) {
        something = true;
        break;
      }
    }
    if (!something) {
      MessageDialogs.showWarning(getShell(), "変更項目が一つもありません");
      return null;
    }

    UpdateOptionSet optionSet = buildOptionSet();
    // The chosen options' column function classes, both dates and both check states are stored on
    // the updater before confirmation. A declined confirm therefore still leaves these settings in
    // place.
    goodsRows.setValidFuncClasses(optionSet.getColumnFuncClasses());

    {
      goodsRows.setToday(purchasePriceDateSelector.getDate());
      goodsRows.setTomorrow(newSalesPriceDateSelector.getDate());
      goodsRows.setReplaceMissing(makeMainSuppCheck.getSelection());
      goodsRows.setUseDefaults(writeMakerCheck.getSelection());
    }

    /**
     * 分類項目を書き込む場合は選択された分類を設定
     */
    if (template.hasFunc(Class1.class) && optionSet.contains(UpdateOption.CLASS_TREENODE)) {
      if (nodeSelector.getSelection() == null) {
        MessageDialogs.showWarning(getShell(),  "分類項目を選択してください");
        return null;
      }
      goodsRows.setClassNode(nodeSelector.getSelection());
    }

    StringBuilder buf = new StringBuilder();
    // The message lists a date line for each kind of price being written, then the total row count
    // from getRowCount(), not the enabled count.
    if (optionSet.countPurchaseOptions() > 0) buf.append("新規仕入価格は、" + purchasePriceDateSelector.getDate() + "から適用されます。\n");
    if (optionSet.countPriceOptions() > 0) buf.append("新規販売価格は、" + newSalesPriceDateSelector.getDate() + "から適用されます。\n");
    buf.append("\n" + goodsRows.getRowCount() + "件の商品更新処理を実行しますか？");
    boolean confirm = MessageDialogs.askConfirm(getShell(), buf.toString());
    if (!confirm) return null;

    try {
      // The updater runs inside the progress dialog. A cancel arrives as ProgressException and a
      // database failure as DbException; each shows a message and returns null.
      new ProgressDialog(getShell(), "更新処理中", true).run(new Callback<Object>() {
        public Object execute(ProgressInfo progressInfo) {
          goodsRows.run(progressInfo);
          return null;
        }
      });

    } catch (ProgressException cancelled) {
      MessageDialogs.showInfo((Control) getShell(), "更新処理を中止しました");
      return null;

    } catch (DbException e) {
      MessageDialogs.showWarning(getShell(), "更新処理ができません：" + e.getMessage());
      return null;
    }

    return true;
  }


  /**
   * 商品更新ダイアログ。
   */
  public static class UpdateDialog
    extends AbstractInputDialog<GoodsUpdatePanel,GoodsUpdater,Boolean> {

    /**
     * Each dialog creates its own panel. Input goes to setInput and the dialog's output comes from
     * collectOutput.
     */
    public UpdateDialog(Control parent) {
      super(parent, "商品更新処理", new GoodsUpdatePanel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInput(GoodsUpdater input) {
      panel.setInput(input);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Boolean getOutput() {
      return panel.collectOutput();
    }

  }

}
