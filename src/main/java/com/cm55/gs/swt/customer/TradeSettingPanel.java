/*
 * Settings dialog for rounding used when selling to customers, with one TaxTypePanel for
 * consumption tax rounding and one for discount rounding. initialize loads the GsCustTradeSetting
 * instance through the DbUtil store and shows its two values. write copies the selections back and
 * stores the instance. The private dialog writes on close. openTradeSetting opens it only after
 * AccessChecker grants the preference lock.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.tax.TaxTypePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客販売時の設定パネル。 個々の顧客に対する設定ではない。
 */
public class TradeSettingPanel extends BasePanel {

  private DbUtil.BasicStoreAccess tradeStore;
  private GsCustTradeSetting setting;

  // ○消費税丸め
  private TaxTypePanel consumptionTaxSection;
  // ○割引丸め
  private TaxTypePanel discountSection;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/CustTradeSetting.html");
  }

  public TradeSettingPanel() {

    addChildren(consumptionTaxSection = new TaxTypePanel());
    addChildren(discountSection = new TaxTypePanel());

    Item items = new RowItems(
        new SpacerItem(null, "消費税丸め"),
        consumptionTaxSection.getPanelItem(),
        new SpacerItem(null, "割引丸め"),
        discountSection.getPanelItem()
    );
    panelItem = new FormItem(this,
            new Layouts.ColumnLayout(null, new LabeledItem(null, "設定", items), null));
  }

  @Override
  protected void initialize() {
    tradeStore = session.getRelated(DbUtil.class);
    // The setting loaded here is the object write later updates and stores.
    setting = tradeStore.getInstance(GsCustTradeSetting.class, true);
    consumptionTaxSection.setSelectedType(setting.getTaxRound());
    discountSection.setSelectedType(setting.getDiscountRound());
  }

  private final void placeholder() {    
  }
  
  /**
   * 設定値を書き込む。
   */
  protected void write() {
    // Both selections are copied into the setting before it is stored in one putInstance call.
    setting.setTaxRound(consumptionTaxSection.getSelectedType());
    setting.setDiscountRound(discountSection.getSelectedType());
    try {
      tradeStore.putInstance(GsCustTradeSetting.class, setting);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static class TradeSettingDialog
    extends BasePanel.AbstractPanelDialog<TradeSettingPanel> {

    public TradeSettingDialog(Control parentControl) {
      super(parentControl, "顧客販売時設定", new TradeSettingPanel());
      skipBounds = true;
      // The shell is packed to fit its content once the panel is in place.
      getShell().pack();
    }
    
    @Override
    protected void onBeforeClose() {
      // Settings are written from onBeforeClose, not from a separate save button.
      panel.write();
    }   
  }

  public static void openTradeSetting(Control parentControl, Session session) {
   
    // Returns without opening when the preference lock is refused.
    if (!AccessChecker.lockPreference(parentControl, session, GsCustTradeSetting.class)) return;
    new TradeSettingDialog(parentControl).loadContent(session);     
  }
  
}
