/*
 * Runtime-retained type annotation giving an import column's name, an optional description and a
 * ColumnFunc.Generator class, which defaults to the base Generator type.
 */
package com.cm55.gs.db.imp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ImportColumn {
 
  /** カラム名 */
  String name();
  
  /** カラム説明 */
  String description() default "";
  
  Class<? extends ColumnFunc.Generator> handlerClass() default ColumnFunc.Generator.class;
}
