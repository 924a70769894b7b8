/*
 * Holds a map from integer zip code to an array of distinct address strings. addAddress fills it,
 * and getSortedAddresses flattens it into one array sorted by zip code. lookupAddresses reads
 * through a class-wide cache that is held by a SoftReference and loaded from the database through
 * DbUtil.getInstance. lookupAddresses and clearCache are both synchronized on the class, because
 * they share that cache field.
 */
package com.cm55.gs.db.zip;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 郵便番号から住所へのマッピングを保持する
 */
@Persistent
public class ZipCodeList implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * 郵便番号とそれに対応する住所のペア
   */
  public static class ZipAddress implements Comparable<ZipAddress> {
    public final int zipCode;
    public final String address;
    /**
     * True when this entry's zip code maps to more than one address.
     */
    public final boolean duplicated;

    private ZipAddress(int zipCode, String address, boolean duplicated) {
      this.zipCode = zipCode;
      this.address = address;
      this.duplicated = duplicated;
    }

    @Override
    public int compareTo(ZipAddress that) {
      // Orders by zip code only. Entries with the same code compare as equal, and Collections.sort
      // is stable, so they keep their order within the map's array.
      return this.zipCode - that.zipCode;
    }
  }

  /** 郵便番号 => 住所のマップ */
  public Map<Integer, String[]> zipCodeMap = new HashMap<Integer, String[]>();

  /** スラッシュ区切り文字 */
  public static final char SLASH_SEPARATOR = '/';

  /** パイプ区切り文字 */
  public static final char PIPE_SEPARATOR = '|';

  public void clear() {
    zipCodeMap = new HashMap<Integer, String[]>();
  }

  /**
   * Returns false and leaves the map unchanged when an equal address is already listed for the
   * code. Otherwise it appends the address by copying into an array one element longer. For
   * example, with code 1000001 holding ["A"], adding "B" stores ["A","B"] and returns true, and
   * adding "A" again returns false.
   */
  public boolean addAddress(int aZipCode, String anAddress) {
    String[] addresses = zipCodeMap.get(aZipCode);
    if (addresses == null) {
      zipCodeMap.put(aZipCode, new String[]{anAddress});
      return true;

    }
    for (String address: addresses) {
      if (address.equals(anAddress)) return false;
    }

    String[] newArray = new String[addresses.length + 1];
    System.arraycopy(addresses, 0, newArray, 0, addresses.length);
    newArray[addresses.length] = anAddress;
    zipCodeMap.put(aZipCode, newArray);
    return true;
  }

  public ZipAddress[] getSortedAddresses() {
    List<ZipAddress> list = new ArrayList<ZipAddress>();

    for (Map.Entry<Integer, String[]> e: zipCodeMap.entrySet()) {
      int zipCode = e.getKey();
      String[] addresses = e.getValue();
      // The flag is computed once per zip code, so every entry produced for that code carries the
      // same value.
      boolean duplicated = addresses.length > 1;
      for (String address: addresses) {
        list.add(new ZipAddress(zipCode, address, duplicated));
      }
    }
    Collections.sort(list);
    return list.toArray(new ZipAddress[0]);
  }

  /**
   * A soft reference lets the garbage collector drop the loaded list under memory pressure. The
   * next lookup then reloads it from the session.
   */
  private static SoftReference<ZipCodeList> zipCodeCache;

  public static synchronized void clearCache() {
    zipCodeCache = null;
  }

  public static synchronized String[] lookupAddresses(Session session, int zipCode) {
    ZipCodeList zipCodeList = null;
    if (zipCodeCache != null) {
      zipCodeList = zipCodeCache.get();
    }
    if (zipCodeList == null) {
      zipCodeList = DbUtil.getInstance(session, ZipCodeList.class, false);
      // If the database holds no stored instance, the lookup fails with an exception rather than
      // returning null.
      if (zipCodeList == null) throw new RuntimeException("郵便番号簿がありません");
      zipCodeCache = new SoftReference<>(zipCodeList);
    }
    // Returns the array held inside the cached list itself, or null when the code is not present.
    return zipCodeList.zipCodeMap.get(zipCode);
  }
}
