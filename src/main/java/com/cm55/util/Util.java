/*
 * Another name for ObjectUtil; everything is inherited from it.
 */
package com.cm55.util;

public class Util extends ObjectUtil {
}
