/*
 * Modal dialog that lists the locations of one depot in number order under a message, and returns
 * the one chosen with OK (or Return in the list); Cancel, closing, or a depot without locations
 * returns null.
 */
package com.cm55.gs.swt.location;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ListView;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * デポのロケを一つ選択させるダイアログ
 */
public class DepotSelectDialog extends BaseDialog {

  /**
   * The field name must match the name "locationList" given to the FieldItem in the constructor.
   */
  @Bound public ListView locationList;

  /**
   * This array is kept in the same order as the list items, so a list index picks its location
   * directly.
   */
  private DepotLocation[] locations;
  private DepotLocation result;

  public DepotSelectDialog(Control parent, String title, String label, String message) {
    super(parent, title, DialogMode.PRIMARY_MODAL, true);
    new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(
        new Layouts.ColumnLayout(
            new LabelItem(null, message),
            new LabeledItem(null, label, new FieldItem("locationList", ListView.class)),
            new ItemContainer.ActionItem(new ItemGroup(new Item[] {
                new ButtonItem(null, "OK", "ok"),
                new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")})))));
    // Return in the list acts as OK and takes the highlighted location.
    locationList.getControl().addTraverseListener(e -> {
      if (e.detail == SWT.TRAVERSE_RETURN) ok(null);
    });
  }

  /** デポのロケを表示し、選択されたロケを返す。選択されなければnull */
  public DepotLocation select(Depot depot) {
    DepotLocation.DepotLocationStore store =
        (DepotLocation.DepotLocationStore)depot.getSession().getRelated(DepotLocation.class);
    locations = store.queryRecords(null, "dpl_depot_id=?", depot.f_id);
    // For a depot with no locations, a warning is shown on the parent shell and this dialog's
    // shell is disposed without being shown, so the caller gets null.
    if (locations.length == 0) {
      MessageDialogs.showWarning(getShell().getParent(), depot.dpt_name + "にロケがありません");
      getShell().dispose();
      return null;
    }
    // Sorting by dpl_number before the names are built keeps names[i] and locations[i] describing
    // the same location.
    Arrays.sort(locations, Comparator.comparingInt((DepotLocation l) -> l.dpl_number));
    String[] names = new String[locations.length];
    for (int i = 0; i < names.length; i++) names[i] = locations[i].toString();
    locationList.setItems(names);
    // The first location is preselected, so pressing OK straight away returns it rather than null.
    locationList.select(0);
    showCentered();
    // The value returned is whatever ok or cancel stored, or null if neither ran.
    return result;
  }

  @EventHandler
  public void ok(SelectionEvent e) {
    int index = locationList.getSelectionIndex();
    // With no selection (index -1), result keeps its previous value.
    if (index >= 0) result = locations[index];
    close();
  }

  @EventHandler
  public void cancel(SelectionEvent e) {
    // result is cleared explicitly, so Cancel returns null even after an earlier OK has stored a
    // location.
    result = null;
    close();
  }
}
