/*
 * Lists the entries of an ErrorLog in a grid (terminal, version, timestamp) above a text area that
 * shows the selected error's full text. Deleting first requires AccessChecker to lock the record
 * and then a confirmation; after the delete, the selection stays near the same position.
 * SystemErrorWindow wraps a new panel in a dialog.
 */
package com.cm55.gs.swt.systemerror;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.bl.errorlog.ErrorLog;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * システムエラー一覧パネル。
 *
 */
public class SystemErrorPanel extends BasePanel {
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/SystemError.html");
  }
  
  private static final Logger LOG = LoggerFactory.getLogger(SystemErrorPanel.class);
  
  @Bound public Grid listGrid;
  @Bound public Button deleteButton;
  @Bound public TextItem msgArea1;
    
  /**
   * Built from the session in initialize; the columns and handlers all read rows through getRow by
   * grid index.
   */
  private ErrorLog errorLog;
  
  public SystemErrorPanel() {
    
    Item listItem = new LabeledItem(null, "一覧", new ColumnLayout(null, 
        new FieldItem("listGrid", Grid.class),
        new ItemContainer.ActionItem(
            new ButtonItem("deleteButton", "削除", "delete")
        )
    ));
    
    Item topItem = new LabeledItem(null, "", new FieldItem("msgArea1", TextItem.class));

    // Splits the list and the message area by weights of 40 and 60.
    Item sash = new GridItem(null, new Item[] { listItem, topItem }, new int[] { 40, 60} );
    panelItem = new FormItem(this, sash);
  }
  
    
  @Override
  protected void initialize() {
    errorLog = new ErrorLog(session);
    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
      new Column ("端末", null) {
        @Override protected String getText(int row) {
          String name = errorLog.getRow(row).terminalName;
          // A null terminal name is shown as the server label and a null version as dashes, so
          // neither column draws null.
          if (name == null) name = "(サーバ)";
          return name;
        }
      },
      new Column ("発生バージョン", null) {
        @Override protected String getText(int row) {
          String version = errorLog.getRow(row).version;
          if (version == null) version = "----";
          return version;
        }
      },
      new Column ("日時", null) {
        @Override protected String getText(int row) {
          return errorLog.getRow(row).timestamp.toString();
        }
      }
    });
    
    listGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    
    // The selection of the last row is queued rather than run here, and it reads getRowCount when
    // it runs, e.g. 5 errors select row 4.
    MessageDialogs.invokeLater(new Runnable() { public void run() {
      listGrid.setSelection(listGrid.getRowCount() - 1, 0);
    }});
    
    listGrid.setRowCount(errorLog.size());
    // Delete stays disabled until gridSelection reports a row.
    deleteButton.setEnabled(false);
  }

  
  @EventHandler
  protected void gridSelection(GridSelectionEvent e) {
    deleteButton.setEnabled(e.row >= 0);
    // A negative row clears the message area instead of reading a record.
    if (e.row < 0) {
      msgArea1.setText("");
      return;
    }
    ErrorRecord err = errorLog.getRow(e.row).getRecord();
    msgArea1.setText(err.getText());
  }

  public void clear() {
  }
  
  @EventHandler
  public void delete(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    
    // アクセス権がない場合は中止
    ErrorRecord rec = errorLog.getRow(row).getRecord();
    // If the record cannot be locked, the delete stops before any confirmation is asked.
    if (!AccessChecker.lockRecord(getShell(), rec)) return;
    
    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "このエラーを削除しますか？");
    if (!yes) return;
    
    // 削除、リスト更新
    errorLog.delete(row);
    // Steps back when the deleted row was the last, e.g. 3 rows with row 2 deleted leaves 2 rows
    // and selects row 1; deleting the only row gives -1.
    if (row >= errorLog.size()) row--;
    
    listGrid.setRowCount(errorLog.size());
    listGrid.setSelection(row, 0);
  }  
  
  public static class SystemErrorWindow extends AbstractPanelDialog<SystemErrorPanel> {
    public SystemErrorWindow(Control parentControl) {
      // Each window gets its own new panel and ErrorLog.
      super(parentControl, "システムエラー一覧", new SystemErrorPanel());
    }
  }
  
}
