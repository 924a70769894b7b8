/*
 * Edits the number and name of one depot location, wrapped in an editor dialog that feeds the
 * location in through showLocation and takes the result from saveLocation. showLocation must run
 * first, because saveLocation writes into the location it stored. Saving checks the number range,
 * writes inside a session save point and returns null on any rejected or failed save.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.Item;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.IntegerField;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * ロケーション編集ダイアログ
 *
 */
public class LocationEditPanel extends BasePanel {

  /**
   * Fixed at 300 wide; input goes to showLocation and output comes from saveLocation, which may be
   * null.
   */
  public static class LocationEditDialog extends BasePanel.BaseEditorDialog<LocationEditPanel,DepotLocation>{

    public LocationEditDialog(Control parentControl) {
      super(parentControl, "ロケーション編集", new LocationEditPanel());
      setWidth(300);
    }

    @Override
    protected void setInput(DepotLocation in) {
      panel.showLocation(in);
    }

    @Override
    protected DepotLocation getOutput() {
      return panel.saveLocation();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(LocationEditPanel.class);

  private DepotLocation currentLocation;

  @Bound
  public Label depotLabel;
  @Bound
  public IntegerField numberText;
  @Bound
  public CategoryNameInput nameText;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/DepotMaster.html#LocEdit");
  }

  public LocationEditPanel() {
    panelItem = new FormItem(this,new LabeledItem(null, "", new RowItems(new Item[] {
      new SpacerItem(null, "デポ："), new SpacerItem("depotLabel", ""),
      new SpacerItem(null, "ロケ番号："), new FieldItem("numberText", IntegerField.class),
      new SpacerItem(null, "ロケ名称："), new FieldItem("nameText",CategoryNameInput.class)
    })));
  }

  @Override
  protected void initialize() {

  }

  public void showLocation(DepotLocation loc) {
    currentLocation = loc;
    // Looks up the owning depot by the location's depot id to show its number and name as a
    // read-only label.
    Depot.DepotStore depotStore = (Depot.DepotStore) session.getRelated(Depot.class);
    Depot depot = depotStore.findById(currentLocation.dpl_depot_id);
    depotLabel.setText(depot.dpt_number+"："+depot.dpt_name);
    numberText.setInt(currentLocation.dpl_number);
    nameText.setText(currentLocation.dpl_name);
  }

  public DepotLocation saveLocation() {
    int number = numberText.getInt();
    // Out-of-range numbers, for example 0 or 1000, are reported and return null before anything is
    // written.
    if (number<1 || number>999) {
      MessageDialogs.showError(getShell(), "ロケ番号を 1～999 の範囲で指定してください。");
      return null;
    }
    Transaction savePt = session.setSavePoint();
    try {
      currentLocation.dpl_number = numberText.getInt();
      currentLocation.dpl_name = nameText.getText();
      currentLocation.write(this);
      savePt.commit();
    }catch (Exception e) {
      MessageDialogs.showError(getShell(), "書き込めません。ロケ番号の重複がないか確かめてください");
      return null;
    }catch (Error err) {
      err.printStackTrace();
      throw err;
    } finally {
      savePt.rollback();
    }
    return currentLocation;
  }
}
