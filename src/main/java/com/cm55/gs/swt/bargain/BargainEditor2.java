/*
 * An SWT panel that edits one Bargain record. The header holds the valid flag, title, date and
 * time spans, reward multiplier and discount type, and a grid below lists the goods definitions
 * kept in a working BargainData. setBargain copies the record into the widgets and into the fields
 * bargain, bargainData and dateTimeSelection. The event handlers then change that BargainData by
 * adding real, set or mix goods, deleting rows, or importing from a file, a POT upload, the
 * clipboard or group membership, and collectBargain validates the result and writes it back. Every
 * added row goes through registerGoods, which keeps the grid's row count and selection in step.
 * Grid columns read bargainData by row index, and refreshColumns rebuilds them whenever the number
 * of special days changes.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextEdit;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.goodslist.GoodsOrders;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.bargain.DateTimeSelection;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.BargainGoodsImportTemplate;
import com.cm55.gs.db.goods.imp.GoodsLoadSheetBase;
import com.cm55.gs.db.goods.imp.SpecialPriceSheet;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAuxStore;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SorterButton;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.bargain.AssemblyPanel.AssemblyDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSortPanel;
import com.cm55.gs.swt.goods.imp.ImportConfirmPage;
import com.cm55.gs.swt.imp.ImportDialog.ImportDialogInput;
import com.cm55.gs.swt.imp.ImportDialog.ImportDialogWindow;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SupplierSelectionDialog;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.PriceFile;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.date2.DateSelectionPanel2.DateSelectionDialog;
import com.cm55.gs.swt.date2.TimeSpanListPanel.TimeSpanListDialog;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * 特売編集パネル
 */
public class BargainEditor2 extends BasePanel {

  /**
   * Dialog wrapper around the editor panel. setInput hands the Bargain, which may be null, to
   * setBargain, and getOutput returns collectBargain's result, which is null when validation
   * fails.
   */
  public static class BargainDialog extends BasePanel.BaseEditorDialog<BargainEditor2, Bargain> {
    public BargainDialog(Control parentControl) {
      super(parentControl, "特売設定編集", new BargainEditor2());
    }
    
    @Override
    protected void setInput(Bargain data) {
      panel.setBargain(data);
    }

    @Override
    protected Bargain getOutput() {
      return panel.collectBargain();
    }
  }
  
  /** logger */
  private static final Logger LOG = LoggerFactory.getLogger(BargainEditor2.class);

  /** 有効チェック */
  @Bound public Button validCheck;
  /** タイトル */
  @Bound public CategoryNameInput titleEdit;
  /** 日付表示 */
  @Bound public Label2 dateLabel;
  /** 時間表示 */
  @Bound public Label2 timeLabel;
  /** ポイント */
  @Bound public Spinner rewardsSpinner;
  /** 値タイプ */
  @Bound public RadioGroup discountTypeRadio;

  /** 抽象商品グリッド */
  @Bound public Grid abstractGoodsGrid;
  /**
   * Child panels are created and registered with addChildren in the constructor, and their
   * listeners are attached in initialize; sortPanel actually holds a SortOptionPanel.
   */
  private GoodsInfoButton infoButton;
  private GoodsSortPanel sortPanel;
  private GoodsSelectPanel selectPanel;
  /** 新規集合商品 */
  @Bound public Button newAssemblyButton;
  /** 集合商品編集 */
  @Bound public Button editAssemblyButton;
  /** 行削除 */
  @Bound public Button deleteGoodsButton;
  /** ステータスラベル */
  @Bound public Label goodsStatusLabel;
  private SpecialDayPanel specialPanel;
    
