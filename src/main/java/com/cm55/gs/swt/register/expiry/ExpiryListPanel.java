/*
 * Lists the expiry slots of an ExpiryModel in a grid, with one row per slot, and lets the user
 * change a slot's earliest date. Every column reads its cell straight from model.getSlot(row), so
 * the model set by handle is the only data source, and the row count must always match it.
 * Clicking the date column opens a date picker and writes the result back into the slot. Day-based
 * slots take the picked date as is, while month-based slots keep only its year and month.
 */
package com.cm55.gs.swt.register.expiry;

import com.cm55.gs.bl.inventory.ExpiryModel;
import com.cm55.gs.bl.inventory.ExpiryModel.DayLimitSlot;
import com.cm55.gs.bl.inventory.ExpiryModel.ExpirySlot;
import com.cm55.gs.bl.inventory.ExpiryModel.ExpiryState;
import com.cm55.gs.bl.inventory.ExpiryModel.MonthLimitSlot;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

public class ExpiryListPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(ExpiryListPanel.class);
  

  @Bound
  public Grid limitGrid;
  private ExpiryModel model;
  
  public ExpiryListPanel() {
    // Builds the legend shown under the grid as "mark：desc" pairs, one for each ExpiryState value,
    // in the enum's declared order.
    StringBuilder sb = new StringBuilder();
    for (ExpiryState e: ExpiryState.values()) {
      sb.append(e.mark + "：" + e.desc+"　");
    }
    panelItem = new FormItem(this, new ColumnLayout(null, 
        new FieldItem("limitGrid", Grid.class),
        new SpacerItem(null, sb.toString())
        ));
  }
  
  @Override
  protected void initialize() {
    
    limitGrid.setRowSelect(true);
    // The column getters assume model is non-null and row < model.size(), and handle keeps this
    // true by setting the row count to 0 whenever model is null.
    limitGrid.setColumns(new Column[] {
      new Column("ロケ", "＊＊＊＊＊＊＊") {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).getDepotName();
        }
      },
      new Column("商品", null) {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).getGoods().getFullName();
        }
      },
      new Column("最早日(月)", "1111/11/11  *") {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).formatEarliest();
        }
        @Override
        protected void onClick(int row) {
          // editDate changes the slot itself, so only this row is redrawn afterwards.
          editDate(row);
          invalidateRow(row);
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      },
      new RightTextColumn("猶予", "猶予数**") {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).formatWindow();
        }
      },
      new TextColumn("状態", "○****") {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).getState().mark;
        }
      },
      new RightTextColumn("在庫", "012345") {
        @Override 
        protected String getText(int row) {
          return model.getSlot(row).formatInventory();
        }
      }
    });
  }
  
  /**
   * The slot type decides the editor. A DayLimitSlot stores the picked EDate, and every other slot
   * is cast to MonthLimitSlot. A null result from the picker means nothing was chosen, and the
   * slot is left unchanged.
   */
  private void editDate(int row) {
    try {
      ExpirySlot slot = model.getSlot(row);

      if (slot instanceof DayLimitSlot) {
        DayLimitSlot days = (DayLimitSlot)slot;
        EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, days.getEarliest());
        if (newDate == null) return;
        days.setEarliest(newDate);
        return;
      }

      MonthLimitSlot months = (MonthLimitSlot)slot;
      EDate date = null;
      // The picker needs a full date, so a month value is opened on its 1st day. If the earliest
      // month is null, the picker opens with no date set.
      if (months.getEarliest() != null) date = new EDate(months.getEarliest(), 1);
      EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, date);
      if (newDate != null) {
        // Only the year and month of the picked date are kept, so picking 2024/05/17 stores
        // 2024/05.
        months.setEarliest(new YearMonth(newDate));
      }
    } catch (DbException e) {
      MessageDialogs.showWarning(getShell(), "設定できません。他の端末が操作中の可能性があります");
    }
  }
    
  // このパネルに表示する情報をセットする
  public void handle(ExpiryModel model) {
    // The model field is replaced before the row count changes, so the grid never reads rows from
    // a stale model.
    this.model = model;
    if (model == null) {
      limitGrid.setRowCount(0);
      return;
    }
      
    limitGrid.setRowCount(model.size());        
  }
}
