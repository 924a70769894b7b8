/*
 * Shows one DivisionSet, a list of divisions that each have a location, a quantity and remarks, in
 * a grid inside a titled group, along with a status line and an edit button. The public methods
 * clear, setAutoDividing, setProcessingHeld and showDivisionSet set the group title and then pass
 * a set, or null, to updateView. updateView stores it in currentSet and resets the grid, label and
 * button. The three columns read their cell text from currentSet by row index, so the grid has
 * rows only while currentSet is non-null. editDivisionSet opens an editor dialog on currentSet and
 * then re-reads the row count from it.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.bl.supplier.incoming.SupplierDivider.DivisionSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

/**
 * 商品の在庫配置を表示します
 *
 */
public class DivisionSetPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DivisionSetPanel.class);
  
  @Bound public Grid divisionGrid;
  @Bound public Button editButton;
  @Bound public Label2 statusLabel;
  @Bound public Group group;
  
  /**
   * Set now on screen, or null after clear, setAutoDividing or setProcessingHeld; the column
   * getters and editDivisionSet read it.
   */
  private DivisionSet currentSet;

  public DivisionSetPanel() {
    Item groupItem = new LabeledItem(
      "group", "",
      new ColumnLayout(
        null,
        new FieldItem("divisionGrid", Grid.class),
        new CompositeItemBuilder(
          null,
          new LabelItem("statusLabel", ""),
          new ButtonItem("editButton", "編集(&E)", "editDivisionSet")
        )
      )
    );
    
    panelItem = new FormItem(this,
      new ColumnLayout(null,
        groupItem,
        new SpacerItem(null, "")
      )
    );
  }
  
  @Override
  protected void initialize() {    
    divisionGrid.setFocusOnEnter(true);
    divisionGrid.setColumns(new GridControl.Column[] {
      columnLocation, columnQuantity, columnRemarks
    });
    // The button stays disabled until updateView receives a non-null set.
    editButton.setEnabled(false);
  }
  
  /** 表示項目をクリアする */
  public void clear() {
    group.setText("");
    updateView(null);
  }
  
  public void setAutoDividing() {
    group.setText("★★自動分割親商品★★");
    updateView(null);
  }
  
  public void setProcessingHeld() {
    group.setText("★★処理保留中★★");
    updateView(null);
  }
  
  public void showDivisionSet(DivisionSet divisionSet) {
    Goods goods = divisionSet.getGoods();
    group.setText(
      divisionSet.getGoodsName()
      + " " +
      goods.getMakerName() 
      + " " + divisionSet.getDivideQuantity() + " 個"
    );
    updateView(divisionSet);
  }
  
  private void updateView(DivisionSet divisionSet) {
    
    // Stored before the grid is touched, so any row the grid fills afterwards reads the new set.
    currentSet = divisionSet;
    
    // Row count drops to zero first; on the null path it stays zero, so the columns never call
    // getDivision on a null currentSet.
    divisionGrid.setRowCount(0);
    statusLabel.setText("");

    editButton.setEnabled(false);

    if (divisionSet == null)  {      
      return;
    }

    //  not(未決)ステータスの時のみ、編集可能
    editButton.setEnabled(!divisionSet.isService());
      
    // One row per division, e.g. a set with 3 divisions gives rows 0 to 2; setSelection(-1, -1)
    // leaves no cell selected.
    divisionGrid.setRowCount(divisionSet.getDivisionCount());
    divisionGrid.setSelection(-1, -1);

    // The notice appears only for a partial-filling set; for every other set the label stays empty
    // from the reset above.
    if (divisionSet.isPartialFilling()) {
      statusLabel.setText("※非展示デポに在庫があります。先入先出を守るため、展示デポへの移動は無しまたは一部のみです。");      
    }

  }

  /**
   * 編集ボタン押下時のイベント
   * @param e
   */
  
  @EventHandler
  public void editDivisionSet(SelectionEvent e) {
    // Nothing is shown when the title is one of the fixed texts, so the click is ignored.
    if (currentSet == null) return;
    
    new IncomingDivisionEditor.DivisionEditOpener(getShell()).show(session, currentSet);
    
    // The editor may change the number of divisions, e.g. from 2 to 3, so the row count is taken
    // from currentSet again before redrawing.
    divisionGrid.setRowCount(currentSet.getDivisionCount());
    divisionGrid.setSelection(-1, -1);
    divisionGrid.redraw();
  }
  
  /**
   * Each column maps a grid row index straight to the division at the same index in currentSet.
   */
  private Column columnLocation = new Column("デポ・ロケ", null) {
    @Override protected String getText(int rowIndex) {
      return currentSet.getDivision(rowIndex).describeLocation();
    }};
    
    private RightTextColumn columnQuantity = new RightTextColumn("数量", "0123456789") {
      @Override protected String getText(int rowIndex) {
        return currentSet.getDivision(rowIndex).getQuantity().toString();
      }
    };
    
    private Column columnRemarks = new Column("備考", null) {
      @Override protected String getText(int rowIndex) {
        return currentSet.getDivision(rowIndex).getRemarks();
      }
    };
  
}
