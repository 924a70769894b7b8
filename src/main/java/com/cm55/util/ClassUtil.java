/*
 * Class helpers: the primitive type of a wrapper class.
 */
package com.cm55.util;

import java.util.HashMap;
import java.util.Map;

public class ClassUtil {

  /**
   * Keyed by the eight wrapper classes only.
   */
  private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<Class<?>, Class<?>>();
  static {
    PRIMITIVES.put(Boolean.class, boolean.class);
    PRIMITIVES.put(Byte.class, byte.class);
    PRIMITIVES.put(Character.class, char.class);
    PRIMITIVES.put(Short.class, short.class);
    PRIMITIVES.put(Integer.class, int.class);
    PRIMITIVES.put(Long.class, long.class);
    PRIMITIVES.put(Float.class, float.class);
    PRIMITIVES.put(Double.class, double.class);
  }

  /** ラッパークラスに対するプリミティブクラス。ラッパーでなければnull */
  public static Class<?> toPrimitive(Class<?> c) {
    // For example Integer.class gives int.class, while int.class itself or String.class gives null
    // because neither is a key.
    return PRIMITIVES.get(c);
  }
}
