/*
 * Configures the shared search panel for makers: it supplies the result columns, each reading a
 * field of the maker record or its group at a given row, creates the business-layer maker
 * searcher, and stores the last search phrase. The nested dialog opens this panel as the maker
 * search window.
 */
package com.cm55.gs.swt.maker;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.search.SearchPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * メーカー検索
 */
public class MakerSearch extends SearchPanel<Maker> {
  /**
   * Static, so the last phrase is shared by every MakerSearch instance and is still there when the
   * dialog is opened again.
   */
  private static String lastPhrase;

  @Override protected HelpLauncher getHelp() { return new HelpLauncher("window/common/MakerSearch.html"); }

  public MakerSearch() {
    super(Maker.class);
  }

  /**
   * Builds new column objects on every call and returns them in an ArrayList, so the caller gets a
   * list it can modify.
   */
  @Override protected List<Column> getColumns() {
    return new ArrayList<Column>(Arrays.asList(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override protected Number getNumber(int row) {
            // The code shown is the cst_code of the customer reached through the maker's group,
            // not a field of the maker itself.
            return searcher.getRecord(row).getGroup().getCustomer().cst_code;
          }
        },
        new Column("名前", null) {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).getName();
          }
        },
        new Column("電話", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).getGroup().getLocationPhone();
          }
        },
        new Column("FAX", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            return searcher.getRecord(row).getGroup().getLocationFax();
          }
        }
    }));
  }

  /**
   * The fully qualified name is needed because the business-layer searcher has the same simple
   * name as this panel class.
   */
  @Override protected com.cm55.gs.bl.search.MakerSearch createSearcher() {
    return new com.cm55.gs.bl.search.MakerSearch(session);
  }

  @Override protected String getLastPhrase() { return lastPhrase; }
  @Override protected void search(String phrase) {
    lastPhrase = phrase;
  }

  public static class MakerSearchDialog extends SearchPanel.SearchActivator<Maker> {
    public MakerSearchDialog(Control parent) {
      super(parent, "メーカー検索", new MakerSearch());
    }
  }
}
