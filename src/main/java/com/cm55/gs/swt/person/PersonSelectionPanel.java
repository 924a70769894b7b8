/*
 * Grid that lists only the persons whose ids it is given, by name and reading, and hands back the
 * chosen one as a Person record. initialize must run first: it wraps an array-backed id source in
 * a schema set, attaches a two-column model and fetches the person store. selectIds then replaces
 * the listed ids. getSelectedPerson maps the selected row back through the same id array and loads
 * the record from the store.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Set;

public class PersonSelectionPanel extends TradeListGrid {
  private static final Logger log = LoggerFactory.getLogger(PersonSelectionPanel.class);

  private Person.PersonStore personStore;
  private IdSource.ArrayIdSource<Person> personDataSource;
  private SchemaSet dataModel;
  private TradeGridModel tableModel;

  public PersonSelectionPanel() {
  }

  public void initialize(Session session) {
    // Starts with an empty id array, so the grid shows no rows until selectIds is called.
    dataModel = new SchemaSet(session, new Stage[] { personDataSource = new IdSource.ArrayIdSource<>(Person.class, new Long[0])});
    tableModel = new TradeGridModel(dataModel, new TradeColumn[]{
      new NameColumn("名前", personDataSource, "psn_name"),
      new NameColumn("よみ", personDataSource, "psn_yomi"),
    });
    setTableData(tableModel);
    personStore =  (Person.PersonStore)session.getRelated(Person.class);
  }

  public void selectIds(Set<Long> personIds) {
    if (personIds == null) {
      // A null set is treated the same as an empty one.
      personDataSource.setIds(new Long[0]);
      return;
    }
    // Row order follows the iteration order of the given Set.
    personDataSource.setIds(personIds.toArray(new Long[0]));
  }

  public Person getSelectedPerson() {
    int row = getSelectedRow();
    if (row < 0) return null;
    // Row index and id array index line up because the grid is built from this same array.
    Long id = personDataSource.getIds()[row];
    return personStore.getRecord(id);
  }

}
