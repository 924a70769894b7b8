/*
 * Serializable record of whether the server runs headless and which Java version it runs.
 */
package com.cm55.gs.intf;

import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public class ServerConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  public boolean headless;
  public String javaVersion;
}
