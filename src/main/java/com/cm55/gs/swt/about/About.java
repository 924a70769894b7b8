/*
 * Builds the version-and-environment window as a panel with two tabs. The first tab is an
 * information grid of label/value rows, and which rows appear depends on the application mode. The
 * second tab shows a heap-memory summary and a sorted grid of JVM system properties. Each tab is
 * its own BasePanel registered with addChildren, and each fills its grid in initialize from
 * AppContext values and the panel's session, reading them once. showAbout opens a database
 * session, hands it to AboutWindow.open, and closes it when that call returns or throws.
 */
package com.cm55.gs.swt.about;

import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.support.common.DatabaseInfo;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.Icons;
import com.cm55.util.Bound;
import com.cm55.util.Pair;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * バージョン情報
 */
public class About extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(About.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/main/version.html");
  }

  public About() {
    // Each child is registered with addChildren, and its panelItem becomes one group entry in list
    // order, so 情報 precedes 環境.
    List<GroupSpec.ItemDefinition> panels = new ArrayList<GroupSpec.ItemDefinition>();
    InfoPanel ip; addChildren(ip = new InfoPanel()); panels.add(new GroupSpec.ItemDefinition("情報", ip.getPanelItem()));
    PropertiesPanel pp; addChildren(pp = new PropertiesPanel()); panels.add(new GroupSpec.ItemDefinition("環境", pp.getPanelItem()));
    // The two entries go into one GroupSpec with no name or title of its own, and this FormItem
    // becomes the panel's layout.
    panelItem = new FormItem(this, new GroupSpec(null, null, panels.toArray(new GroupSpec.ItemDefinition[0])));
  }
  
  @Override
  protected void initialize() {
   
  } 

  /**
   * One grid row: first is shown in the left column and second in the right column.
   */
  private static class InfoRow extends Pair<String, String> {
    public InfoRow(String first, String second) {
      super(first, second);
    }
  }

  public static class InfoPanel extends BasePanel {

    @Bound public GridEvents infoGrid;
    @Bound public Group cautionGroup;
    @Bound public Label cautionLabel;


    public InfoPanel() {
      // The logo image and the notice text sit in one column layout above the grid.
      Item authItem = new LabeledItem(null, "", 
        new Layouts.ColumnLayout(null, 
          new SpacerItem(null, Icons.getImage("l-logo.gif")),
          new SpacerItem(null, "Copyright (C) 2003-2010 Sample Works Inc. All rights reserved. \nhttp://www.vendor.example/")
        )
      );
      
      panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
          authItem,
          new LabeledItem(null, "", new FieldItem("infoGrid", GridEvents.class)),
          new LabeledItem("cautionGroup", "", new SpacerItem("cautionLabel", ""))
        )
      );
    }

    @Override
    protected void initialize() {
      // The caution group starts hidden, and its label is given the Colors.CAUTION foreground.
      cautionGroup.setVisible(false);      
      cautionLabel.setForeground(Colors.CAUTION);

      // Rows depend on AppContext.mode. STANDALONE gives five rows. Any other mode adds the
      // protocol version, own terminal name, RMI host:port and server identifier, for nine.
      // EXTERNAL adds server database information, for ten.
      rows.add(new InfoRow("端末タイプ", AppContext.mode.desc));      
      rows.add(new InfoRow("システムバージョン", "1.40.14"));
      rows.add(new InfoRow("データバージョン", "542"));
      if (AppContext.mode != AppContext.AppMode.STANDALONE) {
        rows.add(new InfoRow("プロトコルバージョン", "107"));
      }
      rows.add(new InfoRow("接続データベースパス", AppContext.database.getDescription()));
      // Reads the session the panel was opened with; showAbout supplies one.
      rows.add(new InfoRow("接続データベース情報", DatabaseInfo.describe(session)));
      
      if (AppContext.mode != AppContext.AppMode.STANDALONE) {
        rows.add(new InfoRow("自端末名", Terminal.getCurrent().trm_name));
        rows.add(new InfoRow("RMI接続先", AppContext.serverHost+":"+AppContext.serverPort));
        // Concatenating with an empty string turns the identifier into text, whatever its type.
        rows.add(new InfoRow("サーバ識別番号", AppContext.rmiServer.getIdentKey()+""));
      }
      if (AppContext.mode == AppContext.AppMode.EXTERNAL) {
        rows.add(new InfoRow("サーバデータベース情報", AppContext.rmiClient.getServerDBInfo()));
      }
      
      
      
      infoGrid.setRowSelect(true);
      // Both columns read rows by row index when the grid asks for a cell's text.
      infoGrid.setColumns(new Column [] {
        new Column(null, "＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override protected String getText(int row) {
            return rows.get(row).first;
          }
        },
        new Column("", null) {
          @Override protected String getText(int row) {
            return rows.get(row).second;
          }          
        }
      });
      // The count equals rows.size() after every row is added, so getText is asked only for
      // indices 0 to size-1.
      infoGrid.setRowCount(rows.size());
    }    
    /**
     * Initialised with the instance, so the list already exists when initialize runs, even though
     * it is declared below it.
     */
    private List<InfoRow> rows = new ArrayList<InfoRow>();
  }
  

  public static class PropertiesPanel extends BasePanel {
    
    @Bound public GridEvents propsGrid;

    public PropertiesPanel() {
      
      panelItem = new FormItem(this, 

        new Layouts.ColumnLayout(
          new LabeledItem(null, "メモリ情報", new SpacerItem(null, memoryInfo())),
          new LabeledItem(null, "システムプロパティ", new FieldItem("propsGrid", GridEvents.class)),
          null
        )
      );
    }

    @Override
    protected void initialize() {
      // Names and values are copied once into two parallel arrays. Arrays.sort orders names by
      // String.compareTo, so uppercase names precede lowercase ones; for example, 'Xyz' sorts
      // before 'awt.toolkit'.
      propertyNames = System.getProperties().stringPropertyNames().toArray(new String[0]);
      Arrays.sort(propertyNames);
      propertyValues = new String[propertyNames.length];
      for (int i = 0; i < propertyNames.length; i++) {
        // Values are fetched after sorting, so index i of both arrays refers to the same property.
        propertyValues[i] = System.getProperty(propertyNames[i]);
      }
      propsGrid.setRowCount(propertyNames.length);
      propsGrid.setColumns(new Column [] {
        new Column("",null) {
          public String getText(int row) {
            return propertyNames[row];
          }
        },
        new Column("",null) {
          public String getText(int row) {
            return propertyValues[row];
          }
        }
      });      
    }
    
    private String[] propertyNames;
    private String []propertyValues;

    /**
     * Builds one line of heap figures in kilobytes; /1024 truncates, and used equals total minus
     * free. Example: total 262,144KB and free 65,536KB give used 196,608KB at 75 percent, printed
     * as '75' because ##.# drops a zero fraction; a third used prints '33.3'.
     */
    private static String memoryInfo() {
      DecimalFormat kbFormat = new DecimalFormat("#,###KB");
      DecimalFormat percentFormat = new DecimalFormat("##.#");
      
      long freeKb = Runtime.getRuntime().freeMemory()/1024;
      long totalKb = Runtime.getRuntime().totalMemory()/1024;
      long maxKb = Runtime.getRuntime().maxMemory()/1024;
      long usedKb = totalKb - freeKb;
      // usedKb * 100 is computed as a long before the cast, then divided as a double so the
      // fraction is kept.
      double usedPercent = ((double)(usedKb * 100))/totalKb;
      
      
      return
        "割当済："+kbFormat.format(totalKb)+"、"+
        "使用中："+kbFormat.format(usedKb)+" ("+percentFormat.format(usedPercent)+"%)、"+
        "最大量："+kbFormat.format(maxKb);
    }
    
  }

  /**
   * Each window creates a fresh About panel and titles the dialog バージョン・環境.
   */
  public static class AboutWindow extends BasePanel.AbstractPanelDialog<About> {
    public AboutWindow(Control parentControl) {
      super(parentControl, "バージョン・環境", new About());

      Shell shell = getShell();
      // A fixed 600 by 600 size is applied after the superclass has built the shell.
      shell.setSize(600, 600);
    }
  }

  /**
   * The session exists only for this call and is closed in finally, whether open returns or
   * throws.
   */
  public static void showAbout(Control control) {
    Session gsm = AppContext.database.openSession();
    try {
      new AboutWindow(control).open(gsm);
    } finally {
      gsm.close();
    }
  }  

}
