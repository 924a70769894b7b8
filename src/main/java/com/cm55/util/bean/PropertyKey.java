/*
 * Marks a setter that PropertyConverter fills from the property of the given key; an empty key
 * means the name taken from the setter.
 */
package com.cm55.util.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertyKey {

  /** プロパティ名 */
  String key() default "";
}
