/*
 * Runtime class annotation giving a column's display name, description and optional generator
 * class; leaving the default generator means none.
 */
package com.cm55.gs.gui.varcol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ColumnInfo {
	
	/**
	 * 表示上の名前を指定する。
	 */
	String name();
	
	/**
	 * Read by VarColumn.getDescription.
	 */
	String description();

  /**
   * 指定クラスからColumnを生成するファクトリ
   */
  Class<? extends VarColumn.ColumnGenerator> generator() default VarColumn.ColumnGenerator.class;  

}
