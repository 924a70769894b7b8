/*
 * One Firebird index (an rdb$indices row). Setting the segment count makes room for that many
 * column segments, which IndexCatalog fills by field position.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.util.BeanMarker;

@BeanMarker
public class IndexRecord {

  /** インデックス名 */
  public String indexName;

  /** テーブル名 */
  public String relationName;

  /** 一意インデックスなら1 */
  public Integer uniqueFlag;

  /** カラム数 */
  public Integer segmentCount;

  /** カラム、位置順 */
  public IndexSegment[] indexSegments = new IndexSegment[0];

  public void setSegmentCount(Integer segmentCount) {
    this.segmentCount = segmentCount;
    indexSegments = new IndexSegment[segmentCount == null ? 0 : segmentCount];
  }

  @Override
  public String toString() {
    return "Index:" + indexName + " of " + relationName;
  }
}
