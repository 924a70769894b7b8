/*
 * Shows a modal system-information dialog with an information tab, an environment tab and a close
 * button below them. The constructor picks standaloneInfoItem or networkInfoItem by
 * AppContext.mode and builds the environment tab with memoryAndPropsItem. It then applies the
 * whole layout to the shell, fills the property grid, and packs the shell to fit. All text and
 * figures are read once during construction. show opens the dialog without a session.
 */
package com.cm55.gs.swt.about;

import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.SingleItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.DialogMode;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.License;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.swt.Icons;
import com.cm55.util.EventHandler;
import com.cm55.util.Bound;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * システム情報
 */
public class SystemInfoDialog extends BaseDialog
{
  /**
   * Carries the same name as the FieldItem propsGrid in memoryAndPropsItem; the constructor only
   * touches it after applyLayout.
   */
  @Bound public GridEvents propsGrid;

  public SystemInfoDialog(Control parentControl) {
    super(parentControl, null, DialogMode.APPLICATION_MODAL, true);

    // Any mode other than STANDALONE gets the network variant, which also reads license and
    // terminal data.
    Item infoItem = (AppContext.mode == AppContext.AppMode.STANDALONE)? standaloneInfoItem() : networkInfoItem();
    Item envItem = memoryAndPropsItem();    
    Item tabItem = new GroupSpec(null, null, 
      new GroupSpec.ItemDefinition("情報", infoItem), 
      new GroupSpec.ItemDefinition("環境", envItem)
    );
    DialogBuilder b = new DialogBuilder();
    // A column holds the tab group above a single close button, whose event name 'close' selects
    // the close(SelectionEvent) handler.
    b.applyLayout(getShell(), this, new MenuBarLayout(
      new Layouts.ColumnLayout(null, tabItem, new SingleItem(
        new ButtonItem(null, "閉じる(&C)", "close")))
      ));
    // Property names are sorted with Arrays.sort and values fetched by sorted name, so both arrays
    // share indices.
    propertyNames = System.getProperties().stringPropertyNames().toArray(new String[0]);
    Arrays.sort(propertyNames);
    propertyValues = new String[propertyNames.length];
    for (int i = 0; i < propertyNames.length; i++) {
      propertyValues[i] = System.getProperty(propertyNames[i]);
    }
    // The columns read the arrays by row index, so both arrays are complete before the count and
    // columns are set.
    propsGrid.setRowCount(propertyNames.length);
    propsGrid.setColumns(new Column [] {
      new Column("項目",null) {
        public String getText(int row) {
          return propertyNames[row];
        }
      },
      new Column("値",null) {
        public String getText(int row) {
          return propertyValues[row];
        }
      }
    });
    // Packed last so the shell's size takes in the filled grid and the chosen info tab.
    getShell().pack();
  }  
  private String []propertyNames;
  private String []propertyValues;
  
  
  /**
   * Standalone variant: the logo beside a list of lines, with blank spacers around the version
   * line, the notice and the connected database description.
   */
  public Item standaloneInfoItem() {
    
    Item versionItem = new ItemList(new Item[] {
      new SpacerItem(null, ""),
      new SpacerItem(null, "商品スタッフII Ver.1.40.14  スタンドアロン版  DBバージョン 542"),
      new SpacerItem(null, "Copyright (C) 2003-2009 Sample Works Inc. All rights reserved. \nhttp://www.vendor.example/"),
      new SpacerItem(null, ""),
      new SpacerItem(null, "接続データベース [ "+AppContext.database.getDescription()+" ]")
    });
    
    return new LabeledItem(null, "", 
      new ItemList(new Item[] {
         new SpacerItem(null, Icons.getImage("l-logo.gif")),
         new SingleItem(versionItem)
    }));   
  }
 
  /**
   * Network variant: version text, licensee and address, optional remarks, then own terminal name
   * and RMI host:port, each block separated by a blank spacer.
   */
  public Item networkInfoItem() {
    
    String versionString = 
      "商品スタッフII Ver.1.40.14  ネットワーク版  DBバージョン 542\n" +
      "Copyright (C) 2003-2009 Sample Works Inc. All rights reserved.\n" +
      "http://www.vendor.example/";
    String licString = "";
    LicenseKeeper lk = InjectorHolder.get(LicenseKeeper.class);
    License lic = lk.getLicense();
    licString = "ライセンシ："+lic.getLicensee()+"、"+lic.getAddress();
    // The remarks go on a new line, and only when they are non-null and non-empty.
    if (lic.getRemarks() != null && lic.getRemarks().length() != 0) 
      licString += "\n備考："+lic.getRemarks();

    String connString = 
      "自端末 [ "+Terminal.getCurrent().trm_name+" ]　"+
      "RMI接続先 [ "+AppContext.serverHost+":"+AppContext.serverPort+" ]";
    Item versionItem = new ItemList(new Item[] {
        new SpacerItem(null, ""),
        new SpacerItem(null, versionString),
        new SpacerItem(null, ""),
        new SpacerItem(null, licString),
        new SpacerItem(null, ""),
        new SpacerItem(null, connString)
    });
    // Logo and text are arranged with a ColumnLayout here, where the standalone variant uses an
    // ItemList.
    return new LabeledItem(null, "",
      new Layouts.ColumnLayout(null,
         new SpacerItem(null, Icons.getImage("l-logo.gif")),
         new SingleItem(versionItem)
    ));   
  }
  

  /**
   * The memory summary is computed when this method runs, that is, during construction.
   */
  private Item memoryAndPropsItem() {
    return new Layouts.ColumnLayout(
      new LabeledItem(null, "メモリ情報", new SpacerItem(null, memoryInfo())),
      new LabeledItem(null, "システムプロパティ", new FieldItem("propsGrid", GridEvents.class)),
      null
    );
  }
  
  /**
   * Heap summary in kilobytes (truncated by /1024) with percentage used*100/total; for example,
   * 1,024KB used of 4,096KB prints '25'.
   */
  private static String memoryInfo() {
    DecimalFormat kbFormat = new DecimalFormat("#,###KB");
    DecimalFormat percentFormat = new DecimalFormat("##.#");
    
    long freeKb = Runtime.getRuntime().freeMemory()/1024;
    long totalKb = Runtime.getRuntime().totalMemory()/1024;
    long maxKb = Runtime.getRuntime().maxMemory()/1024;
    long usedKb = totalKb - freeKb;
    double usedPercent = ((double)(usedKb * 100))/totalKb;
    
    
    return
      "割当済："+kbFormat.format(totalKb)+"、"+
      "使用中："+kbFormat.format(usedKb)+" ("+percentFormat.format(usedPercent)+"%)、"+
      "最大量："+kbFormat.format(maxKb);
  }
  
  /**
   * Opens with a null session; nothing in this class reads a session.
   */
  public void show() {
    open(null);
  }
  
  /**
   * Reached through the button's 'close' event name; delegates to the inherited no-argument close.
   */
  @EventHandler public void close(SelectionEvent e) {
    close();
  }
}
