/*
 * Edits the shared ChartSetting: 3D display, bar gradient, bar shadow and colour scheme.
 * initialize loads the current setting into the controls. Every control change copies all four
 * values back and calls ChartSetting.update, and closing the dialog calls ChartSetting.write. open
 * shows the dialog but refuses a call made while another is still running.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chart.ChartSetting.ChartStyle;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChartSettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ChartSettingPanel.class);

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/ChartSetting.html");
  }
  
  @Bound public Button threeDCheck;
  @Bound public Button barGradientCheck;
  @Bound public Button barShadowCheck;
  @Bound public RadioGroup colorRadios;
  
  public ChartSettingPanel() {
    Item twoItems = new LabeledItem(null, "2D設定", new ItemList(new Item[] {
      new ButtonItem2("barGradientCheck", "バーのグラデーション", "changed"),
      new ButtonItem2("barShadowCheck", "バーの影", "changed")
    }));
    Item colorItem = new LabeledItem(null, "配色", new RadioOptions("colorRadios", ChartStyle.labels, "changed"));
    panelItem = new FormItem(this, new LabeledItem(null, "グラフ設定", new ColumnLayout(
      new LabeledItem(null, "3D表示", new ButtonItem2("threeDCheck", "3D表示", "changed")),
      twoItems, colorItem
    )));
  }

  /**
   * Loaded in initialize; changed relies on it being set before the first control event.
   */
  private ChartSetting setting;
  
  @Override
  protected void initialize() {
    setting = ChartSetting.load();
    threeDCheck.setSelection(setting.threeD);
    barGradientCheck.setSelection(setting.barGradient);
    barShadowCheck.setSelection(setting.barShadow);
    colorRadios.select(setting.coloration);
  }
  
  /**
   * Any single change copies all four values, so the setting always matches the whole form.
   */
  @EventHandler public void changed(SelectionEvent se) {
    setting.threeD = threeDCheck.getSelection();
    setting.barGradient = barGradientCheck.getSelection();
    setting.barShadow = barShadowCheck.getSelection();
    setting.coloration = colorRadios.getSelectionIndex();
    ChartSetting.update(setting);
  }

  public static class ChartSettingDialog extends AbstractPanelDialog<ChartSettingPanel> {
    public ChartSettingDialog(Control parent) {
      super(parent, "グラフ設定", new ChartSettingPanel());
      skipBounds = true;
      // Shrinks the dialog shell to the preferred size of its controls.
      getShell().pack();
    }
    @Override
    protected void onClose() {
      // The setting is written before the base close logic runs.
      ChartSetting.write();
      super.onClose();
    }
  }
  
  /**
   * True while open is running. A nested call during that time returns without a second dialog,
   * and the finally block clears the flag even when loading throws.
   */
  private static boolean opening = false;
  public static void open(Shell parent) {
    if (opening) return;
    opening = true;
    try {
      new ChartSettingDialog(parent).loadContent((Session) null);
    } finally {
      opening = false;
    }
  }
  
}
