/*
 * Marks an Element class with the XML tag it is read from and the element classes that may be
 * nested in it.
 */
package com.cm55.third.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementDef {

  /** タグ名 */
  String tagName();

  /** 子要素として許されるクラス */
  Class<? extends Element>[] childClasses() default {};
}
