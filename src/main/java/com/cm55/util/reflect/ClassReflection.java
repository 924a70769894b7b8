/*
 * What reflection tells of one class, built once per class and cached: its public AttrSetter
 * methods by attribute name.
 */
package com.cm55.util.reflect;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassReflection {

  private static final Map<Class<?>, ClassReflection> cache = new HashMap<Class<?>, ClassReflection>();

  /** 属性名からセッターへのマップ */
  public final Map<String, Method> attrSetters;

  private ClassReflection(Class<?> cls) {
    Map<String, Method> setters = new HashMap<String, Method>();
    for (Method method : cls.getMethods()) {
      AttrSetter attr = method.getAnnotation(AttrSetter.class);
      if (attr != null) setters.put(attr.property(), method);
    }
    attrSetters = Collections.unmodifiableMap(setters);
  }

  /** クラスのリフレクション情報を得る */
  public static synchronized ClassReflection get(Class<?> cls) {
    ClassReflection result = cache.get(cls);
    if (result == null) cache.put(cls, result = new ClassReflection(cls));
    return result;
  }
}
