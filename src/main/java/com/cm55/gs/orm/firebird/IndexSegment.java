/*
 * One column of a Firebird index (an rdb$index_segments row).
 */
package com.cm55.gs.orm.firebird;

import com.cm55.util.BeanMarker;

@BeanMarker
public class IndexSegment {

  /** インデックス名 */
  public String indexName;

  /** カラム名 */
  public String fieldName;

  /** インデックス内の位置 */
  public Integer fieldPosition;

  /** 選択度 */
  public Double statistics;
}
