/*
 * Builds a delivery-creation form with two split panes, each pairing a trade table with a goods
 * table for the trade selected in it. One pane holds trades with allocated goods and the other the
 * trades chosen for delivery, both loaded from a DeliveryService in initialize. Rows move between
 * panes by drag and drop. The drag source records itself and its selected row indices in
 * DragContext, and the drop target's performDrop3 takes those trades or goods out of the source's
 * trade list, adds them to its own list, and redisplays both tables. performDelivery checks and
 * confirms the delivery, creates it under a save point, and prints the delivery list and optional
 * invoices.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryService;
import com.cm55.gs.db.delivery.DeliveryService.GoodsProxy;
import com.cm55.gs.db.delivery.DeliveryService.TradeListProxy;
import com.cm55.gs.db.delivery.DeliveryService.TradeProxy;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.customer.slip.InvoiceReport;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Holds the two SplitPanels and the remarks field. The DeliveryService is only created in
 * initialize, so performDelivery depends on initialize having run first.
 */
public class DeliveryPanel extends BasePanel {

  /**
   * 新規配送作成ダイアログ
   */
  public static class NewDeliveryDialog extends BasePanel.AbstractOutputDialog<DeliveryPanel, Boolean> {
    public NewDeliveryDialog(Control control) {
      super(control, "新規配送作成", new DeliveryPanel());
    }

    @Override
    protected Boolean getOutput() {
      // The dialog's output is whatever performDelivery returns: true once a delivery was created
      // and printed, and null when there were no delivery trades, the records could not be locked,
      // the user declined, or creation threw.
      return panel.performDelivery();
    }
  }
  
  /**
   * Lists the goods of the trade selected in its paired TradeTablePanel. Any drop onto it goes
   * into that partner's trade list, not into this table.
   */
  public static class GoodsTablePanel extends AbstractTablePanel<GoodsProxy> {
    private GoodsTablePanel() {}

    /**
     * The columns are created in the same order that getColumnText numbers them: 0 is quantity and
     * 1 is name.
     */
    @Override protected void initialize() {
      super.initialize();
      TableColumn column = new TableColumn(table, SWT.RIGHT);
      column.setText("数量");
      column.setWidth(50);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("商品名");
      column.setWidth(200);
    }

    //////////////////////////////////////////////////////////////
    /**
     * このTablePanelに対応するTradeProxy
     */
    private TradeProxy selectedTrade;
    
    /**
     * Remembers the trade so that reset and other panels' drops know which trade the goods row
     * indices refer to. A null trade empties the table.
     */
    private void setTrade(TradeProxy tradeProxy) {
      this.selectedTrade = tradeProxy;
      if (tradeProxy == null) setItems(null);
      else setItems(tradeProxy.getGoods());
    }
    
    /**
     * Re-reads the goods of the same trade, so that after goods were removed from it the table
     * shows only what is left.
     */
    private void reset() {
      setTrade(selectedTrade);
    }

    @Override
    protected String getColumnText(GoodsProxy goodsProxy, int column) {
      switch (column) {
      case 0:
        return goodsProxy.getQuantity().toString();
      case 1:
        return goodsProxy.getNameSpec();
      }
      return "";
    }
    
    /**
     * Refuses drops that come from this table or from its own paired trade table. Tables of the
     * other pane are accepted.
     */
    @Override
    protected boolean canDrop() {
      Object source = DragContext.source();
      if (source == this || source == tradePanel) return false;
      return true;
    }

    //////////////////////////////////////////////////////////////

    /**
     * このGoodsTablePanelと対応するTradeTablePanel
     */
    private TradeTablePanel tradePanel;
    
