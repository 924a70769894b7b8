/*
 * What the server tells a terminal about one of its files: the name, the size in bytes and
 * whether it is a folder. Sent over the remote interface, so it is serializable.
 */
package com.cm55.gs.intf;

import java.io.File;
import java.io.Serializable;

public class ServerFile implements Serializable {

  private static final long serialVersionUID = 1L;

  public final String name;
  public final long size;
  public final boolean folder;

  public ServerFile(File file) {
    this.name = file.getName();
    this.size = file.length();
    this.folder = file.isDirectory();
  }
}
