/*
 * First step of order creation: goods are narrowed in an embedded extraction window. Each time its
 * result changes, the panel counts those goods per main supplier, lists the suppliers sorted by
 * reading in a grid, and keeps the goods IDs in a fresh OrderSpec. The dialog's getOutput calls
 * createOutput, which checks that goods and an order kind are chosen, adds the kind and the
 * default-order flag, and returns the spec, or null after a warning.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.bl.condition.ConditionItemList.ItemEvent;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.swt.widgets.Control;

/**
 *
 * 発注対象商品の抽出.
 *   以下の処理を行う.<br>
 *   ・商品抽出パネルで選択された商品の仕入先を一覧し、
 *   発注書種類と発注するかどうかを設定する
 *
 */
public class SupplierExtractPanel extends BasePanel {

  /**
   * 発注対象商品抽出ダイアログ
   */
  public static class SupplierExtractDialog extends AbstractOutputDialog<SupplierExtractPanel, OrderSpec> {

    public SupplierExtractDialog(Control parentControl) {
      super(parentControl, "発注対象商品抽出", new SupplierExtractPanel());
    }

    @Override
    protected OrderSpec getOutput() {  
      // Returns null when createOutput rejected the input after showing a warning.
      return panel.createOutput();
    }

  }

  ////////////////////////////////////////////////////////////////////////
  //
  // 共通部品

  private static final Logger logger = LoggerFactory.getLogger(SupplierExtractPanel.class);

  @Override protected HelpLauncher getHelp() {    
    return new HelpLauncher("window/buying/NormalOrder.html#Extract");
  }

  ////////////////////////////////////////////////////////////////////////
  //
  // GUI部品
  
  /** 商品分類 */
  private GoodsExtractWindow goodsCounting;

  /** 対象仕入先のグリッド */
  @Bound public Grid supplierGrid;

  ////////////////////////////////////////////////////////////////////////
  //
  // このオブジェクト内パラメータ
  
  /** 対象仕入先情報を格納する配列 */
  private SupplierInfo[] supplierInfos;
  
  /** 発注書データ一時退避用。 */
  private OrderSpec orderSpec;
  
  /** 発注書種類パネル */
  private OrderKindPanel2 orderKindPanel;
  
  /** 発注対象とするかどうかを設定する */
  @Bound public RadioGroup defaultRadios;

  /**
   * The child panels are created first because the layout below places their items.
   */
  public SupplierExtractPanel() {
    // 商品抽出パネル
    addChildren(goodsCounting = new GoodsExtractWindow());
    // 発注書種類対象パネル
    addChildren(orderKindPanel = new OrderKindPanel2());
    
    Item orderItem = 
            new Layouts.ColumnLayout(null,
                     new LabeledItem(null, "対象仕入先", 
                           new FieldItem("supplierGrid", Grid.class)),
                     new ItemList(new Item[] {
                       new LabeledItem(null, "発注書種類", orderKindPanel.getPanelItem()),
                       new LabeledItem(null, "発注規定値",
                            new RadioOptions("defaultRadios", 
                               new String[] {"発注する", "発注しない"}, null))}));
    
    // The weights split the row between the extraction window and the order settings, 85 to 15.
    panelItem = 
            new FormItem(this,
                         new HorizontalLayout(
                                 new Item[] {
                                         goodsCounting.getPanelItem(),
                                         orderItem
                                 },
                                 new int[] {85, 15}));
  }

  /**
   * {@inheritDoc}
   */
  @Override protected void initialize()  {
    // extractorEvent is subscribed by its name as a string, so renaming that method breaks this
    // link.
    goodsCounting.getBizModel().addListener(ItemEvent.class, this, "extractorEvent");
    
    supplierGrid.setRowSelect(true);
    // Both columns index supplierInfos by row, so extractorEvent must set the row count to that
    // array's length.
    supplierGrid.setColumns(new Column[] {
      new Column("仕入先", "＊＊＊＊＊＊＊") {
        @Override protected String getText(int row) {
          return supplierInfos[row].getSupplier().getName(); 
        }
      },
      new NumberColumn("商品数", "1234") {
        @Override protected Number getNumber(int row) {
          return supplierInfos[row].goodsCount;
        }
      }
    });
    // Index 0 is "発注する", so goods are ordered by default unless the user changes it.
    defaultRadios.select(0);
  }