  /**
   * Help page opened for this editor; importDataRead uses the same page with an Import anchor.
   */
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/Bargain.html");
  }
  
  @SuppressWarnings("resource")
  public BargainEditor2() {
    
    // Children are created first because their getPanelItem results are placed into the layout
    // further down.
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    addChildren(specialPanel = new SpecialDayPanel(false));
    addChildren(sortPanel = new SortOptionPanel());
    
    Item validItem = new ButtonItem2("validCheck", "有効", null);
    
    // タイトルテキスト
    Item titleItem = new FieldItem("titleEdit", CategoryNameInput.class);
  
    // Date row: a label filled by setBargain and dateSet, plus a button that calls dateSet.
    Item dateItem = new Layouts.CompositeItemBuilder(null,
        new LabelItem("dateLabel", ""),
        new ButtonItem(null, "設定", "dateSet")
    );    
    
    // Time row, built the same way and served by timeSet.
    Item timeItem = new Layouts.CompositeItemBuilder(null,
        new LabelItem("timeLabel", ""),
        new ButtonItem(null, "設定", "timeSet")
    ); 
          
    // Spinner for the reward multiplier followed by a fixed unit label; its range is set in
    // initialize.
    Item rewardsItem = new Layouts.CompositeItemBuilder(null,
        new SpinnerItem("rewardsSpinner", null),
        new LabelItem(null, "倍")
    );
    
    Item specialItem = new LabeledItem(null, "日替・時間限定",
        new Layouts.ColumnLayout(null, specialPanel.getPanelItem(), null)
    );
    
    // The header pairs the basic settings with the special-day panel; the radio options call
    // discountTypeChanged on selection.
    Item headItem = new HorizontalLayout(new Item[] {
        new LabeledItem(null, "基本設定",
            new RowItems(new Item[] {
              new LabelItem(null, "有効："), validItem,
              new LabelItem(null, "タイトル："), titleItem,
              new LabelItem(null, "期間："), dateItem,
              new LabelItem(null, "時間帯："), timeItem,
              new LabelItem(null, "ポイント倍数："), rewardsItem,
              new LabelItem(null, "値タイプ："), new RadioOptions("discountTypeRadio", BargainData.DiscountType.LABELS,"discountTypeChanged")
            })
        ),
        specialItem
    }, new int[] { 40, 50 });   
        
    // Operation bar under the grid: goods info and sort on the left, the goods selector in the
    // middle, and the row buttons on the right, each naming its handler.
    Item goodsOperateItem = new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
            infoButton.getPanelItem(),
            sortPanel.getPanelItem()
        }),
        selectPanel.getPanelItem(),
        new ItemGroup(new Item[] {
            new ButtonItem("newAssemblyButton", "新規集合", "newAssembly"),
            new ButtonItem("editAssemblyButton", "集合編集", "editAssembly"),
            new ButtonItem("deleteGoodsButton", "行削除", "deleteAbstract"),
            new ButtonItem(null, "ｲﾝﾎﾟｰﾄ", "importDataRead"),
            new ButtonItem(null, "POT読込", "potDataRead"),
            new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toGoodsClip"),
            new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip"),
            new ButtonItem(null, "ｸﾞﾙｰﾌﾟ取得", "getGroupGoods")
        }));
    
    // The grid sits on top, with the operation bar and the status label goodsStatusLabel below it.
    Item goodsItem = new LabeledItem(null, "商品定義",
        new Layouts.ColumnLayout(null, 
            
            new Layouts.ColumnLayout(null,
                new FieldItem("abstractGoodsGrid", Grid.class),
                null
            ),
            new Layouts.ColumnLayout(null, 
                goodsOperateItem,
                new SpacerItem("goodsStatusLabel", "")
            )
        )
    );
                
    // The whole form is the header above the goods definition section.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(headItem, goodsItem, null));
  }

  
  /**
   * Listeners are registered by handler method name, so renaming one of these methods means
   * changing the string here as well.
   */
  @Override
  protected void initialize() {
    // ソート選択
    sortPanel.addListener(SorterButton.SortRequest.class, this, "sortSelection");
    // 商品定義グリッドの選択
    abstractGoodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "abstractGoodsSelection");
    // 商品選択
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "realGoodsEntry");
    // 特殊日の変更
    specialPanel.addListener(SpecialDayPanel.DayChangedEvent.class, this, "specialChanged");

    // Limits the reward multiplier to 1 through 10; SWT Spinner keeps its selection inside this
    // range, so a stored bgn_rewards_sale outside it is shown adjusted.
    rewardsSpinner.setMinimum(1);
    rewardsSpinner.setMaximum(10);
  }
      
  /**
   * Working state for the record being edited. dateTimeSelection is held apart from bargainData
   * while editing and is only assigned back to it in collectBargain.
   */
  private Bargain bargain;
  private BargainData bargainData;
  private DateTimeSelection dateTimeSelection;
  
  /**
   * Loads a record into the panel, and a null argument creates a fresh Bargain from the session's
   * store. Row count and special data are set before refreshColumns, so the columns are built
   * against the new data. The last row is then selected; with an empty list this passes row -1.
   */
  public void setBargain(Bargain bargain) {
    
    this.bargain = bargain;
    if (this.bargain == null) {
      Bargain.BargainStore store = session.getStore(Bargain.class);
      this.bargain = store.create();
    }

    validCheck.setSelection(this.bargain.bgn_valid);
    titleEdit.setText(this.bargain.bgn_title);
    rewardsSpinner.setSelection(this.bargain.bgn_rewards_sale);
    
    // 個別定義データを取得
    bargainData = this.bargain.getBargainData();
    abstractGoodsGrid.setRowCount(bargainData.getGoodsCount());
    specialPanel.setData(bargainData);
    
    // 値タイプ初期化
    discountTypeRadio.select(bargainData.getDiscountType().ordinal());
    
    dateTimeSelection = this.bargain.getBargainData().dateTimeSelection;
    
    dateLabel.setText(dateTimeSelection.describeDates());
    timeLabel.setText(dateTimeSelection.describeTimeSpans());
        
    // Must run after bargainData is replaced, because the number of special-day columns comes from
    // it.
    refreshColumns();
    // 最終行を選択
    abstractGoodsGrid.setSelection(bargainData.getGoodsCount() - 1, 1);
    
    goodsStatusLabel.setForeground(Colors.STATUS_TEXT);
    updateGoodsStatus();
    
    selectPanel.setFocus();
  }
  
  /** 初期化時と特殊定義の変更時に列を再設定する */
  protected void refreshColumns() {
    
    ArrayList<Column> colList = new ArrayList<>();
    // コード
    colList.add(codeColumn);
    // グループ
    colList.add(groupColumn);
    // ﾁﾗｼNo.
    colList.add(noColumn);
    // 商品
    colList.add(titleColumn);
    // 期間値
    colList.add(discountColumn);
    
    // 特殊定義
    for (int i = 0; i < bargainData.getSpecialCount(); i++) {
      // The title counts from 1, while the index passed to DiscountColumn counts from 0 and
      // selects the special discount slot.
      colList.add(new DiscountColumn("※" + (i + 1), i));
    }
    
    // メーカー
    colList.add(makerColumn);
    // JAN
    colList.add(janColumn);
    
    abstractGoodsGrid.setColumns(colList.toArray(new Column[0]));
  }

  /**
   * 日付設定
   */
  @EventHandler public void dateSet(SelectionEvent e) {
    // Edits the date periods in a dialog; a null result means the dialog was cancelled, and the
    // previous array and label are kept.
    DateSelection.Array newArray = new DateSelectionDialog(getShell(), SpanType.SINGLE)
        .edit(session, dateTimeSelection.dateSelectionArray);
    if (newArray == null) return;
        
    dateTimeSelection.dateSelectionArray = newArray;
    dateLabel.setText(dateTimeSelection.describeDates());
  }
  
  /**
   * 時間設定
   */
  @EventHandler public void timeSet(SelectionEvent e) {
    // Same pattern as dateSet, but for the time spans.
    TimeSpan.Array newArray = new TimeSpanListDialog(getShell(), SpanType.SINGLE)
        .edit(session, dateTimeSelection.timeSpanArray);
    if (newArray == null) return;
    dateTimeSelection.timeSpanArray = newArray;
    timeLabel.setText(dateTimeSelection.describeTimeSpans());
  }
    
  /**
   * 値の種類
   */
  @EventHandler public void discountTypeChanged(SelectionEvent e) {
    // Maps the selected radio index back to the enum constant of the same ordinal and stores it
    // immediately in bargainData.
    bargainData.setDiscountType(BargainData.DiscountType.values()[discountTypeRadio.getSelectionIndex()]);
  }

  /**
   * ソート選択
   */
  @EventHandler public void sortSelection(SorterButton.SortRequest<Goods> e) {
    
    if (LOG.isTraceEnabled()) LOG.trace("sortSelection" +e);
    
    // 編集中の場合は編集を終了
    abstractGoodsGrid.closeEditor();

    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // An identity check: ShelfNoSortOption returns this very goodsSource instance, so only the
      // flyer-number option takes the sortByFlyerNumber path and every other comparator goes to
      // bargainData.sort.
      if (e.value == goodsSource) {
        bargainData.sortByFlyerNumber();
      } else {
        bargainData.sort(e.value);
      }
    } finally {
      // The wait cursor is disposed in finally, even if sorting throws.
      cursor.dispose();
    }
    // 一度選択解除
    abstractGoodsGrid.setSelection(-1, -1);
    abstractGoodsGrid.redraw();
  }

  /**
   * 商品定義表の選択
   */
  @EventHandler public void abstractGoodsSelection(GridEvents.GridSelectionEvent e) {
    // 削除の有効無効
    deleteGoodsButton.setEnabled(e.row >= 0);
    // 集合商品編集の有効無効
    editAssemblyButton.setEnabled(e.row >= 0 && (bargainData.getAbstractGoods(e.row) instanceof BargainData.AssemblyGoods));
    
    if (e.row < 0) return;
    BargainData.AbstractGoods goods = bargainData.getAbstractGoods(e.row);
    // Only real goods have a goods id, so only they are passed to the goods store's select;
    // assembly rows stop here.
    if (goods instanceof BargainData.RealGoods) {
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      goodsStore.select(null, ((BargainData.RealGoods)goods).goodsId);
    }
    
  }
  
  /**
   * 実商品登録
   */
  @EventHandler public void realGoodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    if (LOG.isTraceEnabled()) LOG.trace("realGoodsEntry " + e.goods.getFullName());
    try {
      registerGoods(bargainData.new RealGoods(e.goods.f_id), true);
    } finally {
      updateGoodsStatus();
      selectPanel.setFocus();
    }
  }

  /**
   * 新規集合商品
   */
  @EventHandler public void newAssembly(SelectionEvent e) {
    // Menu index 0 creates a set and index 1 a mix-and-match; the doubled ampersand shows a
    // literal "&" in SWT menu text, while groupName below uses a single one for the dialogs.
    new PopupMenu(getShell(), new String[] {"セット販売商品", "ﾐｯｸｽ&&ﾏｯﾁ"}).show(newAssemblyButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer selection) {
        createAssemblyGoods(selection);
        selectPanel.setFocus();
      }        
    });
  }
  
  /**
   * Only the indexes 0 and 1 exist, and any other value throws InternalError. Cancelling the name
   * prompt returns without adding anything.
   */
  protected void createAssemblyGoods(int selection) {
    String groupName;
    BargainData.AssemblyGoods assemblyGoods;
    
    switch (selection) {
    case 0: assemblyGoods = bargainData.new SetGoods(); groupName = "セット"; break;      
    case 1: assemblyGoods = bargainData.new MixGoods(); groupName = "ﾐｯｸｽ&ﾏｯﾁ"; break;
    default: throw new InternalError();          
    }
    String nm = (String) InputDialogs.showCustomInput(getShell(), 
        "新規" + groupName + "商品名称",
        "新規" + groupName + "商品の名称を入力してください　　　　　　　　"
        , CategoryNameInput.class,null
        );
    if (nm == null) return;

    assemblyGoods.name = nm;
     
    // The result of edit is not read: the same assemblyGoods object is registered afterwards,
    // whatever the dialog did.
    new AssemblyDialog(getShell()).edit(session, assemblyGoods);

    registerGoods(assemblyGoods, true);
  }

  /**
   * 集合商品編集
   */
  @EventHandler public void editAssembly(SelectionEvent e) {
    try {
      int row = abstractGoodsGrid.getSelectedRow();
      if (row < 0) return;
      BargainData.AbstractGoods goods = bargainData.getAbstractGoods(row);
      if (goods instanceof BargainData.AssemblyGoods) {
        new AssemblyDialog(getShell()).edit(session, (BargainData.AssemblyGoods)goods);
      }
    } finally {
      updateGoodsStatus();
      selectPanel.setFocus();
    }
  }

  /**
   * あらゆる商品定義を登録する。
   * 
   * @param goods           商品定義
   * @param interactive     対話的な処理かどうか
   * @return                登録できた場合true、既に登録されていた場合false
   */
  protected boolean registerGoods(BargainData.AbstractGoods goods, boolean interactive) {
    
    if (LOG.isTraceEnabled()) LOG.trace("abstractGoodsEntry " + goods + "," + interactive);

    if (!bargainData.addAbstractGoods(goods)) {
      if (interactive) {
        MessageDialogs.showError(getShell(), "既に登録されています");
      }
      int ix = bargainData.indexOf(goods);
      if (ix >= 0) {
        abstractGoodsGrid.setSelection(ix, 3);
      }
      return false;
    }
    
    // 最後を選択
    abstractGoodsGrid.setRowCount(bargainData.getGoodsCount());
    abstractGoodsGrid.setSelection(bargainData.getGoodsCount() - 1, 1);
    
    // 非対話的な場合はここで終わり
    if (!interactive) return true;
    
    // 期間値を入力。
    Integer val = new PriceInputDialog(getShell(), "期間値").open();
    if (val == null) return true;
    // 0以下は無視。
    if (val <= 0) return true;
    
    int lastIx = bargainData.getGoodsCount() - 1;
    bargainData.getAbstractGoods(lastIx).discountValue = val;
    // Repaints just the changed row, so the new period value appears.
    abstractGoodsGrid.invalidateRow(lastIx);
    
    return true;
  }
  
  /**
   * 行削除
   */
  @EventHandler public void deleteAbstract(SelectionEvent e) {
    try {
      int row = abstractGoodsGrid.getSelectedRow();
      if (row < 0) return;

      BargainData.AbstractGoods goods = bargainData.getAbstractGoods(row);
      if (goods instanceof BargainData.AssemblyGoods) {
        boolean doDelete = MessageDialogs.askConfirm(getShell(), "この" + ((BargainData.AssemblyGoods)goods).getTypeString() + "商品を削除してよいのですか？"); 
        if (!doDelete) return;
      } else {
        boolean doDelete = MessageDialogs.askConfirm(getShell(), "この商品を除去しますか？"); 
        if (!doDelete) return;
      }
      try {
        bargainData.removeAbstractGoods(row);
        abstractGoodsGrid.setRowCount(bargainData.getGoodsCount());
        if (row >= bargainData.getGoodsCount()) row--;
        abstractGoodsGrid.setSelection(row, 1);
      } finally {
        updateGoodsStatus();
      }
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * インポートデータ読込
   */
  @EventHandler public void importDataRead(SelectionEvent e) {

    try {
      // どの仕入先？
      Supplier supplier = new SupplierSelectionDialog(
          getShell(), "仕入先選択", "仕入先選択",
          "インポートファイルを取得した仕入先"
      ).showDialog(session);
      if (supplier == null) return;
      
      SupplierAuxStore.AuxStore auxStore =
          session.getStore(SupplierAuxStore.class);
      // 読込テンプレートリスト
      BargainGoodsImportTemplate.AList tmpl = auxStore.getOrNew(supplier.f_id, SupplierAuxStore.AuxStoreKey.BARGAIN_IMP_TEMPL,  BargainGoodsImportTemplate.AList.class)
          .withSaver(new ImportTemplate.Serializer<BargainGoodsImportTemplate.AList>() {
        @Override
        public String serialize(BargainGoodsImportTemplate.AList tmpl) {
          try {
            auxStore.setObject(supplier.f_id, SupplierAuxStore.AuxStoreKey.BARGAIN_IMP_TEMPL, tmpl);
          } catch (DbException ex) {
            return "テンプレートを保存できませんでした：" + ex.getMessage();
          }
          return null;
        }
      });

      // インポートデータモデル
      SpecialPriceSheet dataModel = new SpecialPriceSheet(bargainData.getSpecialCount());
      dataModel.setSupplier(supplier);
        
      // 実処理クラス
      ImportProcessor processor = new ImportProcessor() {        
        // Parses the sheet under a progress dialog, then shows the confirmation page; a null
        // result there means the user stopped, and false is returned with nothing added.
        @Override public boolean validate() {          
                      
          // 動的チェック
          new ProgressDialog(getShell(), "データチェック中").run(new Callback<Object>() {
            @Override public Object execute(ProgressInfo progressInfo) {
              dataModel.parseInto(progressInfo);
              return null;
            }           
          });
          
          Object x = new ImportConfirmPage.ImportConfirmHost<>(getShell()).executeWith(session, dataModel);
          if (x == null) return false;
          
          // インポート可能となったものを登録する。 
          for (int ix = 0; ix < dataModel.getRowCount(); ix++) {
            
            SpecialPriceSheet.SpecialPriceRow row = dataModel.getRow(ix);
            // Only rows in the ENABLED load state are imported; any other state is skipped.
            if (row.getState() != GoodsLoadSheetBase.LoadState.ENABLED) continue;
            
            BargainData.RealGoods goods = bargainData.new RealGoods(row.getGoodsId());
            // 値を設定
            goods.discountValue = row.getBargainPrice();
            goods.flyerNumber = row.getFlyerNumber();
            
            // 登録
            boolean ok = registerGoods(goods, false);
            
            // 登録できたら特殊定義の値を設定
            if (ok) {
              
              // 登録後の最終行
              int lastIx = bargainData.getGoodsCount() - 1;
              
              // Copies day prices up to the smaller of the row's day count and the editor's
              // special count. For example, 3 sheet days with 2 special days fills slots 0 and 1,
              // and null day prices are left unset.
              for (int aix = 0; aix < row.getDayCount() && aix < bargainData.getSpecialCount(); aix++) {
                Integer val = row.getDayPrice(aix);
                if (val != null) bargainData.setSpecialDiscount(lastIx, aix, val);
              }
            }
          }
          return true;
        }
      };

      // Help page for the import dialog.
      HelpLauncher help = new HelpLauncher("window/sales/Bargain.html#Import");
      new ImportDialogWindow(
          getShell(), "特売設定インポート対象選択", help, true
      ).loadContent(session, new ImportDialogInput(dataModel, tmpl, processor));
    } finally {
      updateGoodsStatus();
      selectPanel.setFocus();
    }
    
  }

  /**
   * POTデータの読み込み。
   */
  @EventHandler public void potDataRead(SelectionEvent e) {
    try {
      PhlFile f = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), "特売商品", "bargain.dat");
      if (f == null) return;

      // ファイルを開いて読み込む
      PriceFile data;
      try {
        // The bytes are parsed by PotBargainLoader, whose getFooter adds the parsed rows to the
        // bargain.
        data = (PriceFile) new PotBargainLoader(session).readStream(new ByteArrayInputStream(f.bytes));
      } catch (IOException ioe) {
        MessageDialogs.showError(getShell(), "データが読み込めません");
        return;
      }

      try {
        // ダイアログ表示
        new DataLoadPanel.DataLoadDialog<>(getShell(), "特売商品データ", data).getResult(session);
      } finally {
        updateGoodsStatus();
      }
      
    } finally {
      selectPanel.setFocus();
    }
  }
  /**
   * getFooter turns each valid price row into a real-goods entry with that price, registered
   * non-interactively so duplicates are dropped silently, and then calls storeUnprocessed.
   */
  private class PotBargainLoader extends PriceFile {
    public PotBargainLoader(Session sess) { super(sess);}
    @Override public Object getFooter() {
      for (PriceRow row: rows) {
        if (!row.isValid()) continue;
        BargainData.RealGoods goods = bargainData.new RealGoods(row.goods.f_id);
        // 値を設定
        goods.discountValue = row.getPrice();
        // 登録
        registerGoods(goods, false);
      }
      super.storeUnprocessed();
      return null;
    }
  }
  
  /**
   * 特殊日変更
   */
  @EventHandler public void specialChanged(SpecialDayPanel.DayChangedEvent e) {
    
    if (LOG.isTraceEnabled()) LOG.trace("specialChanged");
    refreshColumns();
  }
  
  /**
   * グループ商品を取得する
   */
  @EventHandler public void getGroupGoods(SelectionEvent e) {
    try {
      
      BargainData.GoodsState state = bargainData.getGoodsState();
      int unlisted = state.getUnlistedCount();
      if (unlisted == 0) {
        MessageDialogs.showInfo((Control) getShell(), "リストされていないグループ内商品はありません");
        return;
      }
      
      boolean doAppend = MessageDialogs.askConfirm(
          getShell(), unlisted + " 件のリストされていないグループ商品を追加します"
      );
      if (!doAppend) return;
      
      for (Long goodsId: state.getUnlistedGoodsIds()) {
        registerGoods(bargainData.new RealGoods(goodsId), false);
      }
      
    } finally {
      updateGoodsStatus();
      selectPanel.setFocus();
    }
  }

  /**
   * クリップボードへ送信
   */
  @EventHandler public void toGoodsClip(SelectionEvent e) {
    try {
      ArrayList<Long> list = new ArrayList<>();
      for (BargainData.AbstractGoods goods: bargainData.getAbstractGoodsArray()) {
        if (goods instanceof BargainData.RealGoods) {
          list.add(((BargainData.RealGoods)goods).goodsId);
        } else if (goods instanceof BargainData.AssemblyGoods) {
          for (BargainData.AssemblyMember member: ((BargainData.AssemblyGoods)goods).getMembers()) {
            list.add(member.goodsId);
          }
        }
      }      
      GoodsClipboard.getInstance().addRecords(session, list.toArray(new Long[0]));
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * クリップボードから取得。
   */
  @EventHandler public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] goods = GoodsClipboard.loadGoods(session);
      if (LOG.isTraceEnabled()) LOG.trace("getGoodsClip " + goods.length);
      if (goods.length == 0) return;
      
      // 登録できなかったものの数
      int failedCount = 0;
      for (Goods g: goods) {
        if (!registerGoods(bargainData.new RealGoods(g.f_id), false)) {
          failedCount++;
        }
      }
      if (failedCount > 0) {
        MessageDialogs.showInfo((Control) getShell(), "クリップ内の "  + failedCount + " 件の商品は、既に登録済みのため無視されました");
      }
    } finally {
      updateGoodsStatus();
      selectPanel.setFocus();
    }
  }
  
  /**
   * 状態の表示
   */
  private void updateGoodsStatus() {
    if (LOG.isTraceEnabled()) LOG.trace("showGoodsStatus");
    StringBuilder buf = new StringBuilder();
    buf.append(bargainData.getGoodsState().getSummary());
    if (bargainData.hasDecimalPriceInAssembly()) {
      buf.append("集合商品に小数点売価商品の使用は避けてください。");
    }
    goodsStatusLabel.setText(buf.toString());
  }
    
  /**
   * 状態をBargainにセットする
   */
  public Bargain collectBargain() {
    if (dateTimeSelection.dateSelectionArray.size() == 0) {
      MessageDialogs.showError(getShell(), "少なくとも一つの日付期間を指定してください");
      return null;
    }

    String eMsg = bargainData.validate();
    if (eMsg != null) {
      MessageDialogs.showError(getShell(), eMsg);
      return null;
    }

    bargain.bgn_valid = validCheck.getSelection();
    bargain.bgn_title = titleEdit.getText();
    bargain.bgn_rewards_sale = rewardsSpinner.getSelection();
    bargainData.dateTimeSelection = dateTimeSelection;
    bargain.setBargainData(bargainData);
    bargain.write(this);
    return bargain;
  }
  
  /**
   * Returns null for assembly rows, so the goods-based columns show their placeholder text for
   * those rows.
   */
  protected Goods getGoodsAt(int row) {
    BargainData.AbstractGoods goods = bargainData.getAbstractGoods(row);
    if (goods instanceof BargainData.RealGoods) {
      return ((BargainData.RealGoods)goods).getGoods();
    }
    return null;
  }
  
  /** コラム・コード */  
  private Column codeColumn = new RightTextColumn("コード", "0123456789"){
    @Override protected String getText(int row) {
      Goods goods = getGoodsAt(row);
      if (goods != null) {
        return goods.gds_code + "";
      }
      return "----";
    }
  };
  
  /** フライヤーNO */
  private Column noColumn = new RightTextColumn("ﾁﾗｼNo", "12345678") {    
    @Override protected String getText(int row) {
      return bargainData.getAbstractGoods(row).getFlyerNo();
    }
    @Override public CellEditor createEditor(int row) {
      return new FlyerNumberCellEditor() {
        @Override public String getText3(int row, int column) {
          return bargainData.getAbstractGoods(row).getFlyerNo();
        }

        @Override public void setText2(int row, int column, String text) {
          text = text.trim();
          text = StringUtil.normalizeWhitespace(text);
          bargainData.getAbstractGoods(row).flyerNumber = text;
        }
      };
    }
    @Override protected boolean isEditable(int row) {
      return true;
    }
  };

  
  /** コラム・グループ */
  private Column groupColumn = new TextColumn("グ", "○**") {
    @Override protected String getText(int row) {
      Goods goods = getGoodsAt(row);
      if (goods == null) return "---";
      return goods.gds_goods_group_id != null? "○" : "";
    }        
  };

  /** コラム・商品 */
  private Column titleColumn = new Column("商品", null) {
    @Override public String getText(int row) {
      return bargainData.getAbstractGoods(row).getTitle();
    }
  };
  
  /** コラム・メーカー */
  private Column makerColumn = new Column("メーカー", "メーカーメーカーメーカー") {
    @Override public String getText(int row) {
      Goods goods = getGoodsAt(row);
      if (goods != null) return goods.getMakerName();
      return "--------";
    }
  };
  
  /** コラム・JAN */
  private Column janColumn = new Column("JAN", "01234567890123456") {
    @Override public String getText(int row) {
      Goods goods = getGoodsAt(row);
      if (goods != null) return goods.getJanString();
      return "";
    }
  };

  /** コラム・期間値 */
  private Column discountColumn = new Column("期間値", "01234567890"){    
    @Override public int getAlignment(int row) {
      return 2;
    }
    @Override public String getText(int row) {
      Integer value = bargainData.getAbstractGoods(row).discountValue;
      return value == null ? "" : value + "";
    }
    @Override public CellEditor createEditor(int row) {
      return new DiscountCellEditor() {
        @Override protected int getDiscount(int row, int col) {
          Integer value = bargainData.getAbstractGoods(row).discountValue;
          return value == null ? 0 : value;
        }

        @Override
        protected void setDiscount(int row, int col, int value) {
          bargainData.getAbstractGoods(row).discountValue = value;
        }        
      };
    }
    @Override protected boolean isEditable(int row) {
      return true;
    }
  };
  
  /** コラム・粗利 */
  private Column profitColumn = new RightTextColumn("粗利", "12345") {
    @Override protected String getText(int row) {
      int profit = bargainData.getAbstractGoods(row).getProfit(new EDate());
      if (profit == 0) return "";
      return profit + "";
    }
  };
  
  /**
   * コラム・特殊日
   */
  private class DiscountColumn extends Column {
    int index;
    private DiscountColumn(String title, int index) {
      super(title, "01234567890");
      this.index = index;
    }        
    
    @Override public int getAlignment(int row) {
      return 2;
    }
    
    @Override public String getText(int row) {
      Integer discount = bargainData.getSpecialDiscount(row, index);
            
      if (discount != null && discount > 0) return discount + "";
      return "";
    }
    
    @Override public CellEditor createEditor(int row) {
      return new DiscountCellEditor() {
        @Override protected int getDiscount(int row, int col) {
          Integer discount = bargainData.getSpecialDiscount(row, index); 
          if (discount != null && discount > 0) return discount;
          return 0;
        }

        @Override protected void setDiscount(int row, int col, int value) {
          bargainData.setSpecialDiscount(row, index, value);
        }        
      };      
    }    
    @Override protected boolean isEditable(int row) {
      return true;
    }
            
  }
  
  /**
   * Five sort options; the last one returns the shared goodsSource, which sortSelection recognizes
   * by identity.
   */
  private class SortOptionPanel extends GoodsSortPanel {
    private SortOptionPanel() {
      super(false);
      
      setSorters(new SortOrder[] {
          new CodeOrder(),
          new JanOrder(),
          new YomiOrder(),
          new MakerJanOrder(),
          new ShelfNoSortOption() //チラシNo.順
      });
    }
    
    private class ShelfNoSortOption extends SortOrder {
      @Override public String getName() {
        return "チラシNo.順";
      }
      @Override public ChainedComparator<Goods> createValue() {
        return BargainEditor2.this.goodsSource;
      }
    }
  }
  
  
  /**
   * Sentinel comparator for the flyer-number order. Because sortSelection compares by reference,
   * createValue must return this field and not a new instance.
   */
  private ChainedComparator<Goods> goodsSource = GoodsOrders.create();
  
  /**
   * Integer cell editor: startEditing loads the value before the base class opens the editor.
   * tryCommit writes only when the field was modified, clears the modified flag and repaints the
   * row, and it always returns true.
   */
  public abstract class DiscountCellEditor extends CustomTextEditor {
    
    protected DiscountCellEditor() {
      super(IntegerField.class, null);
    }
    
    @Override public void startEditing(int row, int col) {
      IntegerField intEdit = (IntegerField)customText;
      intEdit.setInt(getDiscount(row, col));
      super.startEditing(row, col);
    }
    
    @Override public boolean tryCommit() {
      if (!isModified()) return true;
      IntegerField intEdit = (IntegerField)customText;
      setDiscount(editingRow, editingCol, intEdit.getInt());
      intEdit.clearModified();
      grid.invalidateRow(editingRow);
      return true;
    }
    
    protected abstract int getDiscount(int row, int col);

    protected abstract void setDiscount(int row, int col, int discont);
  }

  
  /**
   * Text counterpart of DiscountCellEditor for the flyer number: the value is loaded in
   * startEditing, and in tryCommit it is written back only when modified, after which the row is
   * repainted.
   */
  public abstract class FlyerNumberCellEditor extends CustomTextEditor {    
    
    protected FlyerNumberCellEditor() {
      super(TextEdit.class, null);
    }
    
    @Override public void startEditing(int row, int col) {
      TextEdit textEdit =customText;
      textEdit.setText(getText3(row, col));
      super.startEditing(row, col);
    }
    
    @Override public boolean tryCommit() {
      if (!isModified()) return true;
      TextEdit textEdit = customText;
      setText2(editingRow, editingCol, textEdit.getText());
      textEdit.clearModified();
      grid.invalidateRow(editingRow);
      return true;
    }
    
    protected abstract String getText3(int row, int col);

    protected abstract void setText2(int row, int col, String text);
    
  }
}
