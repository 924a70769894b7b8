/*
 * Shows the stored server warnings in a grid with a detail button, beside a console that logs
 * incoming warning events. reset flushes the session and reloads every warning into the warnings
 * array, which the column getText methods index by row. initialize calls reset once after the
 * columns exist, and onWarning calls it after appending each event to the console.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.TextConsole;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.intf.ServerWarningEvent;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;

public class ServerWarningPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ServerWarningPanel.class);
  
  @Bound
  public Grid grid;
  
  @Bound
  public TextConsole console;

  public ServerWarningPanel() {
    Item listItem = new LabeledItem(null, "サーバ警告リスト", new Layouts.ColumnLayout(null, 
      new FieldItem("grid",  Grid.class),
      new ActionItem(new ButtonItem(null, "詳細", "showDetail"))
    ));
    Item eventItem = new LabeledItem(null, "サーバ警告イベント", new FieldItem("console", TextConsole.class)
    );
    // The warning list and the event console split the area 50 to 50.
    panelItem = new FormItem(this, new GridItem(new Item[] {
      listItem, eventItem
    }, 
    new int[] {50,50}));
  }
  
  @Override
  protected void initialize() {
    // 列を設定する
    grid.setColumns(new Column[] {
      new TextColumn("重要度", "重要度　") {
        @Override
        protected String getText(int row) {
          // The columns index warnings by row, so reset must have loaded the array before the grid
          // draws any rows.
          return warnings[row].getPriorityLevel().desc;
        }
      },
      new Column("日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getText(int row) {
          return warnings[row].svw_timestamp.toString();
        }
      },
      new Column("メッセージ", null) {
        @Override
        protected String getText(int row) {
          return warnings[row].svw_message;
        }
      },
    });

    // 行選択モードとする
    grid.setRowSelect(true);
    reset();
  }
  
  public void onWarning(ServerWarningEvent e) {
    if (log.isTraceEnabled()) log.trace("update.." + e);
    // The event text is appended before the reload, so the console keeps every event while the
    // grid shows the current stored list.
    console.append(e.toString());
    reset();
  }

  private ServerWarning warnings[];
  
  protected void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    // Flushed first so that warnings written through this session appear in getAll.
    session.flush();
    ServerWarning.ServerWarningStore store = (ServerWarning.ServerWarningStore) session.getRelated(ServerWarning.class);
    warnings = store.getAll(null);
    
    grid.setRowCount(warnings.length);
    // Scrolls back to the first row and clears the selection, so a row index chosen before the
    // reload is not reused against the new array.
    grid.showRowAtTop(0);
    grid.setSelection(-1, -1);
  }
  
  @EventHandler
  public void showDetail(SelectionEvent event) {
    int row = grid.getSelectedRow();
    // Without a selected row there is no detail to show.
    if (row < 0) return;
    ServerWarning warning = warnings[row];
    MessageDialogs.showInfo(getShell(), warning.svw_detail);
  }
  


}
