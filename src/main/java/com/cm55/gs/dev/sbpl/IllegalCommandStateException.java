/*
 * Thrown by SbplCommands when a command is sent in an order the label printer does not accept,
 * for example a drawing before begin or a second begin before end.
 */
package com.cm55.gs.dev.sbpl;

public class IllegalCommandStateException extends IllegalStateException {

  private static final long serialVersionUID = 1L;

  public IllegalCommandStateException() {
    super();
  }
}
