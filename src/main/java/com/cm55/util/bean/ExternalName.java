/*
 * Marks a setter so the attribute scan uses the given name as the attribute's external name, in
 * place of the name derived from the setter.
 */
package com.cm55.util.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Beanの属性に使用するmethodにつけるアノテーション。
 * メソッドごとに付与して、属性の外部化時にその名前を得るようにする。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface ExternalName {
  /**
   * The empty default tells the scan to use the internal name derived from the setter.
   */
  public String externalName() default "";  
}
