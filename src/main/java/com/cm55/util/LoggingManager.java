/*
 * The name some classes use for LoggerFactory; getLogger is inherited from it.
 */
package com.cm55.util;

public class LoggingManager extends LoggerFactory {
}
