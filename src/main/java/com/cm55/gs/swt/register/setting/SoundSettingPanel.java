/*
 * Edits one RegisterSound record, which holds a title plus a Data object with two sounds, one for
 * "投入時" and one for "受入時", each chosen in its own SoundPanel. setSetting copies an existing
 * record, or null for a new one, into the widgets. collectSetting gathers the widget values back,
 * creates the record if needed, writes it and returns it. SoundSettingDialog connects these two
 * methods to the input and output of the editor dialog.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.db.register.RegisterSound.Data;
import com.cm55.gs.db.register.RegisterSound.RegisterSoundDao;
import com.cm55.gs.db.sound.SoundData;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.sound.SoundPanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * サウンド設定パネル
 */
public class SoundSettingPanel extends BasePanel {
    
  private static final Logger logger = LoggerFactory.getLogger(SoundSettingPanel.class);

  /**
   * Both sound panels get the same size limit of 200000.
   */
  private static final int maxSoundSize = 200000;
  
  /* 現在設定中のRegisterSoundレコード */
  private RegisterSound soundSetting;
  /* サウンド情報 */
  private Data soundData;
  
  @Bound public CategoryNameInput titleText;
  @Bound public SoundPanel enterPanel, acceptPanel;
  
  public SoundSettingPanel() {
    addChildren(enterPanel = new SoundPanel(maxSoundSize));
    addChildren(acceptPanel = new SoundPanel(maxSoundSize));
    
    Item listItem = new ItemList(new Item[] {
        new LabeledItem(null, "投入時", enterPanel.getPanelItem()),
        new LabeledItem(null, "受入時", acceptPanel.getPanelItem())
        });

    this.panelItem =  new FormItem(this, new ColumnLayout(
        new LabeledItem(null, "タイトル", new FieldItem("titleText", CategoryNameInput.class)),
        listItem,
        null));
    
  }
  
  @Override
  protected void initialize() {
  }
  
  public void setSetting(RegisterSound input) {
    soundSetting = input;
    // With a record, its title and any stored sounds are shown. With null, the title defaults to
    // "(無題)" and no sounds are loaded.
    if (soundSetting != null) {
      titleText.setText(soundSetting.rsd_title);
      soundData = soundSetting.getData();
      // A record with no Data keeps the sound panels in their initial state.
      if (soundData != null) {
        enterPanel.setSound(soundData.enter);
        acceptPanel.setSound(soundData.accept);
      }
    } else {
      titleText.setText("(無題)");
    }
  }
  
  public RegisterSound collectSetting() {
    SoundData enterSound = enterPanel.getSound();
    SoundData acceptSound = acceptPanel.getSound();
    // At least one of the two sounds must be set. Otherwise a warning is shown and null is
    // returned, with nothing written.
    if (enterSound == null && acceptSound == null) {
      MessageDialogs.showWarning(getShell(), "サウンド設定が一つもありません");
      return null;
    }
    // An existing Data object is updated in place, so only enter and accept are replaced.
    if (soundData == null) soundData = new Data();
    soundData.enter = enterSound;
    soundData.accept = acceptSound;
    
    // A new record is created through the RegisterSoundDao only when none was given, so editing an
    // existing record writes back to that same record.
    if (soundSetting == null) {
      RegisterSoundDao store = (RegisterSoundDao) session.getRelated(RegisterSound.class);
      soundSetting = store.newRecord();
    }
    soundSetting.rsd_title = titleText.getText();
    soundSetting.setData(soundData);
    soundSetting.write(null);
    return soundSetting;
  }
  
  /**
   * Passes the edited record in through setInput and takes the result from getOutput. A null
   * output means the dialog produced no record.
   */
  public static class SoundSettingDialog extends BaseEditorDialog<SoundSettingPanel, RegisterSound> {
    
    public SoundSettingDialog(Control control) {
      super(control, "レジサウンド設定", new SoundSettingPanel());
      skipBounds = true;
      packWithMinWidth(600);
    }

    @Override
    protected void setInput(RegisterSound input) {
      panel.setSetting(input);
    }

    @Override
    protected RegisterSound getOutput() {
      return panel.collectSetting();
    }
  }

  
}
