/*
 * Shows the household of a Person record through a nested HouseholdEditor. The constructor
 * registers the editor as a child and builds this page's form around the editor's panel item.
 * showRecord passes the current record's household to the editor, or null when no record is
 * loaded. The nested dialog class opens this page under its own window title.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.household.member.HouseholdEditor;
import com.cm55.grid.FormItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.eclipse.swt.widgets.Control;

/**
 * Manages a Household record.
 */
public class HouseholdPage extends AbstractEditor<Person> {

  private static final Log log = LogFactory.getLog(HouseholdPage.class);

  public HouseholdPage() {
    super(Person.class, false);
    addChildren(householdPanel = new HouseholdEditor.Editor(true));
    panelItem = new FormItem(this, householdPanel.getPanelItem());
  }

  protected HouseholdEditor householdPanel;

  @Override
  protected void initialize() {
    // intentionally blank
  }

  @Override
  protected void showRecord() {
    if (record == null) householdPanel.load(null);
    else householdPanel.load(record.getHousehold());
  }

  static public class HouseholdPageItem extends EditorDialog<Person> {
    public HouseholdPageItem(Control parentControl) {
      super(parentControl, "個人の世帯", new HouseholdPage());
    }
  }
}
