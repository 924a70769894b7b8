/*
 * Names of the files and directories the standalone installation uses. StartConfig reads
 * CONFIG_FILE, InstanceLock uses LOCK_FILE under the application directory, and REQUIRED_FILES
 * groups the jar, the lib directory and the readme.
 */
package com.cm55.gs.alone;

public class AloneFiles
{
  public static final String ALONE_JAR = "alone.jar";
  public static final String CONFIG_FILE = "alone.config";
  public static final String LIB_DIR = "lib";
  public static final String DB_FILE = "gsdb.fdb";
  public static final String DB_BACKUP_FILE = "gsdb.fbk";
  public static final String README_FILE = "readme.txt";
  public static final String UPDATER_DIR = "updater";
  public static final String TEMP_DIR = "temp";
  public static final String LOCK_FILE = "alone.lock";
  public static final String[] REQUIRED_FILES = new String[] {ALONE_JAR, LIB_DIR, README_FILE};
}
