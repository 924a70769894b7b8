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

  /** 説明。列定義はいくつかの名前で書く */
  String desc() default "";
  String description() default "";
  String label() default "";
  String remarks() default "";
  String schema() default "";

  /** NULLが可能か？ */
  boolean nullable() default false;
  boolean optional() default false;
  boolean nullableReference() default false;
  boolean required() default false;

  /** 隠し項目か？ */
  boolean hidden() default false;

  /** 参照先クラス。列定義はいくつかの名前で書く */
  Class<? extends Record>[] depends() default {};
  Class<?>[] ref() default {};
  Class<?>[] refClass() default {};
  Class<?>[] refer() default {};
  Class<?>[] referTo() default {};
  Class<?>[] reference() default {};
  Class<?>[] referenceClass() default {};
  Class<?>[] referenceTo() default {};
  Class<?>[] referenceType() default {};
  Class<?>[] refers() default {};
  Class<?>[] refersTo() default {};
  Class<?>[] fKey() default {};
  Class<?>[] fk() default {};
  Class<?>[] foreign() default {};
  Class<?>[] foreignClass() default {};

  /** 参照・格納の種別 */
  boolean autoIncrement() default false;
  boolean cascade() default false;
  boolean exclusive() default false;
  boolean foreignKey() default false;
  boolean key() default false;
  boolean large() default false;
  boolean lob() default false;
  boolean owned() default false;
  boolean owner() default false;
  boolean parent() default false;
  boolean useReference() default false;
  boolean weakRef() default false;

}
