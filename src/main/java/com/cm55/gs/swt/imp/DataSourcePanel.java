/*
 * Loads tabular import data into an ImportDataModel from a local xls, csv, txt, html or htm file
 * or, when built for goods data, from one of three POT free-input data sets. Both paths set the
 * model's data, session and file, then dispatch a DataSetState event: true once rows exist, false
 * on an empty result. readFile also dispatches false before reading and on any exception.
 * setDataModel must run before either button is used. The last directory opened is kept in a
 * persisted Preference so the file dialog reopens there.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.bl.spreadsheet.TableFiles;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.pot.AbstractPotList;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.FreeFieldGrid;
import com.cm55.gs.swt.pot.PotTable;
import com.cm55.gs.swt.pot.PotFreeFieldList;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.third.excel.ExcelReader;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Persistent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;

public class DataSourcePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(DataSourcePanel.class); 
  
  @Bound
  public Button fileButton;
  
  @Bound
  public Button potButton; 
  
  /**
   * Popup with three free-input choices, created in initialize because it needs the shell. readPot
   * passes the chosen index to loadPot.
   */
  private PopupMenu potSelector;
  
  /**
   * データセットされた旨のイベント
   */
  public class DataSetState {
    /**
     * True when the model now holds at least one row. False when a read is starting, has failed,
     * or produced no rows.
     */
    public final boolean dataSet;
    private DataSetState(boolean dataSet) {this.dataSet = dataSet;}
  }
  
  @Bound
  public Label2 sourceLabel;
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // 
  //
  /////////////////////////////////////////////////////////////////////////////
  /**
   * コンストルクタ
   */
  public DataSourcePanel(boolean dataIsGoods) {
    // 商品データのときはPOTボタンも置く
    Item buttonsItem;
    // Goods data gets a file button and a POT button side by side, and any other data gets a
    // single file button. Each ButtonItem names its bound field and its handler method.
    if (dataIsGoods) { 
      buttonsItem = new ItemGroup(new Item[] {
        new ButtonItem("fileButton", "ﾌｧｲﾙ", "readFile"),
        new ButtonItem("potButton","POT", "readPot")});
    } else {
      buttonsItem = new ButtonItem("fileButton","読込", "readFile");
    }
    panelItem = new FormItem(this, 
      new CompositeItemBuilder(
        buttonsItem,
        new LabelItem("sourceLabel", ""),
        null
      ));
  }
  
  @Override protected void initialize() {
    potSelector = new PopupMenu(getShell(), 
      new String[]{"自由1","自由2","自由3"});
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // データモデル
  //
  ///////////////////////////////////////////////////////////////////////////
  private ImportDataModel<?> dataModel;
  
  /**
   * データモデルを設定。
   * このデータモデルに対して我々はデータを読み込む
   */
  public void setDataModel(ImportDataModel<?> dataModel) {
    // The model is stored as given. readFile and loadPot write into it, so it must be set before
    // either button is used.
    this.dataModel = dataModel;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // UIイベント
  //
  ///////////////////////////////////////////////////////////////////////////
  @EventHandler
  public void readFile(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("readFile...");
    // 前回ディレクトリに基づいてファイルダイアログを開く
    Preference pref = SettingsStore.getByClass(session, Preference.class);
    // Opens in the directory saved in Preference. On first use readDir is null and the dialog
    // keeps its default location.
    FileDialog openDialog = new FileDialog(fileButton.getShell(), SWT.OPEN);
    if (pref.readDir != null) openDialog.setFilterPath(pref.readDir.toString());
    openDialog.setFilterExtensions(
        new String[] { "*.xls", "*.csv", "*.txt", "*.html", "*.htm" });
    // キャンセルされれば何もしない
    String openName = openDialog.open();
    if (openName == null) {
      return;
    }
   
    if (log.isTraceEnabled()) log.trace("openName ["+openName+"]");
    File openFile = new File(openName);

    // 親ディレクトリ更新
    pref.readDir = openFile.getParentFile();
    // The directory is saved before reading, so it is kept even when the file then fails to load.
    SettingsStore.putObject(session, pref);

    // データを読み込む
    WaitCursor cursor = new WaitCursor(fileButton);
    try {
      // 読み込む前にデータ未設定にセットして、例外発生以降に関係なくデータ未設定になるようにする
      dispatch(new DataSetState(false));
      String[][] data;
      String extension = "";
      // The extension is the text after the last dot of the lower-cased path. For example,
      // /data/Items.CSV gives csv and goes to readCsv. A name without a dot gives an empty
      // extension and reaches the unsupported branch.
      String filename = openFile.toString().toLowerCase();
      int dotIndex = filename.lastIndexOf('.');
      if (dotIndex >= 0) extension = filename.substring(dotIndex + 1);

      // Only the extension xls goes to ExcelReader. Any other unlisted extension, such as xlsx,
      // throws and is reported by the catch below.
      if (extension.equals("xls"))
        data = ExcelReader.read(openFile);   // Excel
      else if (extension.equals("csv") || extension.equals("txt"))
        data = TableFiles.readCsv(openFile);
      else if (extension.equals("html") || extension.equals("htm"))
        data = TableFiles.readHtmlTextTable(openFile);
      else
        throw new RuntimeException("NOT SUPPORTED");

      // Data, session and file are all set before the row count is checked, so the model keeps
      // even an empty result.
      dataModel.setData(data);

      dataModel.setSession(session);

      dataModel.setFile(openFile);

      // Zero rows counts as a failure: listeners get false again and the label keeps its previous
      // text.
      if (dataModel.getRowCount() == 0) {
        dispatch(new DataSetState(false));
        MessageDialogs.showError(fileButton, "行数が０です");
        return;
      }
      sourceLabel.setText(openFile.getName());
      dispatch(new DataSetState(true));

    } catch (Exception ex) {
      // Any exception, including the one for an unsupported extension, ends with false dispatched
      // and the exception's message shown in an error dialog.
      dispatch(new DataSetState(false));
      ex.printStackTrace();
      MessageDialogs.showError(fileButton,"読み込めません：" + ex.getMessage());
    } finally {
      // Runs on every path, including the early return for zero rows, so the wait cursor is always
      // released.
      cursor.dispose();
    }
  }

  @EventHandler
  public void readPot(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("readPot");
    // The menu opens below the POT button. The callback gets the zero-based position of the chosen
    // entry.
    potSelector.show(potButton, SWT.BOTTOM,
        new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer index) {
        loadPot(index);
      }
    });
  }
  
  private void loadPot(int index) {
    
    // 3種類の自由入力データのいずれかを選ぶ
    String dataname; // データ名称
    String filename; // ファイル名
    AbstractPotList<?> phlData; // データへのアクセサ
    
    // 自由入力データ、何番目に基づいて変数を設定してPOTファイルをロードする。
    switch (index) {
      // Indexes 0, 1 and 2 match the menu entries 自由1 to 自由3. Each gets its own display name, its
      // own file name and the list type that parses it.
      case 0:
        dataname = "自由入力１";
        filename = "free1.dat";
        phlData = new PotTable(session);
        break;
      case 1:
        dataname = "自由入力２";
        filename = "free2.dat";
        phlData = new PotFreeFieldList(session);
        break;
      case 2:
        dataname = "自由入力３";
        filename = "free3.dat";
        phlData = new FreeFieldGrid(session);
        break;
      default:
        // 想定外のインデックス
        assert false;
        throw new RuntimeException();
    }
    
    // データファイルを特定
    PhlFile file = com.cm55.gs.swt.pot.FileDialogs.uploadData(getShell(), dataname, filename);
    // No data file was chosen, so the model and the DataSetState are left untouched.
    if (file == null) return;
    
    try { 
      // バイト列から読み込み
      phlData.readStream(new ByteArrayInputStream(file.bytes));
    } 
    catch (IOException e) {
      MessageDialogs.showError(getShell(), "データが読み込めません");
      return;
    }
    
    // データを整理して
    DataLoadPanel.DataLoadDialog<?> dialog = new DataLoadPanel.DataLoadDialog<>(getShell(), dataname, phlData);
    // The dialog turns the parsed list into rows. A null result means it was cancelled, and again
    // nothing changes.
    String[][] result = (String[][])dialog.getResult(session);
    if (result == null) return;
    
    // データモデルにセットする
    dataModel.setData(result);
   
    // データモデルにセッションを渡す
    dataModel.setSession(session);

    // データモデルにロード際しのファイルを設定
    dataModel.setFile(null);

    // ０行のときはエラーとする
    if (dataModel.getRowCount() == 0) {
      // Unlike readFile, no false event precedes a POT load, so this is the first event sent when
      // the result has no rows.
      dispatch(new DataSetState(false));
      MessageDialogs.showError(fileButton, "行数が０です");
      return;          
    }

    // ラベル設定してデータをセットした旨を通知する
    sourceLabel.setText("POTデータ");
    // The label gets a fixed text instead of a file name, since the model's file was set to null
    // for POT data.
    dispatch(new DataSetState(true));
 
  }
  
  /**
   * 前回読み込み関係情報
   */
  @Persistent
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Directory of the last file chosen in the dialog. It is null until then and is stored through
     * SettingsStore with this serializable class.
     */
    public File readDir; // 読み込みディレクトリ
  }
}
