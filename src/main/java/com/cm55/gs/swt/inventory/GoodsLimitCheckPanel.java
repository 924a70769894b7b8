/*
 * Shows goods that have expiry management, one row per depot slot, and lets the user set each
 * slot's earliest expiry date or month. The constructor only builds the layout; the item strings
 * name the @Bound fields and the @EventHandler methods they are wired to. initialize creates the
 * ExpiryModel once a session exists, attaches listeners and grid columns that read model slots by
 * row index, and then calls reset. reset commits, reloads the model under a progress dialog and
 * resizes the grid; every filter, sort or option handler changes the model and then calls reset.
 * LimitReturnData imports limit files, and print and LimitExporter turn the same slots into
 * tables.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.inventory.ExpiryModel;
import com.cm55.gs.bl.inventory.ExpiryModel.ExpiryState;
import com.cm55.gs.bl.inventory.ExpiryModel.SortOrder;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.HistoryTab;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.LimitPotList;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.util.Bound;
import com.cm55.util.DateParser;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品別の消費・賞味期限を表示するためのパネル。
 */
public class GoodsLimitCheckPanel extends BasePanel {

  /**
   * Static so that the nested static classes LimitReturnData and LimitExporter can log through it
   * as well.
   */
  private static final Logger log = LoggerFactory.getLogger(GoodsLimitCheckPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/LimitCheck.html");
  }

  // コンポジション構成パネル
  // 商品情報ボタン
  private GoodsInfoButton infoButton;
  // 商品タブ
  private HistoryTab goodsPanel;
  // 主仕入先選択パネル
  protected SupplierSelectPanel supplierPanel;
  // デポ選択パネル
  protected DepotFilterList depotPanel;

  // 期限管理商品を選択肢として持つスロットモデル
  private ExpiryModel slotModel;

  // オプションボタン
  @Bound
  public List<Button> optionButtons = new ArrayList<>();

  // 表示順ボタン
  @Bound
  public RadioGroup sortButtons;
  
  // グリッド
  @Bound
  public Grid grid;

  // 編集ボタン
  @Bound
  public Button editButton;

