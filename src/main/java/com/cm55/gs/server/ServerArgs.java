/*
 * Command-line flags the server program accepts. The updater passes only these on when it
 * restarts the server after an update.
 */
package com.cm55.gs.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ServerArgs {
  /** 画面を出さずに動作する */
  public static final String HEADLESS_ARG = "-headless";
  /** デバッグ出力を行う */
  public static final String DEBUG_ARG = "-debug";
  /** アップデート後の再起動を表す */
  public static final String UPDATED_RESTART_ARG = "-updatedRestart";

  public static final Set<String> ANY_SERVER_ARG =
    new HashSet<String>(Arrays.asList(HEADLESS_ARG, DEBUG_ARG, UPDATED_RESTART_ARG));
}
