/*
 * Rekeys a property map from the keys given by PropertyKey to the bean property names of the
 * marked setters (setEjectCutStr gives ejectCutStr), so BeanUtils.populate calls those setters.
 * A key that no setter carries is refused with an exception, as AttributeMap.convert does.
 */
package com.cm55.util.bean;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PropertyConverter {

  /** キーからプロパティ名へのマップ */
  private final Map<String, String> keyToName = new HashMap<String, String>();

  public PropertyConverter(Class<?> clazz) {
    for (Method method : clazz.getMethods()) {
      PropertyKey anno = method.getAnnotation(PropertyKey.class);
      if (anno == null) continue;
      String methodName = method.getName();
      if (methodName.length() <= 3 || !methodName.startsWith("set") || method.getParameterTypes().length != 1)
        throw new RuntimeException("Invalid method " + methodName);
      String name = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
      String key = anno.key().equals("") ? name : anno.key();
      if (keyToName.containsKey(key)) throw new RuntimeException("Duplicate definition of property " + key);
      keyToName.put(key, name);
    }
  }

  /** キーをプロパティ名に置き換えたマップを返す */
  public <T> Map<String, T> convert(Map<String, T> propertyMap) {
    return AttributeMap.convert(propertyMap, keyToName);
  }
}
