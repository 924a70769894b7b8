/*
 * Hands out one record store per record class, creating it on first request and caching it. The
 * store class comes from the record class's table mapping and is built by reflection with the
 * session and mapping. clearCache keeps the stores but asks each Store to drop its own cached
 * data.
 */
package com.cm55.gs.orm;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * セッションに対応するストア。
 * 
 *
 */
public class StoreRegistry {

  private static final Logger logger = LoggerFactory.getLogger(StoreRegistry.class);
  
  private HashMap cache = new HashMap();

  @SuppressWarnings("unchecked")
  public <S extends Record2, T extends RecordStore<? extends S>> T getInstance(Session session, Class<? extends S> clazz) {
    // Keyed by record class only, so once a store exists, later calls get it back whatever session
    // they pass.
    T result = (T)cache.get(clazz);
    if (result != null) return result;

    if (logger.isTraceEnabled()) {
      logger.trace("get creation " + clazz.getSimpleName());
    }
    TableMapping mapping = TableMapping.getMapping(clazz);
    try {
      Class<?> implClass = mapping.recordStoreClass;

      // The store class needs a public (Session, TableMapping) constructor; any reflection failure
      // is printed and turned into InternalError.
      Constructor<T> constructor = (Constructor<T>)implClass.getConstructor(new Class<?>[] {Session.class, TableMapping.class});
      result = constructor.newInstance(new Object[] {session, mapping});
      cache.put(clazz, result);
      
      return result;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }
  
  public void clearCache() {
    if (logger.isTraceEnabled()) {
      logger.trace("clear");
    }

    for (Object o: cache.values()) {
      // Skips cached values that are not Store instances.
      if (!(o instanceof Store)) continue;
      Store s = (Store)o;
      s.clearCache();
    }
  }
}
