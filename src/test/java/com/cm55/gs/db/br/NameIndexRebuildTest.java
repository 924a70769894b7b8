/*
 * Rebuilding the name index of the groups replaces each group's entries: the index holds the same
 * rows afterwards, not a second copy of them.
 */
package com.cm55.gs.db.br;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.Test;

/**
 * Checks that rebuildTree on the group store leaves br_name_index with as many rows as the first
 * write made. It then checks that a search by part of the name still finds the group once. The row
 * counts come from plain SQL on the index table.
 */
public class NameIndexRebuildTest {

  @SuppressWarnings("unchecked")
  @Test
  public void rebuildKeepsOneEntryPerBigram() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    File file = TestDatabases.tempFile("nameindex");
    Database database = TestDatabases.create(file, NameIndex.class, Group2.class);
    Session session = database.openSession(null);
    try {
      Group2.GroupStore store = (Group2.GroupStore) session.getRelated(Group2.class);
      Group2 group = store.newRecord();
      group.grp_name = "山田商店";
      group.grp_yomi = "やまだしょうてん";
      group.write(null);
      session.commit(null);
      // The count is taken after the commit, so it holds the entries written together with the
      // group.
      Number before = session.queryObject("select count(*) from br_name_index");
      assertTrue(before.intValue() > 0);

      store.rebuildTree();
      Number after = session.queryObject("select count(*) from br_name_index");
      assertEquals(before.intValue(), after.intValue());
      // Searching by the leading part of the name still matches the group exactly once after the
      // rebuild.
      assertEquals(1, store.countByName("山田"));
    } finally {
      session.close();
      database.close();
      file.delete();
    }
  }
}
