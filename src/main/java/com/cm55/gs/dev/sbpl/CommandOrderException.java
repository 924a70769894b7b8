/*
 * Unchecked exception raised when calls come in the wrong order; the no-argument form supplies a
 * default message.
 */
package com.cm55.gs.dev.sbpl;

/**
 * 呼び出しの順番が間違っている
 *
 *
 */
@SuppressWarnings("serial")
public class CommandOrderException extends RuntimeException {
  CommandOrderException() {
    this("Command order error");
  }

  CommandOrderException(String msg) {
    super(msg);
  }
}
