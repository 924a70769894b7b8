/*
 * Lists mail users in a grid and reports the selected one to listeners on this event bus. setup
 * must run first: it creates the id source over Mail, the SchemaSet and loader that fill the grid,
 * and the grid model whose second column comes from the loader. A grid selection becomes a
 * MailUserSelection carrying the Registrant of that row, or null, and deleteUsers replaces the ids
 * the id source holds.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.gs.db.br.Mail;
import com.cm55.gs.db.br.MailUserLoader;
import com.cm55.gs.db.br.Registrant;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.IdSource.ArrayIdSource;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.util.Bound;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUserPanel extends EventBus {
  private static final Log log = LogFactory.getLog(MailUserPanel.class);

  @Bound public TradeListGrid tableDataGrid;

  protected Item panelItem = new FormItem(this, 
    new FieldItem("tableDataGrid", TradeListGrid.class)
  );

  public Item getPanelItem() {
    return panelItem;
  }
  
  protected Session session;
  
  protected ArrayIdSource userTable;
  protected SchemaSet dataSource;
  protected MailUserLoader userDao;
  
  public void setup(Session session) {
    this.session = session;

    userTable = new ArrayIdSource<>(Mail.class);
    // userDao is assigned inside this argument list, so it is set before the UserColumn below is
    // built from it.
    dataSource = new SchemaSet(session, new Stage[] {userTable, userDao=new MailUserLoader(userTable)});
    
    //テーブル・データのセット
    TradeGridModel tableData = new TradeGridModel(
      dataSource,
      new ColumnDef[] {
      new NameColumn("番号", userTable, "mal_address"),
      userDao.new MailUserColumn("ユーザ") }
    );

    // The handler is looked up by the name "gridSelection", so renaming that method breaks the
    // link.
    tableDataGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    tableDataGrid.setTableData(tableData);
  }

  public static class MailUserSelection {
    public Registrant user;
    protected MailUserSelection(Registrant user) {
      this.user = user;
    }
  }
  
 
  @EventHandler
  protected void gridSelection(GridSelectionEvent event) {
    Registrant mailUser = null;
    // A negative row or column means nothing is selected; the event is still dispatched, with a
    // null user.
    if (event.row >= 0 && event.column >= 0) {
      // Column 1 is the loader's user column; one row is read and its single value is cast to
      // Registrant.
      mailUser = (Registrant) dataSource.createDataCache(event.row, 1).getData(userDao)[0];
    }
    dispatch(new MailUserSelection(mailUser));
  }
  
  public void deleteUsers(Set<Long> idSet) {
    // The id source's ids become exactly the elements of the set, in the set's iteration order.
    userTable.setIds(idSet.toArray(new Long[]{}));
  }
}
