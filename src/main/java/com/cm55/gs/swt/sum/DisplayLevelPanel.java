/*
 * Shows a labelled row of radio buttons for choosing how many summary levels to display. Whenever
 * the selection changes, it dispatches a LevelValue carrying the chosen level to this panel's
 * listeners.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;

public class DisplayLevelPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(DisplayLevelPanel.class);

  // ---------------------------------------------------------------------------
  //
  // インスタンス変数
  //
  // ---------------------------------------------------------------------------
  //
  private final String[] levelNames = { "無制限", "トップのみ", "第２項目まで", "第３項目まで", "第４項目まで", };

  @Bound
  public RadioGroup displayLevelRadios;

  public class LevelValue {
    public final int level;

    private LevelValue(int level) {
      this.level = level;
    }
  }

  public DisplayLevelPanel() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(new LabelItem(null, "表示レベル："), new RadioOptions("displayLevelRadios", levelNames, "changeDisplayLevel"), null));
  }

  @Override
  protected void initialize() {

    // Index 2 preselects the third option, so getLevel returns 1 until the user changes it.
    displayLevelRadios.select(2);
  }

  public int getLevel() {
    return displayLevelRadios.getSelectionIndex() - 1;
  }

  @EventHandler
  public void changeDisplayLevel(SelectionEvent e) {
    dispatch(new LevelValue(getLevel()));
  }
}
