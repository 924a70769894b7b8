/*
 * Edits the IncomingSetting record: the depot for customer-order allocation, the default stock
 * depot and the automatic fill-up flag. open first takes a preference lock, then shows the panel
 * in a primary-modal dialog. initialize reads the record and fills the buttons. The depot buttons
 * write each picked depot straight into the in-memory setting. Closing the dialog runs flush,
 * which copies the checkbox and stores the record.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.server.DepotListDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.DialogMode;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入荷設定パネル
 */
public class IncomingSettingPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(IncomingSettingPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/IncomingSetting.html");
  }

  /** 対象とする入荷設定 */
  private IncomingSetting incomingSetting;

  @Bound
  public Button allocDepotButton;

  @Bound
  public Button stockDepotButton;

  @Bound
  public Button autoFillButton;



  public IncomingSettingPanel() {

    // The depot buttons start with a run of full-width spaces, which gives them width before a
    // depot name is set.
    Item g =
        new LabeledItem(null, "入荷設定", new RowItems(new Item[] {

            new SpacerItem(null, "顧客注文引当デポ"),

            new ButtonItem("allocDepotButton", "　　　　　　　　　　　　　　", "selectAllocDepot"),


            new SpacerItem(null, "デフォルト移動先デポ"),

            new ButtonItem("stockDepotButton", "　　　　　　　　　　　　　　", "selectStockDepot"),


            new SpacerItem(null, "自動補充"),

            new ButtonItem2("autoFillButton", "自動補充する", null)


        }));

    panelItem = new FormItem(this, new Layouts.ColumnLayout(g, null, null));

  }



  @Override
  protected void initialize() {

    // The record is read once here and edited in memory until flush stores it.
    incomingSetting = DbUtil.getInstance(session, IncomingSetting.class, true);

    // 顧客注文引当デポ
    Depot depot = incomingSetting.getAllocDepot(session);
    // With no depot set, the button keeps its blank label.
    if (depot != null) {
      allocDepotButton.setText(depot.toString());
    }

    // 補充先デポ
    Depot stockDepot = incomingSetting.getStockDepot(session);
    if (stockDepot != null) {
      stockDepotButton.setText(stockDepot.toString());
    }

    // 自動補充
    autoFillButton.setSelection(incomingSetting.isAutomaticFillUp());

    // デポ選択ダイアログ
    depotPicker = new DepotListDialog(getShell(), session);
  }

  /**
   * One picker shared by both depot buttons; it is created in initialize with the session, so the
   * handlers depend on initialize having run.
   */
  private DepotListDialog depotPicker;

  @EventHandler
  public void selectAllocDepot(SelectionEvent e) {
    // Pops up below the button; the callback updates the setting and the label, but nothing is
    // stored until flush.
    depotPicker.show(allocDepotButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Depot>() {
      @Override
      public void accept(Depot value) {
        incomingSetting.setAllocDepot(value);
        allocDepotButton.setText(value.toString());
      }
    });
  }

  @EventHandler
  public void selectStockDepot(SelectionEvent e) {
    depotPicker.show(stockDepotButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Depot>() {
      @Override
      public void accept(Depot value) {
        incomingSetting.setStockDepot(value);
        stockDepotButton.setText(value.toString());
      }
    });
  }


  /**
   * Only the checkbox is read here; the depot choices are already in incomingSetting from the
   * picker callbacks.
   */
  protected void flush() {
    incomingSetting.setAutomaticFillUp(autoFillButton.getSelection());
    DbUtil.setInstance(session, incomingSetting);
  }

  private static class SettingDialog extends AbstractPanelDialog<IncomingSettingPanel> {
    public SettingDialog(Control parent) {
      super(parent, DialogMode.PRIMARY_MODAL, "入荷設定", new IncomingSettingPanel());
      // Sizes the dialog to fit the panel's contents.
      getShell().pack();
    }

    @Override
    protected void onClose() {
      // Stores the setting when the dialog closes, including the depots picked while it was open.
      panel.flush();
    }
  }

  /**
   * 表示する。
   * 
   */
  public static void open(Control parent, Session session) {
    // Does not open the dialog if AccessChecker refuses the preference lock.
    if (!AccessChecker.lockPreference(parent, session, IncomingSetting.class)) return;
    new SettingDialog(parent).open(session);
  }

}
