/*
 * Keeps a list of goods in a virtual single-select table and shows the selected goods in a
 * multi-goods view next to it. Goods enter the list through the select panel, the extract window
 * or the goods clipboard. Every addition goes through indexOrAppend, so goodsIds holds each ID
 * once and its order is the table's row order. The table asks fillTable for row text using the
 * column set last picked in the column selector. Selection changes go through selectRow, which
 * loads the record and hands it to the view panel.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.gui.varcol.GoodsColumnSource;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ColumnConfig;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.SingleSelectTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品リストパネル。
 */
public class GoodsListInfoPanel extends BasePanel {

  private static final Logger 
    logger = LoggerFactory.getLogger(GoodsListInfoPanel.class);

  @Override protected HelpLauncher getHelp() { return new HelpLauncher("window/goods/MultiInfo.html"); }

  
  //************************************************************
  // フィールド
  //************************************************************

  /** カラム選択 */
  private ColumnConfig columnSelector;
  
  /** 商品テーブル */
  @Bound public SingleSelectTablePanel goodsTable;
  
  /** 商品情報ボタン */
  private GoodsInfoButton infoButton;
  
  /** 商品選択パネル */
  private GoodsSelectPanel selectPanel;
  
  /** 複数商品情報パネル */
  private GoodsEditTabs viewPanel;

  /** 現在の商品のID一覧。 */
  private ArrayList<Long> goodsIds = new ArrayList<>();
  
  /**
   * Goods now shown in the view panel, or null when no row is selected; selectRow compares against
   * it so an unchanged selection does nothing.
   */
  private Goods currentGoods;

  /**
   * コンストラクタ。
   */
  public GoodsListInfoPanel() {
  
    // カラム選択
    addChildren(columnSelector = new ColumnConfig(true));
    // 商品情報
    addChildren(infoButton = new GoodsInfoButton());
    // 商品選択
    addChildren(selectPanel = new GoodsSelectPanel());
    // 複数商品情報
    addChildren(viewPanel = new GoodsEditTabs.GoodsEditTabsView());
    // リストパネル
    Item listItem = new LabeledItem(null, "商品リスト", 
      new Layouts.ColumnLayout(
        columnSelector.getPanelItem(),
        new FieldItem("goodsTable", SingleSelectTablePanel.class),
        new Layouts.CompositeItemBuilder(
          infoButton.getPanelItem(),        
          selectPanel.getPanelItem(),
          new ItemGroup(new Item[] {
            new ButtonItem(null, "商品抽出", "extract"),
            new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip"),
            new ButtonItem(null, "ｸﾘｯﾌﾟへ", "putGoodsClip"),
            new ButtonItem(null, "クリア", "clearList")
          })
        )
      )
    );
    // The list item and this view item are laid out with grid weights 30 and 70.
    Item viewItem = new LabeledItem(null, "複数商品情報", viewPanel.getPanelItem());
    // パネル配置
    panelItem = new FormItem(this, new GridItem(
      new Item[] {
        listItem,
        viewItem
      },
      new int[] {
        30,
        70
      }
    ));
  }
  
  /** カラムの区分 */
  @SuppressWarnings("unchecked") private final static Class<VarColumn<?, ?>>[] varColumnClasses 
    = new Class[] {
        GoodsVarColumn.Name.class,
        GoodsVarColumn.Code.class,
        GoodsVarColumn.Maker.class,
        GoodsVarColumn.Jan.class,
      };
  
