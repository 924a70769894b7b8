/*
 * Lists the phones found by a phone number search together with the contact using each, as
 * MailUserPanel does for mail addresses. setup must run first: it creates the id source over Phone,
 * the SchemaSet with the PhoneUserResolver that finds each phone's contact, and the grid model.
 * showUsers replaces the listed phone ids; a grid selection becomes a PhoneUserSelection carrying
 * the Contact of that row, or null when no row is selected.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.gs.db.br.Contact;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.PhoneUserResolver;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.IdSource.ArrayIdSource;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.util.Bound;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;

import java.util.Set;

/**
 * 電話番号とその利用者のリスト
 */
public class PhoneUserList extends EventBus {

  @Bound public TradeListGrid tableDataGrid;

  protected Item panelItem = new FormItem(this,
    new FieldItem("tableDataGrid", TradeListGrid.class)
  );

  public Item getPanelItem() {
    return panelItem;
  }

  protected ArrayIdSource<Phone> phoneTable;
  protected SchemaSet dataSource;
  protected PhoneUserResolver userResolver;

  public void setup(Session session) {
    phoneTable = new ArrayIdSource<>(Phone.class);
    userResolver = new PhoneUserResolver(phoneTable);
    dataSource = new SchemaSet(session, new Stage[] { phoneTable, userResolver });
    TradeGridModel tableData = new TradeGridModel(dataSource, new ColumnDef[] {
      new NameColumn("番号", phoneTable, "phn_number"),
      userResolver.new UserColumn("利用者")
    });
    tableDataGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    tableDataGrid.setTableData(tableData);
  }

  /** 表示する電話IDを設定する */
  public void showUsers(Set<Long> phoneIdSet) {
    phoneTable.setIds(phoneIdSet.toArray(new Long[0]));
  }

  public static class PhoneUserSelection {
    public final Contact contact;
    protected PhoneUserSelection(Contact contact) {
      this.contact = contact;
    }
  }

  @EventHandler
  protected void gridSelection(GridSelectionEvent event) {
    Contact contact = null;
    if (event.row >= 0) {
      contact = (Contact)dataSource.createDataCache(event.row, 1).getData(userResolver)[0];
    }
    dispatch(new PhoneUserSelection(contact));
  }
}
