/*
 * Search panel for Person records. createSearcher supplies a PersonSearcher bound to the panel's
 * session, and getColumns defines the result grid, where each column reads its cell through
 * searcher.getRecord(row). search records the keyword, and getLastPhrase returns the most recent
 * one, or null before the first search. The two nested classes open this panel either as a
 * selection dialog or through a search activator.
 */
package com.cm55.gs.swt.person;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.search.PersonSearcher;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 個人検索
 */
public class PersonSearch extends SearchPanel<Person> {

  private static final Logger log = LoggerFactory.getLogger(PersonSearch.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/PersonSearch.html");
  }

  public PersonSearch() {
    super(Person.class);
  }

  @Override
  protected List<Column> getColumns() {
    // Copying into an ArrayList gives callers a list they can add to or remove from, since the
    // Arrays.asList view has a fixed size.
    List<Column> columns = new ArrayList<Column>(
      Arrays.asList(
        new NumberColumn("コード", "1234567890") {
          @Override protected Number getNumber(int row) {
            // The code is taken from the customer record linked to the person, not from the person
            // itself.
            return searcher.getRecord(row).getCustomerRecord().cst_code;
          }
        },

        new TextColumn("ポ", "ぽい") {
          @Override protected String getText(int row) {
            // Shows ☆ for customers registered for rewards and an empty cell otherwise.
            return searcher.getRecord(row).getCustomerRecord().cst_rewards_register ? "☆" : "";
          }
        },

        new TextColumn("消", "消消") {
          @Override protected String getText(int row) {
            // Shows ★ whenever the customer record has a deleted date, so deleted customers are
            // marked in the list.
            return searcher.getRecord(row).getCustomerRecord().getDeletedDate() != null ? "★" : "";
          }
        },

        new Column("名前", null) {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).psn_name;
          }
        },

        new Column("世帯電話", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            // Phone and fax come from the household, so every member of a household shows the same
            // values; only the mobile column reads the person.
            return searcher.getRecord(row).getHouseholdPhone();
          }
        },

        new Column("世帯FAX", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).getHouseholdFax();
          }
        },        

        new Column("個人携帯", "111-1111-1111  ") {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).getPhoneNumber();
          }
        }
        
      ));
    return columns;
  }

  private String keyword;

  @Override
  protected PersonSearcher createSearcher() {
    return new PersonSearcher(session);
  }

  @Override
  protected String getLastPhrase() {
    return keyword;
  }

  @Override
  protected void search(String keyword) {
    this.keyword=keyword;
  }

  public static class PersonSearchDialog extends SelectionDialog<Person> {
    public PersonSearchDialog(Control parent) {
      super(parent, "個人検索", new PersonSearch());
    }
  }

  public static class PersonSearchComposite extends SearchActivator<Person> {
    public PersonSearchComposite(Control parentControl) {
      super(parentControl, "個人検索", new PersonSearch());
    }
  }
}
