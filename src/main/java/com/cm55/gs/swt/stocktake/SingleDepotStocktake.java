/*
 * Provides a single-depot stocktake editor in which the user builds a list of goods, depot
 * locations and counted quantities, and then applies that list to the depot's stock. setDepot must
 * run before any rows exist, because it creates the StocktakeModel that every grid column and
 * handler reads. Rows come from four sources: the goods entry panel, a template-based import, a
 * POT data file and the goods clipboard. Each source appends to the model and then resizes the
 * grid by hand. save() validates the rows, writes a Stocktake to the local session, commits the
 * session and asks the RMI realizer to apply it on the server, while DepotCorrection wraps the
 * panel as a dialog that runs setDepot on input and save on output.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.bl.stocktake.StocktakeModel;
import com.cm55.gs.bl.stocktake.StocktakeModel.LocOptionMode;
import com.cm55.gs.bl.stocktake.StocktakeModel.PartAllMode;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.imp.GoodsImportModel;
import com.cm55.gs.db.goods.imp.GoodsInventoryImportTemplate;
import com.cm55.gs.db.goods.imp.GoodsLoadSheetBase;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationStore;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.RMIStocktakeRealizer;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.goods.imp.ImportConfirmPage.ImportConfirmHost;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.imp.ImportDialog;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.menu.LocationMenu;
import com.cm55.gs.swt.location.DepotSelectDialog;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.InventoryDataImport;
import com.cm55.gs.swt.pot.DataLoadPanel.DataLoadDialog;
import com.cm55.gs.swt.pot.PotEntry;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Converter;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * デポ棚卸エディタ
 * 
 */
public class SingleDepotStocktake extends BasePanel {
  
  /** ロガー */
  private final static Logger log = LoggerFactory.getLogger(SingleDepotStocktake.class);
  
  /** 指定の無い商品を棚卸対象にするかどうか */
  @Bound public RadioGroup partAllRadios;
  
  /** ロケ指定オプションについての設定 */
  @Bound public RadioGroup locOptRadios;
  
  /** 商品情報ボタン */
  private GoodsInfoButton infoButton;

  /**
   * Fires the GoodsSelectEvent handled by goodsEntry, and every handler below hands focus back to
   * it in a finally block, so input stays ready even after a cancel or an exception.
   */
  private GoodsSelectPanel entryPanel;

  /** 棚卸名称 */
  @Bound
  public CategoryNameInput titleEdit;
  
  /** デポラベル */
  @Bound public Label2 depotLabel;
  
  /** 登録商品、数量エントリ */
  @Bound
  public Grid goodsGrid;
  
  /** 行削除ボタン */
  @Bound public Button deleteButton;
   
  /** 棚卸モデル */
  private StocktakeModel inventory;
  
  /** このエディタの設定 */
  private Setting setting;
  
  /** ヘルプ用ファイル */
  @Override
  protected HelpLauncher getHelp() {
    // Opens the help page at this path relative to the help root.
    return new HelpLauncher("window/inventory/SingleDepotStocktake.html");
  }
  
