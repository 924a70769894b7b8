/*
 * Four buttons act on one supplier order set through setOrder: quick preview, print, and export to
 * an Excel or CSV file. Every handler does nothing until an order is set. An export asks for a
 * folder, stores the choice in the saved Preference, warns before overwriting files, and runs
 * inside a progress dialog.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.order.export.SupplierOrderExporter;
import com.cm55.gs.swt.supplier.order.export.SupplierOrderExporter.Preference;
import com.cm55.gs.swt.supplier.order.print.OrderSheet;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * 発注書印刷、出力
 *
 */
public class OrderItemPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(OrderItemPanel.class);
  
  ////////////////////////////////////////////////////////////////////////
  //
  // このオブジェクト内パラメータ

  private SupplierOrder order;

  /**
   * Loaded in initialize; destDir holds the last chosen folder and is written back to the settings
   * store after each choice.
   */
  private Preference preference;
  
  ////////////////////////////////////////////////////////////////////////
  //
  // 構築
  
  public OrderItemPanel() {
    this.panelItem = 
      new FormItem(this, 
        new ItemGroup(new Item[] {
          new ButtonItem(null,"ﾌﾟﾚﾋﾞｭｰ","preview"),
          new ButtonItem(null,"印刷","print"),
          new ButtonItem(null,"xls出力","excelOut"),
          new ButtonItem(null,"csv出力","csvOut")
      }));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void initialize() {
    // エクスポート関連のプリファレンス取得。
    preference = SettingsStore.getByClass(session, Preference.class);
  }

  public void setOrder(SupplierOrder suppOrder) {
    this.order = suppOrder;
  }
  
  ////////////////////////////////////////////////////////////////////////
  //
  // GUIイベントハンドラ
  
  @EventHandler
  public void preview(SelectionEvent e) {
    if (order == null) return;
    OrderSheet.printOrderSheetQuick(getShell(), session, order, "");
  }
  
  @EventHandler
  public void print(SelectionEvent e) {
    if (order == null) return;
    OrderSheet.printOrderSheet(getShell(), session, order, "");
  }
  
  @EventHandler
  public void excelOut(SelectionEvent e) {
    if (order == null) return;
    // 0: Excel形式
    exportFiles(SupplierOrderExporter.FILE_TYPE_XLS);
  }
  
  @EventHandler
  public void csvOut(SelectionEvent e) {
    if (order == null) return;
    // 1: CSV形式
    exportFiles(SupplierOrderExporter.FILE_TYPE_CSV);
  }
  
  /**
   * 発注書をファイルにエクスポートする
   * @param fileType ファイルタイプ
   */
  private void exportFiles(int fileType) {
    // Loops only so that a declined overwrite warning can return to the folder dialog; every other
    // path leaves through return or break.
    for (;;) {
      // ディレクトリを指定させる
      DirectoryDialog dlg = new DirectoryDialog(getShell());
      if (preference.destDir != null) dlg.setFilterPath(preference.destDir);
      dlg.setMessage("エクスポート先フォルダを指定してください\n（ファイル名は自動で決定されます）");
      // open returns null when the dialog is cancelled, which ends the export without saving
      // anything.
      String dir = dlg.open();
      if (dir == null) return;
      preference.destDir = dir;
      // ディレクトリを保存しておく
      SettingsStore.putObject(session, preference);
      
      // エクスポータ準備
      final SupplierOrderExporter exporter = new SupplierOrderExporter(new SupplierOrder[] { order }).setDestDir(new File(preference.destDir));
      // The exporter gets only this one order; fileType is 0 for Excel and 1 for CSV, as the
      // calling handler chose.
      exporter.setFileType(fileType);
      
      // 上書きされるファイルがある場合は警告を出す
      String warning = exporter.listExistingFiles();
      // A null list means no file in the folder would be overwritten, so no question is asked.
      if (warning != null) {
        boolean yes = MessageDialogs.askConfirm(getShell(), new StringBuilder()
            .append("以下のファイルを上書きします。\n\n").append(warning)
            .append("\n\nよろしいですか？").toString());
        // Declining goes back to the folder dialog, where another folder can be picked.
        if (!yes) continue;
      }
      
      // 書き出し
      try {
        new ProgressDialog(getShell(), "エクスポート中").run(
          new Callback<Object>() {
            @Override public Object execute(ProgressInfo progRoot) {
              // Checked exceptions from export are wrapped so they can leave the callback; the
              // outer catch then shows the wrapped cause in a warning.
              try { exporter.export(progRoot); return null; } catch (Exception ex) {
                throw new RuntimeException(ex);
              }
            }
          }
        );
      }
      catch (RuntimeException ex)  {
        MessageDialogs.showWarning(getShell(), "エラーが発生しました：" + ex.getCause());
      }
      // Reached after success and after a shown error alike, so each confirmed folder gets one
      // export attempt.
      break;
    }


    
  }
  
}
