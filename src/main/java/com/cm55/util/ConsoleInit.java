/*
 * Prints one empty line to standard output on the first initialize call only; synchronization
 * makes concurrent first calls print it once.
 */
package com.cm55.util;

import java.io.PrintStream;

public class ConsoleInit {

  private static boolean initialized;

  private static PrintStream outStream;

  private static PrintStream errStream;

  /** 一度だけ初期化を行い、標準出力に空行を出力する */
  public static synchronized void initialize() {
    if (initialized)
      return;
    initialized = true;

    System.out.println("");
  }
}
