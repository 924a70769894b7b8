/*
 * Maps each column of a QueryResult onto a same-named field of a class and copies row values into
 * objects of that class. The constructor matches column names to fields once, ignoring case, and
 * remembers the match per column index. populate then reads the result's current row into an
 * object. Columns with no matching field are counted and skipped.
 */
package com.cm55.gs.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Result取得列をフィールドにマッピングする。
 */
public class ColumnFieldMapper {

  protected Class<?> clazz;
  protected QueryResult resultSet;

  protected int columnCount;
  
  protected Field[] columnFields;
  protected int unmappedCount;

  public ColumnFieldMapper(QueryResult rs, Class<?> clazz) {
    this.clazz = clazz;
    this.resultSet = rs;
    Map<String, Field> map = new HashMap<>();
    // Walks up the class chain, adding superclass fields before subclass fields. A subclass field
    // with the same lowercased name as an inherited one therefore replaces it in the map.
    new Object() {

      public void collectFields(Class<?> c) {
        Class<?> superC = c.getSuperclass();
        if (!superC.equals(Object.class)) collectFields(superC);

        for (Field f : c.getDeclaredFields()) {
          String name = f.getName().toLowerCase();
          map.put(name, f);
        }
      }

    }.collectFields(clazz);

    this.columnCount = rs.getColumnCount();
    columnFields = new Field[columnCount];
    for (int i = 0; i < columnCount; i++) {
      String name = rs.getColumnName(i).toLowerCase();

      Field field = map.get(name);
      if (field != null) {
        columnFields[i] = field;
        // Non-public fields are opened for reflection once here, so populate can write them
        // without access errors.
        if ((field.getModifiers() & Modifier.PUBLIC) == 0) {
          field.setAccessible(true);
        }
      } else {
        // For example, columns id, name and extra against a class with only id and name leave
        // unmappedCount at 1.
        unmappedCount++;
      }
    }
  }
  
  public int getUnmappedCount() {
    return this.unmappedCount;
  }

  public void populate(Object o) {
    for (int i = 0; i < columnCount; i++) {
      Field field = columnFields[i];
      if (field == null)
        continue;
      Class<?> fType = field.getType();

      try {
        if (fType.equals(int.class)) {
          field.setInt(o, resultSet.getInt(i));
        } else if (fType.equals(long.class)) {
          field.setLong(o, resultSet.getLong(i));
        } else if (fType.equals(boolean.class)) {
          // Booleans are read as integers, so any nonzero column value becomes true and 0 becomes
          // false.
          field.setBoolean(o, resultSet.getInt(i) != 0);
        } else if (fType.equals(short.class)) {
          field.setShort(o, resultSet.getShort(i));
        } else {
          // Any other field type takes the value from getObject unchanged. A type mismatch fails
          // inside Field.set and is rethrown as DbException.
          field.set(o, resultSet.getObject(i));
        }
      } catch (Exception ex) {
        throw new DbException(ex);
      }
    }
  }
}
