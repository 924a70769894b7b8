/*
 * A customer record editor has two variants. CustomerViewPanel is read-only and uses labels, while
 * CustomerEditPanel uses buttons. Each variant's showRecord fills its widgets from the inherited
 * record field and blanks them when record is null. In the edit variant, rank and closing day are
 * written into record as soon as the user picks them. The two toggle buttons are copied into
 * record only in save, which then writes the record. CustomerInfoWindow shows the read-only
 * variant in a CustomerPicker2 window.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.swt.customer.rank.RankPicker;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerPanel extends AbstractEditor<Customer> {

  /**
   * The editable flag is handed to AbstractEditor: the view subclass passes false and the edit
   * subclass passes true.
   */
  public CustomerPanel(boolean editable) {super(Customer.class, editable);}

  /**
   * Empty defaults here; each subclass supplies its own showRecord, and the edit subclass chains
   * initialize through super.
   */
  protected void initialize() {}

  protected void showRecord() {}

  private static final Log log = LogFactory.getLog(CustomerPanel.class);
  
  public static class CustomerViewPanel extends CustomerPanel {

    @Bound
    public Label2 codeLabel;
    @Bound
    public Label2 rankLabel;
    @Bound
    public Label2 closingLabel;
    @Bound
    public Label2 rewardsRegisterLabel;
    @Bound
    public Label2 inhibitDMLabel;

    public CustomerViewPanel() {
      super(false);
      // Each row is a caption label, a value widget bound by name to a field below, and a null
      // trailing slot.
      final Item baseItem = new ItemGroup(
        new CompositeItemBuilder(new LabelItem(null, "顧客コード："), new LabelItem("codeLabel", ""), null),
        new CompositeItemBuilder(new LabelItem(null, "顧客ランク："), new LabelItem("rankLabel", ""), null),
        new CompositeItemBuilder(new LabelItem(null, "締日："), new LabelItem("closingLabel", ""), null)
      );
      final Item optionalItem = new ItemGroup(
        new SpacerItem(null, ""),
        new CompositeItemBuilder(new LabelItem(null, "ポイントカード登録："), new LabelItem("rewardsRegisterLabel", ""), null),
        new CompositeItemBuilder(new LabelItem(null, "DM不可："), new LabelItem("inhibitDMLabel", ""), null)
      );
      panelItem = new FormItem(this, new ItemList(baseItem, optionalItem));
    }

    @Override
    protected void showRecord() {
      // With no record loaded, every value label is emptied and nothing is read from record.
      if (record == null) {
        codeLabel.setText("");
        rankLabel.setText("");
        closingLabel.setText("");
        rewardsRegisterLabel.setText("");
        inhibitDMLabel.setText("");
        return;
      }
      // String concatenation turns cst_code into text whatever its type.
      codeLabel.setText("" + record.cst_code);
      rankLabel.setText(record.getRank().crn_name);
      closingLabel.setText(record.getClosingDayLabel());
      // Each boolean flag becomes a mark plus text: ○ or × for registration, and the inverse marks
      // for the DM-refusal flag.
      rewardsRegisterLabel.setText(record.cst_rewards_register ? "○登録済" : "×未登録");
      inhibitDMLabel.setText(record.cst_inhibit_dm ? "×ＤＭ不可":"○通常");
    }
  }

  public static class CustomerEditPanel extends CustomerPanel {
    @Bound
    public Label2 codeLabel;  
    @Bound
    public Button rankButton;
    @Bound
    public Button closingButton;
    @Bound
    public Button rewardsRegisterButton;
    @Bound
    public Button inhibitDMButton;
    
    public CustomerEditPanel() {
      super(true);
      final Item baseItem = new ItemGroup(
        new CompositeItemBuilder(new LabelItem(null, "顧客コード："), new LabelItem("codeLabel", ""), null),
        new CompositeItemBuilder(new LabelItem(null, "顧客ランク："), new ButtonItem("rankButton", "", "changeRank"), null),
        new CompositeItemBuilder(new LabelItem(null, "締日："), new ButtonItem("closingButton", "", "changeClosing"), null)
      );
      final Item optionalItem = new ItemGroup(
        new SpacerItem(null, ""),
        new CompositeItemBuilder(new LabelItem(null, "ポイントカード登録："),
          new ButtonItem2("rewardsRegisterButton", "ポイントカード登録済", null), null), 
        new CompositeItemBuilder(new LabelItem(null, "ＤＭ不可："), new ButtonItem2("inhibitDMButton", "ＤＭ不可", null), null)
      );
      panelItem = new FormItem(this, new ItemList(baseItem, optionalItem));
    }
    
    protected RankPicker rankSelector;
    
    @Override
    protected void initialize() {
      super.initialize();
      // rankSelector stays null until initialize runs, so changeRank works only after
      // initialization.
      rankSelector = new RankPicker(getShell(), session);
    }

    @Override
    protected void showRecord() {
      // Rank and closing buttons are disabled without a record because their handlers write
      // straight into record. The toggles are only cleared, not disabled.
      boolean all = (record != null);
      rankButton.setEnabled(all);
      closingButton.setEnabled(all);
      if (record == null) {
        codeLabel.setText("");
        rankButton.setText("");
        closingButton.setText("");
        rewardsRegisterButton.setSelection(false);
        inhibitDMButton.setSelection(false);
        return;
      }
      codeLabel.setText("" + record.cst_code);
      rankButton.setText(record.getRank().crn_name);
      closingButton.setText(record.getClosingDayLabel());
      rewardsRegisterButton.setSelection(record.cst_rewards_register);
      inhibitDMButton.setSelection(record.cst_inhibit_dm);
    }
    
    @EventHandler
    public void changeRank(SelectionEvent e) {
      // The picker pops up below the button. On accept, both the button caption and cst_rank_id
      // are updated, but nothing is persisted until save.
      rankSelector.show(rankButton, SWT.DOWN, new SelectionCallback<CustomerRank>() {
        public void accept(CustomerRank selected) {
          rankButton.setText(selected.crn_name);
          record.cst_rank_id = selected.f_id;
        }    
      });
    }
    
    @EventHandler
    public void changeClosing(SelectionEvent e) {
      // The dialog yields null on cancel. Negative numbers are then ignored silently, and 29 or
      // more is rejected with a warning that 0 means the last day. So 15 is stored, while 31 is
      // refused.
      Integer closingDay = new PriceInputDialog(getShell(), "締日").open();
      if (closingDay == null) {return;}
      if (closingDay < 0) {return;}
      if (closingDay >= 29) {
        MessageDialogs.showWarning(getShell(), "29日以降は指定できません。末日の指定は０です");
        return;
      }
      // The caption is rebuilt through getClosingDayLabel, so it matches how showRecord renders
      // the same value.
      record.cst_closing_day = closingDay;
      closingButton.setText(record.getClosingDayLabel());
    }

    @Override
    public EditorResult save() {
      // The count query runs only when trace logging is on; it just logs the result.
      if (log.isTraceEnabled()) {
        log.trace("" + session.queryResult("select count(*) from br_group where f_id="+record.cst_group_id));
      }
      // The toggle states are copied in before write, so the saved record reflects the buttons at
      // the moment of saving.
      record.cst_rewards_register = rewardsRegisterButton.getSelection();
      record.cst_inhibit_dm = inhibitDMButton.getSelection();
      record.write(this);
      // The result carries the record's f_id after write(this).
      return new SaveResult(record.f_id);
    }
  }
  
  /**
   * 顧客情報
   */
  public static class CustomerInfoWindow extends CustomerPicker2 {
    /**
     * A read-only information window with the 顧客情報 title, built on CustomerPicker2.
     */
    public CustomerInfoWindow(Control parent) {
      super(parent, "顧客情報", new CustomerViewPanel());
    }
  }

}
