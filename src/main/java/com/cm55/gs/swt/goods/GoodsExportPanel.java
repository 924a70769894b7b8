/*
 * Collects goods into a GoodsListReport, shows them in a table, and writes them to a CSV or Excel
 * file. Goods arrive either through the select panel's GoodsSelectEvent or from the goods
 * clipboard. After each addition, reset rebuilds the whole table from goodsSlots. Each export asks
 * for a file, starting in the last folder used, and writes with or without a header depending on
 * headCheck. The folder is then saved back through SettingsStore as ExportSettings.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.goodslist.GoodsListReport;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.util.Bound;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GoodsExportPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(GoodsExportPanel.class);


  /**
   * Created in initialize with the session and grown by every addition; the table and both exports
   * read from it.
   */
  protected GoodsListReport goodsSlots;

  @Bound
  public SimpleTablePanel goodsTable;  
  
  @Bound
  public GoodsInfoButton infoButton;
  protected GoodsSelectPanel selectPanel;

  @Bound
  public Button headCheck;
  
  public GoodsExportPanel() {

    // Both children must exist before the layout, because their getPanelItem results are placed in
    // it.
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    
    Item buttonsItem = new ItemGroup(new Item[] {
        new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip")});
           
    Item controlItem = new LabeledItem(null, "", 
        new Layouts.CompositeItemBuilder(
            infoButton.getPanelItem(),
            selectPanel.getPanelItem(),
            buttonsItem
        )
    );
    
    // "headCheck" has no handler name; its selection is read only at export time.
    Item exportItem = new LabeledItem(null, "", new ItemGroup(new Item[] {
        new ButtonItem2("headCheck", "ﾍｯﾀﾞ付",null),
        new ButtonItem(null, "CSVへ", "exportToCSV"),
        new ButtonItem(null, "excelへ", "exportToExcel")
    }));
   
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(null,
            new FieldItem("goodsTable", SimpleTablePanel.class),
            new Layouts.CompositeItemBuilder(null, controlItem, exportItem)
        )
    );
    
  }

  
  @Override
  protected void initialize() {    
    // Exports include a header row unless the user unticks the box.
    headCheck.setSelection(true);
    
    goodsSlots = new GoodsListReport(session);
    
    // Registered by method name, so "goodsEntry" must match the handler below.
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
    
    // Loaded once per panel and written back after each export, so the chosen folder carries over
    // to later sessions.
    exportSettings = SettingsStore.getByClass(session, ExportSettings.class);
  }
  
  private final void doNothing() {}
  
  ExportSettings exportSettings;
  /**
   * Serializable so SettingsStore can persist it; defaultDir holds a folder path as a string and
   * stays null until the first export.
   */
  public static class ExportSettings implements Serializable {
    private static final long serialVersionUID = 1L; 
    public String defaultDir;

    public File getDefaultDir() {
      // Returns null when no folder has been saved yet.
      if (defaultDir != null) return new File(defaultDir);
      return null;
    }
  }
  
  /**
   * 選択パネルから商品が追加された。 
   * @param e
   */
  protected void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    goodsSlots.addGoods(e.goods);
    reset();
  }

  public void deleteRow(SelectionEvent e) {
    
  }
  
  
  public void getGoodsClip(SelectionEvent e) {
    // Every goods item from the clipboard is appended first, then the table is rebuilt once.
    for (Goods goods : GoodsClipboard.loadGoods(session)) goodsSlots.addGoods(goods);
    reset();
  }
  
  protected void reset() {    
    // The column definitions are rebuilt on every call, together with the data.
    List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    columns.add(new ColumnDefinition("コード", 80, 2));
    columns.add(new ColumnDefinition("名称", 200, 0));
    columns.add(new ColumnDefinition("メーカー", 150, 0));
    columns.add(new ColumnDefinition("JANコード", 100, 2));
    columns.add(new ColumnDefinition("メ価格(込)", 80, 2));
    columns.add(new ColumnDefinition("販売価格(込)", 80, 2));
    columns.add(new ColumnDefinition("標準仕入(別)", 80, 2));
    columns.add(new ColumnDefinition("標準運賃(別)", 80, 2));
    columns.add(new ColumnDefinition("粗利", 80, 2));
    goodsTable.setColumns(columns.toArray(new ColumnDefinition[0]));
    
    // The data list is flat, in row-major order: nine strings per goods, in column order. For
    // example, two goods give 18 strings.
    List<String> dataList = new ArrayList<String>();
    for (int i = 0; i < goodsSlots.size(); i++) {
      GoodsListReport.GoodsRow slot = goodsSlots.get(i);
      dataList.add(""+slot.goods.gds_code);
      dataList.add(slot.goods.getFullName());
      dataList.add(slot.goods.getMakerName());
      dataList.add(slot.goods.getJanString());
      dataList.add(slot.makerPrice.toString());
      dataList.add(slot.sellingPrice.toString());
      dataList.add(slot.purchasePrice.toString());
      dataList.add(slot.carfare.toString());
      dataList.add(""+slot.grossProfit);
    }
    goodsTable.setFlatData(dataList.toArray(new String[0]));
    
  }
  
  /**
   * 表示された商品リストをファイル出力する。
   */
  public void exportToCSV(SelectionEvent e) {
    
    File file = FileDialogs.saveFileInDir(
        getShell(),
        "書き込み先CSVファイルの指定",
        "csv",
        exportSettings.getDefaultDir(),
        true
    );
    // A null file means the dialog was cancelled, so nothing is written.
    if (file == null) return;
    
    try {
      goodsSlots.writeCsv(headCheck.getSelection(), file);
    } catch (IOException ex) {
      // A write failure is shown as an error dialog with the exception message.
      MessageDialogs.showError(getShell(), "書き込みできません："+ex.getMessage());
    }
    // The parent folder is stored after the write attempt, and becomes the start folder for the
    // next save dialog.
    exportSettings.defaultDir = file.getParent().toString();
    SettingsStore.putObject(session, exportSettings);
  }
  
  /**
   * 表示された商品リストをファイル出力する。
   * @param e
   */
  public void exportToExcel(SelectionEvent e) {
    
    File file = FileDialogs.saveFileInDir(
        getShell(),
        "書き込み先Excelファイルの指定",
        "xls",
        exportSettings.getDefaultDir(),
        true
    );
    if (file == null) return;    
    
    try {
      goodsSlots.writeExcel(headCheck.getSelection(), file);
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "書き込みできません："+ex.getMessage());
    }
    exportSettings.defaultDir = file.getParent().toString();
    SettingsStore.putObject(session, exportSettings);
  }
  
  /**
   * 商品エクスポート画面
   */
  public static class GoodsExportWindow 
  extends BasePanel.AbstractPanelDialog<GoodsExportPanel> {
    public GoodsExportWindow(Control control) {
      super(control,  "エクスポート", new GoodsExportPanel());
    }
  }
  
}
