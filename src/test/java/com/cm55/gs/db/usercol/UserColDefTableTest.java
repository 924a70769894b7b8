/*
 * User-defined column values on a Firebird database the test creates (the server from
 * scripts/firebird.sh): a value set for a numeric column is read back, as a string column's is.
 */
package com.cm55.gs.db.usercol;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserColDefTableTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    // The mapping classes are set before the tables are created, as create needs their table
    // numbers.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("user-col-test");
    database = TestDatabases.create(file, UserColDefTable.class, UserColumnDefLink.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void numericAndStringValuesAreKept() {
    Session session = database.openSession(null);
    try {
      UserColDefTable.UserColumnDefStore store =
          (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
      // One definition is written per column type, numbered ordinal+1 so each number is distinct,
      // and titled with desc so a failing assert names its type.
      for (UserColDefTable.UserColType type : UserColDefTable.UserColType.values()) {
        UserColDefTable def = store.newRecord();
        def.ucd_number = type.ordinal() + 1;
        def.ucd_title = type.desc;
        def.ucd_type = type.ordinal();
        def.write(null);
        // The same string "5" for target 7 must read back unchanged for every type, numeric
        // included.
        def.setValueForTarget(7L, "5");
        assertEquals(type.desc, "5", def.getValueForTarget(7L));
      }
    } finally {
      // Nothing is committed, so each read sees only the writes of the same session.
      session.close();
    }
  }
}
