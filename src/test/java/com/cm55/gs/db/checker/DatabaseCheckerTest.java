/*
 * A database made as the standalone start makes it (the server from scripts/firebird.sh) holds a
 * full-width address as long as its 50-character column, as 名簿's editors save it.
 */
package com.cm55.gs.db.checker;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.orm.Session;

import org.junit.Test;

public class DatabaseCheckerTest {

  @Test
  public void fullWidthAddressFitsItsColumn() throws Exception {
    TestDatabases.createStandalone("checker");
    String address = "東京都千代田区丸の内一丁目二番三号山田ビル四階北側東京都千代田区丸の内一丁目二番三号山田ビル四階北側";
    assertEquals(50, address.length());
    Session session = AppContext.database.openSession(null);
    try {
      Location loc = ((Location.LocationStore) session.getStore(Location.class)).newRecord();
      loc.loc_address1 = address;
      loc.write(null);
      assertNull(session.commit(null));
      assertEquals(address, ((Location.LocationStore) session.getStore(Location.class)).getRecord(loc.getId()).loc_address1);
    } finally {
      session.close();
      AppContext.database.close();
    }
  }
}
