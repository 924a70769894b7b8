/*
 * Displays groups in a grid with name, reading and role columns, and filters it to a chosen set of
 * ids. loadData must run first, because it creates the data source that the filter and selection
 * methods read. The role column is built from the same query stage that supplies the rows.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.bl.group.GroupRoleLoader;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.gs.swt.listdialog.TradeListGrid;

import java.util.Set;

public class GroupListGrid extends TradeListGrid{
  
  protected GroupListGridData tableData2;

  public void loadData(Session session) {
    tableData2 = new GroupListGridData(session);
    setTableData(new TradeGridModel(tableData2,
      new ColumnDef[] {
        new NameColumn("名前", tableData2.query, "grp_name"),
        new NameColumn("よみ", tableData2.query, "grp_yomi"),
        tableData2.groupFunctions.new GroupNameColumn("機能")
      }
    ));
  }
  
  /**
   * A null set is turned into an empty id array, so the grid then shows no rows.
   */
  public void filterByGroupIds(Set<Long> groupIds) {
    if (groupIds == null) tableData2.query.setIds(new Long[0]);
    else tableData2.query.setIds(groupIds.toArray(new Long[0]));
  }

  public Group2 getSelectedGroup() {
    int row = getSelectedRow();
    // A negative row means nothing is selected.
    if (row < 0) return null;
    return tableData2.query.getRecord(row);
  }
  
  public static class GroupListGridData extends SchemaBase<Group2> {
    public GroupRoleLoader groupFunctions;
    
    public GroupListGridData(Session session) {
      super(session, Group2.class);      
      // query is assigned inside the array initializer before GroupRoleLoader is constructed with
      // it, so the role stage reads the same records that the query stage supplies.
      list = new SchemaSet(
        session,
        new Stage[] {
          query = new SchemaEntry<>(Group2.class),
          groupFunctions = new GroupRoleLoader(query)
        }
      );
    }
  }
}
