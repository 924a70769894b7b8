/*
 * Scans a class's public methods marked with ExternalName and builds a map from each external
 * attribute name to the internal name taken from its setter. It then uses that map to rekey a
 * value map from external names to internal names. The scan rejects, with an exception, a
 * non-public or unmarked declaring class, a method that is not a one-argument setXxx, and any
 * duplicate external name.
 */
package com.cm55.util.bean;

import com.cm55.util.BeanMarker;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Beanの属性一覧を取得する。
 */
public class AttributeMap {
   
	/**
	 * 外部属性名と内部属性名のマップを生成
	 */
  public static Map<String, String>  scanAttributes(Class<?> clazz) {
    Map<String, String> extIntMap = new HashMap<String, String>();
    // getMethods returns only public methods, including inherited ones, so annotated private or
    // protected setters are never seen.
    for (Method method: clazz.getMethods()) {
      ExternalName anno = method.getAnnotation(ExternalName.class);
      if (anno == null) continue;
      Class<?> declaringClass = method.getDeclaringClass();
      // The check applies to the class that declares the method, which may be a superclass of
      // clazz.
      if ((declaringClass.getModifiers() & Modifier.PUBLIC) == 0)
      	throw new RuntimeException(declaringClass.getName() + " must be public");
      BeanMarker bean = declaringClass.getAnnotation(BeanMarker.class);
      if (bean == null)
      	throw new InternalError("class " + declaringClass + " is not a @Bean");
       
      String methodName = method.getName();
      if (methodName.length() <= 3 || !methodName.startsWith("set") || method.getParameterTypes().length!=1)
        throw new RuntimeException("Invalid method " + methodName);      

      // 内部属性名は setXxxx - setを除いて先頭を小文字化したもの
      String intName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
      // 外部属性名はアノテーションの指定、指定がない場合は内部属性名
      String extName = anno.externalName();
      if (extName.equals("")) extName = intName;
      // 重複の確認
      if (extIntMap.containsKey(extName))
      	throw new RuntimeException("Duplicate definition of attribute " + extName);
      extIntMap.put(extName, intName);
    }
    return extIntMap;
  }
  
  /**
   * Every key in valueMap must be an external name in extIntMap, otherwise the whole call throws.
   * For example, with {"id"->"userId"}, the input {"id"->5} becomes {"userId"->5}.
   */
  public static <T> Map<String, T> convert(Map<String, T> valueMap, Map<String, String> extIntMap) {
  	Map<String, T> result = new HashMap<String, T>(valueMap.size());
  	for (Entry<String, T> entry: valueMap.entrySet()) {
  		String converted = extIntMap.get(entry.getKey());
  		if (converted == null) 
  			throw new RuntimeException(entry.getKey() + " not found");
  		result.put(converted, entry.getValue());
  	}
  	return result;
  }
  
}
