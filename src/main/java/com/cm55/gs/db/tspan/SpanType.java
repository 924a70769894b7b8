/*
 * How many ends of a span an editor requires: BOTH needs start and end, SINGLE needs at least one of
 * them, NONE accepts a span with neither end.
 */
package com.cm55.gs.db.tspan;

/**
 * 範囲指定のレベル
 */
public enum SpanType {
  /** 両端とも不要 */
  NONE,
  /** どちらか一方が必要 */
  SINGLE,
  /** 両端とも必要 */
  BOTH;
}
