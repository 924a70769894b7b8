/*
 * Wraps a List so that every insert, replace and remove goes through methods that dispatch an
 * event carrying the affected indices after the list has changed. The single-item methods build a
 * one-element typed array with the stored Class. They then pass it on to insertAll, setAt or
 * removeAt, which do the work.
 */
package com.cm55.gs.swt.export2;

import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class ListWrapper<T> extends EventBus {

  private static final Logger logger = LoggerFactory.getLogger(ListWrapper.class);

  private Class<T> clazz;
  private List<T> list;

  /**
   * The Class is needed to create typed arrays in createArray; the list itself is kept as given,
   * not copied.
   */
  public ListWrapper(List<T> _list,Class _clazz) {
    this.list = _list;
    this.clazz = _clazz;
    assert list != null;
  }

  public int size() {
    return list.size();
  }

  public T get(int index) {
    return list.get(index);
  }

  public void add(T _object) {
    add(list.size(), _object);
  }

  public void add(T[] _objects) {
    insertArray(list.size(), _objects);
  }

  public void add(int _index, T _object) {
    T[] array = createArray(1);
    array[0] = _object;
    insertArray(_index, array);
  }

  public void insertArray(int _index, T[] objects) {
    insertAll(_index, Arrays.asList(objects));
  }

  public void insertAll(int _index, List<T> elements) {
    if (logger.isTraceEnabled())
      logger.trace("add " + _index + ", " + elements.size());
    int[] indices = new int[elements.size()];
    // Items go in at consecutive positions, so index 2 with three items yields indices {2, 3, 4}
    // in the AddEvent.
    for (int i = 0; i < indices.length; i++) {
      list.add(indices[i] = _index + i, elements.get(i));
    }
    dispatch(new AddEvent(indices));
  }

  public void set(int _index, T _object) {
    if (logger.isTraceEnabled())
      logger.trace("set " + _index);
    T[] array = createArray(1);
    array[0] = _object;
    setAt(new int[] { _index }, array);
  }

  public void setAt(int[] indices, T[] objects) {
    // Indices and objects pair up by position.
    assert (indices.length == objects.length);
    for (int i = 0; i < indices.length; i++) {
      list.set(indices[i], objects[i]);
    }
    dispatch(new SetEvent(indices));
  }

  public T remove(int _index) {
    if (logger.isTraceEnabled())
      logger.trace("remove " + _index);
    return removeAt(new int[] { _index })[0];
  }

  public T[] removeAt(int[] indices) {
    T[] array = createArray(indices.length);
    // Removing from the last index first keeps earlier indices valid when they are ascending. For
    // example, {1, 3} on [A,B,C,D] removes D, then B, and returns [B, D].
    for (int i = indices.length - 1; i >= 0; i--) {
      array[i] = list.remove(indices[i]);
    }
    dispatch(new RemoveEvent(indices));
    return array;
  }

  public abstract class Event2 {

    public final int[] indices;

    private Event2(int[] _indices) {
      this.indices = _indices;
    }

    public String toString() {
      return getClass().getSimpleName() + ", " + indices.length;
    }
  }

  public class AddEvent extends Event2 {
    private AddEvent(int[] indices) {
      super(indices);
    }
  }

  public class RemoveEvent extends Event2 {
    private RemoveEvent(int[] indices) {
      super(indices);
    }
  }

  public class SetEvent extends Event2 {
    private SetEvent(int[] indices) {
      super(indices);
    }
  }

  @SuppressWarnings("unchecked")
  private T[] createArray(int size) {
    return (T[]) Array.newInstance(clazz, size);
  }

}