    /**
     * A drop here moves the dragged rows into the trade list of this panel's paired trade table,
     * whichever kind of table they came from.
     */
    @Override
    protected void performDrop3() {
      
      Object source = DragContext.source();
      // These are the selection indices the source recorded at drag start, so they index the
      // source table's items as they were then.
      int [] indices = DragContext.getData();
      
      if (log.isTraceEnabled()) {
        log.trace("TradeTablePanel.performDrop "+indices.length);
        for (int index: indices) {
          log.trace("  index:"+index);
        }
      }
      
      // For example, dragging rows 0 and 2 of the allocated pane's trade table onto the delivery
      // pane's goods table removes those two trades from the allocated list and adds them to the
      // delivery list.
      if (source instanceof TradeTablePanel) {
        
        // 配送先からドロップ
        TradeTablePanel srcPanel = (TradeTablePanel)source;
        // Repeats the canDrop check for a drop coming from the paired trade table.
        if (srcPanel == tradePanel) return;        
        
        // 対応するtrade listに追加
        tradePanel.tradeList.add(srcPanel.tradeList.removeTrades(indices));
        
        // もとのリストから削除して再表示
        srcPanel.reset();
        
      } else {
        
        // 取引の商品リストから対応するTradePanelにドロップ
        assert (source instanceof GoodsTablePanel);
        
        // Goods were dragged from the other pane's goods table. The indices there refer to goods
        // of that table's selected trade.
        GoodsTablePanel goodsTablePanel = (GoodsTablePanel) source;
        
        // 自分なら何もしない
        if (goodsTablePanel == this) return;
        
        // The source goods table is expected to have a trade set, because only then did it show
        // rows that could be dragged.
        assert (goodsTablePanel.selectedTrade != null);
        
        TradeTablePanel tradeTablePanel = goodsTablePanel.tradePanel;
        // The source pane's trade list gives up the dragged goods of its selected trade, and the
        // result is added to this pane's trade list.
        tradePanel.tradeList.add(tradeTablePanel.tradeList.removeGoods(goodsTablePanel.selectedTrade, indices));
        
        // もとのリストから削除して再表示
        tradeTablePanel.reset();          
      }
      
      // 対応するTradePanelを再表示
      tradePanel.reset();          
    }
  }

  /**
   * One row per trade of its TradeListProxy, in nine columns. Selecting a single row fills the
   * paired goods table.
   */
  public static class TradeTablePanel extends AbstractTablePanel<TradeProxy> {
    private TradeTablePanel() {}

    /**
     * The column order here must match the case numbers in getColumnText.
     */
    @Override protected void initialize() {
      super.initialize();

      TableColumn column;
      column = new TableColumn(table, SWT.CENTER);
      column.setText("完了");
      column.setWidth(50);
      column = new TableColumn(table, SWT.CENTER);
      column.setText("集金");
      column.setWidth(50);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("地域");
      column.setWidth(100);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("希望日");
      column.setWidth(80);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("希望時間帯");
      column.setWidth(80);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("備考");
      column.setWidth(150);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("顧客名");
      column.setWidth(100);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("電話番号");
      column.setWidth(110);
      column = new TableColumn(table, SWT.LEFT);
      column.setText("住所");
      column.setWidth(400);      
    }

    ////////////////////////////////////////////////////////////////////////
    
    private TradeListProxy tradeList;

    /**
     * Must be called before reset or any drop, since both dereference tradeList.
     */
    private void setTradeList(TradeListProxy tradeList) {
      this.tradeList = tradeList;
      setItems(tradeList.getTrades());
    }
    
    /**
     * Redisplays the trades after an add or remove. It also empties the paired goods table,
     * because the old selection may no longer match the redisplayed rows.
     */
    private void reset() {
      setItems(tradeList.getTrades());
      goodsPanel.setTrade(null);
    }
    
    /**
     * TradeTablePanelに対応するGoodsTablePanel
     */
    private GoodsTablePanel goodsPanel;
    
    @Override protected String getColumnText(TradeProxy tradeProxy, int column) {
      switch(column) {
      // The first two columns show a circle when the flag is set and stay blank otherwise.
      case 0: return tradeProxy.isCompleted() ? "○":""; 
      case 1: return tradeProxy.isCollecting() ? "○":"";
      case 2: return tradeProxy.getArea();
      case 3: return tradeProxy.getDate();
      case 4: return tradeProxy.getTimeSlot();
      case 5: return tradeProxy.getRemarks();
      case 6: return tradeProxy.getCustomerName();
      case 7: return tradeProxy.getPhone();
      case 8: return tradeProxy.getAddress(); 
      }
      return "";
    }
    
    /**
     * テーブル選択の状況に応じて他のテーブルの表示状態を変更する
     */
    @SuppressWarnings({ "unused" })
    @EventHandler @Override protected void tableSelectionChanged() {
      if (log.isTraceEnabled()) {
        log.trace("tableSelectionChanged on TradeTablePanel");
      }
      // 複数選択の場合は、コンポーネントを表示させない
      if (table.getSelectionCount() != 1) {
        goodsPanel.setItems(null);
        return;
      }
      
      // 選択されたアイテムのインデクスを取得し、顧客内容に反映させる。
      int index = table.getSelectionIndex();
      if (index < 0) {
        goodsPanel.setTrade(null);
        return;
      }
      
      // The row index maps straight into items, because the content provider hands the viewer the
      // same array that setItems stored.
      TradeProxy customer = items[index];
      goodsPanel.setTrade(customer);
    }

