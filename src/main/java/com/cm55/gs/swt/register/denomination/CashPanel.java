/*
 * Lets the operator enter a count for each cash denomination. When showBalance is set, it also
 * shows the entered total beside the recorded cash balance for the current terminal and the
 * over/short between them. Fields are created in Denomination order across two columns and later
 * read by position, so valueList index i is read as Denomination.values()[i]. Each field change
 * recomputes the total, refreshes the labels and fires a CashTotal event; addDenominationGroup
 * exports the counts as one group.
 */
package com.cm55.gs.swt.register.denomination;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.grid.TextEdit.TextChangedEvent;
import com.cm55.grid.ItemContainer;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register.denomination.DenominationGroup.DenominationGroupList;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CashPanel.class);

  /**
   * Decides both whether the balance labels are built and whether the balance is loaded; when
   * false, balance stays null.
   */
  private boolean showBalance;
  
  @Bound
  public List<IntegerField> valueList = new ArrayList<>();
  
  @Bound
  public Label2 totalLabel;

  @Bound
  public Label2 calculatedLabel;
  
  @Bound
  public Label2 overShortLabel;

  private GsMoney balance;
  
  
  public CashPanel(boolean showBalance) {
    this.showBalance = showBalance;
    Denomination[] denomis = Denomination.values();

    // 左カラムと右カラムに分割する。
    int halfSize = (denomis.length + 1) / 2;
    if (log.isTraceEnabled()) log.trace("halfSize " + halfSize);
    
    // 左カラムの項目を構築
    List<Item> leftItems = new ArrayList<>();
    // halfSize rounds up, so with ten denominations each column gets five; with an odd count such
    // as nine, the left column would get five and the right four.
    for (int i=0; i<halfSize; i++) {
      leftItems.add(new LabelItem(null, denomis[i].name + "："));
      leftItems.add(new FieldItem("valueList", IntegerField.class));
    }    
    
    // 右カラムの項目を構築
    List<Item> rightItems = new ArrayList<>();
    for (int i=halfSize; i<denomis.length; i++) {
      rightItems.add(new LabelItem(null, "　" + denomis[i].name + "："));
      rightItems.add(new FieldItem("valueList", IntegerField.class));
    }
    
    // Stays null when showBalance is false, so the bottom area gets no balance row.
    Item balanceItem = null;

    // 在高など
    if (showBalance) {
      balanceItem = new RowItems(
        new LabelItem(null, "　合計在高："), new LabelItem("totalLabel", ""),
        new LabelItem(null, "　計算値："), new LabelItem("calculatedLabel", ""),
        new LabelItem(null, "　過不足："), new LabelItem("overShortLabel", "")
      );
    }
    
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(null,
            new ItemGroup(
                new RowItems(leftItems.toArray(new Item[0])),
                new RowItems(rightItems.toArray(new Item[0])),
                new ItemContainer.BottomFillAlign(balanceItem)
            )
            , null
        )
    );
  }
  
  
  @Override
  protected void initialize() {
    // The handler is named by the string valueModified, which must match the handler method's
    // name.
    for (IntegerField text:valueList) text.addListener(TextChangedEvent.class, this, "valueModified");
    if (showBalance) {
      totalLabel.setAlignment(SWT.RIGHT);
      calculatedLabel.setAlignment(SWT.RIGHT);
      overShortLabel.setAlignment(SWT.RIGHT);

      PaymentMethod.PaymentMethodStore methodStore =
          (PaymentMethod.PaymentMethodStore) session.getStore(PaymentMethod.class);
      // The balance is the stored register balance for the cash payment method on this terminal,
      // or zero when no record exists; it is loaded once here and not refreshed afterwards.
      PaymentMethod cashMethod = methodStore.findBySystem(PaymentMethod.PaymentSystem.CASH);
      Terminal terminal = Terminal.getCurrent();
      RegisterBalance.RegisterBalanceDao balanceStore =
          (RegisterBalance.RegisterBalanceDao) session.getStore(RegisterBalance.class);
      RegisterBalance cashBalance = balanceStore.find(terminal.f_id, cashMethod.f_id);
      if (cashBalance == null) balance = GsMoney.ZERO;
      else balance = cashBalance.rgb_balance;

      calculatedLabel.setText(balance.toString());
    }
  }

  @EventHandler
  public void valueModified(TextChangedEvent e) {
    GsMoney total = getTotal();
    if (showBalance) {
      totalLabel.setText(total.toString());
      overShortLabel.setText(total.subtract(balance).toString());
    }
    dispatch(new CashTotal(getTotal()));
  }

  
  /**
   * Only positive counts go into the map, so zero or negative entries are left out of it.
   */
  public Map<Denomination, Integer> countByDenomination() {
    Denomination[] denomis = Denomination.values();
    Map<Denomination, Integer> map = new HashMap<>();
    for (int i=0; i<denomis.length; i++) {
      int value = valueList.get(i).getInt();
      if (value > 0) map.put(denomis[i], value);
    }
    return map;
  }

  public GsMoney getCalculated() {
    return balance;
  }
  
  /**
   * Sums value times count over the counted denominations: two 1000 notes and three 100 coins give
   * 2300.
   */
  public GsMoney getTotal() {
    Map<Denomination, Integer> map = countByDenomination();
    GsMoney total = GsMoney.ZERO;
    for (Map.Entry<Denomination, Integer> e:map.entrySet()) {
      total = total.add(e.getKey().value.multiply(e.getValue()));
    }
    return total;
  }
  
  public class CashTotal {
    public final GsMoney total;
    private CashTotal(GsMoney total) {
      this.total = total;
    }    
  }
  
  /**
   * Unlike MethodPanel's groups, this one gives every denomination a row in enum order, with
   * quantity zero for uncounted ones; the group's calculated value is the loaded balance.
   */
  public void addDenominationGroup(DenominationGroupList list) {
    
    Map<Denomination, Integer>map = countByDenomination();
    DenominationGroup dq = new DenominationGroup("現金", balance);
    for (Denomination cashDenom: Denomination.values()) {
      Integer quantity = map.get(cashDenom);
      if (quantity == null) quantity = 0;
      dq.add(cashDenom.name, cashDenom.value, quantity);
    }
    list.add(dq);
  }
}
