/*
 * Throwable helpers: the origin of a chain of wrapped causes.
 */
package com.cm55.util;

public class ThrowableUtil {

  /** 原因をたどり、最初に投げられた例外を返す */
  public static Throwable unwrap(Throwable th) {
    while (th.getCause() != null && th.getCause() != th) th = th.getCause();
    return th;
  }

}
