/*
 * Final step after order data is written: the user picks printing, Excel export or CSV export for
 * an array of orders and runs it with one button. PrintExportDialog builds the panel with a kind
 * word for the message and passes the orders in through setInput, which must happen before
 * execute. Export uses the same folder, overwrite-warning and progress-dialog flow as the
 * single-order panel, but one exporter writes all the orders.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.order.export.SupplierOrderExporter;
import com.cm55.gs.swt.supplier.order.export.SupplierOrderExporter.Preference;
import com.cm55.gs.swt.supplier.order.print.OrderSheet;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.FormItem;
import com.cm55.util.Bound;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.EventHandler;

import java.io.File;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * 印刷、エクスポートパネル
 */
public class PrintExportPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(PrintExportPanel.class);
  
  ////////////////////////////////////////////////////////////////////////
  //
  // GUI部品
  
  /** 印刷、エクスポートの種類を選択するラジオボタン */
  @Bound public RadioGroup selectionRadios;
  
  ////////////////////////////////////////////////////////////////////////
  //
  // このオブジェクト内パラメータ

  private SupplierOrder[] orders;

  /**
   * Loaded in initialize; destDir keeps the last export folder and is saved back after each
   * choice.
   */
  private Preference preference;
  
  ////////////////////////////////////////////////////////////////////////
  //
  // 構築
  
  public PrintExportPanel(String kind) {
    // kind is put in front of the completion message, so a kind of "通常発注" would read
    // "通常発注データの書き込みを完了しました。…".
    this.panelItem =
      new FormItem(this,
        new Layouts.ColumnLayout(null,
          new LabeledItem(null, "",
            new ItemList(new Item[] {
              new SpacerItem(null, kind + "データの書き込みを完了しました。"+
                             "印刷・エクスポートの種類を選択して実行してください。"),
             new SpacerItem(null, "ここで行わなくても、発注書履歴から"+
                            "印刷・エクスポートできます。")
           })),
        new LabeledItem(null, "", 
          new Layouts.CompositeItemBuilder(null,
            new RadioOptions("selectionRadios", new String[] {"印刷", "Excel形式", "CSV形式"}, null),
            new ButtonItem(null,"実行","execute")
          )
        )
      ));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void initialize() {
    // Printing is preselected, so execute prints unless the user changes the radio.
    selectionRadios.select(0);
    // エクスポート関連のプリファレンス取得。
    preference = SettingsStore.getByClass(session, Preference.class);
  }

  public void setOrders(SupplierOrder[] suppOrders) {
    this.orders = suppOrders;
  }
  
  ////////////////////////////////////////////////////////////////////////
  //
  // GUIイベントハンドラ
  
  @EventHandler
  public void execute() {
    // Radio indexes follow the option order: 0 printing, 1 Excel, 2 CSV.
    int selection = selectionRadios.getSelectionIndex();
    //印刷の場合
    if(selection == 0) {
      // Each order is printed on its own, and printing never enters the folder loop.
      for(SupplierOrder order : orders) {
        OrderSheet.printOrderSheet(getShell(), session, order, "");
      }
      return;
    }
    
    // エクスポートの場合は次の処理へ
    
    for (;;) {
      // ディレクトリを指定させる
      DirectoryDialog dlg = new DirectoryDialog(getShell());
      if (preference.destDir != null) dlg.setFilterPath(preference.destDir);
      dlg.setMessage("エクスポート先フォルダを指定してください\n（ファイル名は自動で決定されます）");
      String dir = dlg.open();
      // Cancelling the folder dialog leaves without exporting or saving.
      if (dir == null) return;
      preference.destDir = dir;
      // ディレクトリを保存しておく
      SettingsStore.putObject(session, preference);
      
      // エクスポータ準備
      final SupplierOrderExporter exporter = new SupplierOrderExporter(orders).setDestDir(new File(preference.destDir));
      //ファイルタイプセット（0: Excel形式、1: CSV形式）
      if(selection == 1) {
        // The radio index is shifted to the exporter's type: radio 1 (Excel) becomes type 0, and
        // any other index, here radio 2 (CSV), becomes type 1.
        exporter.setFileType(SupplierOrderExporter.FILE_TYPE_XLS);
      }else {
        exporter.setFileType(SupplierOrderExporter.FILE_TYPE_CSV);
      }
      // 上書きされるファイルがある場合は警告を出す
      String warning = exporter.listExistingFiles();
      if (warning != null) {
        boolean yes = MessageDialogs.askConfirm(getShell(), new StringBuilder()
            .append("以下のファイルを上書きします。\n\n").append(warning)
            .append("\n\nよろしいですか？").toString());
        // Declining reopens the folder dialog instead of exporting.
        if (!yes) continue;
      }
      
      // 書き出し
      try {
        new ProgressDialog(getShell(), "エクスポート中").run(
          new Callback<Object>() {
            @Override public Object execute(ProgressInfo progRoot) {
              // Checked exceptions are wrapped in RuntimeException so they can leave the callback;
              // the catch below shows the wrapped cause.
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
      // One export attempt per confirmed folder, whether it succeeded or a warning was shown.
      break;
    }

  }
  
  
  
  
  // 印刷・エクスポートダイアログ
  public static class PrintExportDialog extends BaseErrorDialog<PrintExportPanel, SupplierOrder[]> {

    public PrintExportDialog(Control control, String kind) {
      super(control, "印刷・エクスポート", new PrintExportPanel(kind));
      // Packs the shell to the panel's preferred size right after the panel is built.
      getShell().pack();
      skipBounds = true;
    }

    @Override
    protected void setInput(SupplierOrder[] suppOrder) {
      // The dialog's input goes straight to the panel, which uses the same array for printing and
      // export.
      panel.setOrders(suppOrder);
    }
    
  }
  
}