  /** カラム定義の提供元 */
  private VarColumnBase varColumnsProvider = new GoodsColumnSource() {

    // Builds the columns from varColumnClasses on each call.
    @Override public VarColumn<?, ?>[] getColumns() { return VarColumn.createColumns(varColumnClasses); }
    
    // Settings key for the chosen column array ID, built from GoodsMultiEditPanel's class name
    // rather than this class's.
    private String varColArrayKey = GoodsMultiEditPanel.class.getName()+"varColArray";  
    
    // Gives null when nothing is stored under the key or the stored value is not a Long, meaning
    // there is no saved choice.
    @Override public Long getId() {
      Object v = SettingsStore.getByKey(session, varColArrayKey);
      if (v instanceof Long) return (Long)v;
      return null;
    }

    @Override public void setId(Long id) { SettingsStore.putByKey(session, varColArrayKey, id); } 
    
    // Sorts a copy of the current IDs by the given columns, then on the UI thread replaces
    // goodsIds with the sorted array, clears the selection and redraws. Because of invokeLater,
    // done() and the true result happen before the list is replaced. A null progress root is
    // swapped for a fresh ProgressInfo, so sortIds and done() always get one.
    @Override public boolean isSortable(ProgressInfo progRoot, VarColumn<?, ?>[] column) {
      if (progRoot == null) progRoot = new ProgressInfo();
      Long[] idArray = goodsIds.toArray(new Long[0]); 
      sortIds(progRoot, column, idArray);
      MessageDialogs.invokeLater(new Runnable() {
        @Override public void run() {
          goodsIds = new ArrayList<>(Arrays.asList(idArray));
          goodsTable.setSelection(new int[0]);
          // Clearing the selection before the redraw stops it from pointing at a row whose ID has
          // moved; selectRow(-1) also empties the view panel.
          selectRow(-1);
          goodsTable.redraw();
        }
      });
      progRoot.done();
      return true;
    }    
  };
  
  /**
   * Column set picked in the selector; null until the first columnArraySelection event, and
   * fillTable reads it for every row.
   */
  private VarColArray columnArray;

  @Override
  protected void initialize() {
    goodsTable.removeAllColumns();
    // カラム選択
    columnSelector.addListener(ColumnConfig.ColumnSelectionEvent.class, this, "columnArraySelection");
    // The column source gets the session before it is attached to the selector, so its settings
    // reads and writes have one.
    varColumnsProvider.setSession(session);
    columnSelector.setDelegate(varColumnsProvider);
    
    // 駆動されるテーブル  
    goodsTable.addListener(FillItemEvent.class, this, "fillTable");
    goodsTable.addListener(TableSelectionEvent.class, this, "selectionChanged");
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
    selectPanel.setFocus();
  }
  
  //************************************************************
  // テーブル選択処理
  //************************************************************

  /**
   * 行選択の変更。
   */
  @EventHandler public void selectionChanged(TableSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("selectionChanged "+e);
    // A negative index is treated by selectRow as no selection.
    selectRow(e.first);
  }
  
  /**
   * Looks up the record for row idx by its ID. If the record differs by reference from
   * currentGoods, it shows the record in the view panel and attaches it to the goods store for
   * this panel. An index below zero sets null: the view panel is still updated, but nothing is
   * attached.
   */
  private void selectRow(int idx) {
    if (logger.isTraceEnabled()) logger.trace("selectionChanged "+idx);
    Goods newGoods;
    if (idx < 0) newGoods = null;
    else {
      newGoods = (Goods) session.getById(goodsIds.get(idx));
    }
    // 選択変更が無い場合何もしない。
    if (newGoods == currentGoods) return;
    currentGoods = newGoods;
    // 選択の変更があった場合
    viewPanel.setRecord(newGoods);
    
    if (currentGoods != null) {
      Goods.GoodsStore relStore = (Goods.GoodsStore) session.getStore(Goods.class);
      relStore.select(this, newGoods);
    }
    
  }

  //************************************************************
  // テーブル表示処理
  //************************************************************
  
  /**
   * 選択依頼を受けたら対応するカラムセットを作る。
   */
  @EventHandler public void columnArraySelection(ColumnConfig.ColumnSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("columnArraySelection");
    // Columns are rebuilt from scratch so they match the new array one for one, which fillTable
    // relies on when it sets a row's strings.
    goodsTable.removeAllColumns();
    goodsTable.setHeaderVisible(true);
    // 保存された配置が無ければ既定の列で表示する
    columnArray = e.columns != null? e.columns : new VarColArray(varColumnsProvider.getColumns());
    // The array gets this panel's session before any row is rendered from it.
    columnArray.setSession(session);
    for (int i = 0; i < columnArray.size(); i++) {
      VarColumn<?, ?> vc = columnArray.get(i);
      goodsTable.addColumn(vc.getTitle(), vc.getWidth(), vc.getAlignment().ordinal());
    }
    goodsTable.redraw();
  }
    
