/*
 * Shows the history of customer reward point operations, filtered by month, customer, operation
 * kind and staff. Each of the four selector panels raises a change event routed to reset, which
 * copies all four current filters into the RewardOpeList model and then refreshes the grid row
 * count and the plus and minus totals. Grid columns pull their text lazily through
 * model.getEntry(row). Selecting a row enables a button that opens that customer's rewards editor,
 * after which the model is reloaded.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.bl.closing.RewardOpeList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.customer.CustomerRewardsPanel;
import com.cm55.gs.swt.dialog2.MonthSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.StaffSelector;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.PriceFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RewardsOpeListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(RewardsOpeListPanel.class);

  private MonthSelector periodPanel;

  private CustomerPanel2 customerPanel;

  private OpeKindChooser opeKindPanel;

  private StaffSelector staffPanel;

  @Bound
  public Grid listGrid;

  @Bound
  public Label2 totalLabel;

  @Bound
  public Button editButton;

  /**
   * Created in initialize from the session and shared by every column renderer and by reset.
   */
  private RewardOpeList model;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/RewardsOpeList.html");
  }

  public RewardsOpeListPanel() {

    // パネルとテーブルを追加
    addChildren(periodPanel = new MonthSelector());
    addChildren(customerPanel = new CustomerPanel2());
    addChildren(opeKindPanel = new OpeKindChooser());
    addChildren(staffPanel = new StaffSelector());

    // Filters are laid out in two groups: month with operation kind, then customer with staff.
    Item controlItem = new ItemList(new Item[] {
        new ItemGroup(new Item[] {
            new LabeledItem(null, "年月指定", periodPanel.getPanelItem()),
            new LabeledItem(null, "操作区分", opeKindPanel.getPanelItem())
        }),
        new ItemGroup(new Item[] {
            new LabeledItem(null, "顧客指定", customerPanel.getPanelItem()),
            new LabeledItem(null, "スタッフ指定", staffPanel.getPanelItem())
        })
    });

    Item bodyItem = new LabeledItem(null, "",
        new Layouts.ColumnLayout(null,
            new FieldItem("listGrid", Grid.class),
            new Layouts.CompositeItemBuilder(null,
                new LabelItem("totalLabel", ""),
                new ButtonItem("editButton", "顧客編集", "editCustomer")
            )
        ));

    panelItem = new FormItem(this, new Layouts.ColumnLayout(controlItem, bodyItem, null));
  }

  @Override
  protected void initialize() {
    model = new RewardOpeList(session);
    // The month selector starts at the model's own month, so the first reset leaves the month
    // filter unchanged.
    periodPanel.setSelectedMonth(model.getMonth());

    // パネル変更
    periodPanel.addListener(MonthSelector.MonthChange.class, this, "reset");
    // Every filter change goes to the same reset, which re-reads all four filters rather than only
    // the one that changed.
    customerPanel.addListener(CustomerPanel2.CustomerChange.class, this, "reset");
    opeKindPanel.addListener(ObjectSelector.CategoryStateSelection.class, this, "reset");
    staffPanel.addListener(StaffSelector.StaffSelectedEvent.class, this, "reset");

    // テーブルを初期化
    listGrid.setColumns(new Column[] {
        new Column("日付", "1111/11/11*") {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getTrace().trc_date.toString();
          }
        },
        new Column("時刻", "11:11:11*") {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getTrace().trc_time.toString();
          }
        },
        new Column("端末", null) {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getTrace().getTerminal().trm_name;
          }
        },
        new Column("スタッフ", null) {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getTrace().getStaff().getName();
          }
        },
        new Column("顧客", null) {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getCustomer().getName();
          }
        },
        new Column("区分", null) {
          @Override
          public String getText(int row) {
            return model.getEntry(row).getOpe().getKind().crk_name;
          }
        },
        new RightTextColumn("ポイント数", "123456789012345") {
          @Override
          protected String getText(int row) {
            return model.getEntry(row).getOpe().cro_amount.toString();
          }
        }
    });

    listGrid.setRowSelect(true);
    // リスト選択
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "listSelection");

    // Columns and handlers are in place before this first reset fills the grid.
    reset();
  }

  private final void noOp() {};

  @EventHandler
  protected void reset() {

    // All four filters are applied before size and totals are read, so the row count matches the
    // entries getEntry returns.
    model.setCustomer(customerPanel.getSelectedCustomer());
    model.setMonth(periodPanel.getSelectedMonth());
    model.setOpeKind(opeKindPanel.getSelected());
    model.setStaff(staffPanel.getStaff());

    listGrid.setRowCount(model.size());
    // The model reports additions and deletions as separate totals, each formatted by PriceFormat.
    totalLabel.setText("付加合計：" + PriceFormat.toString(model.getPlusAmount()) + "　削除合計："
        + PriceFormat.toString(model.getMinusAmount()));
    // Clearing the selection and then calling listSelection(null) disables the edit button;
    // listSelection ignores its event argument, so null is accepted.
    listGrid.setSelection(-1, -1);
    listSelection(null);
  }

  @EventHandler
  public void listSelection(GridEvents.GridSelectionEvent e) {
    // Enabled only while a row is selected; getSelectedRow is negative when none is.
    editButton.setEnabled(listGrid.getSelectedRow() >= 0);
  }

  @EventHandler
  public void editCustomer(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    Customer c = model.getEntry(row).getOpe().getCustomer();
    CustomerRewardsPanel.RewardsEditorWindow editor =
        new CustomerRewardsPanel.RewardsEditorWindow(getShell());
    // A null result means the editor returned nothing, and the list is left as it is.
    Long result = editor.edit(session, c.f_id);
    if (result == null) {
      return;
    }
    // 何か編集したかもしれないのでリセットする
    model.reset();
    // The panel reset then re-applies the filters to the freshly reset model and redraws the grid.
    reset();
  }

  /**
   * Wraps the panel in a titled dialog; each dialog builds its own new panel.
   */
  public static class RewardsOpeListDialog extends AbstractPanelDialog<RewardsOpeListPanel> {
    public RewardsOpeListDialog(Control control) {
      super(control, "顧客ポイント操作履歴", new RewardsOpeListPanel());
    }
  }
}
