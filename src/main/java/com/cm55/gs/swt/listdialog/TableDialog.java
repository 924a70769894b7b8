/*
 * Base for primary-modal list dialogs. The constructor lays out a grid whose class comes from
 * getGridClass. Around it go optional items from createLeftButtons, createGridButtons and
 * createButtons, plus New, Edit, Delete and Close buttons. Grid selection events enable Edit and
 * Delete only while a row is selected. showTable loads a TradeGridModel into the grid, keeps its
 * record list and restores saved window bounds through that list's session.
 */
package com.cm55.gs.swt.listdialog;

import com.cm55.grid.BorderLayout;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Abstract dialog for a list view.
 */
public abstract class TableDialog extends BaseDialog {
  protected static final Log log = LogFactory.getLog(TableDialog.class);
  
  /**
   * Record list of the last model given to showTable; null until then.
   */
  protected SchemaSet dataSource;

  @Bound
  public TradeListGrid tableDataGrid;

  @Bound
  public Button newButton, editButton, deleteButton;

  public TableDialog(Control parentControl, String title) {    
    super(parentControl,title,DialogMode.PRIMARY_MODAL, true);
    // Each button's third argument names its handler: newRecord, editRecord, deleteRecord.
    Item nedButtons = new ItemList(
        new ButtonItem("newButton", "新規(&N)", "newRecord"),
        new ButtonItem("editButton", "編集(&E)", "editRecord"),
        new ButtonItem("deleteButton", "削除(&D)", "deleteRecord")          
    );
    
    DialogBuilder dialogBuilder = new DialogBuilder();
    // The hook methods are called from this constructor, so an override runs before the subclass's
    // own field initializers and must not depend on them.
    dialogBuilder.applyMarginLayout(contentArea, this, new MenuBarLayout(
        new BorderLayout(
            createLeftButtons(),
            null,
            new Layouts.ColumnLayout(null, 
                new FieldItem("tableDataGrid", getGridClass()),
                createGridButtons()
                ),
            new Layouts.ColumnLayout(nedButtons, createButtons(), new ItemList(
                new ButtonItem(null, "閉じる(&C)", "close")
            )),
        null)
    ));
    tableDataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Nothing is selected yet, so only New starts enabled.
    newButton.setEnabled(true);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    updateButtons(e.row);
  }
  
  protected void updateButtons(int row) {
    // A row of -1 means no selection and disables both record buttons.
    boolean currentExists = (row >= 0);
    editButton.setEnabled(currentExists);
    deleteButton.setEnabled(currentExists);    
  }

  /**
   * ボタン列の中ほどに置く項目を返す。
   * @return Item
   */
  public Item createButtons() {
    return null;
  }
  
  /**
   * 一覧の下に置く項目を返す。
   * @return Item
   */
  protected Item createGridButtons() {
  return null;
  }

  /**
   * 「新規」ボタンがクリックされた時の処理。
   * @param event [SelectionEvent]
   */
  public void newRecord(org.eclipse.swt.events.SelectionEvent event) {
    if (log.isTraceEnabled()) {
      log.trace("newRecord");
    }    
    MessageDialogs.showWarning(getShell(),"まだ作成していません");
  }

  /**
   * [Called when "Edit" button is clicked]
   * @param event [SelectionEvent]
   */
  public void editRecord(org.eclipse.swt.events.SelectionEvent event) {
    if (log.isTraceEnabled()) {
      log.trace("editRecord");
    }    
    MessageDialogs.showWarning(getShell(),"まだ作成していません");
  }

  /**
   * [Called when "delete"button is clicked]
   * @param event [SelectionEvent]
   */
  public void deleteRecord(org.eclipse.swt.events.SelectionEvent event) {
    if (log.isTraceEnabled()) {
      log.trace("deleteRecord");
    }    
    MessageDialogs.showWarning(getShell(),"まだ作成していません");
  }

  protected Item createLeftButtons() {
    return null;
  }
  
  /**
   * Returns the class of the table control to be displayed.
   * You can change the table control by overriding this method.
   * @return Class of table control
   */
  protected Class<?> getGridClass() {
    // Whatever class is returned is instantiated into the tableDataGrid field, so it must be
    // assignable to TradeListGrid.
    return TradeListGrid.class;
  }

  /**
   * Sets the table data to be displayed.
   * @param tableData [Table data to be displayed]
   */
  public void showTable(TradeGridModel tableData, String[] width) {
    if (log.isTraceEnabled()) {
      log.trace("show");
    }
    this.dataSource = tableData.getRecordList();
    tableDataGrid.loadTableData(tableData, width);
    // Window bounds are restored through the same record list's session.
    restoreBounds(tableData.getRecordList().getSession());
   }

  /**
   * Handler for the Close button, whose item names "close".
   */
  public void close(SelectionEvent e) {
    close();
  }

  @Override
  protected void onBeforeClose() {    
  }
  
}