  @EventHandler public void fillTable(FillItemEvent e) {
    if (logger.isTraceEnabled()) logger.trace("fillTable "+e);
    // Called by the virtual table for each row it shows. The ID at e.index goes through
    // columnArray to give one string per column.
    e.item.setText(columnArray.getRowStrings(goodsIds.get(e.index)));
  }
  
  //************************************************************
  // 商品選択パネル処理
  //************************************************************
  
  /**
   * 商品選択パネルで選択された商品をリストに追加し、選択する。
   */
  @EventHandler public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    try {
      // Goods already in the list reselect their existing row instead of being added twice;
      // setItemCount only changes the row count when the list grew.
      int idx = indexOrAppend(e.goods.f_id);
      goodsTable.setItemCount(goodsIds.size());
      goodsTable.setSelection(idx);      
      if (logger.isTraceEnabled()) logger.trace("goodsEntry " + idx);
      selectRow(idx);
    } finally {
      // Focus returns to the select panel even if a step above throws, ready for the next entry.
      selectPanel.setFocus();
    }
  }

  /**
   * 商品抽出で得られた商品をリストに追加する。
   */
  @EventHandler public void extract(SelectionEvent e) {
    try {
      // A null or empty result from the extract window leaves the list unchanged.
      Long[] ids = new GoodsExtractWindow.CountingDialog(getShell()).execute(session);
      if (ids == null || ids.length == 0) return;
      // first is the old size, and so the index of the first newly appended row. Example: with 3
      // goods listed and an extraction of IDs 7 and 12 where 7 is already listed, only 12 is
      // appended, the count becomes 4 and row 3 is selected. If every ID was already listed, the
      // table is left alone.
      int first = goodsIds.size();
      for (Long id: ids) indexOrAppend(id);
      if (first < goodsIds.size()) {
        goodsTable.setItemCount(goodsIds.size());
        goodsTable.setSelection(first, first);
        selectRow(first);
      }
    } finally {
      selectPanel.setFocus();
    }
  }
  
  /** 既にあればその位置を、無ければ末尾に追加してその位置を返す。 */
  private int indexOrAppend(Long newId) {
    // Linear search by equals. Example: with [5, 7], 7 returns 1 and leaves the list unchanged,
    // while 9 is appended and returns 2.
    int index = goodsIds.indexOf(newId);
    if (index >= 0) return index;
    index = goodsIds.size();
    goodsIds.add(newId);
    return index;
  }

  @EventHandler public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] ids = GoodsClipboard.loadGoods(session);
      // An empty clipboard returns early; otherwise new goods are appended and the first of them
      // is selected, as in extract.
      if (ids.length == 0) return;
      int first = goodsIds.size();
      // 要素を追加またはインデックス付与
      for (Goods goods: ids) indexOrAppend(goods.f_id);
      // 要素が増えたら表示を更新
      if (first < goodsIds.size()) {
        goodsTable.setItemCount(goodsIds.size());
        goodsTable.setSelection(first, first);
        selectRow(first);
      }
    } finally {
      selectPanel.setFocus();
    }
  }
  
  @EventHandler public void putGoodsClip(SelectionEvent e) {
    // An empty list does not overwrite the clipboard.
    if (goodsIds.size() == 0) return;
    GoodsClipboard.getInstance().addRecords(session, goodsIds.toArray(new Long[0]));
  }
  
  @EventHandler public void clearList(SelectionEvent e) {
    try {
      // A new empty list replaces the old one, the table shrinks to zero rows, and selectRow(-1)
      // resets currentGoods and empties the view panel.
      goodsIds = new ArrayList<>();
      goodsTable.setItemCount(goodsIds.size());
      goodsTable.setSelection(new int[0]);
      selectRow(-1);
    } finally {
      selectPanel.setFocus();
    }
  }
  
  public static class GoodsListFrame extends AbstractPanelDialog<GoodsListInfoPanel> {
    public GoodsListFrame(Control parent) { super(parent, "商品連続情報", new GoodsListInfoPanel()); }
  }
  
  public static class GoodsListEmbed extends PopupPanel<GoodsListInfoPanel> {
    public GoodsListEmbed(Control parent) { super(parent, "", new GoodsListInfoPanel()); }
  }
  
}
