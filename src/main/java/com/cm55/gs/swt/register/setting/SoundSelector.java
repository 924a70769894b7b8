/*
 * Offers a popup menu of every saved register sound and sets the selected one as this selector's
 * value. The records are loaded once in initialize into soundList. The popup's entries are built
 * from that same list in the same order, so a menu index can be used directly as an index into
 * soundList.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.db.register.RegisterSound.RegisterSoundDao;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * RegisterSoundの選択用
 */
public class SoundSelector extends ObjectSelector<RegisterSound> {

  private List<RegisterSound> soundList;
  private PopupMenu soundCombo;
  
  public SoundSelector(String title) {
    this(true, title);
  }
  
  public SoundSelector(boolean none, String title) {
    super(none, title);
  }
  
  @Override
  protected void initialize() {
    super.initialize();
    
    RegisterSoundDao store = (RegisterSoundDao) session.getRelated(RegisterSound.class);
    // The array from the store is copied into a list that both the menu labels and the selection
    // lookup rely on.
    soundList = new ArrayList<>(Arrays.asList(store.getAll(null)));
    
    soundCombo = new PopupMenu(getShell(), 
      new Converter<RegisterSound, String>(String.class) {
      @Override
      public String convert(RegisterSound cat) {
        return cat.rsd_title;
      }      
    }.convertArray(soundList));
  }
  @Override
  protected void promptValue() {
    soundCombo.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        // A negative index means "none", and the value becomes null. Otherwise the record at the
        // same position as the menu entry is used.
        updateValue(index < 0 ? null : soundList.get(index), true);
      }
    });
  }

  @Override
  protected String toLabel(RegisterSound object) {
    // The selector label shows the record's title.
    return object.rsd_title;
  }
}
