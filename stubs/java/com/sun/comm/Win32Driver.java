// Stand-in for the Windows driver of the Java Communications API. On this machine ports are
// files (see javax.comm.CommPortIdentifier), so there is no native library to load.
package com.sun.comm;

import javax.comm.CommDriver;

public class Win32Driver implements CommDriver {
  public void initialize() {
  }
}