    ///////////////////////////////////////////////////////////////////
    // ドラッグ＆ドロップ動作
    ///////////////////////////////////////////////////////////////////
    
    @Override
    protected boolean canDrop() {
      Object source = DragContext.source();
      if (source == this || source == goodsPanel) return false;
      return true;
    }
    
    /**
     * Same moves as GoodsTablePanel.performDrop3, but the target list is this table's own, and it
     * is redisplayed by this table's reset.
     */
    @Override
    protected void performDrop3() {
      Object source = DragContext.source();
      int [] indices = DragContext.getData();
      
      if (log.isTraceEnabled()) {
        log.trace("TradeTablePanel.performDrop "+indices.length);
        for (int index: indices) {
          log.trace("  index:"+index);
        }
      }
      
      if (source instanceof TradeTablePanel) {
        
        // from delivery panel
        TradeTablePanel srcPanel = (TradeTablePanel)source;
        // Dropping a trade table onto itself changes nothing.
        if (srcPanel == this) return;        
        tradeList.add(srcPanel.tradeList.removeTrades(indices));
        
        // delete from source
        srcPanel.reset();
        
      } else {
        
        // from goods panel
        assert (source instanceof GoodsTablePanel);
        GoodsTablePanel goodsTablePanel = (GoodsTablePanel) source;
        // Goods dragged from this pane's own goods table are ignored, since they already belong to
        // this list.
        if (goodsTablePanel == goodsPanel) return;
        assert (goodsTablePanel.selectedTrade != null);        
        TradeTablePanel tradeTablePanel = goodsTablePanel.tradePanel;
        tradeList.add(tradeTablePanel.tradeList.removeGoods(goodsTablePanel.selectedTrade, indices));
        
        // delete from source
        tradeTablePanel.reset();          
      }
      
      // show target
      reset();
    }

    
    
  }
  
  /**
   * Shared by the outer class and all nested panels for trace output.
   */
  private static final Logger log = LoggerFactory.getLogger(DeliveryPanel.class);
  
  /**
   * The first pane holds allocated trades and the second holds the trades chosen for delivery.
   * Both are added as child panels in the constructor.
   */
  private SplitPanel paidSplit;
  private SplitPanel deliverySplit;
  /**
   * Bound by the name "remarksArea" to the FieldItem in the form. Its text becomes the delivery's
   * remarks.
   */
  @Bound public TextItem remarksArea;
  
