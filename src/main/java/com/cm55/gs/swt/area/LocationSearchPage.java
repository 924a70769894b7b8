/*
 * Search panel for Location records. createSearcher supplies the LocationSearch that holds the
 * results, and getColumns defines five grid columns that each read the record at a row index from
 * searcher. The last search phrase is kept in a static field, so every page instance offers the
 * same phrase afterwards. LocationSearchDialog wraps a new page in a SearchActivator titled 住所検索.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.bl.search.LocationSearch;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.LocationNames;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.grid.GridControl;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * Location検索ダイアログ
 */
public class LocationSearchPage extends SearchPanel<Location> {
  private static final Logger LOG = LoggerFactory.getLogger(LocationSearchPage.class);

  @Override
  protected HelpLauncher getHelp() {
  return new HelpLauncher("window/common/LocationSearch.html");
  }

  public LocationSearchPage() {
    super(Location.class);
  }

  @Override
  protected LocationSearch createSearcher() {
    return new LocationSearch(session);
  }

  @Override
  protected List<GridControl.Column> getColumns() {
    // Copied into an ArrayList so that the returned list can be changed, unlike the fixed-size
    // list from Arrays.asList.
    List<GridControl.Column> columns = new ArrayList<GridControl.Column>(Arrays.asList(
      new GridControl.Column("住所1", null) {
        @Override
        protected String getText(int recordIndex) {
          // searcher is the LocationSearch from createSearcher; each column fetches the record for
          // its row when the text is asked for.
          Location location = searcher.getRecord(recordIndex);
          return location.getAddress1();
        }
      },
      new GridControl.Column("住所2", "＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int recordIndex) {
        Location location = searcher.getRecord(recordIndex);
        return location.getAddress2();
        }
      },
      new GridControl.Column("世帯・グループ", null) {
        @Override
        protected String getText(int recordIndex) {
        Location location = searcher.getRecord(recordIndex);
        // Shows the location's household or group names as built by LocationNames.create and
        // formatted by toString.
        LocationNames names = LocationNames.create(location);
          return names.toString();
        }
      },

      new GridControl.Column("電話", "1111-11-1111  ") {
        @Override
        protected String getText(int recordIndex) {
        Location location = searcher.getRecord(recordIndex);
          return location.getPhoneNumber();
        }
      },

      new GridControl.Column("FAX", "1111-11-1111  ") {
        @Override
        protected String getText(int recordIndex) {
        Location location = searcher.getRecord(recordIndex);
          return location.getFaxNumber();
        }
      }
    ));
    return columns;
  }


  /** 直前に検索を行ったフレーズ */
  private static String searchText;

  @Override
  protected String getLastPhrase() {
    return searchText;
  }

  @Override
  protected void search(String text) {
    // Only stores the phrase. searchText is static, so getLastPhrase returns it to every
    // LocationSearchPage instance, including pages in later dialogs.
    searchText = text;
  }

  public static class LocationSearchDialog extends SearchPanel.SearchActivator<Location> {
    public LocationSearchDialog(Control parent) {
      super(parent, "住所検索", new LocationSearchPage());
      setEscapeClosable(true);
    }
  }

}
