/*
 * Edits the reward point settings: the amount per point earned, whether only registered card
 * holders earn points, and how long points stay valid in months or years. open locks the setting
 * preference, then runs the dialog; initialize copies the loaded CustomerReward.Setting into the
 * controls, and save copies them back after a confirmation and writes them with the session. The
 * dialog's input is unused, and its output is true after a successful save or null otherwise.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RewardsSettingPanel extends BasePanel {

  static private class RewardsSettingDialog
      extends BaseEditorDialog<RewardsSettingPanel, Boolean> {
    public RewardsSettingDialog(Control control) {
      super(control, "ポイント設定", new RewardsSettingPanel());
      this.skipBounds = true;
      getShell().pack();
    }

    /**
     * Input is ignored; the panel loads its own values from the session in initialize.
     */
    @Override
    protected void setInput(Boolean t) {};

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(RewardsSettingPanel.class);

  @Bound
  public IntegerField rateEdit;

  @Bound
  public RadioGroup typeRadios;

  @Bound
  public IntegerField lifetimeEdit;

  @Bound
  public Button registerOnlyCheck;

  @Bound
  public Label2 monthOrYearLabel;

  /**
   * Loaded once in initialize and reused by save, which overwrites its fields in place.
   */
  private CustomerReward.Setting setting;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/RewardsSetting.html");
  }

  public RewardsSettingPanel() {
    Item rateItem = new LabeledItem(null, "ポイント設定",
        new ItemList(new Item[] {new Layouts.CompositeItemBuilder(new FieldItem("rateEdit", IntegerField.class),
            new LabelItem(null, "円毎に１ポイント付加（０は付加無し）"), null),
            new ButtonItem2("registerOnlyCheck", "ポイントカード登録者のみにポイント付加", null)
        }));

    Item lifetimeItem =
        new LabeledItem(null, "有効期間", new ItemList(new Item[] {
            new RadioOptions("typeRadios", new String[] {"月単位", "年単位"}, "typeChanged"),
            new Layouts.CompositeItemBuilder(
                new FieldItem("lifetimeEdit", IntegerField.class),
                new LabelItem("monthOrYearLabel", "月間　（０は無期限）"), null
            )
        }));
    panelItem =
        new FormItem(this,
            new Layouts.ColumnLayout(rateItem, lifetimeItem,
                new SpacerItem(null,
                    "※これらの設定はむやみに変更しないでください")));
  }

  @Override
  protected void initialize() {
    setting = CustomerReward.Setting.load(session);
    rateEdit.setInt(setting.perAmount);
    registerOnlyCheck.setSelection(setting.registerOnly);
    typeRadios.select(setting.type);
    lifetimeEdit.setInt(setting.lifetime);
    // Runs typeChanged once so the unit label matches the loaded type instead of the label's
    // construction text.
    this.typeChanged(null);
  }

  @EventHandler
  public void typeChanged(SelectionEvent e) {
    int type = typeRadios.getSelectionIndex();
    // Index 0 is the first radio, months; any other index labels the lifetime in years, e.g. type
    // 1 shows the yearly text.
    if (type == 0) {
      monthOrYearLabel.setText("月間　（０は無制限）");
    } else {
      monthOrYearLabel.setText("年間　（０は無制限）");
    }
  }

  protected Boolean save() {
    boolean yes = MessageDialogs.askConfirm(getShell(), "設定を変更しますか？\n※この設定はむやみに変更すべきではありません");
    // Declining the confirmation returns null and leaves setting untouched.
    if (!yes) return null;
    try {
      // Fields are copied into the shared setting before writing, so after a DbException the
      // in-memory object already holds the edited values while the warning is shown.
      setting.perAmount = rateEdit.getInt();
      setting.registerOnly = registerOnlyCheck.getSelection();
      setting.type = typeRadios.getSelectionIndex();
      setting.lifetime = lifetimeEdit.getInt();

      CustomerReward.Setting.save(session, setting);
    } catch (DbException dbe) {
      MessageDialogs.showWarning(getShell(), "書込みできません");
      return null;
    }
    return true;
  }

  public static void open(Control control, Session session) {
    // Without the preference lock nothing is opened.
    if (!AccessChecker.lockPreference(control, session, CustomerReward.Setting.class)) return;
    RewardsSettingDialog dialog = new RewardsSettingDialog(control);
    dialog.executeWith(session, null);
  }
}
