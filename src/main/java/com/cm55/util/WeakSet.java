/*
 * A Set whose elements are held only weakly, built from the keys of a WeakHashMap that all map to
 * one shared marker object. Every Set operation forwards to that map, so membership uses the
 * elements' own equals and hashCode. An element disappears by itself once nothing else references
 * it strongly. clone builds a fresh map instead of sharing the original, and the custom
 * writeObject and readObject serialize the elements themselves because the map field is transient.
 */
package com.cm55.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
* This class implements the <tt>Set</tt> interface, backed by a
* <tt>WeakHashMap</tt> instance, so its elements are only weakly
* referenced.  It makes no guarantees concerning the order of iteration.
*
* <b>Note that this implementation is not synchronized.</b> If
* multiple threads access this set concurrently, and at
* least one of the threads modifies the set, it <i>must</i> be
* synchronized externally.
*
* @see Set
* @see WeakHashMap
*/

public class WeakSet<T> extends AbstractSet<T> implements Cloneable, Set<T>, Serializable {
  // Dummy value to associate with an Object in the backing Map
  private static final Object PRESENT = new Object();
  /**
   * Being transient, the map is skipped by default serialization, and readObject rebuilds it.
   */
  private transient WeakHashMap<T, Object> map = new WeakHashMap<T, Object>();

  /**
    * Adds the specified element to this set if it is not already
    * present.
    *
    * @param o element to be added to this set.
    *
    * @return <code>true</code> if the set did not already contain the 
    * specified element.
    */
  public boolean add(T o) {
    // put returns the previous value. Every stored value is the non-null PRESENT, so null means
    // the element was absent. Adding a duplicate returns false.
    if (map.put(o, PRESENT) == null)
      return true;
    return false;
  }

  /**
   * Removes the specified element from this set if it is present.
   *
   * @param o element to be removed from this set, if present.
   *
   * @return  <tt>true</tt> if the set contained the specified element.
   */
  public boolean remove(Object o) {
    // Every value is PRESENT, so this is true exactly when the key was present.
    if (map.remove(o) == PRESENT)
      return true;
    return false;
  }

  /**
   * Removes all of the elements from this set.
   */
  public void clear() {
    map.clear();
  }

  /**
   * Returns <tt>true</tt> if this set contains no elements.
   *
   * @return <tt>true</tt> if this set contains no elements.
   */
  public boolean isEmpty() {
    return map.isEmpty();
  }

  /**
   * Returns the number of elements in this set (its cardinality).
   *
   * @return the number of elements in this set (its cardinality).
   */
  public int size() {
    // The count can drop between calls as collected elements are expunged, so a size taken before
    // iterating may not match the number of elements iterated.
    return map.size();
  }

  /**
   * Returns <tt>true</tt> if this set contains the specified element.
   *
   * @param o element whose presence in this set is to be tested.
   * @return <tt>true</tt> if the specified element is present in this
   *    set.
   */
  public boolean contains(Object o) {
    return map.containsKey(o);
  }

  /**
   * Returns an iterator over the elements in this set.
   *
   * @return an iterator over the elements in this set.
   */
  public Iterator<T> iterator() {
    // Removing through this iterator removes from the set itself.
    return map.keySet().iterator();
  }

  /**
   * Returns a shallow copy of this instance: the elements
   * themselves are not cloned.
   *
   * @return a shallow copy of this set.
   */
  public Object clone() {
    try {
      // super.clone copies the map reference, so the copy gets its own map before the keys are
      // added to it.
      WeakSet s = (WeakSet)super.clone();
      s.map = new WeakHashMap();
      for (Iterator it = map.keySet().iterator(); it.hasNext(); )
        s.add(it.next());
      return s;
    } catch (CloneNotSupportedException e) {
      // Not expected to be reached, since the class implements Cloneable.
      throw new InternalError();
    }
  }

  /**
   * Save the state of this <tt>WeakSet</tt> instance to a stream.
   *
   * @serialData The size of the set (int) is emitted, followed by
   *             all of the elements (each an <tt>Object</tt>) in no
   *             particular order.
   */
  private synchronized void writeObject(ObjectOutputStream s)
      throws IOException {
    // Write out any hidden serialization magic
    s.defaultWriteObject();

    // Write out size (not capacity)
    s.writeInt(map.size());

    // Write out all elements
    for (Iterator i = map.keySet().iterator(); i.hasNext(); )
      s.writeObject(i.next());
  }

  /**
   * Reconstitute the <tt>WeakSet</tt> instance from a stream.
   */
  @SuppressWarnings("unchecked")
  private synchronized void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    // Read in any hidden serialization magic
    s.defaultReadObject();

    // Read in size
    int size = s.readInt();

    // Create backing WeakHashMap
    map = new WeakHashMap((size < 11 ? 11 : size));

    // Read in all elements
    for (int i = 0; i < size; i++) {
      // Reads exactly the count written by writeObject. Once put in the map the elements are only
      // weakly held, so any not referenced elsewhere may vanish soon after deserialization.
      T e = (T) s.readObject();
      map.put(e, PRESENT);
    }
  }
}
