/*
 * Lets the user pick one of the predefined MainTabLayout presets from a list and returns it as a
 * dialog result. The list rows are built from MainTabLayout.layouts in array order, so a selected
 * row index maps straight back to the layout.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ListView;
import com.cm55.gs.db.main.MainTabLayout;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class PresetSelector extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PresetSelector.class);

  /**
   * Dialog wrapper whose output, read through getOutput, is the panel's selected layout, or null
   * if none was selected.
   */
  public static class PresetChooser extends BasePanel.AbstractOutputDialog<PresetSelector, MainTabLayout> {
    public PresetChooser(Control control) {
      super(control, "プリセット選択", new PresetSelector());
    }
    @Override
    protected MainTabLayout getOutput() {
      return panel.getSelectedLayout();
    }
  }

  @Bound public ListView list;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/custom/index.html#Preset");
  }

  public PresetSelector() {
    // One unlabelled row holding the ListView; the "list" name ties it to the list field.
    panelItem = new FormItem(this,
      new LabeledItem(null, "", new FieldItem("list", ListView.class)));
  }

  @Override
  protected void initialize() {
    // Each layout becomes its desc text, in the same order as MainTabLayout.layouts; row i
    // therefore shows layouts[i].desc.
    list.setItems(new Converter<MainTabLayout, String>(String.class) {
      @Override
      public String convert(MainTabLayout layout) {
        return layout.desc;
      }
    }.toTypedArray(MainTabLayout.layouts));
  }

  /** Returns the selected layout, or null when nothing is selected. */
  public MainTabLayout getSelectedLayout() {
    final int index = list.getSelectionIndex();
    if (index < 0) return null;
    // Relies on the row order set in initialize; for example, selecting the third row gives index
    // 2, which returns layouts[2].
    return MainTabLayout.layouts[index];
  }

}
