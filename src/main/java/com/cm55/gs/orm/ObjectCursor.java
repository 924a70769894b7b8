/*
 * Turns each QueryResult row into a new instance of a class by matching the row's i-th value to
 * the i-th named field. The constructor looks up the fields once. Each call to next creates an
 * object with the no-argument constructor and stores each value through a matching setter when one
 * exists, or directly into the field otherwise. A setter, once found, is cached per column.
 * toArray drains the remaining rows and then closes the result.
 */
package com.cm55.gs.orm;

import com.cm55.util.ClassUtil;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>QueryResultからT型オブジェクトを得る。
 * </p>
 * 
 * @param <T> 生成するオブジェクトの型
 */
public class ObjectCursor<T> implements Cursor2<T> {

  private static final Logger log = LoggerFactory.getLogger(ObjectCursor.class);

  /** QueryResult */
  private QueryResult resultSet;

  /** 生成するオブジェクトのクラス */
  private Class<T> clazz;

  private String[] fieldNames;

  private Field[] fields;

  private Method[] setters;

  /**
   * コンストラクタ
   * 
   * @param resultSet
   * @param clazz
   */
  ObjectCursor(QueryResult resultSet, Class<T> clazz, String[] fieldNames) {
    this.resultSet = resultSet;
    this.clazz = clazz;
    this.fieldNames = fieldNames;
    this.fields = new Field[fieldNames.length];
    this.setters = new Method[fieldNames.length];

    for (int i = 0; i < fields.length; i++) {
      try {
        // getDeclaredField sees only fields declared on clazz itself, not inherited ones; an
        // unknown name makes construction fail with a RuntimeException.
        fields[i] = clazz.getDeclaredField(fieldNames[i]);
      } catch (NoSuchFieldException ex) {
        System.err.println(clazz.getName());
        throw new RuntimeException(ex);
      }
    }
  }

  public T next() {

    // null marks the end of the rows; this method does not close the result.
    if (!resultSet.next()) return null;
    // row[i] is taken to match fieldNames[i], so each row needs at least as many values as there
    // are field names.
    final Object[] row = resultSet.getRowArray();

    try {
      final T object = clazz.newInstance();
      for (int i = 0; i < fields.length; i++) {
        Method method = findSetter(i, row[i]);
        if (method != null) {
          method.invoke(object, row[i]);
        } else {
          // setAccessible lets private fields be written directly.
          fields[i].setAccessible(true);
          fields[i].set(object, row[i]);
        }
      }
      return object;
    } catch (Exception ex) { 
      // Any reflection failure, such as a missing no-argument constructor or a setter that throws,
      // surfaces as an unchecked RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  /**
   * 値の型に合うセッタを探す。見つからなければnull。
   * 
   * @param index
   * @param object
   */
  private Method findSetter(int index, Object object) {
    // A cached setter is reused without checking the type of the current value.
    if (setters[index] != null) return setters[index];
    // A null value gives no type to search with, so the field is set directly and nothing is
    // cached.
    if (object == null) return null;

    final String fieldName = fields[index].getName();
    // For example, field "price" gives "setPrice".
    final String methodName = "set" + fieldName.substring(0, 1).toUpperCase()
        + fieldName.substring(1);

    // Walks from the value's runtime class up through its superclasses. At each step it tries the
    // class itself, then whatever ClassUtil.toPrimitive returns for it; interfaces are never
    // tried, and only methods declared on clazz count.
    Class<?> argClass = object.getClass();
    while (true) {
      try {
        return setters[index] = clazz.getDeclaredMethod(methodName, argClass);
      } catch (Exception e) {
        Class<?> primitiveClass = toPrimitive(argClass);
        if (primitiveClass != null) {
          try {
            return setters[index] = clazz.getDeclaredMethod(methodName, primitiveClass);
          } catch (Exception ex) { /* ignore */
          }
        }
        // null is returned once Object itself has been tried without a match.
        if (argClass == Object.class) return null;
        argClass = argClass.getSuperclass();
      }
    }
  }

  private Class<?> toPrimitive(Class<?> c) {
    return ClassUtil.toPrimitive(c);
  }

  public T[] toArray() {
    List<T> result = new ArrayList<T>();
    T object;
    while ((object = next()) != null) result.add(object);
    // Closes the result once every row has been read; Array.newInstance makes the returned array a
    // real array of clazz.
    resultSet.close();
    @SuppressWarnings("unchecked")
    T[] array = (T[]) Array.newInstance(clazz, result.size());
    return result.toArray(array);
  }
  

  
  public void close() {resultSet.close();}
  
}
