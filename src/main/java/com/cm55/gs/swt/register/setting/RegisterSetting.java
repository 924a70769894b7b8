/*
 * Holds the register screen's per-terminal settings, the font size and the chosen register sound,
 * as a serializable object. load and save read and write it through the TerminalPrefStore related
 * to SettingsStore, keyed by this class. getRegisterSound turns the stored id into a record in the
 * session.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.SettingsStore.TerminalPrefStore;
import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public class RegisterSetting implements Serializable {
  
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(RegisterSetting.class);

  /**
   * The defaults apply when a new instance is created: font size 20 and no sound.
   */
  public int fontSize = 20;
  public Long regiSoundId = null;

  /**
   * The record is looked up on every call, so a changed regiSoundId takes effect without reloading
   * the setting.
   */
  public RegisterSound getRegisterSound(Session session) {
    return (RegisterSound) session.getById(regiSoundId);
  }

  public static RegisterSetting load(Session session) {
    TerminalPrefStore store = (TerminalPrefStore) session.getRelated(SettingsStore.class);
    return store.get(RegisterSetting.class);
  }
  
  public static void save(Session session, RegisterSetting setting) {
    TerminalPrefStore store = (TerminalPrefStore) session.getRelated(SettingsStore.class);
    store.put(setting);
  }

}
