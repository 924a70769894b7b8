/*
 * Offers one tree action, "クリップへ", which looks up the customer ids belonging to the selected
 * location ids and adds them to the shared customer clip list.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.clip.CustomerClipList;

/**
 * Locationビューに対するアクションを作成する。
 */
public class AddressActions extends ActionSupport {

  public AddressActions() {
    super("住所操作", null);
    // clipAction's field initializer has already run when this body executes, so the array holds a
    // non-null action.
    actions = new Action[] {
      clipAction
    };
  }

  private Action clipAction = new Action("クリップへ") {
    @Override
    protected void perform(ClassTree.Node node,Long[] nids) {
      Location.LocationStore locStore = (Location.LocationStore)session.getStore(Location.class);
      CustomerClipList.getInstance().addRecords(session, locStore.findCustomerIds(nids));
    }
  };


}
