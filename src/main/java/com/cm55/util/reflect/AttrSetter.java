/*
 * Marks a setter that takes the XML attribute named by property.
 */
package com.cm55.util.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AttrSetter {

  /** 属性名 */
  String property();
}
