/*
 * Keeps a terminal's persistent settings in a Java properties file under AppContext.dataDir, so
 * dataDir must already be set when an instance is built. The constructor loads the file named by
 * the subclass. Setters change only the in-memory Properties, and nothing reaches disk until
 * save() rewrites the whole file. The internal and external subclasses use separate files, and the
 * external one also holds database name, user and password.
 */
package com.cm55.gs.term;

import com.cm55.gs.config.AppContext;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *
 * このクライアントの持つ永続的情報を保存する
 *
 *
 */
public abstract class TerminalConfig {
  private static final Logger log = LoggerFactory.getLogger(TerminalConfig.class);

  public static final String IDENT_KEY_PROP = "identKey";
  public static final String TERMINAL_ID_PROP = "terminalId";

  protected String filename;

  protected Properties props;

  protected TerminalConfig(String filename) {
    this.filename = filename;
    this.props = new Properties();
    loadProperties();
  }

  /**
   * Returns false and leaves props empty when the file does not exist. Read errors are swallowed
   * and still return true, so props may hold only part of the file.
   */
  private boolean loadProperties() {
    File newFile = new File(AppContext.dataDir, filename);
    if (!newFile.exists()) return false;

    try {
      FileInputStream fin = new FileInputStream(newFile);
      try {
        props.load(fin);
      } finally {
        fin.close();
      }
    } catch (Exception ex) {
      // 無視
    }

    return true;

  }

  public Long getIdentKey() {
    try {
      // A missing or non-numeric value makes parseLong throw, and the method returns null; for
      // example "12x" or an absent key gives null, "12" gives 12.
      return Long.parseLong(props.getProperty(IDENT_KEY_PROP));
    } catch (Exception ex) {
      return null;
    }
  }

  public Long getTerminalId() {
    try {
      return Long.parseLong(props.getProperty(TERMINAL_ID_PROP));
    } catch (Exception ex) {
      return null;
    }
  }

  public void setIdentKey(long value) {
    // Stored as a decimal string, and written only on save().
    props.setProperty(IDENT_KEY_PROP, value + "");
  }

  public void setTerminalId(long value) {
    props.setProperty(TERMINAL_ID_PROP, value + "");
  }

  public void save() throws IOException {
    File newFile = new File(AppContext.dataDir, filename);
    // Overwrites any existing file. If dataDir does not exist, the stream cannot be opened and an
    // IOException is thrown.
    FileOutputStream fout = new FileOutputStream(newFile);
    try {
      props.store(fout, null);
    } finally {
      fout.close();
    }
  }

  public static class InternalTerminalConfig extends TerminalConfig {

    public InternalTerminalConfig() {
      super("intTerm.properties");
    }

  }

  public static class ExternalTerminalConfig extends TerminalConfig {
    private static final String DATABASE_NAME_PROP = "databaseName";
    private static final String DB_USER_NAME_PROP = "dbUserName";
    private static final String DB_PASSWORD_PROP = "dbPassword";

    public ExternalTerminalConfig() {
      super("extTerm.properties");
    }

    public String getDatabaseName() {
      return props.getProperty(DATABASE_NAME_PROP);
    }

    public String getDatabasePath() {
      // Resolves the database name against dataDir. If the name is unset, new File(dir, null)
      // throws NullPointerException.
      return new File(AppContext.dataDir, getDatabaseName()).getAbsolutePath();
    }

    public String getDbUserName() {
      return props.getProperty(DB_USER_NAME_PROP);
    }

    public String getDbPassword() {
      return props.getProperty(DB_PASSWORD_PROP);
    }

    public void setDatabaseName(String value) {
      props.setProperty(DATABASE_NAME_PROP, value);
    }

    public void setDbUserName(String value) {
      props.setProperty(DB_USER_NAME_PROP, value);
    }

    public void setDbPassword(String value) {
      props.setProperty(DB_PASSWORD_PROP, value);
    }

  }

}
