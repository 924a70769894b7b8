/*
 * Household search panel whose rows show member names, phone, fax and two address lines;
 * HouseholdPicker wraps it in a selection dialog. The searcher from createSearcher supplies the
 * record that each column reads by row. The phrase passed to search is kept in a static field and
 * returned by getLastPhrase. Because the field is static, every instance shares the phrase and it
 * persists from one opening to the next.
 */
package com.cm55.gs.swt.household.member;

import com.cm55.gs.bl.search.HouseholdSearch;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.grid.GridControl.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 世帯検索パネル
 */
public class HouseholdTable extends SearchPanel<Household> {

  /**
   * Static, so one phrase is shared by all HouseholdTable instances.
   */
  private static String searchValue;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/HouseholdSearch.html");
  }

  public HouseholdTable() {
    super(Household.class);
  }

  @Override
  protected HouseholdSearch createSearcher() {
    return new HouseholdSearch(session);
  }

  @Override
  protected List<Column> getColumns() {
    // Each column casts the searcher's row record to Household; the two address columns read
    // through its location.
    return new ArrayList<>(Arrays.asList(
      new Column("構成員", null) {
        @Override
        protected String getText(int row) {
          return searcher.getRecord(row).getMemberNames();
        }
      },
      new Column("世帯電話", "1111-11-1111  ") {
        @Override
        protected String getText(int row) {
          return searcher.getRecord(row).getAddress1();
        }
      },
      new Column("世帯FAX", "1111-11-1111  ") {
        @Override
        protected String getText(int row) {
          return searcher.getRecord(row).getAddress2();
        }
      },
      new Column("住所1", null) {
        @Override
        protected String getText(int row) {
          return searcher.getRecord(row).getLocation().getAddress1();
        }
      },
      new Column("住所2", "＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int row) {
          return searcher.getRecord(row).getLocation().getAddress2();
        }
      }
      ));
  }

  @Override
  protected String getLastPhrase() {
    return searchValue;
  }

  @Override
  protected void search(String value) {
    // Only records the phrase, so getLastPhrase can return it the next time a panel opens.
    HouseholdTable.searchValue = value;
  }

  public static class HouseholdPicker extends SelectionDialog<Household> {
    public HouseholdPicker(Control control) {
      // Each picker gets its own new HouseholdTable, while the remembered phrase stays shared
      // through the static field.
      super(control, "世帯検索", new HouseholdTable());
    }
  }
}
