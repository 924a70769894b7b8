/*
 * Holds the argument that makes AloneStarter launch automatically after an update.
 */
package com.cm55.gs.alone;

public class LaunchArgs {
  /** アップデート後の再起動を表す */
  public static final String UPDATED_RESTART_ARG = "-updatedRestart";
}
