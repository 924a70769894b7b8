/*
 * Block of consecutive counter values running from value to value + count - 1. nextValue hands the
 * values out one at a time, and split carves a run off the front. PackList keeps several such
 * blocks and serves each request from the first block large enough, so a request is never spread
 * over two blocks.
 */
package com.cm55.gs.db.util;

import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Persistent
public class CounterPack implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 値 */
  private int value;
  /** 個数 */
  private int count;

  public CounterPack(int value, int count) {
    // Non-positive values are rejected, so split(0) fails here through the new pack's constructor.
    if ((value <= 0) || (count <= 0)) throw new IllegalArgumentException();
    this.value = value;
    this.count = count;
  }

  /**
   * 値を1つ取り出す。
   */
  public int nextValue() {
    if (count <= 0) throw new IllegalStateException();
    count--;
    return value++;
  }

  /**
   * このPackをsplitしたときの、新しい方
   */
  public CounterPack split(int request) {
    // Values come off the front: a pack at 100 with count 10, after split(3), returns 100..102 and
    // keeps 103..109.
    if (count < request) {
      throw new IllegalArgumentException();
    }

    CounterPack newPack = new CounterPack(value, request);
    value += request;
    count -= request;
    return newPack;
  }

  public int value() { return value; }
  public int count() { return count; }

  public int end() {
    // Gives the last value still held, inclusive; an empty pack reports value - 1.
    return value + count - 1;
  }

  /**
   * 今の個数が0か。マイナスの場合は例外。
   */
  public boolean isEmpty() {
    if (count < 0) throw new IllegalStateException();
    if (count == 0) return true;
    return false;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("value:").append(value)
      .append(", count:").append(count)
      .toString();
  }


  @Persistent
  public static class PackList implements Serializable {

    private static final long serialVersionUID = 1L;

    /** カウンターパックのリスト */
    public List<CounterPack> list = new ArrayList<CounterPack>();

    public int totalCount() {
      int total = 0;
      for (CounterPack pack: list) {
        total += pack.count;
      }
      return total;
    }

    public CounterPack take(int request) {
      Iterator<CounterPack> it = list.iterator();
      while (it.hasNext()) {
        CounterPack pack = it.next();
        // Takes the first fit: with packs of 2 and 5, take(4) splits the second. A pack drained to
        // zero is dropped from the list, and null means no single pack can satisfy the request.
        if (request <= pack.count()) {
          CounterPack newPack = pack.split(request);
          if (pack.isEmpty()) {
            it.remove();
          }

          return newPack;
        }
      }
      return null;
    }

    public void add(CounterPack newPack) {
      list.add(newPack);
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      for (CounterPack pack: list) {
        buf.append(pack.toString() + "  ");
      }
      return buf.toString();
    }

  }
}
