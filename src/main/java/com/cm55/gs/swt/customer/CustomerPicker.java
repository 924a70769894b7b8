/*
 * Customer search window built on SearchPanel: the result grid shows code, a rewards mark, a
 * deleted mark, name, contact fields and the linked person's mobile number, and a
 * CustomerInfoSection sits in the same form. When a row is selected, a Selection listener passes
 * that record to showCustomer. showCustomer fills the name and address labels and enables label
 * printing. The last search phrase is held in a static field, so it is shared by every picker
 * instance, including those built by the two nested dialog classes, and getLastPhrase returns it.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.search.CustomerSearch;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.label.CustomerLabelPrintPanel.CustomerLabelPrintDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * {@link Customer}の検索・選択ウィンドウ。
 */
public class CustomerPicker extends SearchPanel<Customer> {

  private static final Logger logger = LoggerFactory.getLogger(CustomerPicker.class);

  /**
   * Detail section for the selected record; assigned in the constructor before the Selection
   * listener is registered, so the listener can always reach it.
   */
  private CustomerPicker.CustomerInfoSection barcodeSection;

  /**
   * 直近の検索フレーズ。
   */
  private static String lastSearchText;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/CustSearch.html");
  }

  public CustomerPicker() {
    super(Customer.class);

    // Registers the section as a child panel and keeps the reference that the listener below uses.
    addChildren(
        barcodeSection = new CustomerInfoSection()
    );

    // Reads the panelItem set up by the superclass and replaces it with a column layout combining
    // that item with the section's item, so this must run after super.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(null,
            panelItem, barcodeSection.getPanelItem()));

    // Selection carries the chosen record untyped, so it is cast to Customer; a null record makes
    // showCustomer clear the labels and disable printing.
    addListener(SearchPanel.Selection.class, new Object() {
      @EventHandler
      public void processEvent(SearchPanel.Selection e) {
        barcodeSection.showCustomer((Customer)e.selection);
      }
    });
  }

  @Override
  protected List<Column> getColumns() {
    // Each column fetches its record from the searcher by row when drawn, so cells follow whatever
    // result set the searcher currently holds.
    Column[] columns = {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return searcher.getRecord(row).cst_code;
        }
      },
      new TextColumn("ポ", "ポイ") {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          // ☆ marks customers registered for rewards; other rows stay blank.
          return cst.cst_rewards_register ? "☆" : "";
        }
      },
      new TextColumn("消", "消し") {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          // ★ marks customers with a deleted date, so deleted records remain listed but flagged.
          return (cst.getDeletedDate() != null) ? "★" : "";
        }
      },
      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          return cst.getName();
        }
      },
      new Column("電話", "1111-11-1111  ") {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          return cst.getContactPhone();
        }
      },
      new Column("FAX", "1111-11-1111  ") {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          Person psn = cst.getPerson();
          return psn != null ? psn.getHouseholdFax() : cst.getGroup().getLocationFax();
        }
      },

      new Column("個人携帯", "111-1111-1111  ") {
        @Override
        protected String getText(int row) {
          Customer cst = searcher.getRecord(row);
          Person psn = cst.getPerson();
          // Customers with no linked Person show ---- instead of a number.
          if (psn != null) return psn.getPhoneNumber();
          return "----";
        }
      },
    };
    // Copied into a new ArrayList so the caller gets a resizable list rather than the fixed-size
    // Arrays.asList view.
    return new ArrayList<>(Arrays.asList(columns));
  }

  @Override
  protected CustomerSearch createSearcher() {
    // Searcher bound to this panel's session; the columns above read their records from it.
    return new CustomerSearch(session);
  }

  @Override
  protected String getLastPhrase() {
    return lastSearchText;
  }

  @Override
  protected void search(String value) {
    // Only records the phrase in the shared static field; this override does no searching itself.
    lastSearchText = value;
  }

  /**
   * 選択された顧客情報を表示し、顧客のラベルを印刷するフォーム。
   *
   */
  public static class CustomerInfoSection extends BasePanel {

    @Bound
    public Label2 nameLabel;
    @Bound
    public Label2 addrLabel;
    /**
     * Child panel placed beside the print button in the name row.
     */
    private CustomerTabSet actionPanel;
    @Bound
    public Button barcodeButton;

    /**
     * Lays out a labelled block: a row with the name label, the action panel and the print button,
     * then a row with the address label; the button item names printBarcode as its handler.
     */
    public CustomerInfoSection() {

      addChildren(
          actionPanel = new CustomerTabSet()
      );

      panelItem = new FormItem(this,
          new LabeledItem(null, "選択",
              new ItemList(

                  new Layouts.CompositeItemBuilder(null, new LabelItem("nameLabel", ""),
                      new ItemGroup(
                          actionPanel.getPanelItem(),
                          new ButtonItem("barcodeButton", "ラベル印刷", "printBarcode")

                      )),
                  new LabelItem("addrLabel", "")
              )));
    }

    @Override
    protected void initialize() {}

    /**
     * Customer last passed to showCustomer, or null after clearing; printBarcode reads it.
     */
    private Customer selectedCustomer;
    public void showCustomer(Customer customer) {
      // Stored before the null check, so a null input also clears what printBarcode would print.
      selectedCustomer =customer;
      // Null clears both labels and disables printing.
      if (customer == null) {
        barcodeButton.setEnabled(false);
        nameLabel.setText("");
        addrLabel.setText("");
        return;
      }

      // Display text comes from CustomerInfo, not the record: the name label is code, a full-width
      // colon, then the name, e.g. code 123 gives 123：name.
      CustomerInfo info = CustomerInfo.find(session, customer.f_id);
      nameLabel.setText(customer.cst_code+"："+info.name);
      addrLabel.setText(info.describe());
      barcodeButton.setEnabled(true);
    }

    @EventHandler
    public void printBarcode(SelectionEvent e) {
      // Does nothing before any customer is shown or after the section was cleared.
      if (selectedCustomer == null) return;
      // Prints exactly one label by wrapping the selected id in a one-element array.
      new CustomerLabelPrintDialog(getShell(), false).open(session, new Long[] { selectedCustomer.f_id});
    }
  }

  /**
   * 検索ボタン＋ウィンドウ
   */
  public static class CustomerSearchWindow extends SearchPanel.SearchActivator<Customer> {
    public CustomerSearchWindow(Control parentControl) {
      // Each window builds its own picker, but all pickers share the static last phrase.
      super(parentControl, "顧客検索", new CustomerPicker());
    }
  }

  public static class CustomerPickerDialog extends SearchPanel.SelectionDialog<Customer>{
    public CustomerPickerDialog(Control parentControl) {
      super(parentControl, "顧客検索", new CustomerPicker());
    }
  }
}
