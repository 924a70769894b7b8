/*
 * A mutable pair of two public values whose equals and hashCode combine the members' own equals
 * and hashCode, so it can serve as a composite key. toString joins the two values with a comma.
 */
package com.cm55.util;

import java.util.Objects;

public class Pair<T, S> {
  public T first; 
  public S second;
  
  public Pair(T first, S second) {
    this.first = first;
    this.second = second;
  }
  
  public int hashCode() {
    return Objects.hashCode(first) + Objects.hashCode(second);
  }
  
  public boolean equals(Object o) {
    if (!(o instanceof Pair<?,?>)) return false;
    Pair<T,S> that= (Pair<T, S>)o;
    if (!Objects.equals(that.first, first)) return false;
    if (!Objects.equals(that.second, second)) return false;
    return true;
  }
  
  public String toString() {
    return first+","+second;
  }
}
