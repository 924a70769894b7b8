/*
 * Unchecked exception for device errors, carrying a message and optionally a cause.
 */
package com.cm55.gs.dev;

public class DeviceException extends RuntimeException {

  public DeviceException(String message) {
    super(message);
  }

  public DeviceException(String message, Throwable th) {
    super(message, th);
  }
}
