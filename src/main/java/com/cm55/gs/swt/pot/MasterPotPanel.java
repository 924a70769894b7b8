/*
 * A panel that builds master data images for the handheld, keeps each one as a PotMaster record,
 * and lets the user save the selected image to a file, send it through PhlDownloader, or delete
 * it. The create handler opens the export dialog, builds the bytes with BarcodeExporter under a
 * progress dialog, writes a new record and reloads the list. Selecting a grid row enables the
 * three bound buttons. refreshList reloads the query and disables them again, so each action needs
 * a fresh selection after a reload. Each ButtonItem's last argument matches the name of an
 * @EventHandler method below.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.pot.PotMaster;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.pot.phl.PhlDownloader;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.util.Bound;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class MasterPotPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(MasterPotPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("device/handy/phl/MasterProc.html");
  }

  /** ファイル書込ボタン */
  @Bound
  public Button writeButton;
  /** PHLダウンロードボタン */
  @Bound
  public Button downloadButton;
  /** 削除ボタン */
  @Bound
  public Button deleteButton;
  /** 出力グリッド */
  @Bound
  public TradeListGrid dataGrid;
  /** 出力テーブル */
  @Bound
  public PotMaster.Schema masterTab;

  public MasterPotPanel() {
    // The create button has no field name, so it is not bound, and neither refreshList nor
    // gridSelection ever disables it.
    Item dataItem = new LabeledItem(null, "マスタデータ",
      new Layouts.ColumnLayout(null,
        new FieldItem("dataGrid", TradeListGrid.class),
        new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "マスタ作成", "create"),
          null,
          new ItemGroup(
            new Item[] {
              new ButtonItem("writeButton", "ファイル書込", "write"), // 利用者が、ファイルのバックアップをとる
              new ButtonItem("downloadButton", "ダウンロード", "download"), // 自動的にPHLにダウンロードする
              new ButtonItem("deleteButton", "削除", "delete"), // 削除する
            }))));
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null, dataItem, null));
  }

  @Override
  protected void initialize() {
    // Built here rather than in the constructor because it needs the session.
    masterTab = new PotMaster.Schema(session);
    // The string array runs parallel to the column array, one entry per column, with null for the
    // title column.
    dataGrid
      .loadTableData(
        new TradeGridModel(
          masterTab,
          new TradeColumn[] {
            new TradeColumn.NameColumn("作成日時", masterTab.query, "ptm_timestamp"),
            new TradeColumn.SerialColumn("商品数", masterTab.query, "ptm_goods_count"),
            new TradeColumn.SerialColumn("ﾊﾞｲﾄ数", masterTab.query, "ptm_bytes_count"),
            new TradeColumn.NameColumn("タイトル", masterTab.query, "ptm_class_path")
          }),
        new String[] {
          "1111/11/11 11:11:11**",
          "123456789",
          "123456789",
          null
        });
    // The handler is found by the name "gridSelection", so renaming that method breaks the
    // binding.
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    refreshList();
    afterInit();
  }

  /**
   * リストを更新する
   */
  protected void refreshList() {
    // The ids are reloaded in ascending timestamp order. The buttons are disabled because the
    // previous selection no longer refers to a reloaded row.
    masterTab.setSql("select f_id from gs_pot_master order by ptm_timestamp");
    writeButton.setEnabled(false);
    downloadButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  private final void afterInit() {

  }

  @EventHandler
  public void create(SelectionEvent e) {
    // A null output ends the action without writing anything.
    PotExportDialog.Output output = new PotExportDialog.Builder(getShell()).open(session);
    if (output == null) {
      return;
    }

    // Null here means the build was cancelled or failed, and the user has already been told by
    // writeMasterData.
    ByteArrayOutputStream bout = writeMasterData(output.ids);
    if (bout == null) {
      return;
    }
    byte[] bytes = bout.toByteArray();

    PotMaster.PotMasterStore masterStore = (PotMaster.PotMasterStore)session.getRelated(PotMaster.class);
    PotMaster rec = masterStore.create();
    rec.ptm_timestamp = new ETimestamp();
    rec.ptm_class_path = output.title;
    rec.setDataBytes(bytes);

    // The goods count is the number of selected ids (three ids give 3), and the bytes count is the
    // image length.
    rec.ptm_goods_count = output.ids.size();
    rec.ptm_bytes_count = bytes.length;

    // The record is written before the list reloads, so the new entry shows up in the grid.
    rec.write(null);

    refreshList();
  }

  /**
   * 対象IDからマスタデータを書き込む。中止・失敗時はnullを返す
   */
  private ByteArrayOutputStream writeMasterData(final Set<Long> idSet) {

    // The callback fills this buffer inside the progress dialog, and it is returned only if run
    // finishes without an exception.
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();

    try {
      new ProgressDialog(getShell(), "イメージ作成", true).run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo info) {
          try {
            BarcodeExporter queries = new BarcodeExporter(session);
            queries.exportTo(info, idSet, bout);
          } catch (IOException ex) {
            // The IOException is wrapped so it can leave the callback; the catch below shows its
            // cause in the error message.
            throw new RuntimeException(ex);
          }
          return null;
        }
      });
      return bout;
    } catch (ProgressInfo.ProgressException cancelled) {
      MessageDialogs.showInfo((Control) getShell(), "中止されました");
      return null;
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      if (ex.getCause() != null) ex.getCause().printStackTrace();
      MessageDialogs.showError(getShell(), "書き込めません：" + ex.getCause());
      return null;
    }
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("gridSelection");
    // A negative row means nothing is selected, which disables all three buttons.
    writeButton.setEnabled(e.row >= 0);
    downloadButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void write(SelectionEvent e) {
    // The selection is read again here instead of being taken from the event.
    int row = dataGrid.getSelectedRow();
    if (row < 0) return;
    PotMaster rec = masterTab.query.getRecord(row);
    byte[] bytes = rec.getDataBytes();

    FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
    dlg.setFilterExtensions(new String[] {"*.dat" });
    // A null name means the dialog was cancelled. The *.dat filter does not add an extension to
    // the name that is typed.
    String name = dlg.open();
    if (name == null) {
      return;
    }
    File file = new File(name);

    // An existing file is overwritten only after the user confirms.
    if (file.exists()) {
      boolean yes = MessageDialogs.askConfirm(getShell(), file + " を上書きしますか？");
      if (!yes) return;
    }

    try {
      // The finally block closes the stream even when the write fails. Failures to open, write or
      // close are all reported through the same dialog.
      FileOutputStream fout = new FileOutputStream(file);
      try {
        fout.write(bytes);
      } finally {
        fout.close();
      }
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "書込みできませんでした\n" + ex.getMessage());
    }
  }

  /** PHLダウンロードボタンの押下 */
  @EventHandler
  public void download(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("download");
    // 選択行がない場合は何もしない
    int row = dataGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    // DBから選択されたデータを読み出す
    PotMaster rec = masterTab.query.getRecord(row);
    byte[] bytes = rec.getDataBytes();
    // PHLダウンロード準備
    PhlDownloader downloader;
    try {
      // The selected record's bytes are sent as a single file named master.dat.
      downloader = new PhlDownloader(new PhlFile[] {new PhlFile("master.dat", bytes) }, false);
    } catch (IOException e1) {
      MessageDialogs.showError(getShell(), "ダウンロードできません");
      return;
    }
    // ダウンロード中のメッセージ
    MessageDialogs.showInfo((Control) getShell(), "ダウンロードが終了したら「ＯＫ」を押してください");
    // ダウンロード終了
    try {
      downloader.end();
    } catch (IOException e1) {
      MessageDialogs.showError(getShell(), "ダウンロードに失敗しました");
      return;
    }
  }

  /** 削除ボタンの押下 */
  @EventHandler
  public void delete(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("delete");
    int row = dataGrid.getSelectedRow();
    if (row < 0) return;
    PotMaster rec = masterTab.query.getRecord(row);
    // If the lock fails, the action stops before the confirmation prompt.
    if (!AccessChecker.lockRecord(getShell(), rec)) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), rec.ptm_timestamp + " " + rec.ptm_class_path + "\nを削除しますか？");
    if (!yes)
      return;
    // After the delete, the list is reloaded and the buttons are disabled.
    rec.delete(null);
    refreshList();
  }

  public static class MasterPotDialog extends BasePanel.AbstractPanelDialog<MasterPotPanel> {
    public MasterPotDialog(Control control) {
      super(control, "PHL用マスタ作成", new MasterPotPanel());
      // pack sizes the dialog shell to fit the panel's layout.
      getShell().pack();
    }

    @Override
    public void loadContent(com.cm55.gs.orm.Session session) {
      super.loadContent(session);
    }
  }
}
