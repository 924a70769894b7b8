/*
 * Lets the user assign a commission rate to each goods group and one rate for goods whose group is
 * unknown, editing a CountingSetting in place. loadSetting wraps the setting's eachRates in a
 * GroupRateList, which both orders the rows and holds the editable entries, and the table fills
 * its rows lazily from that list through fillEvent. Selecting rows enables the set button, which
 * applies one checked rate to every selected entry. collectSetting writes the list's map and the
 * spinner value back into the same setting and returns it, and GroupRateDialog hands that back as
 * its output.
 */
package com.cm55.gs.swt.counting;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.bl.report.GroupRateList;
import com.cm55.gs.bl.report.GroupRateList.GroupRateEntry;
import com.cm55.gs.bl.report.GroupRateList.SortType;
import com.cm55.gs.db.farmstand.CountingSetting;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.BaseEditorDialog;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 商品グループ別設定パネル
 */
public class GroupRateSettingsPanel extends BasePanel {

private static final Logger logger = LoggerFactory.getLogger(GroupRateSettingsPanel.class);

  @Override
  protected HelpLauncher getHelp() { return new HelpLauncher("window/counting/MakerGroupCount.html#EachGroup"); }

  /**
   * setInput loads the given setting into the panel, and getOutput returns whatever the panel
   * collects.
   */
  public static class GroupRateDialog extends BaseEditorDialog<GroupRateSettingsPanel, CountingSetting> {
    public GroupRateDialog(Control control) {
      super(control, "商品グループ別手数料率設定", new GroupRateSettingsPanel());
    }
    @Override
    protected void setInput(CountingSetting countingSetting) {
      panel.loadSetting(countingSetting);
    }
    @Override
    protected CountingSetting getOutput() {
      return panel.collectSetting();
    }
  }

  private CountingSetting setting;

  @Bound public RadioGroup sortRadios;
  @Bound public FillableTablePanel rateTable;
  @Bound public Button setButton;
  @Bound public Spinner unknownSpinner;


  /**
   * Created anew by each loadSetting call; table row indices are positions in this list under its
   * current sort.
   */
  private GroupRateList slots;

  public GroupRateSettingsPanel() {
    Item sortItem = new CompositeItemBuilder(
      new LabelItem(null, "ソート："),
      new RadioOptions("sortRadios", SortType.DESCRIPTIONS, "sortChanged"),
      null
    );
    Item bodyItem =
      new ColumnLayout(
        sortItem,
        new FieldItem("rateTable", FillableTablePanel.class),
        new CompositeItemBuilder(
          null,
          new LabelItem(null, "※複数行を選択して一度に率設定することができます"),
          new ButtonItem("setButton", "設定", "setRate")
        )
      );

    Item unknownItem = new CompositeItemBuilder(
      new LabelItem(null, "手数料率"),
      new SpinnerItem("unknownSpinner", null),
      null
    );
    
    panelItem = new FormItem(this,
      new ColumnLayout(
        null,
        new LabeledItem(null, "商品グループ別手数料率", bodyItem),
        new LabeledItem(null, "商品グループ不明商品手数料率", unknownItem)
      )
    );
  }

  @Override
  protected void initialize() {
    // Multi-select lets one setRate call cover several groups; rows are never added directly but
    // are filled on demand by fillEvent.
    rateTable.setMultiSelect(true);
    rateTable.addColumn("コード", 100, 2);
    rateTable.addColumn("名称", 200, 0);
    rateTable.addColumn("手数料率", 100, 2);
    rateTable.addListener(FillItemEvent.class, this, "fillEvent");
    rateTable.addListener(TableSelectionEvent.class, this, "selectionChanged");
    // Stays disabled until selectionChanged reports at least one selected row.
    setButton.setEnabled(false);
    unknownSpinner.setMinimum(1);
    unknownSpinner.setMaximum(99);
  }

  public void loadSetting(CountingSetting countingSetting) {
    setting = countingSetting;
    slots = new GroupRateList(session, setting.eachRates);

    sortRadios.select(slots.getSortType().ordinal());
    // Only the row count is set here; each row's text comes from fillEvent.
    rateTable.setItemCount(slots.size());

    // The unknown-group rate lives in uniformRate, the same field that the main window's
    // uniform-rate spinner edits.
    unknownSpinner.setSelection(countingSetting.uniformRate);
  }


  @EventHandler
  public void sortChanged(SelectionEvent e) {
    // Changing the sort reorders slots, and redraw makes the visible rows refill in the new order.
    slots.setSortType(SortType.values()[sortRadios.getSelectionIndex()]);
    rateTable.redraw();
  }

  @EventHandler
  public void selectionChanged(TableSelectionEvent e) {
    setButton.setEnabled(e.count > 0);
  }

  @EventHandler
  public void fillEvent(FillItemEvent e) {
    // Ignores requests for rows past the end of the list.
    if (e.index >= slots.size()) return;
    GroupRateEntry slot = slots.get(e.index);
    String texts[] = new String[] {
      ""+slot.getGroup().ggr_code,
      slot.getGroup().ggr_name,
      (slot.getRate() == null) ? "未設定" : ""+slot.getRate()
    };
    e.item.setText(texts);
  }

  /**
   * 選択されている行すべてに対し率を設定する。
   */
  @EventHandler
  public void setRate(SelectionEvent e) {
    PriceInputDialog numDlg = new PriceInputDialog(getShell(), "手数料率");
    Integer newRate = numDlg.getNumber();
    if (newRate == null) return;
    // Accepts 1 to 99, the same range as the spinners; for example, 0 and 100 both get a warning
    // and nothing is changed.
    if (newRate  < 1 || newRate >= 100) {
      MessageDialogs.showWarning(getShell(), "不適当な手数料率です");
      return;
    }

    // Indices refer to slots in their current sort order; each entry is changed in place, and
    // redraw refreshes the rates on screen.
    int[] selections = rateTable.getSelectionIndices();
    for (int sel: selections) {
      GroupRateEntry slot = slots.get(sel);
      slot.setRate(newRate);
    }
    rateTable.redraw();
  }

  public CountingSetting collectSetting() {
    // Returns the same instance it was given, now carrying the edited group map and the
    // unknown-group rate.
    setting.eachRates = slots.getMap();
    setting.uniformRate = unknownSpinner.getSelection();
    return setting;
  }

 }
