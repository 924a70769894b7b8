/*
 * A read-only list of take-back records. initialize loads every record id, ordered by trace date
 * and time, into recordIds and sizes the grid to match. Each column fetches its row's record by id
 * through getRecord whenever a cell is rendered. Selecting a row passes that record's goods to the
 * goods store's select.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.UndeliveredRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class UndeliveredList extends BasePanel {
    @Override protected HelpLauncher getHelp() {return new HelpLauncher("window/delivery/UndeliveredList.html");};
    private static final Logger log = LoggerFactory.getLogger(UndeliveredList.class);

  /**
   * Ids in display order; grid row i shows the record whose id is recordIds[i].
   */
  private Long[] recordIds;

  @Bound public Grid grid;
  private GoodsInfoButton infoButton;

  public UndeliveredList() {
    addChildren(infoButton = new GoodsInfoButton());

    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        null,
        new LabeledItem(null, "持ち帰り記録", new FieldItem("grid", Grid.class)),
        new ActionItem(infoButton.getPanelItem())
    ));
  }

  private final void refresh() {
  }

  @Override protected void initialize() {
    // Whole-row selection, so a click anywhere in a row fires gridSelection with that row.
    grid.setRowSelect(true);
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    if (log.isTraceEnabled()) log.trace("sessionSet");

    // トレースの日時順にレコードIDを取得する。
    recordIds = session.queryArray(Long.class, "select UR.f_id from gs_undeliv_record UR "
        + "left outer join gs_trace T on T.f_id = UR.urd_trace_id order by T.trc_date, T.trc_time");

    // The row count is fixed from the ids loaded here and is not recomputed afterwards.
    grid.setRowCount(recordIds.length);
    if (log.isTraceEnabled()) log.trace("ids " + recordIds.length);

    grid.setColumns(new Column[] {
        new Column("日付", "1111/11/11 11:11:11*") {
          @Override protected String getText(int row) {
            Trace trace = getRecord(row).getTrace();
            return trace.trc_date + " " + trace.trc_time;
          }
        },
        new Column("スタッフ", "あいうえおかきくけ") {
          @Override protected String getText(int row) {
            return getRecord(row).getTrace().getStaff().getName();
          }
        },
        new NumberColumn("顧客ｺｰﾄﾞ", "123456789") {
          @Override protected Number getNumber(int row) {
            return getRecord(row).getDeliveryGoods().getDeliveryCustomer().getCustomer().cst_code;
          }
        },
        new Column("顧客", null) {
          @Override protected String getText(int row) {
            return getRecord(row).getDeliveryGoods().getDeliveryCustomer().getCustomer().getName();
          }
        },
        new NumberColumn("商品ｺｰﾄﾞ", "123456789") {
          @Override protected Number getNumber(int row) {
            return getRecord(row).getDeliveryGoods().getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          @Override protected String getText(int row) {
            return getRecord(row).getDeliveryGoods().getGoods().getFullName();
          }
        },
        new RightTextColumn("個数", "12345678") {
          @Override protected String getText(int row) {
            // urd_quantity is an object here, and its toString result is shown right-aligned.
            return getRecord(row).urd_quantity.toString();
          }
        },
        new Column("理由", "あいうえおかきくけこさしす") {
          @Override protected String getText(int row) {
            return getRecord(row).getReason().udr_reason;
          }
        }
    });
  }

  /**
   * Every rendered cell calls this method, so each call looks the record up through the session by
   * id; row must be between 0 and recordIds.length - 1.
   */
  private UndeliveredRecord getRecord(int row) {
    if (log.isTraceEnabled()) log.trace("getRec " + row);
    return (UndeliveredRecord) session.getById(recordIds[row]);
  }

  @EventHandler public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, and it is ignored.
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // The selected record's goods is passed to the goods store's select, with null as the first
    // argument.
    goodsStore.select(null, getRecord(e.row).getDeliveryGoods().getGoods());
  }

  public static class Dialog extends BasePanel.AbstractPanelDialog<UndeliveredList> {

    public Dialog(Control parentControl) {
      super(parentControl, "持ち帰り記録", new UndeliveredList());
      if (log.isTraceEnabled()) log.trace("Dialog");
    }
  }
}