  /**
   * コンストラクタ
   */
  public SingleDepotStocktake() {
    
    // この画面固有
    addChildren(infoButton = new GoodsInfoButton());
    // Both child panels are registered here and their panel items are placed in the entry row
    // built below.
    addChildren(entryPanel = new GoodsSelectPanel());
    
    // The quoted field and handler names match this class's @Bound fields and @EventHandler
    // methods by name, so renaming either side means renaming the other.
    Item titleItem = new LabeledItem(null, "棚卸名称", new FieldItem("titleEdit", CategoryNameInput.class));
    // A null handler means no change event, so this choice reaches the model only when save()
    // reads partAllRadios.
    Item partAllItem = new LabeledItem(null, "指定の無い商品の扱い", new RadioOptions("partAllRadios",
        PartAllMode.labels, null)); 
    // Unlike partAllRadios, changing this option updates the model at once through
    // locOptionModeChanged.
    Item locOptItem = new LabeledItem(null, "ロケ指定", new RadioOptions("locOptRadios",
        LocOptionMode.labels, "locOptionModeChanged"));
    Item depotItem = new LabeledItem(null, "デポ",  new LabelItem("depotLabel", ""));

    Item entry;
    // Places the info button, the entry panel and the action buttons together beneath the grid.
    entry = new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), entryPanel.getPanelItem(), 
      new ItemGroup(
        new ButtonItem(null, "ｲﾝﾎﾟｰﾄ", "importRead"),
        new ButtonItem(null, "POT読込", "potRead"),
        new ButtonItem("deleteButton", "行削除", "deleteRow"),
        new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip")
    ));
    
    // The grid sits above the entry row inside one labelled column.
    Item goodsItem = new LabeledItem(null, "商品・ロケ・数量", new Layouts.ColumnLayout(
      null, new FieldItem("goodsGrid", Grid.class),
      entry
    ));
    
    // The four header items come first and the labelled grid section follows them.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new ItemGroup(
          titleItem, partAllItem, locOptItem, depotItem
      ),goodsItem, null
    ));
  
  }

  /**
   * テーブル系初期化
   */
  @Override
  protected void initialize() {

    // Every column reads inventory.getRow(row), so the grid's row count must always equal
    // inventory.getRowCount(); each handler calls setRowCount after changing the model.
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード","123456789") { @Override protected Number getNumber(int row) { return inventory.getRow(row).goods.gds_code; } },
      new Column("商品名", null) { @Override protected String getText(int row) { return inventory.getRow(row).goods.getFullName(); } },
      new Column("メーカー", "メーカーメーカーメーカー") { @Override protected String getText(int row) { return inventory.getRow(row).goods.getMakerName(); } },
      new RightTextColumn("JANコード","123456789012345") { @Override protected String getText(int row) { return inventory.getRow(row).goods.getJanString(); } },
      new Column("ロケ",null) {
        @Override
        protected String getText(int row) {
          // A row may lack a location, for example in modes where none is chosen or for clipboard
          // rows, and is then shown as unspecified.
          DepotLocation depotLoc = inventory.getRow(row).depotLocation;
          if (depotLoc == null) return "未指定";
          return depotLoc.toString();
        }       
        @Override
        protected void onClick(int row) {
          // Anchors the location menu at the cell's lower-left corner, at y + height, so it opens
          // just below the clicked cell.
          Rectangle rect = getCellRect(row);
          LocationMenu menu = new LocationMenu(getShell(), inventory.getDepot());
          menu.showAt(getGrid(),new Point(rect.x, rect.y+rect.height), new SelectionCallback<DepotLocation>() {
            @Override
            public void accept(DepotLocation depotLoc) {
              // Writes the chosen location straight into the row object, then repaints only that
              // row.
              inventory.getRow(row).depotLocation = depotLoc;
              invalidateRow(row);
            }
            
          });
        }
        @Override
        protected boolean isEditable(int row) { return true; }
      },
      new RightTextColumn("数量","123456789") {
        @Override
        protected String getText(int row) {
          // Clipboard rows start with a null quantity, which shows here as unspecified until it is
          // edited.
          GsQuantity quantity = inventory.getRow(row).quantity;
          if (quantity == null) return "未指定";
          return quantity.toString();
        } 
        
        @Override
        protected void onClick(int row) {
          QuantityDialog quantityDialog = new QuantityDialog(getShell(), "在庫数量");
          // For goods whose gds_frac_quantity flag is set, the dialog gets setValue(true) before
          // it is shown.
          if (inventory.getRow(row).goods.gds_frac_quantity) {
            quantityDialog.setValue(true);
          }
          GsQuantity quantity = quantityDialog.getValue();
          // Cancelling, which yields null, or entering a negative value leaves the row untouched,
          // while zero is accepted.
          if (quantity == null || quantity.isNegative()) return;
          inventory.getRow(row).quantity = quantity;
          invalidateRow(row);
        }

        @Override
        protected boolean isEditable(int row) { return true; }
      }
    });
    
    // Selection works on whole rows, and goodsSelection turns a selection change into enabling or
    // disabling the delete button.
    goodsGrid.setRowSelect(true);

    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    
    entryPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
    
    entryPanel.setFocus();
    
    // Starts disabled because no row is selected yet, and goodsSelection enables it once row >= 0.
    deleteButton.setEnabled(false);
    
  }
  
  /**
   * 初期設定
   */
  public void setDepot(Depot depot) {

    // 表示を設定
    titleEdit.setText(depot.dpt_name+"在庫修正");
    // For example, number 12 and name "A" give "12：A", with a full-width colon.
    depotLabel.setText(depot.dpt_number + "：" + depot.dpt_name);
        
    // 在庫モデルを生成
    inventory = new StocktakeModel(depot);

    // このクラスの設定
    setting = SettingsStore.getByClass(session, Setting.class);
    // 画面に反映
    partAllRadios.select(setting.partAllMode);
    // Stored settings are enum ordinals, so the radio order must match the enum order behind
    // PartAllMode.labels and LocOptionMode.labels.
    locOptRadios.select(setting.locOptionMode);
    // モデルに反映
    inventory.setPartAllMode(PartAllMode.values()[setting.partAllMode]);
    // values()[index] requires the stored index to be within the enum's range, or it throws
    // ArrayIndexOutOfBoundsException.
    inventory.setLocOptionMode(LocOptionMode.values()[setting.locOptionMode]);
  }

  @EventHandler
  public void locOptionModeChanged(SelectionEvent e) {
    // The new mode governs the next goodsEntry and the next import; rows already added keep their
    // location.
    inventory.setLocOptionMode(LocOptionMode.values()[locOptRadios.getSelectionIndex()]);
  }
  
  
  /**
   * 商品が入力されたことの処理
   * @param e
   */
  @EventHandler
  public void goodsEntry(GoodsSelectEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("goodsEntry");
    }
    try {
      
      // Stays null unless the mode is REQUIRED, so entries made in any other mode carry no
      // location.
      DepotLocation depotLoc = null;
      
      // ロケ設定が必須の場合は
      if (inventory.getLocOptionMode() == LocOptionMode.REQUIRED) {

        // goodsLocsを取得
        GoodsLocationStore goodsLocStore = 
            (GoodsLocationStore)session.getStore(GoodsLocation.class);
        // Collects the depot locations registered for this goods in this depot, which decide
        // whether the user is asked to pick one.
        DepotLocation[] goodsLocs = new Converter<GoodsLocation, DepotLocation>(DepotLocation.class) {
          @Override
          public DepotLocation convert(GoodsLocation goodsLoc) {
            return goodsLoc.getDepotLocation();
          }
        }.toTypedArray(goodsLocStore.findByDepotAndGoods(inventory.getDepot().f_id, e.goods.f_id));
      
        if (log.isTraceEnabled()) {
          log.trace(" goodsLocs "+goodsLocs.length);
        }
        
        // ロケ無し→ロケ選択ダイアログ
        if (goodsLocs.length == 0) {
          // With no registered location the user picks any location of the depot, and cancelling
          // the dialog returns without adding a row.
          DepotSelectDialog dialog = new DepotSelectDialog(
                getShell(), "ロケ選択", "ロケ選択", "ロケ選択してください");
          depotLoc = dialog.select(inventory.getDepot());
          if (depotLoc == null) return;
        }
       
        // ロケ１つならそれを採用
        else if (goodsLocs.length == 1) {
          // Exactly one registered location is used without asking.
          depotLoc = goodsLocs[0];
        }
        
        // ロケ２つ以上なら選択ダイアログ
        else {
          // The labels keep the order of goodsLocs, so the index the dialog returns maps straight
          // back to the matching location.
          String[] strings = new Converter<DepotLocation, String>(String.class) {
            @Override
            public String convert(DepotLocation loc) {
              return loc.toString();
            }
          }.toTypedArray(goodsLocs);
          StringChoiceDialog dialog = new StringChoiceDialog(
                getShell(), "ロケ選択", strings);
          int result = dialog.showAndGetIndex();
          // A negative index means the choice was cancelled, so nothing is added.
          if (result < 0) return;
          if (log.isTraceEnabled()) {
            log.trace("StringChoiceDialog result "+result);
          }
          depotLoc = goodsLocs[result];
        }
      }
      
      // The quantity is asked for in every location mode, after the location has been settled.
      QuantityDialog quantityDialog = new QuantityDialog(getShell(), "在庫数量");
      if (e.goods.gds_frac_quantity) quantityDialog.setValue(true);
      GsQuantity quantity = quantityDialog.getValue();

      // Cancelling the quantity dialog adds nothing, even though a location may already have been
      // chosen.
      if (quantity == null) return;
      
      // addGoods appends, so after this call the new row is last; for example, with three rows,
      // count - 1 = 2 selects it.
      inventory.addGoods(e.goods, depotLoc, quantity);
      int count = inventory.getRowCount();
      goodsGrid.setRowCount(count);
      goodsGrid.setSelection(count - 1, 0);

    } finally {
      // Runs on every exit, including the early returns for cancelled dialogs.
      entryPanel.setFocus();
    }
  }

  /**
   * ｲﾝﾎﾟｰﾄクリック
   * @param e1
   */
  @EventHandler
  public void importRead(SelectionEvent e1) {
    // The saver stores the whole template list back into SettingsStore whenever the import dialog
    // saves templates, and its null return value is unused here.
    try {
      
      // テンプレート取得
      GoodsInventoryImportTemplate.AList templateList = 
          SettingsStore.getByClass(session, GoodsInventoryImportTemplate.AList.class).withSaver(
              new ImportTemplate.Serializer<GoodsInventoryImportTemplate.AList>() {
            @Override
            public String serialize(GoodsInventoryImportTemplate.AList list) {
              // テンプレートを保存
              SettingsStore.putObject(session, list);
              return null;
            }
          });
      
      // 商品入荷インポートモデル
      final GoodsImportModel dataModel=new GoodsImportModel();
      
      // ロケ指定オプション指示をそのまま渡す。この場合、ロケ自由、かつブランクの場合は無視される（つまりロケ０）
      dataModel.setZeroBasedLocation(inventory.getLocOptionMode() == LocOptionMode.OPTION); 
      
      // validate() runs when the user confirms the import: it parses, asks for confirmation, then
      // copies rows into the model. Returning false leaves the model unchanged.
      ImportProcessor processor = new ImportProcessor() {
        @Override
        public boolean validate() {

          // The first pass only parses and checks the source data into dataModel, under a progress
          // dialog.
          new ProgressDialog(getShell(), "データチェック中").run(new Callback<Object>() {
            @Override
            public Object execute(ProgressInfo info) {

              dataModel.parseInto(info);
              return null;
            }
          });
          
          // 確認表示
          Object result = new ImportConfirmHost<GoodsImportModel>(getShell()).executeWith(session, dataModel);
          // A null result means the user declined the confirmation, so no rows are added.
          if (result == null) return false;
            
          // データ取得
          final DepotLocationStore locationStore = 
              (DepotLocationStore)session.getStore(DepotLocation.class);
          // The second pass turns each parsed row into a model row; progress advances once per
          // row, including the skipped ones.
          new ProgressDialog(getShell(), "データ取得中").run(new Callback<Object>() {
            @Override
            public Object execute(ProgressInfo info) {
              
              ProgressInfo progCount = info.addChild(null, dataModel.getRowCount()); 
              for (int rowIndex = 0; rowIndex < dataModel.getRowCount(); rowIndex++) {
                progCount.inc();
                GoodsImportModel.GoodsRow row = dataModel.getRow(rowIndex);
                // Only rows whose load state is ENABLED are imported; every other state is
                // skipped.
                if (row.getState() != GoodsLoadSheetBase.LoadState.ENABLED) continue;
                
                Goods goods = (Goods)session.getById(row.getGoodsId());
                // Location number 0 means no location, while any other number is looked up, or
                // created with an empty name, in this depot.
                int locNo = row.getLocation();
                DepotLocation location = null;
                if (locNo != 0) {
                  location = 
                      locationStore.getOrCreate(inventory.getDepot().f_id, locNo, "");
                }
              
                // Imported quantities come from the row's inventory value wrapped in a GsQuantity.
                inventory.addGoods(goods, location, new GsQuantity(row.getInventory()));
                if (log.isTraceEnabled()) {
                  log.trace("goods "+goods);
                }
              }
              return null;
            }
          });
          
          // The grid is resized once after the loop rather than per row.
          int count = inventory.getRowCount();
          if (log.isTraceEnabled()) {
            log.trace("count:"+count);
          }
          goodsGrid.setRowCount(count);
          goodsGrid.setSelection(count - 1, 0);
          
          return true;
        }};
      
      // This help page is separate from the editor's own page returned by getHelp.
      HelpLauncher help = new HelpLauncher("window/inventory/StocktakeList.html#Depot");
      
      // The dialog drives the whole import, calling processor.validate when the user confirms.
      new ImportDialog.ImportDialogWindow(getShell(),"在庫数量インポート選択",help,true)
        .loadContent(session,new ImportDialog.ImportDialogInput(dataModel, templateList, processor));
     
    } finally {
      entryPanel.setFocus();
    }
  }
  
  
  /**
   * POT読込ボタン処理
   * @param e
   */
  @EventHandler
  public void potRead(SelectionEvent e) {
    
    try {
      // A null file means the user cancelled the upload dialog.
      PhlFile file = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), "在庫修正", "stock.dat");
      if (file == null) return;
      
      InventoryDataImport importer;
      try {
        // Parses the uploaded bytes for this depot, and a read failure shows an error and ends the
        // action.
        importer = (InventoryDataImport) new InventoryDataImport(getShell(),inventory.getDepot())
          .readStream(new ByteArrayInputStream(file.bytes));
      } catch (IOException e1) {
        MessageDialogs.showError(getShell(), "データが読み込めません");
        return;
      }

      // Returns the loaded entries, or null when the user cancels.
      PotEntry[] values = new DataLoadDialog<PotEntry[]>(getShell(),"在庫修正データ", importer).getResult(session);
        
      if (values == null) return;
      
      for (PotEntry value: values) {
        // Entries without goods or quantity are skipped without any message.
        if (value.goods == null || value.quantity == null) continue;
        // Each entry's location is turned into a location record through the session before it is
        // added.
        inventory.addGoods(value.goods, value.location.getLocationRecord(session), value.quantity);
      }
 
      int count = inventory.getRowCount();
      goodsGrid.setRowCount(count);
      goodsGrid.setSelection(count - 1, 0);
      
    } finally {
      entryPanel.setFocus();
    } 
  }

  
  /**
   * 行削除ボタン
   * @param e
   */
  @EventHandler 
  public void deleteRow(SelectionEvent e) {
    try {
      // A negative value means no row is selected.
      int row = goodsGrid.getSelectedRow();
      if (row < 0) return;
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除しますか？"); 
      if (!yes) return;
      inventory.delete(row);
      // Moves the selection up when the last row was deleted; for example, with 3 rows, deleting
      // row 2 leaves 2 rows and selects row 1.
      if (row >= inventory.getRowCount()) row--;
      goodsGrid.setRowCount(inventory.getRowCount()); 
      goodsGrid.setSelection(row, 0);
    } finally {
      entryPanel.setFocus();
    }
  }
  
  
  /**
   * クリップ取得
   * @param e
   */
  @EventHandler
  public void getClip(SelectionEvent e) {
  
    try {
      // Clipboard goods are added with a null location and a null quantity, so both must be set in
      // the grid afterwards.
      Goods[] recs = GoodsClipboard.loadGoods(session);
      for (Goods rec: recs) {
        inventory.addGoods(rec, null, null);
      }
      goodsGrid.setRowCount(inventory.getRowCount());
      goodsGrid.setSelection(inventory.getRowCount()-1, 0);
    } finally {
      entryPanel.setFocus();
    }
  }  
  
  /**
   * 商品選択
   * @param e
   */
  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    try {

      // 削除ボタンの表示
      deleteButton.setEnabled(e.row >= 0);
      if (e.row < 0) return;
      
      // 商品編集ウィンドウ
      GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
      // Passes the selected row's goods to the goods store's select, with this panel as the first
      // argument.
      goodsStore.select(this, inventory.getRow(e.row).goods);
      
    } finally {
      entryPanel.setFocus();
    }    
    
  }

  /**
   * Returns null when validation fails or the user declines, before anything is written. It
   * returns false when the local stocktake exists but the commit or the server update failed, and
   * true when every step succeeded.
   */
  public Boolean save() {
    
      if (log.isTraceEnabled()) {
        log.trace("getOutput");
      }
      
      // The part/all choice reaches the model only here, because its radios have no change
      // handler.
      inventory.setPartAllMode(PartAllMode.values()[partAllRadios.getSelectionIndex()]);
  
      // データの検証
      String error = inventory.validate();
      if (error != null) {
        MessageDialogs.showError(getShell(), error);
        return null;
      }
      
      // In ALL mode, goods not listed get a depot stock of zero, so the user must confirm first.
      if (inventory.getPartAllMode() == PartAllMode.ALL) {
        boolean yes = MessageDialogs.askConfirm(getShell(), "指定されていない商品のデポ在庫数量は０となります。よろしいですか？");
        if (!yes) return null;
      }
      
      // 行数０ならＯＫかどうか
      if (inventory.getRowCount() == 0) {
        // An empty list is allowed only after explicit confirmation.
        boolean yes = MessageDialogs.askConfirm(getShell(), "一行も登録がありませんが、よろしいですか？");
        if (!yes) return null;
      }
      
      // トレースを取得
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      
      // タイトル
      final String title = titleEdit.getText();
      
      // Builds the Stocktake in the local session with the title and trace captured above; it
      // reaches the server only through the commit below.
      final Stocktake stocktake = new ProgressDialog(getShell(), "ローカルDB書込中").run(new Callback<Stocktake>() {
        @Override
        public Stocktake execute(ProgressInfo info) {
          return inventory.createStocktake(info, title, trace);
        }});

      // サーバ同期
      SessionErr e = new ProgressDialog(getShell(), "サーバ送信中").run(new Callback<SessionErr>() {
        @Override
        public SessionErr execute(ProgressInfo info) {
          return session.commit(null);
        }});
        
      // A non-null SessionErr means the commit failed, so the server is never asked to apply the
      // stocktake.
      if (e != null) {
        MessageDialogs.showError(getShell(), e.toString());
        return false;
      }
      
      // Fetched only after a successful commit, since the server applies the stocktake by its id.
      RMIStocktakeRealizer r = AppContext.rmiClient.getStocktakeRealizer();
      
      // サーバ処理
      Boolean realized = new ProgressDialog(getShell(), "在庫数変更中").run(new Callback<Boolean>() {
        @Override
        public Boolean execute(ProgressInfo info) {
          
          // Progress reported by the server call is forwarded by name and value into a child of
          // this dialog's progress.
          ProgressInfo.ExternalProgress per = info.addExternalChild();
          SimpleProgress progress = new SimpleProgress() {
            @Override
            public void setProgress(String name, int value) { per.set(name, value);
            }
          };
          // Applies the committed stocktake identified by f_id on the server.
          return r.realize(stocktake.f_id, progress);   
        }});
      // Both null and false count as failure.
      if (!Boolean.TRUE.equals(realized)) {
        MessageDialogs.showError(getShell(), "在庫数変更に失敗しました");
        return false;
      }
      return true;
  }
  
  /**
   * Persists the current radio indices, and DepotCorrection calls it only when save() returns a
   * non-null result.
   */
  public void saveSettings() {
    // このクラスの設定
    setting.partAllMode = partAllRadios.getSelectionIndex();
    setting.locOptionMode = locOptRadios.getSelectionIndex();
    SettingsStore.putObject(session, setting);
  }
  
  /**
   * このクラス固有の設定
   *
   */
  @Persistent
  public static class Setting implements Serializable {
    /**
     * Both fields store enum ordinals, so reordering PartAllMode or LocOptionMode would change the
     * meaning of saved settings.
     */
    private static final long serialVersionUID = 1L;
    
    /** 棚卸対象設定、はじめは指定の無い商品は棚卸対象にしない */
    public int partAllMode = PartAllMode.PART.ordinal();
    
    /** ロケ指定オプションの設定、はじめはロケ指定が必須 */
    public int locOptionMode = LocOptionMode.REQUIRED.ordinal();    
  }


  
  
  
  /**
   * Wraps the editor as an input dialog taking a Depot and yielding the Boolean from save().
   */
  public static class DepotCorrection extends AbstractInputDialog<SingleDepotStocktake, Depot, Boolean> {

    
    public DepotCorrection(Control parent) {
      // Each dialog instance gets its own new editor panel.
      super(parent, "デポ在庫修正", new SingleDepotStocktake());
    }

    @Override
    protected void setInput(Depot depot) {
      // Must run before the user can add rows, because it creates the model.
      panel.setDepot(depot);
    }

    @Override
    protected Boolean getOutput() {
      Boolean result = panel.save();
      // 確定したときに設定を保存する
      if (result != null) panel.saveSettings();
      // Passes save()'s three-way result through unchanged.
      return result;
    }
  }
}
