/*
 * Lists the groups of one supplier order in a grid, with the right-hand side holding a GroupPanel
 * for the selected group above a ReservedCustomerPanel of order chains. setRecord stores the order
 * and an optional group, then refreshRows fills the grid from order.getOrderGroups(), selects a
 * row and reloads the chain panel for the order. Selecting a grid row pushes that row's group into
 * the GroupPanel. A GroupChanged event from the GroupPanel redraws the selected row so its
 * completion status is read again. Choosing a chain selects the group that holds the chain's
 * goods, then those goods inside it. The rows array is shared by the column renderers and every
 * handler, and is null while no order is set.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.HorizontalLayout;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 伝票詳細画面右上の伝票情報一覧表示
 */
public class SerialListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SerialListPanel.class);
  
  //////////////////////////////////////////////////////////////////////////
  //
  // インスタンス
  //
  //////////////////////////////////////////////////////////////////////////

  /** グループ番号の一覧表示 */
  @Bound 
  public Grid        serialGrid;

  /** 選択されたグループの発注リスト情報 */
  protected GroupPanel             groupPanel;

  /** 発注リスト表示 */
  protected ReservedCustomerPanel  orderChainPanel;

  /** 表示対象のグループレコード */
  protected OrderGroup[]           rows;
  
  /** SerialListPanelで保持する伝票 */
  protected SupplierOrder          order;
  
  /** 表示対象のグループ項目 */
  protected OrderGroup             orderGroup;

   //////////////////////////////////////////////////////////////////////////
  //
  // Grid処理
  //
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * 番号カラム
   */
  private GridControl.Column serialColumn = new GridControl.Column("番号",  null) {
    @Override
    public int getAlignment(int row) {
      return 2;
    }
    @Override
    public String getText(int row) {
      // Column text is read from rows by grid row index, so rows must hold at least as many
      // entries as the row count set in refreshRows.
      return "" + rows[row].sgr_serial;
    }
  };

  /**
   * 入荷カラム
   */
  private GridControl.Column receiptColumn  = new GridControl.Column("入荷",  "入荷**") {
    @Override
    public int getAlignment(int row) {
      return 1;
    }
    @Override
    public String getText(int row) {
      return "";
    }
  };

  /**
   * 仕入カラム
   */
  private GridControl.Column buyingColumn   = new GridControl.Column("仕入",  "仕入**") {
    @Override
    public int getAlignment(int row) {
      return 1;
    }
    @Override
    public String getText(int row) {
      // The buying column shows the group's completion status description, so it changes when a
      // GroupChanged repaint reads the group again.
      return rows[row].getCompletionStatus().desc;
    }
  };
  
  /**
   * コンストラクタ
   */
  public SerialListPanel() {
    addChildren(groupPanel = new GroupPanel());
    addChildren(orderChainPanel = new ReservedCustomerPanel());
    
    /**
     * 合成
     */
    panelItem=new FormItem(this,
        new HorizontalLayout(null, new Item[]{
          new FieldItem("serialGrid", Grid.class),
          /* 右側 */
          new GridItem(null,//
              new Item[]{groupPanel.getPanelItem(), orderChainPanel.getPanelItem()},
              new int[] {70,30})}, //
          new int[]{20, 80}));
  }

  public void setEditable(boolean value) {
    groupPanel.setEditable(value);
  }

  /** リスト初期化 */
  @Override
  protected void initialize() {
    serialGrid.setColumns(new GridControl.Column[] { serialColumn, buyingColumn });
    
    // The three handlers are wired by method name, so these strings must match gridSelection,
    // groupAction and orderChainSelection.
    serialGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    groupPanel.addListener(GroupPanel.GroupChanged.class, this, "groupAction");
    orderChainPanel.addListener(ReservedCustomerPanel.ChainHolder.class, this, "orderChainSelection");
    serialGrid.setRowSelect(true);
  }

  /**
   *          指定された伝票のグループを表示
   */
  public void setRecord(SupplierOrder order) {
    // Showing an order without a group selects its first row.
    setRecord(order, null);
  }

  /**
   * 指定伝票のグループを表示し、同時にグループを選択する
   * 
   * @param order
   *          伝票
   * @param orderGroup
   *          選択グループ
   */
  public void setRecord(SupplierOrder order, OrderGroup orderGroup) {
    // Precondition: a given group must belong to the given order. This is checked only when
    // assertions are enabled.
    assert orderGroup == null || orderGroup.getSuppOrder() == order;
    if (log.isTraceEnabled())
      log.trace("setRecord " + order);
    this.order = order;
    this.orderGroup = orderGroup;
    refreshRows();
  }

  /**
   * 行数リフレッシュ
   */
  private final void refreshRows() {
    if (order == null) {
      serialGrid.setRowCount(0);
      groupPanel.setRecord(null);
      rows = null;
    } else {
      // 伝票からグループ一覧を取得、表示
      rows = order.getOrderGroups();
      // The selected row is derived as the group serial minus the order's first serial, which
      // relies on the groups being numbered consecutively from sor_serial_start in row order. For
      // example, start 101 and group 103 select row 2. With no group given, row 0 is selected.
      serialGrid.setRowCount(rows.length);
      // 同時に指定された番号を直接選択状態にする
      if (orderGroup == null)
        serialGrid.setSelection(0, 0);
      else
        serialGrid.setSelection(orderGroup.sgr_serial - order.sor_serial_start, 0);
    }
    // The chain panel is reloaded in both branches, including with a null order.
    orderChainPanel.loadChainsFor(order);
  }

  /**
   * グリッド選択時の表示
   * 
   * @param e
   *          選択イベント
   */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, so the group panel is cleared rather than indexing
    // rows.
    if (e.row < 0) {
      groupPanel.setRecord(null);
      return;
    }
    groupPanel.setRecord(rows[e.row]);
  }

  @EventHandler
  public void groupAction() {
    // After a group change, focus returns to the grid and only the selected row is redrawn, so its
    // status text reflects the updated group.
    int row = serialGrid.getSelectedRow();
    if (log.isTraceEnabled())
      log.trace("groupAction " + row + " " + rows[row].sgr_buying_completed);
    serialGrid.setFocus();
    // Controlの再描画をリクエスト
    if (row >= 0)
      serialGrid.invalidateRow(row);
  }

  /**
   * 発注リストの選択。選択された発注明細行を持つグループを選択し、その明細を選択状態にする。
   * 
   * @param e
   */
  @EventHandler
  public void orderChainSelection(ReservedCustomerPanel.ChainHolder e) {
    if (log.isTraceEnabled())
      log.trace("orderChainSelection " + e);
    // Walks from the chosen chain to its goods line, then to the group that owns that line.
    SuppOrderGoods orderGoods = e.chain.getSupplierOrderGoods();
    OrderGroup orderGroup = orderGoods.getOrderGroup();
    // 発注Group一覧の中から選択対象を探し出す
    int serialIndex = -1;
    // Groups are matched by identity, so the chain's group must be the same instance that
    // getOrderGroups returned into rows.
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] == orderGroup) {
        serialGrid.setSelection(i, 0);
        serialIndex = i;
        break;
      }
    }
    // When the group is not in this order's list, the grid and the goods selection stay as they
    // were.
    if (serialIndex < 0)
      return;
    // The goods are selected only after their group's row has been selected in the grid.
    groupPanel.setGoods(orderGoods);
  }

}
