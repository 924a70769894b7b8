/*
 * Shows a customer query panel: a class-selection button narrows the customer list tab, the list
 * panel and detail tab set sit below it, and a contact button opens the individual contacts of the
 * customer pending in the customer store. initialize builds the tree provider that the class menu
 * lists and subscribes customerSelected to SelectionChange events from the customer store. A
 * single customer selected anywhere in the session therefore moves the list tab to that customer.
 * classSelection shows the tree menu under the button; the chosen tree's name goes into the label
 * and the tree itself goes to the list tab. Both handlers rely on state that is set in initialize.
 */
package com.cm55.gs.swt.query;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.base.classtree.ClassTreeMenu;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.CustomerListPanel;
import com.cm55.gs.swt.customer.action.CustomerAction;
import com.cm55.gs.swt.customer.menu.CustomerPanel;
import com.cm55.gs.swt.customer.contact.IndivContactList.IndivContactListFactory;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 
 * 顧客の問合せパネル。
 *
 */
public class CustomerQueryPanel extends BasePanel {
  
  private static final Logger LOG=LoggerFactory.getLogger(CustomerQueryPanel.class);  

  // 分類絞り込み
  @Bound public Button classSelectButton;
  @Bound public Label2 classSelectLabel;  
  private ClassTree.TreeDefProvider customerTree;
  
  private CustomerSearchTab customerTab;
  
  private CustomerTabSet customerDetail;
  private CustomerListPanel customerSearch;
  
  public CustomerQueryPanel() {
    addChildren(customerTab=new CustomerSearchTab());
    addChildren(customerSearch=new CustomerListPanel());
    addChildren(customerDetail=new CustomerTabSet());
    
    // Groups the list panel and the detail tab set, with the contact button placed beside them.
    Item controls=
    new CompositeItemBuilder(
      new ItemGroup(new Item[] {customerSearch.getPanelItem(), customerDetail.getPanelItem()}),
      new ButtonItem(null, "個別コンタクト", "indivContact"),
      null
    );
    
    panelItem=new FormItem(this, 
      new ColumnLayout(
        new CompositeItemBuilder(
          new ButtonItem("classSelectButton", "分類選択", "classSelection"),
          new LabelItem("classSelectLabel", ""), null), 
        customerTab.getPanelItem(),
        new CompositeItemBuilder(null, null, controls)
      )
    );
  }

  // 選択可能なツリーをリストアップする
  private static final ClassTree.TreeDefSet customerFilterSource = new ClassTree.TreeDefSet(
    new ClassTree.TreeDef[] {RootIds.regionCustomerCategory},
    Customer.class
  );  
  @Override
  protected void initialize() {
    customerTree=new ClassTree.TreeDefProvider() {
      public ClassTree[] getTrees(Session session) {
        // Copies the trees from customerFilterSource into a fresh list and returns them as an
        // array; that source names only the region customer category tree.
        ArrayList<ClassTree> list=new ArrayList<>(Arrays.asList(customerFilterSource.getTrees(session)));
        return list.toArray(new ClassTree[0]);
      }
      // Records reached through these trees default to Customer.
      public Class<? extends Record> getDefaultTarget() {
        return Customer.class;
      }
    };
    // イベントをバインド
    Customer.CustomerStore custStore=session.getStore(Customer.class);  
    // The handler is bound by the name string "customerSelected", so the method must keep that
    // name.
    custStore.addListener(SelectionChange.class, this, "customerSelected");
  }

  @EventHandler
  public void classSelection(SelectionEvent e) {
    // A new menu is built on each click from the current shell, the session and the provider made
    // in initialize.
    ClassTreeMenu editTreeMenu=new ClassTreeMenu(getShell(), session, customerTree);
    editTreeMenu.show(classSelectButton, SWT.DOWN, new SelectionCallback<ClassTree>() {
      public void accept(ClassTree classTree) {
        classSelectLabel.setText(classTree.getName());
        customerTab.setClassTree(classTree);
      }
    });
  }
  
  // 顧客が選択された場合
  @EventHandler
  public void customerSelected(SelectionChange<Customer> e) {
    if (LOG.isTraceEnabled()) LOG.trace("customerSelected");
    // Returns early for zero or several customers and for cleared selections, so only one concrete
    // customer reaches selectRecord by its f_id.
    if (!e.isUnique()) return;
    if (e.cleared) return;    
    // 一覧タブで顧客を指定する
    customerTab.selectRecord(e.loadUnique().f_id);
  }
  
  /** この顧客の個別コンタクト */
  @EventHandler public void indivContact(SelectionEvent e) {
    Customer.CustomerStore customerStore=session.getStore(Customer.class);
    // Uses the store's pending change rather than the list tab's selection; a null change or one
    // that is not a single customer produces the warning instead.
    SelectionChange<Customer> recEvent=customerStore.getPendingChange();
    if (recEvent==null||!recEvent.isUnique()) {
      MessageDialogs.showWarning(getShell(), "顧客が指定されていません");
      return;
    }
    Customer customer=recEvent.loadUnique();
    
    // The factory receives the session and the loaded customer to fill the contact list.
    IndivContactListFactory factory=new IndivContactListFactory(getShell());
    factory.loadContent(session, customer);
  }
  

  /**
   * 顧客リストタブ
   */  
  public class CustomerSearchTab extends ListView {

    CustomerSearchTab() {
      super(false);
    }
    
    @Override
    protected void create(boolean editMode) {
      // The base create runs first; the tree handler, the delegate provider and the detail and
      // edit actions are attached after it.
      super.create(editMode);
      setDelegateProvider(CustomerPanel.createTreeHandler());
      setDelegateFactory(CustomerPanel.createDelegateProvider());
      addAction(CustomerAction.detailAction());
      addAction(CustomerAction.editAction());
    }   
  }
}
