package com.cm55.third.digester;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * XMLの要素を示すアノテーション。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlElement {

  /** tagName */
  public String tagName();

  /** 許容される子供要素クラス */
  public Class<? extends Element2>[] childTypes() default {};
}
