package com.cm55.gs.binding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *　汎用データバインダが、行データ配列の一つの列を示すもの。必要に応じてこのアノテーションを付加する。
 */
@Retention(RetentionPolicy.RUNTIME)
@Bindable
public @interface ColumnDescription {

  /** カラムインデックスと同じ順番で、二次元配列において固有のカラム名称。制御目的以外で使用。 */
  String name();
  
  /** カラム値の型 */
  Class<?> valueType();
  
  /** カラムの有効フラグ。既定値はfalse */
  boolean enabled() default false;
  
}
