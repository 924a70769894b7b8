/*
 * Loads every Base record once, in the constructor, through the Base store and wraps each in a
 * ServerBaseEntry. After that the list is never reloaded; it only grows through addBase, and
 * entries are read back by index.
 */
package com.cm55.gs.bl.server;

import com.cm55.gs.db.server.Base;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

public class BaseModel {

  private static final Logger log = LoggerFactory.getLogger(BaseModel.class);

  private Session session;

  private List<ServerBaseEntry> bases;

  public BaseModel(Session session) {
    this.session = session;

    final Base.BaseStore store = (Base.BaseStore) session.getRelated(Base.class);
    this.bases = new Converter<Base, ServerBaseEntry>(ServerBaseEntry.class) {
      @Override
      public ServerBaseEntry convert(Base base) {
        return new ServerBaseEntry(base);
      }
    }.toArrayList(store.getAll(null));

  }

  public int size() {
    return bases.size();
  }

  public ServerBaseEntry getBase(int idx) {
    return bases.get(idx);
  }

  /**
   * Appends to the in-memory list only; nothing here writes the base to the database.
   */
  public void addBase(Base base) {
    bases.add(new ServerBaseEntry(base));
  }

  public class ServerBaseEntry {
    private Base base;

    private ServerBaseEntry(Base base) {
      this.base = base;
    }

    public Base getBase() {
      return base;
    }

  }
}