  /**
   *  商品が選択された後
   *  商品抽出パネルで選択された商品IDから、主仕入先ごとの商品数を集計し
   *  商品が存在する仕入先をリスト表示する                       
   */
  @EventHandler
  public void extractorEvent(ItemEvent event) {
    // Events that leave the result unchanged keep the current grid and spec.
    if (!event.resultChanged) return;

    Long[] goodsIds = event.getList().getValidIds();
    // 選択された商品の主仕入先ごとに商品数を集計し、仕入先IDをKeyとする Map に仕入先情報を追加していく
    final Map<Long, SupplierInfo> supplierInfoMap = new HashMap<Long, SupplierInfo>();
    // One grouped query counts the selected goods per main supplier, and the ID array fills the
    // in-list.
    session.queryAsync(null, "select gds_main_supplier_id, count(*) from gs_goods"+
    " where f_id in ([) group by gds_main_supplier_id", new Object[] {goodsIds}, new QueryResult.RowCallback() {
      @Override public void onRow(QueryResult qr) {
        // 仕入先ID
        Long supplierId = (Long)qr.getObject(0);
        // Goods without a main supplier do not appear in the grid, yet their IDs still go into
        // orderSpec below.
        if (supplierId == null) return;
        // 商品数
        int goodsCount = qr.getInt(1);
        // 指定された仕入先がまだなければ作る
        SupplierInfo info = supplierInfoMap.get(supplierId);
        if (info == null) {
          // Entries are keyed by supplier ID and counts are added, so rows (5, 3) and (8, 1) give
          // two suppliers with 3 and 1 goods.
          info = new SupplierInfo(supplierId);
          supplierInfoMap.put(supplierId, info);
        }
        // 仕入先に対して、商品数追加
        info.goodsCount += goodsCount;
      }
    });
    supplierInfos = supplierInfoMap.values().toArray(new SupplierInfo[0]);
    // 仕入先の読みでソートする
    Arrays.sort(supplierInfos, new Comparator<SupplierInfo>() {
      @Override
      public int compare(SupplierInfo o1, SupplierInfo o2) {
        // getSupplier loads from the session on every call, so each comparison loads two
        // suppliers.
        return o1.getSupplier().getYomi().compareTo(o2.getSupplier().getYomi());
      }
    });
    
    // Set only after the sorted array is in place, since the columns read it by row.
    supplierGrid.setRowCount(supplierInfos.length);
    
    if (logger.isTraceEnabled()) {
      logger.trace("suppliers " + supplierInfoMap.size());
    }    
    
     // 対象商品ID
    orderSpec = new OrderSpec();
    // A new spec replaces any earlier one and holds every extracted ID as a set; createOutput
    // fills in the kind and the default flag.
    orderSpec.goodsIds = new HashSet<Long>(Arrays.asList(goodsIds));
  }

  public OrderSpec createOutput() {
    // 商品ID指定チェック
    if (orderSpec == null || orderSpec.goodsIds == null || orderSpec.goodsIds.size() == 0) {
      MessageDialogs.showWarning(getShell(), "発注対象商品がありません");
      return null;
    }

    // 発注書種類選択チェック
    if (orderKindPanel.getValue() == null) {
      MessageDialogs.showWarning(getShell(), "発注書種類を選択してください");
      return null;
    }
    
    // 発注対象とするかどうかをセット
    orderSpec.defaultOrder = defaultRadios.getSelectionIndex() == 0;
    // 発注書種類をセット
    orderSpec.orderKind = orderKindPanel.getValue();
    
    // The same spec object is returned each time, carrying the settings applied last.
    return orderSpec;
  }
  
  /**
   * Not static, because getSupplier needs the panel's session.
   */
  private class SupplierInfo {
    /** 仕入先ID */
    private Long supplierId;
    /** 仕入先内商品数. */
    private int goodsCount;

    private SupplierInfo(Long supplierId) {
      this.supplierId = supplierId;
    }
    
    private Supplier getSupplier() {
      return session.getById(supplierId);
    }
    
  }
  
 }
