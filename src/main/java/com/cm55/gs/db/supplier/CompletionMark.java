/*
 * Completion states, each with a display label and a flag telling whether some work is done, plus
 * a rule that folds several states into one.
 */
package com.cm55.gs.db.supplier;

public enum CompletionMark {
  NONE("", false),
  HALF("△", true),
  FULL("○", true),
  NA("--", false),
  ;
  public final String desc;
  public final boolean someCompleted;
  CompletionMark(String desc, boolean someCompleted) {
    this.desc = desc;
    this.someCompleted = someCompleted;
  }

  public static CompletionMark combine(CompletionMark[] types) {
    int value = 0;
    for (CompletionMark type: types) {
      if (type == NA) continue;
      // Each state except NA sets the bit at its ordinal; NONE plus FULL gives 1|4=5, which is
      // neither single bit, so HALF is returned.
      value = value | (1 << type.ordinal());
    }
    if (value == 0) return NA;
    if (value == (1 << NONE.ordinal())) return NONE;
    if (value == (1 << FULL.ordinal())) return FULL;
    return HALF;
  }
}
