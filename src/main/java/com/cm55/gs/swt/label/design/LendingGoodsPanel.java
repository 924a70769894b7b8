/*
 * Lists every lending record held by the session in a grid, and raises a LendingSelection event
 * for the picked row, or with null when nothing is picked. Record ids are read once in initialize;
 * the rows hold only ids, and each cell loads its record by id when drawn.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 貸出品を選択する。
 */
public class LendingGoodsPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(LendingGoodsPanel.class);
  
  @Bound
  public Grid dataGrid;
  
  private Long [] lendingIds;
  
  public LendingGoodsPanel() {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("dataGrid", Grid.class),
      null
     ));
  }

  @Override
  protected void initialize() {
    
    // 貸出一覧を作成する
    LendIndiv.LendIndivMapper store = (LendIndiv.LendIndivMapper) session.getRelated(LendIndiv.class);
    // Snapshot taken once; the grid's row count and every row lookup depend on this array.
    lendingIds = store.idSet().toArray(new Long[0]);
        
    dataGrid.setRowSelect(true);
    dataGrid.setColumns(new Column[] {
      new NumberColumn("貸出品ｺｰﾄﾞ", "貸出品ｺｰﾄﾞ ") {
        @Override
        protected Number getNumber(int row) {
          return getLendingRecord(row).ldi_code;
        }
      },
      new NumberColumn("商品ｺｰﾄﾞ", "商品ｺｰﾄﾞ ") {
        @Override
        protected Number getNumber(int row) {
          return getLendingRecord(row).getGoods().gds_code;
        }
      },

      new Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return getLendingRecord(row).getGoods().getFullName();
        }
      }
    });
    
    dataGrid.setRowCount(lendingIds.length);
    
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "dataSelection");
  }
  
  @EventHandler
  public void dataSelection(GridEvents.GridSelectionEvent e) {
    
    // Uses the row carried by the event; a negative row means no selection and is passed on as
    // null.
    if (e.row < 0) {
      dispatch(new LendingSelection(null));
      return;
    }
    
    LendIndiv record = (LendIndiv) session.getById(lendingIds[e.row]);
    dispatch(new LendingSelection(record));
  }
  
  private LendIndiv getLendingRecord(int row) {
    // Looked up on every call, so drawing the three cells of one row makes three getById calls.
    return (LendIndiv) session.getById(lendingIds[row]);
  }
  
  public class LendingSelection {
    public final LendIndiv record;
    private LendingSelection(LendIndiv record) {
      this.record = record;
    }
  }
}
