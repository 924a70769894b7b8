package com.cm55.gs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
  
  /** カラム名の指定 */
  String name() default "";
  
  /** 参照先クラス */
  Class[] references() default {};
  
  /** 主キーか？ */
  boolean primaryKey() default false;

  /** Not Nullか？ */
  boolean notNull() default false;

  /** サイズ */
  int size() default 0;

  /** UNIQUEか？ */
  boolean unique() default false;
  
  /** インデックスを持つか？ */
  boolean indexed() default false;
  
  /** デフォルト値 */
  String defaultValue() default "";
  
  /** コメントを挿入 */
  String comment() default "";

  /** カラム型の直接指定 */
  Class<?> type() default Object.class;
  
  /** 更新禁止か？ */
  boolean readOnly() default false;

  /** 無視するか？ */
  boolean ignored() default false;

}
