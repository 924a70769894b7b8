/*
 * Customer editing forms that place a basic-info panel beside a notebook. The notebook's pages are
 * blank, person household, and group. afterShow picks the page: page 1 for a customer with a
 * person, otherwise page 2. NewCustomerEditor is read-only and built from view panels.
 * ExistingCustomerEditor can also change rank and closing day, and its save writes the household
 * or group editor before the basic panel. CustomerBasicDialog wraps a NewCustomerEditor in a
 * picker.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.Item;
import com.cm55.grid.ItemList2;
import com.cm55.grid.Label2;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.NotebookWidget;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.rank.RankPicker;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.group.GroupEditorBase;
import com.cm55.gs.swt.person.PersonHouseholdEditor;
import com.cm55.gs.swt.person.PersonPanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客編集
 */
public class CustomerEditor extends AbstractEditor<Customer> {

  //==========================================================================
  //
  // 共通
  //
  //==========================================================================
  private static final Logger LOG = LoggerFactory.getLogger(CustomerEditor.class);

  /**
   * Each subclass constructor assigns this before building panelItem; afterShow and save call it
   * without a null check.
   */
  protected CustomerPanel basicInfoEditor;

  @Bound
  public NotebookWidget pgNote;

  public CustomerEditor(boolean editable) {
    super(Customer.class, editable);
  }

  @Override
  protected void initialize() {}

  @Override
  protected void afterShow() {}

  public static class NewCustomerEditor extends CustomerEditor {

    protected PersonHouseholdEditor householdEditor;

    protected GroupEditorBase groupEditor;

    public NewCustomerEditor() {
      super(false);

      addChildren(basicInfoEditor = new CustomerPanel.CustomerViewPanel());
      addChildren(householdEditor = new PersonHouseholdEditor.PersonHouseholdView(true));
      addChildren(groupEditor = new GroupEditorBase.ReadOnlyGroupEditor());

      Item baseItem = new LabeledItem(null, "顧客情報", basicInfoEditor.getPanelItem());

      // The order of this array fixes the indices used by pgNote.select: 0 blank, 1 household, 2
      // group.
      Item noteItem = new ItemList2("pgNote", new Item[] {
        new SpacerItem(null, ""),
        householdEditor.getPanelItem(),
        groupEditor.getPanelItem()
      });

      this.panelItem = new FormItem(this, new Layouts.ColumnLayout(baseItem, noteItem, null));
    }

    @Override
    protected void afterShow() {
      // The basic panel gets the entity even when it is null; only the notebook page choice
      // branches on null.
      basicInfoEditor.load(record);
      if (record == null) {
        pgNote.select(0);
        return;
      }
      Person person;
      if ((person = record.getPerson()) != null) {
        pgNote.select(1);
        householdEditor.load(person);
        return;
      }
      // With no person, the customer is treated as a group customer, and the group goes to
      // groupEditor as returned, even if it is null.
      Group2 group = record.getGroup();
      pgNote.select(2);
      groupEditor.load(group);
    }
  }

  public static class ExistingCustomerEditor extends CustomerEditor {

    @Bound
    public Label2 codeLabel;

    @Bound
    public Button rankButton;

    @Bound
    public Button closingButton;

    private RankPicker rankDialog;


    private AbstractEditor<Person> householdEditor;

    private GroupEditorBase groupEditor;

    public ExistingCustomerEditor(boolean wide) {
      super(true);
      if (LOG.isTraceEnabled()) LOG.trace("Editor " + wide);

      addChildren(basicInfoEditor = new CustomerPanel.CustomerEditPanel());
      // Both choices are AbstractEditor<Person>, so afterShow and save treat them the same way.
      if (wide) {
        addChildren(householdEditor = new PersonHouseholdEditor.PersonHouseholdEditPanel(false));
      } else {
        addChildren(householdEditor = new PersonPanel.EditPanel());
      }
      addChildren(groupEditor = new GroupEditorBase.GroupEditor());

      Item baseItem = new LabeledItem(null, "顧客情報", basicInfoEditor.getPanelItem());

      Item noteItem = new ItemList2("pgNote", new Item[] {
        new SpacerItem(null, ""),
        householdEditor.getPanelItem(),
        groupEditor.getPanelItem()
      });

      this.panelItem = new FormItem(this, new Layouts.ColumnLayout(baseItem, noteItem, null));
      // Called after panelItem is set, so the editable state applies to the finished layout.
      setEditable(true);
    }



    @Override
    protected void initialize() {
      super.initialize();

      // RankPicker needs the shell and the session, so it is built here rather than in the
      // constructor; changeRank before initialize would fail on a null rankDialog.
      rankDialog = new RankPicker(getShell(), session);

    }

    @Override
    protected void afterShow() {
      basicInfoEditor.load(record);
      if (record == null) {
        pgNote.select(0);
        return;
      }
      Person person;
      if ((person = record.getPerson()) != null) {
        pgNote.select(1);
        householdEditor.load(person);
        return;
      }
      Group2 group = record.getGroup();
      pgNote.select(2);
      groupEditor.load(group);
    }

    /**
     * ランク変更
     */
    public void changeRank(SelectionEvent e) {
      // The callback changes only the button text and entity.cst_rank_id; nothing is stored until
      // save.
      rankDialog.show(rankButton, SWT.DOWN, new SelectionDialog.SelectionCallback<CustomerRank>() {
        public void accept(CustomerRank rank) {
          rankButton.setText(rank.crn_name);
          record.cst_rank_id = rank.f_id;
        }
      });
    }

    /**
     * 締日変更
     */
    public void changeClosing(SelectionEvent e) {
      PriceInputDialog input = new PriceInputDialog(getShell(), "締日");
      Integer num = input.getNumber();
      // Null input or a negative number leaves the closing day as it is. Values 29 and up are
      // refused with a warning, so 0–28 is accepted and 0 means month end. Example: 15 sets
      // cst_closing_day to 15 and relabels the button.
      if (num == null) return;
      if (num < 0) return;
      if (num >= 29) {
        MessageDialogs.showWarning(getShell(), "29日以降は指定できません。末日の指定は０です");
        return;
      }
      record.cst_closing_day = num;
      closingButton.setText(record.getClosingDayLabel());
    }

    /**
     * 保存
     */
    @Override
    public EditorResult save() {
      // Only one child editor is saved: household for a person customer, group otherwise.
      // basicInfoEditor is always saved after it.
      if (record.getPerson() != null) {
        householdEditor.save();
      } else {
        groupEditor.save();
        if (LOG.isTraceEnabled()) {
          // Trace only: counts br_group rows for the customer's group id, to check the group row.
          LOG.trace("" + session.execute("select count(*) from br_group where f_id="
             + record.cst_group_id));
        }
      }
      basicInfoEditor.save();
      return new SaveResult(record.f_id);
    }
  }

  public static class CustomerBasicDialog extends CustomerPicker2 implements BaseDialog.ParamDialog {
    public CustomerBasicDialog(Control parentControl) {
      // Each dialog builds its own NewCustomerEditor, so it shows customer data read-only.
      super(parentControl, "基本情報", new NewCustomerEditor());
    }
  }
}
