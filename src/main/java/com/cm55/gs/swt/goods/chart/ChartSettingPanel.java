/*
 * Edits the chart display settings. The constructor lays out two radio groups and several integer
 * fields, and initialize loads the stored Setting for the session into them. After that, every
 * radio or text change goes through changed(). It copies all widgets back into that same Setting,
 * saves it to SettingsStore and dispatches a SettingEvent. Which fields are enabled follows the
 * two radio groups.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.IntegerField;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import org.eclipse.swt.events.SelectionEvent;

/**
 * チャート表示の設定パネル
 */
public class ChartSettingPanel extends BasePanel {

  static private final Logger logger = LoggerFactory.getLogger(ChartSettingPanel.class);

  /**
   * Its name matches the RadioOptions declared in the constructor. Index 0 is fixed size and index
   * 1 is sales contribution, which is stored as displayBubble true.
   */
  @Bound
  public RadioGroup displayBubbleRadios;
  
  @Bound
  public IntegerField bubbleScaleText;
  
  @Bound
  public IntegerField strokeSizeText;
  
  @Bound
  public RadioGroup fixedScaleRadios;
  
  /**
   * The four range fields map in order to scaleValues[0..3]: X min, X max, Y min, Y max.
   */
  @Bound
  public IntegerField minXText;
  
  @Bound
  public IntegerField maxXText;
  
  @Bound
  public IntegerField minYText;
  
  @Bound
  public IntegerField maxYText;
  
  
  /**
   * Only builds the layout; the widgets get no values until initialize runs.
   */
  public ChartSettingPanel() {   
    Item displayBubbleItem = new LabeledItem(null, "バブルサイズ",
      new Layouts.ColumnLayout(null,
        new RadioOptions("displayBubbleRadios", new String[] { "固定サイズ", "売上貢献度" }, "valueChanged"),
        new Layouts.CompositeItemBuilder(new LabelItem(null, "スケール："), new FieldItem("bubbleScaleText", IntegerField.class), null),
        null
      )
    );
    Item strokeItem = new LabeledItem(null, "ストローク",
      new RowItems(new Item[] { new LabelItem(null, "サイズ："), new FieldItem("strokeSizeText", IntegerField.class) })
    );
    Item scaleItem = new LabeledItem(null, "横縦スケール",
      new Layouts.ColumnLayout(
        new RadioOptions("fixedScaleRadios", new String[] { "可変スケール", "固定スケール" }, "valueChanged"),
        new RowItems(new Item[] {
          new LabelItem(null, "X最小："), new FieldItem("minXText", IntegerField.class),
          new LabelItem(null, "X最大："), new FieldItem("maxXText", IntegerField.class),
          new LabelItem(null, "Y最小："), new FieldItem("minYText", IntegerField.class),
          new LabelItem(null, "Y最大："), new FieldItem("maxYText", IntegerField.class)
        }),
        null
      )
    );

    // The form holds three groups in order: bubble, stroke, scale.
    panelItem = new FormItem(this, new ItemList(new Item[] { displayBubbleItem, strokeItem, scaleItem })); 
  }
  


  @Override
  protected void initialize() {
    // Loads the stored setting for this session; the panel keeps and mutates this one instance
    // from here on.
    setting = SettingsStore.getByClass(session, Setting.class);
    // true maps to radio index 1 and false to 0; changed() reverses this mapping.
    displayBubbleRadios.select(setting.displayBubble ? 1 : 0);
    bubbleScaleText.setInt(setting.bubbleScale);
    // Each listener is attached after its setInt, so loading the stored values does not reach
    // changed() through these listeners.
    bubbleScaleText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    strokeSizeText.setInt(setting.strokeSize);
    strokeSizeText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    fixedScaleRadios.select(setting.fixedScale ? 1 : 0);
    minXText.setInt(setting.scaleValues[0]);
    maxXText.setInt(setting.scaleValues[1]);
    minYText.setInt(setting.scaleValues[2]);
    maxYText.setInt(setting.scaleValues[3]);
    minXText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    maxXText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    minYText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    maxYText.addListener(TextEdit.TextChangedEvent.class, this, "textChanged");
    // Runs after the radios are selected, so enablement reflects the loaded values rather than the
    // default selection.
    updateEnabledState();
  }  
  
  @Persistent
  static public class Setting extends com.cm55.gs.swt.chart.ChartPanel.Setting {
    private static final long serialVersionUID = 1L;
  }
  private Setting setting;
  
  /**
   * Null until initialize has run.
   */
  public Setting getSetting() { return setting; }

  
  /**
   * Bubble scale is editable only when bubble size follows sales contribution (index 1); the four
   * range fields only under fixed scale.
   */
  private void updateEnabledState() {
    bubbleScaleText.setEnabled(displayBubbleRadios.getSelectionIndex() == 1);
    boolean fixedScale = (fixedScaleRadios.getSelectionIndex() == 1);
    minXText.setEnabled(fixedScale);
    maxXText.setEnabled(fixedScale);
    minYText.setEnabled(fixedScale);
    maxYText.setEnabled(fixedScale);
  }
  
  @EventHandler
  public void valueChanged(SelectionEvent e) {
    updateEnabledState();
    changed();
  }
  
  @EventHandler
  public void textChanged(TextEdit.TextChangedEvent e) {
    changed();
  }
  
  /**
   * Copies every widget, not just the one that changed, so the stored setting matches the whole
   * form; for example, typing in minXText also rewrites displayBubble from its radio.
   */
  private void changed() {
    setting.displayBubble = (displayBubbleRadios.getSelectionIndex() == 1);
    setting.strokeSize = strokeSizeText.getInt();
    setting.bubbleScale = bubbleScaleText.getInt();
    setting.fixedScale = (fixedScaleRadios.getSelectionIndex() == 1);
    setting.scaleValues[0] = minXText.getInt();
    setting.scaleValues[1] = maxXText.getInt();
    setting.scaleValues[2] = minYText.getInt();
    setting.scaleValues[3] = maxYText.getInt();
    if (logger.isTraceEnabled()) {
      logger.trace("changed " + setting);
    }
    // Saves before notifying, so SettingEvent listeners see a setting that is already stored.
    SettingsStore.putObject(session, setting);
    // The event carries the panel's own Setting instance, which later edits keep mutating.
    dispatch(new SettingEvent(setting));
  }

  /**
   * 設定変更の通知
   */
  public class SettingEvent {

    public final Setting setting;
  
    /**
     * Private, so only this panel creates these events.
     */
    private SettingEvent(Setting setting) {
      this.setting = setting;
    }
  }
}