  /**
   * Only builds items and child panels; nothing here touches the session, which is why the model
   * and the grid columns are created later in initialize.
   */
  public GoodsLimitCheckPanel() {
    if (log.isTraceEnabled()) log.trace("GoodsLimitCheckPanel");
    
    // パネル構成を追加
    addChildren(supplierPanel = new SupplierSelectPanel("主仕入先選択"));
    addChildren(depotPanel = new DepotFilterList("デポ選択"));
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(goodsPanel = new HistoryTab());
    
    // オプション項目
    List<Item> optionList = new ArrayList<>();
    // One check button per ExpiryState in declaration order, all collected into optionButtons;
    // initialize and optionChecked rely on button i matching ExpiryState.values()[i].
    for (ExpiryState option: ExpiryState.values()) {
      optionList.add(new ButtonItem2("optionButtons", option.desc, "optionChecked"));
    }
    Item condItem = new LabeledItem(null, "オプション", new ItemGroup(optionList.toArray(new Item[0])));
        
    // ソート項目
    Item sortItem = new LabeledItem(null, "ソート順", new RadioOptions("sortButtons", SortOrder.descriptions, "sortChanged"));

    // 状態記号の説明
    StringBuilder marks = new StringBuilder();
    // Builds the legend shown beside the edit button, pairing each state's mark with its
    // description, the same marks the 状態 column displays.
    for (ExpiryState option: ExpiryState.values()) {
      marks.append("" + option.mark + "：" + option.desc + "　　");
    }
    
    // 本体
    Item bodyItem = new LabeledItem(
      null,
      "期限管理商品",
      new Layouts.ColumnLayout(
        null,
        new FieldItem("grid", Grid.class), 
        new Layouts.CompositeItemBuilder(
          null, 
          new SpacerItem(null, marks.toString()),
          new ButtonItem("editButton", "商品編集", "goodsEdit")
        )
      )
    );

    // コントロールボタン
    Item controlItem = new Layouts.CompositeItemBuilder(
      infoButton.getPanelItem(),
      null,
      new ItemGroup(
        goodsPanel.getPanelItem(),
        new ButtonItem(null, "POT読込", "potRead"),
        new ButtonItem(null, "一覧印刷", "print"),
        new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export"),
        new ButtonItem(null, "ｸﾘｯﾌﾟへ", "toClip")
      )
    );

    // パネル全体
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      // 主に選択系のカラム
      new ItemList(
        new ItemGroup(
          depotPanel.getPanelItem(), 
          supplierPanel.getPanelItem()
        ),
        new ItemGroup(
          condItem,
          sortItem
        )
      ),
      bodyItem,
      controlItem
    ));
  }

  /**
   * Runs once a session is set; the model gets the depot panel's current depot before the first
   * reset, so the initial load is already filtered.
   */
  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");
    // スロットモデルを作成
    slotModel = new ExpiryModel(session);
    slotModel.setDepot(depotPanel.getDepot());
    
    // デポパネル
    depotPanel.addListener(CategoryStateSelection.class, this, "depotSelection");
    
    // 主仕入先パネル
    supplierPanel.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
    
    // オプションボタン
    EnumSet<ExpiryState> options = slotModel.getStates();
    ExpiryState[] optionValues = ExpiryState.values();
    // Restores each check button from the model's saved state set using the shared ordinal order,
    // so the buttons reflect the model rather than their defaults.
    for (int i = 0; i < optionButtons.size(); i++) {
      optionButtons.get(i).setSelection(options.contains(optionValues[i]));
    }

    // ソートボタン
    sortButtons.select(slotModel.getSortOrder().ordinal());
    
    // グリッドを構成
    grid.setRowSelect(true);
    // Every column pulls its text lazily from slotModel.getSlot(row); reset keeps the grid row
    // count equal to slotModel.size(), so only valid rows are asked for.
    grid.setColumns(new GridControl.Column[] {
      // デポ・ロケ
      new GridControl.Column("デポ・ロケ", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).getDepotName();
        }
      },
      // コード
      new GridControl.NumberColumn("コード","012345678") {
        @Override
        protected Number getNumber(int row) {
          return slotModel.getSlot(row).getGoods().gds_code;
        }
      },
      new GridControl.Column("商品", null) {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).getGoods().getFullName();
        }
      },
      new GridControl.RightTextColumn("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).getGoods().getJanString();
        }
      },
      new GridControl.Column("管理タイプ", "管理タイプ　") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).getGoods().getLimitType().desc;
        }
      },
      new GridControl.Column("最早日(月)", "1111/11/11  *") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).formatEarliest();
        }

        // Clicking this cell edits the slot's earliest date in place; invalidateRow then repaints
        // the row with whatever the slot now reports.
        @Override
        protected void onClick(int row) {
          editRowDate(row);
          invalidateRow(row);
        }

        @Override
        protected boolean isEditable(int row) {
          // This is the only column declared editable, and it is editable for every row, both
          // day-type and month-type slots.
          return true;
        }
      },
      new GridControl.RightTextColumn("猶予日(月)数", "猶予日(月)数**") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).formatWindow();
        }
      },
      new GridControl.TextColumn("状態", "○****") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).getState().mark;
        }
      },
      new GridControl.RightTextColumn("ﾃﾞﾎﾟ在庫", "0123456789") {
        @Override
        protected String getText(int row) {
          return slotModel.getSlot(row).formatInventory();
        }
      }
    });
    // グリッド選択イベントを受け取る
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // グリッドの選択が同期されるよう、商品のオブザーバとなる
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.addListener(SelectionChange.class, this, "goodsSelection");
    // Performs the first load, after the listeners are attached so later selection events find the
    // grid populated.
    reset();
  }
  
  // 在庫情報をロード
  private void reset() {
    // Empties the grid first so no row indexes into the model while it is being reloaded.
    grid.setRowCount(0); 
    // 期限は別セッションで保存されるので、トランザクションを終えてから読み直す
    session.commit(null);
    // とりあえず実体は空
    new ProgressDialog(getShell(), "調査中").run(new Callback<Object>() {
      @Override
      public Object execute(ProgressInfo info) {
        // Runs inside the progress dialog, with info passed on so the model can report its
        // progress while loading.
        slotModel.load(info);
        return null;
      }
    });
    // Any earlier selected row index may now point to other goods, so the selection is cleared and
    // the edit button disabled until a new row is picked.
    grid.setRowCount(slotModel.size());
    grid.setSelection(-1, -1);
    editButton.setEnabled(false);
  }
  
  // デポが選択されると呼ばれる。
  @EventHandler
  public void depotSelection(CategoryStateSelection e) {
    if (log.isTraceEnabled()) log.trace("depotSelection");
    slotModel.setDepot((Depot)e.value);
    reset();
  }
  
  // 主仕入先が選択されると呼ばれる。
  @EventHandler
  public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder e) {
    slotModel.setSupplier(e.supplier);
    reset();
  }

  // オプションボタンのチェック変更
  @EventHandler
  public void optionChecked(SelectionEvent e) {
    // The pressed button's position in optionButtons gives its ExpiryState; for example, the third
    // button maps to ExpiryState.values()[2].
    boolean on = ((Button)e.widget).getSelection();
    int index = optionButtons.indexOf(e.widget);
    
    ExpiryState option = ExpiryState.values()[index];
    // The current set is changed by one state and handed back through setStates, and reset then
    // reloads with the new filter.
    EnumSet<ExpiryState> set = slotModel.getStates();
    if (on) set.add(option);
    else set.remove(option);
    slotModel.setStates(set);
    reset();
  }
  
  // ソート順
  @EventHandler
  public void sortChanged(SelectionEvent e) {
    // The radio index is used as a SortOrder ordinal, the same mapping initialize uses when it
    // selects the saved order.
    slotModel.setSortOrder(SortOrder.values()[sortButtons.getSelectionIndex()]);
    reset();
  }

  // gridSelection中にgoodsSelectionが再帰的に処理されるのを防ぐフラグ
  private boolean goodsSelecting = false;

  // グリッドの行選択が行われると呼ばれる
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // Disabled first so that a selection with a negative row leaves the button off.
    editButton.setEnabled(false);

    // 編集ボタンの状態を選択に合わせる
    if (e.row < 0) return;
    editButton.setEnabled(true);
    Goods goods = slotModel.getSlot(e.row).getGoods();

    // goodsSelection再帰呼び出しの事前処理
    goodsSelecting = true;
    // select on the goods store raises a SelectionChange that comes back into goodsSelection; the
    // flag makes that call return at once, and finally clears the flag even if select throws.
    try {
      // 商品ストアの選択を変更する。
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      goodsStore.select(null, goods);
    } finally {
      // 終了処理
      goodsSelecting = false;
    }
  }

  // 商品編集
  @EventHandler
  public void goodsEdit(SelectionEvent e) {
    // Uses the grid's current row rather than anything from the button event; with no selection it
    // does nothing.
    int row = grid.getSelectedRow();
    if (row < 0) {
      return;
    }
    Goods goods = slotModel.getSlot(row).getGoods();
    // A non-null result names the holder of the edit lock, and the edit is refused with that name
    // shown.
    Object lockedBy = goods.synchronize(this);
    if (lockedBy != null) {
      MessageDialogs.showError(getShell(),"編集ロックできません：" + lockedBy);
      return;
    }
    // Opens the editor by record id; afterwards the row is repainted so that any changed goods
    // fields show up.
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
    grid.invalidateRow(row);
  }
  
  // 行の日付を編集
  private void editRowDate(int row)  {
    // Both branches write through the slot, and a DbException from either write is reported as a
    // probable conflict with another terminal.
    try {
      ExpiryModel.ExpirySlot slot = slotModel.getSlot(row);
      // Day-type slots open the picker at their current earliest date and store the picked date
      // unchanged; a cancelled picker returns null and leaves the slot alone.
      if (slot instanceof ExpiryModel.DayLimitSlot) {
        ExpiryModel.DayLimitSlot days = (ExpiryModel.DayLimitSlot)slot;
        EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, days.getEarliest());
        if (newDate == null) return;
        days.setEarliest(newDate);
        return;
      }
      // Any slot that is not a DayLimitSlot is handled as a month slot.
      ExpiryModel.MonthLimitSlot months = (ExpiryModel.MonthLimitSlot)slot; 
      EDate date = null;
      // The month is shown to the picker as day 1 of that month, and the picked date is cut back
      // to its YearMonth, so any day picked stores only the month.
      if (months.getEarliest() != null) date = new EDate(months.getEarliest(), 1);
      EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, date);
      if (newDate == null) return;
      months.setEarliest(new YearMonth(newDate));
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(), "設定できません。他の端末が操作中の可能性があります");
      return;
    }
  }
  
  /**
   * 商品選択が変更されると呼び出されるイベントハンドラ。
   * <p>
   * グリッドの選択を選択された商品に合わせる。
   * </p>
   */
  @EventHandler
  public void goodsSelection(SelectionChange<Goods> e) {
    // Ignored while gridSelection is itself driving the store, when the selection is not a single
    // item, when that item cannot be loaded, or when its goods have no row here.
    if (goodsSelecting) return; // 再帰呼び出しを防止
    if (!e.isUnique()) return;
    Goods goods = e.loadUnique();
    if (goods == null) return;
    int row = slotModel.indexOfGoods(goods.f_id);
    if (row < 0) return;
    // Selects the matching row and scrolls it to the top so goods chosen elsewhere become visible.
    grid.setSelection(row, 0);
    grid.showRowAtTop(row);
  }
  
  @EventHandler
  public void potRead(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("potRead");
    // Returns null when the user cancels, in which case nothing is read.
    PhlFile file = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), "期限", "limit.dat");
    if (file == null) return;
    LimitPotList limitData;
    try {
      // The uploaded bytes are parsed by LimitReturnData; a read failure shows an error and leaves
      // the data unchanged.
      limitData = (LimitPotList)new LimitReturnData(session).readStream(new ByteArrayInputStream(file.bytes));
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "データが読み込めません");
      return;
    }
    
    // The load dialog returns the error messages as a String array; an empty array means no row
    // was rejected.
    String[] errors = new DataLoadPanel.DataLoadDialog<String[]>(getShell(), "期限データ", limitData).getResult(session);
    
    // キャッシュをクリアする
    session.flush();
    slotModel.reset();
    reset();
    if (errors.length > 0) {
      StringBuilder buf = new StringBuilder();
      // Shows at most 10 messages; with 13 errors, the first 10 are listed and a final line notes
      // there are more.
      for (int i = 0; i < 10 && i < errors.length; i++) {
        buf.append(errors[i] + "\n");
      }
      if (10 < errors.length) buf.append("...その他のエラー");
      MessageDialogs.showError(getShell(), buf.toString());
    }
  }

  @EventHandler
  public void print(SelectionEvent e) {
    Table2 table = new Table2();
    StringBuilder title = new StringBuilder();
    title.append("期限管理商品");
    // The depot name is appended to the title only while a depot filter is set.
    if (slotModel.getDepot() != null) title.append("～" + slotModel.getDepot().dpt_name);
    table.setTitle(title.toString());

    // Mirrors the grid columns without 管理タイプ; the cells added below must follow this same order.
    table.setColumns(new Column[] {
      new Column("デポ・ロケ",4, 0),
      new Column("コード", 4, 2),
      new Column("商品", -100, 0),
      new Column("JAN", 7, 2),
      new Column("最早日(月)", 5, 0),
      new Column("猶予日(月)数", 6, 2),
      new Column("状態", 2, 1),
      new Column("在庫数", 4, 2)
    });
    
    for (int i = 0; i < slotModel.size(); i++) {
      ExpiryModel.ExpirySlot slot = slotModel.getSlot(i);
      Row row = table.addRow();
      row.addCell().setObject(slot.getDepotName());
      row.addCell().setObject(""+slot.getGoods().gds_code);
      row.addCell().setObject(slot.getGoods().getFullName());
      row.addCell().setObject(slot.getGoods().getJanString());
      row.addCell().setObject(slot.formatEarliest());
      row.addCell().setObject(slot.formatWindow());
      row.addCell().setObject(slot.getState().mark);
      row.addCell().setObject(slot.formatInventory());
    }
    
    PrintDialogs.printTables(getShell(), title.toString(), new Table2[] {table});
  }
  
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Adds the goods ids of every slot in the model, not only the selected row.
    GoodsClipboard.getInstance().addRecords(session, slotModel.getGoodsIds());
  }
  
  @EventHandler
  public void export(SelectionEvent e) {
    // The export panel receives the model itself, and LimitExporter.createTables builds the rows
    // from its slots.
    new ExportDialog<>(getShell(), new GoodsExportPanel<LimitExporter, ExpiryModel>()).exportData(session, LimitExporter.class, slotModel);
  }
  
  /**
   * Reader for uploaded limit files: it supplies no header, and its getFooter validates the parsed
   * rows, keeps the earliest date per goods and depot, writes those limits and returns the error
   * messages.
   */
  static class LimitReturnData extends LimitPotList {

    LimitReturnData(Session session) {
      super(session);
    }

    @Override
    public String getHeader() {
      return null;
    }

    @Override
    public String[] getFooter() {
      
      if (log.isTraceEnabled()) log.trace("MySuppReturnData.accept");
      Depot.DepotStore depotStore = session.getStore(Depot.class);
      EarliestLimit.EarliestLimitStore limitStore = session.getStore(EarliestLimit.class);
      EDate today = new EDate();
      YearMonth thisMonth = new YearMonth();
      
      List<String> errors = new ArrayList<>();
      
      // 正常行から必要な期限データを得る
      Map<Pair<Long, Long>, EDate> goodsMap = new HashMap<>();
      // Invalid rows and rows without goods are skipped silently; goods without expiry management,
      // unknown depot numbers and limit text that cannot be parsed each add one error and skip the
      // row.
      for (LimitPotList.LimitPotRecord row: rows) {
        if (log.isTraceEnabled()) log.trace("row ... " + row.toString());
        if (!row.isValid()) continue;
        if (row.goods == null) continue;
        Goods.LimitType limitType = row.goods.getLimitType();
        
        // 期限管理無しの場合は処理できない
        if (limitType == Goods.LimitType.NONE) {
          errors.add(row.goods.getFullName() + " は期限管理対象ではありません");
          continue;
        }
        
        // デポIDを得る
        Depot depot = depotStore.getByNumber(row.depotNo);
        if (depot == null) {
          errors.add("デポが見つかりません:" + row.depotNo);
          continue;
        }
        
        // キー
        var key = new Pair<Long, Long>(row.goods.f_id, depot.f_id);
        
        // 期限を算定
        EDate newDate; // 設定するのは日付。管理タイプに関わらずまず日付にする。
        if (limitType == Goods.LimitType.DAYS) {
          // Day-type limits are parsed relative to today and month-type limits relative to this
          // month; months are kept as day 1 so both kinds can be compared as dates.
          newDate = DateParser.parseDate(today, row.limit);
          if (newDate == null) {
            errors.add("日付に変換できません：" + row.limit);
            continue;
          }
        } else {
          YearMonth month = DateParser.parseMonth(thisMonth, row.limit);
          if (month == null) {
            errors.add("月に変換できません：" + row.limit);
            continue;
          }
          newDate = new EDate(month, 1);
        }
        
        // キーが存在しないか、またはnewDateが新規のものの場合のみ登録する
        EDate oldDate = goodsMap.get(key);
        // Keeps the earliest date per goods and depot pair: if two rows for one pair give day 20
        // and day 10 of the same month, day 10 wins in either order.
        if (oldDate != null && newDate.compareTo(oldDate) >= 0) continue;
        goodsMap.put(key, newDate);
      }
      
      // データベース処理
      for (var e: goodsMap.entrySet()) {
        var key = e.getKey();
        if (log.isTraceEnabled()) log.trace("setting " + key.first + ", " + key.second + ", " + e.getValue());
        // この商品・デポの期限を設定
        EarliestLimit.setLimit(session.getDatabase(), key.first, key.second, e.getValue());
      }
      
      storeUnprocessed();
      
      // Messages keep the order of the rows that caused them.
      return errors.toArray(new String[0]);
    }
  }

  /**
   * Saved export settings whose tables put the user's variable columns first, followed by the same
   * fixed columns that the printout uses.
   */
  @Persistent
  public static class LimitExporter extends GoodsExporter<ExpiryModel> {
    private static final long serialVersionUID = 1L;

    @Override
    public String getDefaultTitle() {
      return "表示列は自動で追加されます";
    }

    @Override
    public Table2[] createTables(ProgressInfo progRoot, Session session, ExpiryModel model) {
      if (log.isTraceEnabled()) log.trace("getTables " + model);
      // A missing progress root is replaced so that the child counter and done calls below can run
      // without null checks.
      if (progRoot == null) progRoot = new ProgressInfo();
      // The child counter is sized to the slot count and advanced once per row.
      ProgressInfo progCounter = progRoot.addChild(null, model.size());
      // The first variable-column set chooses the leading columns and needs the session before it
      // can supply row data.
      VarColArray varColArray = columns.getFirst();
      varColArray.setSession(session);

      Table2 table = new Table2();
      List<Column> colList = new ArrayList<>();
      // 可変列
      for (VarColumn<?, ?> column: varColArray) {
        // Each variable column's width is passed negated, together with the ordinal of its
        // alignment.
        colList.add(new Column(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));
      }

      final Column[] columns = {
          new Column("デポ・ロケ", 4, 0),
          new Column("コード", 4, 2),
          new Column("商品", -100, 0),
          new Column("JAN", 7, 2),
          new Column("最早日(月)", 5, 0),
          new Column("猶予日(月)数", 6, 2),
          new Column("状態", 2, 1),
          new Column("在庫数", 4, 2)
      };

      // The fixed columns come after the variable ones, so each row must add its variable cells
      // first.
      for (Column column: columns) colList.add(column);

      table.setColumns(colList.toArray(new Column[0]));

      for (int index = 0; index < model.size(); index++) {
        ExpiryModel.ExpirySlot slot = model.getSlot(index);
        progCounter.inc();
        Row row = table.addRow();

        // Variable cells are looked up by goods id and arrive in the same order as their headers.
        for (Object value: varColArray.getRowData(slot.getGoodsId()))
          row.addCell().setObject(value);

        row.addCell().setObject(slot.getDepotName());
        row.addCell().setObject(""+slot.getGoods().gds_code);
        row.addCell().setObject(slot.getGoods().getFullName());
        row.addCell().setObject(slot.getGoods().getJanString());
        row.addCell().setObject(slot.formatEarliest());
        row.addCell().setObject(slot.formatWindow());
        row.addCell().setObject(slot.getState().mark);
        row.addCell().setObject(slot.formatInventory());
      }

      // Marks the whole export as finished once every slot has been written.
      progRoot.done();

      return new Table2[] {table};
    }
  }
  
  /**
   * Creates the dialog that hosts a new instance of this panel under the check title.
   */
  public static class LimitCheckFactory extends BasePanel.AbstractPanelDialog<GoodsLimitCheckPanel> {

    public LimitCheckFactory(Control parent) {
      super(parent, "消費・賞味期限チェック", new GoodsLimitCheckPanel());
    }
  }

}
