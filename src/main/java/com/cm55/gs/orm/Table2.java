/*
 * Marks a record class as mapped to one table; TableMapping reads it. The record classes name the
 * same setting in several ways (name, tableName, table or code for the table name; recordStore,
 * entityType, store, storeClass, mapper or finder for the store class; ...), so every such element
 * is declared here and TableMapping takes the first one that is set.
 */
package com.cm55.gs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table2 {

  /** テーブル名 */
  String name() default "";
  String tableName() default "";
  String table() default "";
  String code() default "";

  /** テーブルエイリアス */
  String alias() default "";

  /** 略称（列名の接頭辞） */
  String abbr() default "";
  String prefix() default "";
  String sequence() default "";
  String memPrefix() default "";
  String recVar() default "";

  /** 説明 */
  String desc() default "";
  String description() default "";
  String comment() default "";
  String schema() default "";
  String label() default "";

  /** キャッシュ可能か */
  boolean cacheable() default false;

  /** キャッシュポリシー */
  CacheMode policy() default CacheMode.NONE;
  CacheMode cacheMode() default CacheMode.NONE;
  CacheMode strategy() default CacheMode.NONE;
  CacheMode cache() default CacheMode.NONE;

  /** 削除を参照元に及ぼすか */
  boolean cascade() default false;

  /** レコードストアのクラス。Object.classは既定のストア */
  Class<?> recordStore() default Object.class;
  Class<?> entityType() default Object.class;
  Class<?> store() default Object.class;
  Class<?> storeClass() default Object.class;
  Class<?> mapper() default Object.class;
  Class<?> finder() default Object.class;

  /** 一意インデクス「番号:フィールド名,...」 */
  String[] uniqueIndices() default {};
  String[] primaryKey() default {};

  /** インデクス「番号:フィールド名,...」。uniqueKeysもレコード側では一意でないキー（削除フラグ、状態など）に使われる */
  String[] uniqueKeys() default {};
  String[] indices() default {};
  String[] indexes() default {};
  String[] index() default {};
  String[] index0() default {};
  String[] index1() default {};
  String[] keys() default {};
  String[] columns() default {};
}
