/*
 * Shows the customer chosen at the register in three labels and creates a CustomerRewardSummary for
 * that customer, which callers get through getRegistration. setCustomerId is the only entry point.
 * With a null id it shows a "no customer" text and drops the registration. With an id it loads the
 * Customer from the session, builds the name line from the reward mark, the deleted mark, the name
 * and the valid point total, colours the rank label, and shows the customer's CustomerInfo
 * description.
 */
package com.cm55.gs.swt.register.customer;

import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Colors;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class CustomerInfoPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(CustomerInfoPanel.class);
  
  @Bound public Label nameLabel;
  @Bound public Label rankLabel;
  @Bound public Label infoLabel;
  
  private Long customerId;
  private CustomerRewardSummary registration;
  public CustomerInfoPanel() {
    this.panelItem = new FormItem(this, new ItemList(new Item[] {
        new ItemGroup(new Item[] {
            new SpacerItem("nameLabel", ""), 
            new SpacerItem("rankLabel", "")}),
        new SpacerItem("infoLabel", "")}));
  }
  
  @Override
  protected void initialize() {
  }
  
  public void setCustomerId(Long customerId) {
    if (logger.isTraceEnabled()) logger.trace("setCustomerId "+customerId);
    this.customerId = customerId;
    // With no customer, all labels are reset and registration becomes null, so getRegistration
    // returns null until a customer is set again.
    if (customerId == null) {
      nameLabel.setText("顧客未指定");
    
      rankLabel.setText("");
      infoLabel.setText("");
      registration = null;
      return;
    }
   
    Customer customer = (Customer) session.getById(customerId);        
    registration = new CustomerRewardSummary(customer);
    // The points shown are the registration's valid total, not a field stored on the customer.
    GsMoney customerPoints = registration.getValidTotal();
    
    StringBuilder buf = new StringBuilder();
    // ☆ marks a customer registered for rewards and ★ marks one that has a deletion date. Both
    // marks can appear, in that order, before the name.
    if (customer.cst_rewards_register) buf.append("☆");
    if (customer.getDeletedDate() != null) buf.append("★"); 
    buf.append(customer.getName() + "様　　");
    // A zero balance is shown as "no points" instead of "0 ポイント".
    if (customerPoints.isZero()) buf.append("ポイントなし　　");
    else buf.append(customerPoints + " ポイント");
    
    
    nameLabel.setText(buf.toString());
    
    rankLabel.setAlignment(SWT.RIGHT);
    CustomerRank rank = customer.getRank();
    // The rank label turns red for a warning rank and black otherwise.
    if (rank.isWarning()) {
      rankLabel.setForeground(Colors.COLOR_RED);
    } else rankLabel.setForeground(Colors.COLOR_BLACK);
    rankLabel.setText(rank.crn_name);
    
    // The info text is looked up by the customer's f_id on every call, so it reflects the current
    // session state.
    CustomerInfo info = CustomerInfo.find(session, customer.f_id);
    infoLabel.setText(info.describe());
  }
  
  public CustomerRewardSummary getRegistration() {
    return registration;
  }
}
