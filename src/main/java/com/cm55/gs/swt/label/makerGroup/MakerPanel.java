/*
 * Lists makers for selection in one of three orders, and persists that order as a setting. `sort`
 * runs an SQL query that returns maker ids, already ordered, into `makerIds`. The grid columns
 * then load each `Maker` by id whenever a row is drawn. Changing the radio re-queries and saves
 * the setting. Picking a row passes the selected `Maker` to the overridable `onMakerSelected`,
 * which does nothing by default.
 */
package com.cm55.gs.swt.label.makerGroup;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.MoveType;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;

public abstract class MakerPanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(MakerPanel.class);
  
  /**
   * The positions match `setting.makerSort` values 0 to 2 as handled in `sort`.
   */
  public static final String[] sortNames = {"コード順", "名称順", "よみ順"};
      
  /** 表示中のメーカーIDの一覧 */
  private Long[] makerIds;

  @Bound public RadioGroup makerSortRadios;
  
  /** メーカー選択リスト */
  @Bound public Grid makerGrid;
    
  private Setting setting;
  
  public MakerPanel() {
    panelItem = 
      new FormItem(this, new LabeledItem(null, "メーカー選択", new ColumnLayout(
        new RadioOptions("makerSortRadios", sortNames, "makerSortSelection"), 
        new FieldItem("makerGrid", Grid.class),
        null)));    
  }

  @Override
  protected void initialize() {
    
    if (LOG.isTraceEnabled()) LOG.trace("MakerPanel.sessionSet");
    // Loaded first, because both the radio state and `sort` depend on it.
    setting = SettingsStore.getByClass(session, Setting.class);
    
    // ソート順
    makerSortRadios.select(setting.makerSort);

    // メーカー一覧
    Maker.MakerStore mStore = session.getStore(Maker.class); 
    
    // Each cell looks up its `Maker` through `session.getById` using the row's id, so only ids are
    // kept in the panel.
    makerGrid.setColumns(new Column[] {
      new NumberColumn("コード",  "1234567890") {
        @Override
        protected Number getNumber(int row) {
          Maker maker = session.getById(makerIds[row]);
          return maker.mkr_code;
        }
      },
      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          Maker maker = session.getById(makerIds[row]);
          return maker.getName();
        }
      }
    });
    makerGrid.setRowSelect(true);
    // Row selection is routed to `makerSelection` by method name.
    makerGrid.addListener(GridSelectionEvent.class, this, "makerSelection");

    sort();
  }
    
  @EventHandler
  public void makerSelection(GridSelectionEvent e) {    
    // `getSelectedMaker` can return null, so the hook may receive null when no row is selected.
    onMakerSelected(getSelectedMaker());
  }
  
  /**
   * The default does nothing; subclasses override it to react to a selection.
   */
  protected void onMakerSelected(Maker maker) {}
  
  @EventHandler
  public void makerSortSelection(SelectionEvent e) {
    
    // The index is stored, the list is re-queried in the new order, and then the setting is saved.
    setting.makerSort = makerSortRadios.getSelectionIndex();
    sort();
        
    saveSetting();
  }
  
  private void sort() {
    
    // Joins each maker to its group and that group's customer, and keeps only rows whose
    // `grp_striked` equals the ordinal of `MoveType.NONE`.
    String sql = 
      "select MKR.f_id from gs_maker MKR"
      +" left outer join br_group GRP on GRP.f_id=mkr_group_id"
      +" left outer join gs_customer CST on GRP.f_id=cst_group_id"
      +" where grp_striked="+MoveType.NONE.ordinal();
    
    // 0 orders by customer code, 1 by group name and 2 by group reading. Any other value adds no
    // order clause.
    switch(setting.makerSort) {
    case 0:  
      sql += " order by cst_code";
      break;
    case 1:
      sql += " order by grp_name";
      break;
    case 2:
      sql += " order by grp_yomi";
      break;
    }
    // The new ids replace the old array, so the row count is reset. The selection is cleared
    // because old row indices no longer match the same makers.
    makerIds = session.queryArray(Long.class, sql);
    makerGrid.setRowCount(makerIds.length);
    makerGrid.setSelection(-1, -1);
    makerGrid.redraw();
  }

  /**
   * Returns null when no row is selected; otherwise it loads the maker by the row's id.
   */
  public Maker getSelectedMaker() {
    int index = makerGrid.getSelectedRow();
    if (index < 0) return null;
    return session.getById(makerIds[index]);
  }
  
  /**
   * Persisted through `SettingsStore` by class.
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** メーカーリストのソート順 */
    public int makerSort;
  }
  
  private void saveSetting() {
    SettingsStore.putObject(session, setting);
  }
}
