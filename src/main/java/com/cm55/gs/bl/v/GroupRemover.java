/*
 * Deletes a group and the records that belong to it: the customers that point at the group, and
 * then the group's location with that location's phone and fax records when they exist.
 */
package com.cm55.gs.bl.v;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class GroupRemover {

  private static final Logger log = LoggerFactory.getLogger(Group2.class);

  public static void deleteGroup(Session session, Group2 group) {

    if (log.isTraceEnabled()) log.trace("deleteGroup " + group);
    
    Customer.CustomerStore custStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    // Every customer whose cst_group_id equals the group's id is deleted first.
    custStore.deleteWhere(null, "cst_group_id=" + group.f_id);

    Location.LocationStore locStore = (Location.LocationStore) session.getRelated(Location.class);
    // The location is fetched before the group is deleted, while the group's record is still
    // there.
    Location location = locStore.getRecord(group.grp_location_id);
    group.delete(null);

    if (location != null) {

      // Missing records are skipped: no location means no phone or fax lookup, and a missing phone
      // or fax is left alone.
      location.delete(null);
      Phone.PhoneStore phoneStore = (Phone.PhoneStore) session.getRelated(Phone.class);
      Phone phone = phoneStore.getRecord(location.loc_phone_id);
      if (phone != null) phone.delete(null);
      Phone fax = phoneStore.getRecord(location.loc_fax_id);
      if (fax != null) fax.delete(null);
    }

  }
}
