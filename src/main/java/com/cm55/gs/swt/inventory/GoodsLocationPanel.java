/*
 * Shows the depot locations of a Goods record in a two-column grid backed by a GoodsLocsModel.
 * showRecord builds a new model from the record and sizes the grid, and the grid's columns ask
 * that model for the code and name of each row. LocationViewPanel only displays; LocationEditPanel
 * adds buttons that add a location chosen from a DepotLocationSelector or remove the selected row,
 * then resize the grid and select again. Each subclass must call buildPanel from its constructor
 * to lay out the form.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.GoodsLocsModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.popup.DepotLocationSelector;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品の保管ロケーションを編集・閲覧するパネル。
 */
public abstract class GoodsLocationPanel extends AbstractEditor<Goods> {

  private static final Log log = LogFactory.getLog(GoodsLocationPanel.class);

  @Bound public Grid locGrid;

  /**
   * Replaced on each showRecord with a non-null record; the grid columns read it row by row.
   */
  protected GoodsLocsModel locationModel;

  public GoodsLocationPanel(boolean editor) {
    super(Goods.class, editor);
  }

  /**
   * controlItem goes below the grid; the view panel passes null.
   */
  protected void buildPanel(Item controlItem) {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,new FieldItem("locGrid", Grid.class), controlItem));
  }

  @Override
  protected void initialize() {

    locGrid.setRowSelect(true);
    locGrid.setColumns(new Column[] {
        new Column("ロケ", "1111-1111") {
          @Override
          protected String getText(int row) {
            return locationModel.getSlot(row).getDepotLocCode();
          }
        },
        new Column("名称", null) {
          @Override
          protected String getText(int row) {
            return  locationModel.getSlot(row).getDepotLocName();
          }
        }
    });
  }

  @Override
  protected void showRecord() {

    // No record: the grid is emptied and the old model is left as it was.
    if (record == null) {
      locGrid.setRowCount(0);
      return;
    }

    locationModel = new GoodsLocsModel(record);

    locGrid.setRowCount(locationModel.size());
    // (-1, -1) leaves no row selected after a new record is shown.
    locGrid.setSelection(-1, -1);

  }

  
  // LocationViewPanel
  
  public static class LocationViewPanel extends GoodsLocationPanel {
    
    public LocationViewPanel() {
      super (false);
      // No control item, so the view shows only the grid.
      buildPanel(null);
    }
    
  }
  
  
  // LocationEdit
  
  /**
   * ロケーションコントロールパネル。
   */
  
  public static class LocationEditPanel  extends GoodsLocationPanel {

    @Bound public Button addButton;
    @Bound public Button deleteButton;

    protected DepotLocationSelector locationPanel;

    public LocationEditPanel() {
      super (true);
      Item controlItem = new ActionItem(new ItemGroup(new Item[] {
          new ButtonItem("addButton", "追加", "add"), new ButtonItem("deleteButton", "削除", "delete")}));                   
      buildPanel(controlItem);
    }
    
    @Override
    protected void initialize() {
      super.initialize();
      
      locGrid.addListener(GridSelectionEvent.class,this,"locSelection");
      // Created in initialize because it needs the shell and session.
      locationPanel = new DepotLocationSelector(getShell(),session);
      
    }

    @Override
    protected void applyEnabled() {
      addButton.setEnabled(enabled);
      deleteButton.setEnabled(enabled);
      super.applyEnabled();
    }

    @Override
    protected void showRecord() {
      super.showRecord();
      // Add needs a record; delete stays off until a row is selected.
      addButton.setEnabled(record != null);
      deleteButton.setEnabled(false);
    }
    
    @EventHandler
    public void locSelection(GridSelectionEvent event) {
      // A row of -1 means no selection, which disables delete.
      deleteButton.setEnabled(event.row >=0);
    }

    @EventHandler
    public void add(SelectionEvent event) {
      locationPanel.show(addButton, SWT.UP, new SelectionDialog.SelectionCallback<DepotLocation>() {
        @Override
        public void accept(DepotLocation depotLoc) {
          // addLoc returns null on success or an error message; on success the grid grows and the
          // row of the added location is selected.
          String error = LocationEditPanel.this.locationModel.addLoc(depotLoc);
          if (error == null) {
            locGrid.setRowCount(locationModel.size());
            locGrid.setSelection(locationModel.indexOfDepotLoc(depotLoc), 0);
            deleteButton.setEnabled(true);
          } else {
            MessageDialogs.showError(getShell(), error);
          }
        }
      });
      
    }

    @EventHandler
    public void delete(SelectionEvent event) {
      int row = locGrid.getSelectedRow();
      if (row <0) return;
      boolean yes = MessageDialogs.askConfirm(getShell(), "このロケを削除します");
      if (!yes) return;
      // An error from removeSlot is shown, but the grid is still resized and reselected below.
      String error = locationModel.removeSlot(row);
      if (error != null) {
        MessageDialogs.showError(getShell(), error);
      }
      // Keeps the selection in range: with 3 rows, deleting row 2 leaves size 2, so row 1 is
      // selected; deleting the only row gives -1.
      if (row >= locationModel.size()) row--;
      
      locGrid.setRowCount(locationModel.size());
      locGrid.setSelection(row, 0);
    }

  }
}
