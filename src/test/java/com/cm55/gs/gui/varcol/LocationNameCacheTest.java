/*
 * 地域分類's 名称 column: after a member of a household is deleted, the household's row no longer
 * shows the deleted member's name.
 */
package com.cm55.gs.gui.varcol;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;

import org.junit.Test;

public class LocationNameCacheTest {

  @SuppressWarnings("unchecked")
  @Test
  public void deletedMemberLeavesHouseholdName() throws Exception {
    // This creates the database and sets AppContext.database, which the session below comes from.
    TestDatabases.createStandalone("locname");
    Session session = AppContext.database.getSession();
    try {
      // The name column is read by the household's location id, not by the household id.
      Household household = ((Household.HouseholdStore) session.getStore(Household.class)).createWithLocation();
      Person.PersonStore persons = (Person.PersonStore) session.getStore(Person.class);
      Person taro = persons.newRecord();
      taro.psn_name = "太郎";
      taro.psn_household_id = household.f_id;
      taro.write(null);
      Person hanako = persons.newRecord();
      hanako.psn_name = "花子";
      hanako.psn_household_id = household.f_id;
      // Taro keeps the default order and Hanako gets 1, so the names are listed as 太郎、花子.
      hanako.psn_order = 1;
      hanako.write(null);

      // The array holds only the Name column, so index 0 in getString is that column.
      VarColArray array = new VarColArray(VarColumn.createColumns(new Class[] { LocationVarColumn.Name.class }));
      array.setSession(session);
      assertEquals("[世帯] 太郎、花子", array.getString(household.hsh_location_id, 0));

      // The delete is not committed, and the next read in the same session must already leave out
      // 花子 rather than reuse the string shown before.
      hanako.delete(null);
      assertEquals("[世帯] 太郎", array.getString(household.hsh_location_id, 0));
    } finally {
      session.close();
    }
  }
}
