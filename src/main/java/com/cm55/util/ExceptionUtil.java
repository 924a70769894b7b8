/*
 * Another name for ThrowableUtil; everything is inherited from it.
 */
package com.cm55.util;

public class ExceptionUtil extends ThrowableUtil {
}
