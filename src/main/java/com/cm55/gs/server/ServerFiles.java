/*
 * Names of the files of a server installation that an update replaces: the program jar, its lib
 * directory and the readme. The database files (gsdb.*) are never among them.
 */
package com.cm55.gs.server;

public class ServerFiles {
  public static final String SERVER_JAR = "server.jar";
  public static final String LIB_DIR = "lib";
  public static final String README_FILE = "readme.txt";
  public static final String[] RELEASE_FILES = new String[] {SERVER_JAR, LIB_DIR, README_FILE};
}
