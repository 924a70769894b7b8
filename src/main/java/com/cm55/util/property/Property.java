/*
 * Marks a setter that takes the label-design attribute of the given name; an empty name means the
 * name is taken from the setter.
 */
package com.cm55.util.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {

  /** 属性名 */
  String name() default "";
}
