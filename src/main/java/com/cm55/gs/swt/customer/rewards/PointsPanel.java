/*
 * Form for adding or removing a customer's reward points: it shows the customer, lets the user
 * pick an operation kind from a popup menu and enter a point count, then packages them into a
 * PointsRequest. PointsDialog drives it: setInput passes the customer in through applyCustomer,
 * and getOutput calls buildResult, whose null return signals invalid input. The adding flag only
 * changes titles and labels; the request itself carries no sign or direction, so the caller must
 * remember which dialog it opened.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.RowItems;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PointsPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(PointsPanel.class);

  public static class PointsDialog extends
      AbstractInputDialog<PointsPanel, Customer, PointsRequest> {
    public PointsDialog(Control control, boolean adding) {
      super(control, adding ? "ポイント追加" : "ポイント削除", new PointsPanel(adding));
      skipBounds = true;
      getShell().pack();
      Point size = getShell().getSize();
      // Width is doubled after packing while height is kept, e.g. a packed 300x200 shell becomes
      // 600x200.
      getShell().setSize(new Point(size.x * 2, size.y));
    }

    @Override
    protected void setInput(Customer customer) {
      panel.applyCustomer(customer);
    }

    @Override
    protected PointsRequest getOutput() {
      return panel.buildResult();
    }
  }

  protected Customer customer;

  protected CustomerRewardsOpeKind kind;

  @Bound
  public Label2 customerLabel;

  @Bound
  public Button kindButton;

  @Bound
  public Label2 kindLabel;

  @Bound
  public IntegerField pointsEdit;

  /**
   * Created in initialize with the panel's session, so selectKind only works once the panel has
   * been initialized.
   */
  protected OpeKindDialog kindDialog;

  public PointsPanel(boolean adding) {
    panelItem = new FormItem(this, new LabeledItem(null, adding ? "ポイント追加" : "ポイント削除",
        new RowItems(new Item[] {
            new LabelItem(null, "顧客"), new LabelItem("customerLabel", ""),
            new LabelItem(null, "操作区分"),
            new Layouts.CompositeItemBuilder(
                new ButtonItem("kindButton", "選択", "selectKind"),
                new LabelItem("kindLabel", ""), null
            ),
            new LabelItem(null, adding ? "追加ポイント" : "削除ポイント"),
            new FieldItem("pointsEdit", IntegerField.class)
        })
    ));
  }

  @Override
  protected void initialize() {
    kindDialog = new OpeKindDialog(getShell(), session);
  }

  private final void noOp() {};

  @EventHandler
  public void selectKind(SelectionEvent e) {
    kindDialog.show(kindButton, SWT.DOWN, new SelectionDialog.SelectionCallback<CustomerRewardsOpeKind>() {
      @Override
      public void accept(CustomerRewardsOpeKind value) {
        // kind stays null until the user picks an entry, and buildResult rejects that case.
        kind = value;
        kindLabel.setText(kind.crk_name);
      }
    });
  }

  protected void applyCustomer(Customer customer) {
    this.customer = customer;
    customerLabel.setText(customer.getName());
  }

  /**
   * Checks run in order, missing kind first and then the count; e.g. 0 or -3 points give a warning
   * and null, while 5 yields a request with GsMoney(5). customer is whatever applyCustomer last
   * set.
   */
  protected PointsRequest buildResult() {
    if (kind == null) {
      MessageDialogs.showWarning(getShell(), "操作区分を選択してください");
      return null;
    }

    if (pointsEdit.getInt() <= 0) {
      MessageDialogs.showWarning(getShell(), "追加ポイント数を指定してください");
      return null;
    }

    return new PointsRequest(customer, kind, new GsMoney(pointsEdit.getInt()));
  }

  /**
   * Immutable result handed back by PointsDialog; the private constructor means only buildResult
   * creates one.
   */
  public static class PointsRequest {
    public final Customer customer;
    public final CustomerRewardsOpeKind kind;
    public final GsMoney amount;

    private PointsRequest(Customer customer, CustomerRewardsOpeKind kind, GsMoney amount) {
      this.customer = customer;
      this.kind = kind;
      this.amount = amount;
    }
  }
}
