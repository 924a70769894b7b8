/*
 * Shows the history of price-change records in a grid backed by a GoodsPriceList. The list is
 * filtered by the terminal, staff and goods chosen in three child selector panels. Each selector
 * event sets one filter on the model and then calls reset, which re-sizes the grid so the columns
 * re-read rows through the model's row accessors. Selecting a row enables goods editing and
 * publishes the goods to the GoodsStore. deleteTemp purges old records under record locks and a
 * progress dialog, then reloads the model.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.bl.goodslist.GoodsPriceList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.tempprice.PriceStore.PriceStoreImpl;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.server.TerminalSelector;
import com.cm55.gs.swt.staff.StaffSelector;
import com.cm55.gs.swt.staff.StaffSelector.StaffSelectedEvent;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TempPriceWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(TempPriceWindow.class);

  /**
   * These three child selectors each feed one filter of the model through the event handlers
   * below.
   */
  private TerminalSelector terminalPanel;
  private StaffSelector staffPanel;
  private GoodsSelectPanel goodsPanel;
  @Bound
  public Grid dataGrid;
  private GoodsInfoButton infoButton;
  @Bound
  public Button editButton;

  /**
   * The model is created in initialize, after the session exists. Columns read it per row through
   * getTraceAt, getGoodsAt and getPriceAt.
   */
  private GoodsPriceList model;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/TempPrice.html");
  }

  public TempPriceWindow() {
    // Each child is registered before its panel item is used in the layout below.
    addChildren(terminalPanel = new TerminalSelector());
    addChildren(staffPanel = new StaffSelector());
    addChildren(goodsPanel = new GoodsSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());
    Item selectItem = new ItemGroup(
      new LabeledItem(null, "端末", terminalPanel.getPanelItem()),
      new LabeledItem(null, "スタッフ", staffPanel.getPanelItem()));

    Item goodsItem = new LabeledItem(
      null, "変更履歴", new ColumnLayout(null,
        new FieldItem("dataGrid", Grid.class),
        new CompositeItemBuilder(
          infoButton.getPanelItem(), null,
          new ItemGroup(
              new ButtonItem("editButton", "商品編集", "editGoods"),
              new ButtonItem(null, "記録削除", "deleteTemp")
          ))));
    // The terminal and staff selectors sit above the history grid.
    panelItem = new FormItem(this, new ColumnLayout(new ItemList(selectItem), goodsItem, null));
  }
  
  @Override
  protected void initialize() {
    model = new GoodsPriceList(session);
    
    // The listeners are wired here, not in the constructor, because their handlers write into the
    // model, which exists only from this point.
    terminalPanel.addListener(CategoryStateSelection.class, this, "terminalSelection");
    staffPanel.addListener(StaffSelectedEvent.class, this, "staffSelection");
    goodsPanel.addListener(GoodsSelectEvent.class, this, "goodsSelection");
    dataGrid.setColumns(new Column[]{
        new Column("日付","1111/11/11*") {
          @Override
          public String getText(int row) {
            return model.getTraceAt(row).trc_date.toString();
          }  
        },
        new Column("時刻","11:11:11*") {

          @Override
          public String getText(int row) {
            return model.getTraceAt(row).trc_time.toString();
          }
          
        },
        new Column("端末", "1234567890123456789") {
          @Override
          public String getText(int row) {
            Terminal terminal = model.getTraceAt(row).getTerminal();
            // The terminal's name is read straight from whatever getTerminal returns for that row.
            return terminal.trm_name;
          }
        },
        new Column("スタッフ", "スタッフスタッフスタッフ") {
          @Override
          public String getText(int row) {
            return model.getTraceAt(row).getStaff().getName();
          }
        },
        new Column("商品", null) {
          @Override
          public String getText(int row) {
            return model.getGoodsAt(row).getFullName();
          }          
        },
        new LongColumn("単価(込)", "12345678901234") {

          @Override
          public Number getNumber(int row) {
            return model.getPriceAt(row).tpr_price;
          }
          
        }
    });
    dataGrid.setRowSelect(true);
    dataGrid.addListener(GridSelectionEvent.class, this, "dataSelection");
    // This first reset sizes the grid to the unfiltered model.
    reset();
  }

  /**
   * Only the row count changes here. The grid then re-reads its cells through the column
   * callbacks, so the model must already reflect the current filters.
   */
  protected void reset() {
    dataGrid.setRowCount(model.size());
  }
  
  @EventHandler
  protected void terminalSelection(CategoryStateSelection e) {
    // The selection carried by the event is cast to a Terminal before it is set as the filter.
    model.setTerminal((Terminal)e.selection);
    reset();
  }
  
  @EventHandler
  protected void staffSelection(StaffSelectedEvent e) {
    model.setStaff(e.staff);
    reset();
  }
  
  @EventHandler
  protected void goodsSelection(GoodsSelectEvent e) {
    model.setGoods(e.goods);
    reset();
  }
  
  @EventHandler
  protected void dataSelection(GridSelectionEvent e) {
    // The edit button is enabled only while a row of 0 or more is selected.
    editButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
    goodsStore.select(this, model.getGoodsAt(e.row));
    
  }
  
  @EventHandler
  public void editGoods(SelectionEvent e) {
    int row = dataGrid.getSelectedRow();
    if (row < 0) return;
    PriceStore price = model.getPriceAt(row);
    // The editor is opened for the goods id stored in the price record. A null result leaves the
    // grid as it is, and any other result triggers a refresh.
    Long reusltId = new GoodsEditTabs.EditWindow(getShell()).edit(session, price.tpr_goods_id);
    if (reusltId != null) reset();
  }
  
  /**
   * 一時記録を削除する。
   */
  @EventHandler
  public void deleteTemp(SelectionEvent e) {

    // OKか？
    boolean yes = MessageDialogs.askConfirm(getShell(), "３０日以上経過分の単価変更記録を削除します");
    if (!yes) return;
    
    // 削除対象のID
    PriceStoreImpl store = (PriceStoreImpl)session.getStore(PriceStore.class);
    // The ids are fetched before anything is deleted, so they can all be locked first. If any lock
    // fails, the method returns with nothing changed.
    Long[] ids = store.findIdsOlderThan(30);
    if (!AccessChecker.lockRecordIds(getShell(), session, ids)) return;
    
    // 画面を当面リセット
    dataGrid.setRowCount(0);
    
    // The purge runs inside the progress dialog, which hands it a ProgressInfo. The callback's
    // null result is not used.
    new ProgressDialog(getShell(), "削除中").run(new Invoker.Callback<Object>() {
      @Override
      public Object execute(ProgressInfo progressInfo) {
        // The purge uses the same age limit of 30 as the id lookup above.
        store.purgeOlderThan(progressInfo, 30);
        return null;
      }
    });
    
    // リロード
    model.reset();
    // After the model reloads, the grid is resized from its new size, which undoes the zero row
    // count set before the purge.
    reset();
  }
  
  /**
   * Opens the window in a dialog titled 一時単価履歴 under the given parent control.
   */
  public static class Factory extends AbstractPanelDialog<TempPriceWindow> {
    public Factory(Control parentControl) {
      super(parentControl, "一時単価履歴", new TempPriceWindow());
    }
  }

}