  private DeliveryService deliveryService; 
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/DeliveryList.html#New");
  }
  
  public DeliveryPanel() {
    addChildren(paidSplit = new SplitPanel());
    addChildren(deliverySplit = new SplitPanel());
        
    // Places the two panes with their captions, allocated trades first and delivery trades second.
    Item sashItem = new GridItem(null,
      new LabeledItem(null, "顧客取引と引当済商品", paidSplit.getPanelItem()),
      new LabeledItem(null, "顧客取引と配送商品", deliverySplit.getPanelItem())
    );
    Item buttonsItem = new CompositeItemBuilder(null,
        new LabeledItem(null, "備考", new FieldItem("remarksArea", TextItem.class)),
        null);
    
    // The form is a column: the panes with an explanatory note under them, then the remarks field.
    this.panelItem = new FormItem(this,
        new ColumnLayout(null,
            new ColumnLayout(null,
              sashItem,
              new SpacerItem(null, "※完了：今回配送で全商品納品済になる取引を示します。集金：配送時集金を行う取引を示します。")
            ),
            buttonsItem));
    
  }
  
  @Override
  protected void initialize() {    
    // Both panes take their trade lists from this one service, which is also the one
    // performDelivery uses.
    deliveryService = new DeliveryService(session);
    paidSplit.setTradeList(deliveryService.getAllocatedTrades());
    deliverySplit.setTradeList(deliveryService.getDeliveryTrades());
  }
  
  /**
   * Returns true on success and null on every early exit, so callers must treat null as "nothing
   * done".
   */
  public Boolean performDelivery() {  
        
    // 配送先がなければダイアログ発生
    if (deliveryService.getDeliveryTrades().size() == 0) {      
      // With an empty delivery list, the user is only warned and nothing is locked or written.
      MessageDialogs.showWarning(getShell(), "配送先が一つもありません");
      return null;
    }
    
    // 配送パネルで権限をチェックする
    if (!AccessChecker.lockRecordIds(getShell(), session, deliveryService.getAccessTarget())) return null;
    
    // The user must confirm after the record lock has succeeded and before anything is written.
    boolean yes = MessageDialogs.askConfirm(getShell(), "この内容で配送を確定しますか？");
    if (!yes) return null;

    // トランザクション実行
    Delivery delivery;
    // Delivery creation runs within a save point opened on the session. The commit is reached only
    // if both the trace lookup and createDelivery return normally.
    Transaction savept = session.setSavePoint();
    try {
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      // Whitespace in the remarks is normalized before they are stored.
      delivery = deliveryService.createDelivery(trace, StringUtil.normalizeWhitespace(remarksArea.getText()));
      savept.commit(); 
    } catch (Exception ex) {
      ex.printStackTrace();
      // On any exception the user is warned and null is returned, so no delivery list or invoice
      // is printed.
      MessageDialogs.showWarning(getShell(), "配送の作成に失敗しました");
      return null;
    } finally {
      savept.rollback();
    }

    // 納品書を出力
    new DeliveryListPrinter(getShell(), delivery).print();
    
    // complete is called only after the delivery list has been printed.
    delivery.complete();
    
    int allDelivered = delivery.countAllDelivered();
    if (allDelivered > 0) {      
      // For example, if 3 customers become fully delivered, the user is asked once. On yes, an
      // invoice dialog opens for every pending trade id of every customer in delivery.customers.
      yes = MessageDialogs.askConfirm(getShell(), "この配送で全納品済みとなる取引顧客が "+allDelivered+" 件あります\n納品書を印刷しますか？");
      if (yes) for (DeliveryCustomer customer: delivery.customers)
        for (Long tradeId: customer.getPendingTradeIds())
          InvoiceReport.printInvoiceWithDialog(getShell(), session, new TradeModel(session, tradeId), "納品書", true);
    }
    return true;
  }
  
  /////////////////////////////////////////////////////////////////
  // Table Panel別
  /////////////////////////////////////////////////////////////////

  
  /**
   * 商品リスト付きテーブルパネル。
   * これらは２つ並んで現れる。
   * <ul>
   * <li>左：配送先とする取引リスト</li>
   * <li>右：その取引に属する商品リスト</li>
   * </ul>
   * 特徴的なのはドラッグ＆ドロップの機能を有している事で、
   * <ul>
   * <li>「配送先」テーブルに対して</li>
   * <ul>
   * <li>他の配送先テーブルからドロップ: 自分に追加、元のテーブルから削除</li>
   * <li>商品テーブルからドロップ: 自分に追加、元の商品テーブルから削除</li>
   * </ul>
   * <li>「商品」テーブルに対して</li>
   * <ul>
   * <li>他の配送先テーブル・商品テーブルからドロップ: 対応する配送先テーブルに追加、元のテーブルから削除</li>
   * </ul>
   * 
   */
  public abstract static class AbstractTablePanel<T> extends BasePanel {
    
    /**
     * Bound by name to the FieldItem built in the constructor. initialize reads the viewer from
     * it.
     */
    @Bound public TablePanel customTable;
    
    protected AbstractTablePanel() {      
      panelItem = new FormItem(this, 
          new FieldItem("customTable", TablePanel.class)
       );
    }
    
    /**
     * Wires the viewer, the selection event, the content and label providers, and drag and drop.
     * It must run before setItems, which uses tableViewer.
     */
    @Override
    protected void initialize() {
            
      tableViewer = customTable.getTableViewer();
      // Selection changes are routed by method name to tableSelectionChanged, so subclasses take
      // part by overriding that method.
      customTable.addListener(TablePanel.TableSelectionEvent.class, this, "tableSelectionChanged");
      
      table = tableViewer.getTable();      
      tableViewer.setContentProvider(new IStructuredContentProvider() {
        
        @Override
        public Object[] getElements(Object inputElement) {
          // A null input yields no rows, which is how setItems(null) clears a table. Any other
          // input must be an Object array.
          if (inputElement == null) return new Object[0];
          return (Object [])inputElement;
        }
        
        @Override
        public void dispose() {
        }
        
        @Override
        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
        }
        
      });
      
      tableViewer.setLabelProvider(new ITableLabelProvider() {
        
        @Override
        public String getColumnText(Object element, int columnIndex) {
          // Each cell's text comes from the subclass's getColumnText.
          return AbstractTablePanel.this.getColumnText((T) element, columnIndex);         
        }
        
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
          return null;
        }
        
        @Override
        public void addListener(ILabelProviderListener listener) {
        }
        
        @Override
        public void removeListener(ILabelProviderListener listener) {
        }
        
        @Override
        public void dispose() {
        }
        
        @Override
        public boolean isLabelProperty(Object element, String property) {
          return false;
        }
        
        
      });
      
      table.setHeaderVisible(true);
      
      // The same table is both a drag source and a drop target, for move operations only. The rows
      // themselves travel through DragContext, not through the transfer.
      DragSource source = new DragSource(tableViewer.getTable(), DND.DROP_MOVE);
      source.setTransfer(transfers);
      source.addDragListener(new TableDragListener());
      DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE);
      target.setTransfer(transfers);
      target.addDropListener(new TableDropAdapter());
    }

    protected TableViewer tableViewer;
    protected Table table;
    /**
     * The same array is given to the viewer, so a table row index is also an index into this
     * array.
     */
    protected T [] items;
    
    @EventHandler protected void tableSelectionChanged() {
      if (log.isTraceEnabled()) {
        log.trace("tableSelectionChanged");
      }
    }

    void setItems(T [] items) {
      this.items = items;
      tableViewer.setInput(items);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // 抽象メソッド
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * カラム部分を文字列により定義する
     * @param element
     * @param columnIndex
     * @return
     */
    protected String getColumnText(T element, int columnIndex) {
      return "test";
    }

    /**
     * ドロップ可能か
     * @return
     */
    protected abstract boolean canDrop();
    
    /**
     * ドロップ
     */
    protected abstract void performDrop3();
    
    ///////////////////////////////////////////////////////////////////////////
    // ドラッグ＆ドロップ
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * ドラッグ
     */
    protected class TableDragListener implements DragSourceListener {

      @Override
      public void dragStart(DragSourceEvent e) {
        if (log.isTraceEnabled()) {
          log.trace("table dragStart ");
        }
        // With nothing selected the drag is cancelled. Otherwise this panel and the selected
        // indices are recorded for the drop target.
        int [] indices = table.getSelectionIndices();
        if (indices.length == 0) {
          e.doit = false;
          return;
        }
        e.doit = true;
        DragContext.start(AbstractTablePanel.this, indices);
      }

      @Override
      public void dragSetData(DragSourceEvent event) {
        if (log.isTraceEnabled()) {
          log.trace("table dragSetData");
        } 
        // The drop side never reads this text. performDrop ignores its data argument and uses
        // DragContext instead.
        event.data = "TEST";  
      }

      @Override
      public void dragFinished(DragSourceEvent event) {
        if (log.isTraceEnabled()) {
          log.trace("table dragFinished");
        }  
        // DragContext is cleared when the drag ends, whether or not a drop happened.
        DragContext.clear();
      }  
    }

    /**
     * ドロップ先
     */
    protected class TableDropAdapter extends ViewerDropAdapter {

      
      protected Object currentTarget;
      
      protected TableDropAdapter() {
        super(tableViewer);
      }
      
      @Override
      public boolean validateDrop(Object target, int operation, TransferData transferType) {
        
        if (log.isTraceEnabled()) {
          log.trace("validateDrop "+target+",  "+operation+", "+transferType);
        }
        this.currentTarget = target;
        // Whether a drop is allowed depends only on the drag source's identity, through the
        // subclass's canDrop.
        return canDrop();        
      }
      
      @Override
      public boolean performDrop(Object data) {
        // The drop is always reported as done once the subclass has moved the rows.
        performDrop3();
        return true;  
      }
    }  
    
  }

  /**
   * Pairs a trade table and a goods table side by side, sized 80 to 20, and links them so that
   * each can reach the other.
   */
  public static class SplitPanel extends BasePanel {
    private TradeTablePanel tradePanel;
    private GoodsTablePanel goodsPanel;
    
    public SplitPanel() {
      addChildren(tradePanel = new TradeTablePanel());
      addChildren(goodsPanel = new GoodsTablePanel());
              
      this.panelItem = new FormItem(this, 
          new HorizontalLayout(null, 
              new Item [] {
                  tradePanel.getPanelItem(), goodsPanel.getPanelItem()
              }, 
              new int [] { 80, 20 }));
      
      // TradePanelとGoodsPanelを互いに認識し合う
      tradePanel.goodsPanel = goodsPanel;
      // These cross links must be set before any selection or drop, since both panels dereference
      // them.
      goodsPanel.tradePanel = tradePanel;
    }
    
    /**
     * Loads the trades into this pane. The goods table stays empty until a trade is selected.
     */
    public void setTradeList(TradeListProxy tradeList) {
      tradePanel.setTradeList(tradeList);
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // ドラッグ＆ドロップの為の仕掛け
  ///////////////////////////////////////////////////////////////////

  private static Transfer [] transfers = { TextTransfer.getInstance() };
  
}
