/*
 * Edits the register screen's RegisterSetting, which holds the font size and the register sound.
 * initialize loads the stored setting for this terminal and fills the spinner and the sound
 * selector. getOutput writes the widget values back into that same object and saves it.
 * SettingDialog takes no input and returns getOutput's saved setting as its result.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * レジ画面設定
 *
 */
public class RegisterSettingPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(RegisterSettingPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/Setting.html");
  }
  
  @Bound public Spinner fontSizeSpinner;
  private SoundSelector soundSelector;
  
  /* データ */
  private RegisterSetting setting;
  
  /**
   * レジ画面設定パネルを作成する 
   */
  public RegisterSettingPanel() {
    // The sound selector is created with the none option, so clearing the sound is allowed.
    addChildren(soundSelector = new SoundSelector(true, null));
    
    this.panelItem = new FormItem(this, new LabeledItem(null, "",
        new RowItems(new Item[] {
            new LabelItem(null, "フォントサイズ"),
            new SpinnerItem("fontSizeSpinner", null),
            new LabelItem(null, "サウンド"),
            soundSelector.getPanelItem()
        })));    
  }
  
  @Override
  protected void initialize() {
    setting = RegisterSetting.load(session);
    // The font size is limited to 10 through 30, so a stored value outside that range is shown at
    // the nearest limit.
    fontSizeSpinner.setMaximum(30);
    fontSizeSpinner.setMinimum(10);
    
    fontSizeSpinner.setSelection(setting.fontSize);
    // The stored sound id is resolved to a record here, and a null id leaves the selector with no
    // value.
    soundSelector.setValue(setting.getRegisterSound(session));    
  }
  
  protected Object getOutput() {
    setting.fontSize = fontSizeSpinner.getSelection();
    RegisterSound regiSound = soundSelector.getValue();
    // When no sound is chosen, a null id is stored, and otherwise the chosen record's f_id is
    // stored.
    setting.regiSoundId = regiSound == null ? null : regiSound.f_id;
    RegisterSetting.save(session, setting);
    return setting;
  }
  
  public static class SettingDialog extends BaseEditorDialog<RegisterSettingPanel, Object> {
    public SettingDialog(Control control) {
      super(control, "レジ画面設定", new RegisterSettingPanel());
      skipBounds = true;
      packWithMinWidth(480);
    }
    @Override
    protected void setInput(Object input) {}
    @Override
    protected Object getOutput() {
      return panel.getOutput();
    }    
  }
}
