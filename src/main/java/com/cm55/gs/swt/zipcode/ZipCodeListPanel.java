/*
 * Edits the stored postal-code list. A grid shows the entries of the zipCodeList field, the two
 * CSV imports add to it, clear empties it, and saveZipCodes writes the whole list back through
 * DbUtil. Every change is followed by reset, which rebuilds the sorted zipCodeEntries array that
 * the grid columns read by row and refreshes the count label. The panel runs inside
 * ZipCodeSaveTask, whose output step calls saveZipCodes. open shows that dialog only after
 * AccessChecker grants the preference lock.
 */
package com.cm55.gs.swt.zipcode;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.zip.ZipCodeList;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.CsvParser;
import com.cm55.util.EventHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Formatter;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ZipCodeListPanel extends BasePanel {

  /**
   * Shown when either import throws, including for a file whose rows do not fit the chosen
   * button's column layout, such as a missing cell or a non-numeric zip cell.
   */
  private static final String readErrorMessage = "読み込めません。\n都道府県データは「都道府県読込」、事業所データは「事業所読込」を使用してください";

  private ZipCodeList zipCodeList;

  @Bound public Label2 stateLabel;

  @Bound public Grid listGrid;

  /**
   * A snapshot taken in reset that the column getText methods index by row, so it must be rebuilt
   * whenever zipCodeList changes or the grid shows stale rows.
   */
  private ZipCodeList.ZipAddress [] zipCodeEntries;

  @Override public HelpLauncher getHelp() { return new HelpLauncher("window/setting/ZipCodeList.html"); }

  public ZipCodeListPanel() {
    panelItem = new FormItem(this,
      new LabeledItem(null, "", new ColumnLayout(null, 
        new FieldItem("listGrid", Grid.class), 
        new CompositeItemBuilder(
          null, new LabelItem("stateLabel", ""), 
          new ItemGroup(new Item[] {
            new ButtonItem(null, "クリア", "clear"),
            new ButtonItem(null, "都道府県読込", "appendKen"),
            new ButtonItem(null, "事業所読込", "appendJigyo")
      }))))
    );
  }

  @Override protected void initialize() {
    listGrid.setRowSelect(true);

    listGrid.setColumns(new Column[] {
      new RightTextColumn("郵便番号", "郵便番号＊") {
        @Override protected String getText(int row) {
          Formatter f = new Formatter();
          // Zero-pads to seven digits before splitting into 3 and 4, so 60001 becomes 0060001 and
          // is shown as 006-0001.
          f.format("%07d", zipCodeEntries[row].zipCode);
          String s = f.toString();
          return 
            s.substring(0, 3) +
            "-" + s.substring(3);
        }
      },
      new Column("住所", null) {
        @Override protected String getText(int row) {
          return zipCodeEntries[row].address;
        }
      },
      new TextColumn("重複", "重複　") {
        @Override protected String getText(int row) {
          return zipCodeEntries[row].duplicated ? "有" : "";
        }
      },
    });

    zipCodeList = new ZipCodeList();

    // Loading is deferred so the panel appears at once with the empty list from the reset below;
    // the queued task then swaps in the stored list and calls reset again.
    MessageDialogs.invokeLater(new Runnable() {
      @Override public void run() {
        WaitCursor cursor = new WaitCursor(getShell());
        try {
          zipCodeList = DbUtil.getInstance(session, ZipCodeList.class, true);
          reset();
        } finally {
          cursor.dispose();
        }
      }
    });
    reset();
    
  }

  private void reset() {
    stateLabel.setText(zipCodeList.zipCodeMap.size() + " 件");
    // This must be assigned before setRowCount, because the grid reads its rows through
    // zipCodeEntries.
    zipCodeEntries = zipCodeList.getSortedAddresses();
    listGrid.setRowCount(zipCodeEntries.length);
  }

  @EventHandler public void clear(SelectionEvent e) {
    if (zipCodeList.zipCodeMap.size() == 0) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "クリアします");
    if (!yes) return;
    // Only the in-memory list is cleared; the database is untouched until saveZipCodes runs.
    zipCodeList.clear();
    reset();
  }

  @EventHandler public void appendKen(SelectionEvent e) {
    File file = FileDialogs.openFileByExtension(getShell(), "csv");
    if (file == null) return;

    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // Lines are decoded as MS932, and the inner finally closes the reader even when a line fails
      // to parse.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
      try {
        for (;;) {
          String line = reader.readLine();
          if (line == null) break;
          String [] cells = CsvParser.splitCsvLine(line);
          // Joins cells 6 and 7 with '/' and appends cell 8 unless it equals the marker text, so
          // cells X, Y, Z give X/Y/Z and a marker row gives X/Y; ZipCodeLookup later strips these
          // slashes.
          String address = cells[6] + '/' + cells[7];
          if (!cells[8].equals("以下に掲載がない場合")) {
            address += '/' + cells[8];
          }
          int zipCode = Integer.parseInt(cells[2]);
          // A false return from addAddress is only echoed to standard output, and the import
          // continues with the next line.
          boolean registered = zipCodeList.addAddress(zipCode, address);
          if (!registered) {
            System.out.println(zipCode+", " + cells[6] + '/' + address);
          }
        }
      } finally {
        reader.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showWarning(getShell(), readErrorMessage);
      reset();
      return;
    } finally {
      cursor.dispose();
    }

    reset();

  }

  @EventHandler public void appendJigyo(SelectionEvent e) {
    File file = FileDialogs.openFileByExtension(getShell(), "csv");
    if (file == null) return;

    WaitCursor cursor = new WaitCursor(getShell());
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
      try {
        for (;;) {
          String line = reader.readLine();
          if (line == null) break;
          String [] cells = CsvParser.splitCsvLine(line);
          int zipCode = Integer.parseInt(cells[7]);
          // Cells 3 to 6 form the slash-joined address and cell 2 follows after '|'; ZipCodeLookup
          // returns these as the two parts of its result.
          String address = cells[3] + '/' + cells[4] + '/' + cells[5] + '/' + cells[6] + '|' + cells[2];
          boolean registered = zipCodeList.addAddress(zipCode, address);
          if (!registered) {
            System.out.println(zipCode+", " + cells[6] + '/' + address);
          }
        }
      } finally {
        reader.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showWarning(getShell(), readErrorMessage);
      reset();
      return;
    } finally {
      cursor.dispose();
    }
    reset();
  }

  public Boolean saveZipCodes() {
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // An exception from this write propagates, which skips clearCache and the true result.
      DbUtil.setInstance(session, zipCodeList);
    } finally {
      cursor.dispose();
    }
    ZipCodeList.clearCache();
    return true;
  }

  private static class ZipCodeSaveTask extends AbstractOutputDialog<ZipCodeListPanel, Boolean>{
    public ZipCodeSaveTask(Control control) {
      super(control, "郵便番号簿", new ZipCodeListPanel());
    }
    @Override protected Boolean getOutput() { return panel.saveZipCodes(); }
  }

  public static void open(Control control, Session session) {
    // Without the preference lock for ZipCodeList, no dialog opens.
    if (!AccessChecker.lockPreference(control, session, ZipCodeList.class)) return;
    new ZipCodeSaveTask(control).open(session);    
  }
}
