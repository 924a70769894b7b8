/*
 * The short name some callers use for ObjectUtil; everything is inherited from it.
 */
package com.cm55.util;

public class ObjUtil extends ObjectUtil {
}
