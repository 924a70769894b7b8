/*
 * Shows recently clipped customers as table rows. The constructor ties the panel to CustomerClip,
 * and initialize appends six columns. cacheRecords loads a batch of ids through the customer
 * store, then newSlot builds one Slot per id from the customer's person or, failing that, its
 * group. Selecting a row passes only the slot id to the customer store's showRecord. The info area
 * is a CustomerTabSet that is both registered as an info panel and returned as the item to lay
 * out.
 */
package com.cm55.gs.swt.clip;

import com.cm55.grid.Item;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.clip.CustomerClip;
import com.cm55.gs.db.clip.CustomerClip.Slot;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 最近の取引先名
 */
public class CustomerClipView extends RecordClipPanel<Goods, Slot> {
  private static final Logger log = LoggerFactory.getLogger(CustomerClipView.class);
  
  /**
   * コンストラクタ
   */
  public CustomerClipView() {
    super(CustomerClip.class);
  }

  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/Clip.html#Customer");
  }

  /**
   * 顧客情報タブセット
   */
  @Override
  protected Item createInfoItem() {
    CustomerTabSet infoButton = new CustomerTabSet();
    addChildren(infoButton);
    return infoButton.getPanelItem();
  }

  @Override
  protected void onSlotSelected(Slot customerSlot) {
    Customer.CustomerStore store = (Customer.CustomerStore) session.getStore(Customer.class);
    store.select(null, customerSlot.id);
  }
  
  @Override
  protected void initialize() {
    
    // The columns are appended in the order the grid shows them: time, code, kind, name, phone,
    // address; base initialization then fills the rows and restores the selection.
    
    // テーブルのカラム
    recordTable
      .addColumn("時刻", 50, 0)
      .addColumn("コード", 70, 2)
      .addColumn("種類", 50, 0)        
      .addColumn("名前", 150, 0)
      .addColumn("電話", 100, 0)
      .addColumn("住所", 300, 0)
      ;
    super.initialize();    
  }

  @Override
  protected void cacheRecords(Session session, Long[] recordIds) {
    Customer.CustomerStore store = (Customer.CustomerStore) session.getStore(Customer.class);
    
    if (log.isTraceEnabled()) log.trace("cache start "+System.currentTimeMillis());
    // The returned array is ignored; the call is made only for its loading effect, with no
    // progress reporting, and is timed by the trace lines around it.
    store.getRecords((ProgressInfo)null, recordIds);
    if (log.isTraceEnabled()) log.trace("cache end "+System.currentTimeMillis());;
    
  }

  @Override
  protected Slot newSlot(Session session, Long id) {
    
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getStore(Customer.class);
    
    Customer customer = customerStore.findById(id);
    // An id with no customer record yields null instead of a slot.
    if (customer == null) return null;
    
    Slot slot = new Slot(id);
    slot.code = customer.cst_code;

    Person person = customer.getPerson();
    Group2 group = customer.getGroup();

    // The location comes from the person's household or directly from the group; if the person has
    // no household or the household has no location, it stays null and address and phone stay
    // unset.
    Location location = null;
    
    if (person != null) {
      slot.name = person.psn_name;
      Household household = person.getHousehold();
      if (household != null) {
        location = household.getLocation();
      }
    } else {
      // A customer with no person is treated as a group: isGroup is set and the group's name and
      // location are used.
      slot.isGroup = true;
      slot.name = group.grp_name;
      location = group.getLocation();
    }
    // The phone is optional even when a location exists, so address can be set while phone stays
    // unset.
    if (location != null) {
      slot.address = location.getAddress();
      
      Phone phone = location.getPhone();
      if (phone != null) {
        slot.phone = phone.phn_number;
      }
    }
    return slot;
  }
  
}
