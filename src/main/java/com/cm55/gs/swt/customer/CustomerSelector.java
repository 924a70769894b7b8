/*
 * Abstract customer editor that places three child panels in tabs: basic info, points info and
 * user columns. Subclasses fill basicSection, householdSection and userSection in create. The
 * constructor calls create before building the tab layout. load forwards the customer to each
 * section once the superclass accepts it. The static helpers open the edit dialog.
 * openCustomerEditor first checks for a lock on the customer, or on its household or group. The
 * create methods make new records inside a session transaction and commit only when the dialog
 * returns an id.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.usercolumn.ColumnValueGrid;
import com.cm55.gs.swt.usercolumn.CustomerColumnComponents;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.Item;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * {@link TabFolder}に基本情報・ポイント情報・ユーザ列を配置したもの。
 *
 */
public abstract class CustomerSelector extends AbstractEditor<Customer> {

  private static final Logger logger = LoggerFactory.getLogger(CustomerSelector.class);

  @Bound
  public TabFolder tabFolder;
  protected CustomerEditor basicSection;
  protected CustomerRewardsPanel householdSection;
  protected ColumnValueGrid userSection;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/CustomerEdit.html");
  }

  /**
   * create must assign all three sections here, since the layout below calls getItem on each.
   */
  protected CustomerSelector(boolean editorMode, boolean withHousehold) {
    super(Customer.class, editorMode);
    create(withHousehold);
    // Tab titles and items match by position; tabChanged is named as the selection handler.
    panelItem = new FormItem(this, new GroupSpec("tabFolder", new String[] {
        "基本情報", "ﾎﾟｲﾝﾄ情報", "ユーザ列"
    }, "tabChanged", new Item[] {
        new MenuBarLayout(basicSection.getPanelItem()),
        new MenuBarLayout(householdSection.getPanelItem()),
        new MenuBarLayout(userSection.getPanelItem()),
    }));
  }

  /**
   * Called once from the constructor, with the constructor's flag.
   */
  protected abstract void create(boolean withHousehold);

  @Override
  protected void initialize() {

  }

  @Override
  public boolean load(Customer customer) {
    // Stops early when the superclass rejects the record, leaving the sections unchanged.
    if (!super.load(customer)) return false;
    basicSection.load(customer);
    householdSection.load(customer);
    userSection.load(customer);
    return true;
  }

  @Override
  protected void refresh() {}

  @EventHandler
  public void tabChanged(SelectionEvent e) {}

  public static class CustomerHouseholdEditor extends CustomerSelector {

    /**
     * Editor mode with every section editable; withHousehold is passed on to the basic section.
     */
    public CustomerHouseholdEditor(boolean withHousehold) {
      super(true, withHousehold);
      if (logger.isTraceEnabled()) logger.trace("Editor " + withHousehold);
    }

    @Override
    protected void create(boolean withHousehold) {
      // setEditable's result is cast back to the section type so the chained call fits in one
      // assignment.
      addChildren(basicSection = (CustomerEditor)new CustomerEditor.ExistingCustomerEditor(withHousehold).setEditable(true));
      addChildren(householdSection = (CustomerRewardsPanel)new CustomerRewardsPanel.RewardsEditPanel().setEditable(true));
      addChildren(userSection = (ColumnValueGrid)new CustomerColumnComponents.CustomerEditableGrid().setEditable(true));
    }

    @Override
    public AbstractEditor.EditorResult save() {
      // Each section saves its own part; the result then carries the customer record's id.
      basicSection.save();
      householdSection.save();
      userSection.save();
      return new AbstractEditor.SaveResult(record.f_id);
    }
  }

  public static class CustomerEditorDefault extends CustomerSelector {
    public CustomerEditorDefault() {
      // Non-editor mode with a new-customer basic section, view-only rewards and a read-only user
      // column grid.
      super(false, false);
    }

    @Override
    protected void create(boolean withHousehold) {
      addChildren(basicSection = new CustomerEditor.NewCustomerEditor());
      addChildren(householdSection = new CustomerRewardsPanel.RewardsViewPanel());
      addChildren(userSection = new CustomerColumnComponents.CustomerReadOnlyGrid());
    }
  }

  public static class CustomerEditorDialog extends AbstractEditor.EditorFactory<CustomerHouseholdEditor> {
    public CustomerEditorDialog(Control parentControl, boolean withHousehold) {
      super(parentControl, "顧客編集", new CustomerHouseholdEditor(withHousehold));
    }
  }

  /**
   * Returns the id from the dialog, or null when a lock is found or the dialog returns none.
   */
  static public Long openCustomerEditor(Shell shell, Session session, Customer customer, boolean withHousehold) {
    // 自分、世帯、グループ等がロックされていないか
    Object lock = customer.synchronize(null);
    // When the customer itself reports no lock, the check moves to the person's household, or else
    // to the group.
    if (lock == null) {
      Person person = customer.getPerson();
      Group2 group = customer.getGroup();
      if (person != null) {
        Household household = person.getHousehold();
        lock = household.synchronize(null);
      } else if (group != null) {
        lock = group.synchronize(null);
      } else {
        assert false;
      }
    }

    if (lock != null) {
      // The lock object is appended to the warning text and the editor is not opened.
      MessageDialogs.showWarning(shell, "ロックされています。\n" + lock);
      return null;
    }

    // テンポラリセーブなしのエディタダイアログを開く
    return new CustomerEditorDialog(shell, withHousehold)
        .edit(session, customer.f_id);
  }

  static public class CustomerEditDialog extends AbstractEditor.EditorDialog<Customer> {
    public CustomerEditDialog(Control parentControl) {
      super(parentControl, "顧客情報", new CustomerEditorDefault());
    }
  }

  /**
   * グループ新規作成
   * @return 編集結果のCustomerId
   */
  static public Long createHousehold(Shell shell, Session session) {
    // A group record is created first, and findCustomer is then called on it so a customer
    // record is linked to the group.
    Group2.GroupStore gs = session.getRelated(Group2.class);
    // トランザクション開始
    Transaction savept = session.setSavePoint();
    try {
      Group2 group = gs.newRecord();

      group.write(null);
      // 顧客データも関連して作成されるようにする
      group.findCustomer();

      // The dialog edits the customer linked to the new group; a null result returns before
      // commit, and the finally block calls rollback.
      Long resultId = new CustomerEditorDialog(shell, false)
          .edit(session, group.getCustomer().f_id);
      if (resultId == null) return null;
      // コミットする
      savept.commit();
      // rollback in the finally block runs on this path too, after commit.
      return resultId;
    } finally {
      // コミットされていなければロールバック
      savept.rollback();
    }
  }

  /**
   * 世帯内個人作成
   * @param householdId 世帯ID
   * @return 編集結果のCustomerId
   */
  static public Long createPerson(Shell shell, Session session, Long householdId) {
    Person.PersonStore ps = session.getRelated(Person.class);
    // トランザクション開始
    Transaction savept = session.setSavePoint();
    try {
      Person person = ps.newRecord();

      // Links the new person to the given household before it is written.
      person.psn_household_id = householdId;
      person.write(null);

      // 顧客データも関連して作成されるようにする
      ((Customer.CustomerStore)session.getRelated(Customer.class)).getOrCreateForPerson(person);

      Long resultId = new CustomerEditorDialog(shell, false)
          .edit(session, person.getCustomerRecord().f_id);
      if (resultId == null) return null;
      // コミットする
      savept.commit();
      return resultId;
    } finally {
      // コミットされていなければロールバック
      savept.rollback();
    }
  }


  /**
   * 個人を新規の世帯で作成
   * @return 編集結果のCustomerId
   */
  static public Long createPersonInNewHousehold(Shell shell, Session session) {

    Household.HouseholdStore hs = session.getRelated(Household.class);
    Person.PersonStore ps = session.getRelated(Person.class);
    // トランザクション開始
    Transaction savept = session.setSavePoint();
    try {
      // A new household comes from createWithLocation, and its id is set on the new person.
      Household household = hs.createWithLocation();

      Person person = ps.newRecord();

      person.psn_household_id = household.f_id;
      person.write(null);

      // 顧客データも関連して作成されるようにする
      ((Customer.CustomerStore)session.getRelated(Customer.class)).getOrCreateForPerson(person);

      // Unlike createPerson, the dialog opens with withHousehold true for the newly created
      // household.
      Long resultId = new CustomerEditorDialog(shell, true)
          .edit(session, person.getCustomerRecord().f_id);
      if (resultId == null) return null;
      // コミットする
      savept.commit();
      return resultId;
    } finally {
      // コミットされていなければロールバック
      savept.rollback();
    }
  }
}
