/*
 * Edits one export Destination: a radio group picks its DestinationType, and a button opens a file
 * or folder chooser that sets its save file. setDestination takes a clone of the given setting as
 * the working copy. typeChanged, changeFile and reset modify that copy and show it in the label,
 * and getDestination hands the same copy back. ExportSettingEditor wraps the panel in a dialog.
 * checkError validates the copy against the chosen type before an export and asks the user about
 * overwriting.
 */
package com.cm55.gs.swt.export2;

import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.db.export.Exporter.Destination;
import com.cm55.gs.db.export.Exporter.DestinationType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * エクスポートタイプとその出力先ファイルを編集するパネル
 */
public class ExportSettingPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ExportSettingPanel.class);

  /** ラジオグループ。エクスポートタイプを選択する */
  @Bound
  public RadioGroup typeRadios;

  /** ファイルラベル */
  @Bound
  public Label2 fileLabel;

  @Bound
  public Button fileButton;

  // ******************** データ ********************

  /** エクスポート先 */
  private Destination destination;

  // ******************** UI ********************

  /** エディタダイアログ */
  public static class ExportSettingEditor extends BaseEditorDialog<ExportSettingPanel, Destination> {

    public ExportSettingEditor(Control parent) {
      super(parent, "エクスポート", new ExportSettingPanel());
    }

    @Override
    protected void setInput(Destination setting) {
      // Feeds the dialog's input into the panel, which replaces its working copy.
      panel.setDestination(setting);
    }

    @Override
    protected Destination getOutput() {
      // The result is the panel's working copy, including changes made through the radio group and
      // the chooser.
      return panel.getDestination();
    }
  }

  // ******************** 初期化 ********************

  /** コンストラクタ */
  public ExportSettingPanel() {
    // The radio options are built from DestinationType.descriptions, so radio index i stands for
    // DestinationType.values()[i], and typeChanged and setDestination rely on that order. The item
    // names equal the @Bound field names and the handler names equal the @EventHandler methods, so
    // keep both in step when renaming.
    Item typeItem = new RadioOptions("typeRadios", Exporter.DestinationType.descriptions, "typeChanged");
    
    Item fileItem = new Layouts.CompositeItemBuilder(
      new LabelItem(null, "出力先ファイル："),
      new LabelItem("fileLabel", ""),
      new ButtonItem("fileButton", "ファイル指定", "changeFile")
    ); 

    Item typeAndFileItem = new ItemList(typeItem, fileItem);
    
    panelItem = new FormItem(this, typeAndFileItem);
  }

  @Override
  protected void initialize() {}

  // ******************** ロジック ********************

  public void setDestination(Destination setting) {
    // Works on the result of setting.clone() rather than on the passed object.
    destination = (Destination) setting.clone();
    // Selecting by ordinal keeps the radio index equal to the enum position.
    typeRadios.select(setting.getType().ordinal());
    reset();
  }

  @EventHandler
  public void typeChanged(SelectionEvent e) {
    // The selection index is mapped back through the enum order, and reset then re-evaluates the
    // button and label for the new type.
    destination.setType(DestinationType.values()[typeRadios.getSelectionIndex()]);
    reset();
  }

  private void reset() {
    fileLabel.setText("");
    DestinationType destType = destination.getType();

    // A type with no file extension and no directory flag needs no output path here, so the button
    // is disabled and the label stays empty.
    if (destType.fileExt == null && !destType.directory) {
      fileButton.setEnabled(false);
      return;
    }
    fileButton.setEnabled(true);
    File file = destination.getSaveFile();
    // With no save file yet, the label stays empty.
    if (file == null) return;
    fileLabel.setText(file.toString());
  }

  @EventHandler
  public void changeFile(SelectionEvent e) {
    DestinationType type = destination.getType();

    // ファイルを選択しなければならない場合
    if (type.fileExt != null) {
      // The save dialog opens in the folder of the current save file, or with no starting folder
      // when none is set.
      File defaultDir = null;
      File defaultFile = destination.getSaveFile();
      if (defaultFile != null) defaultDir = defaultFile.getParentFile();

      File file = FileDialogs.saveFileInDir(getShell(), type.desc, type.fileExt, defaultDir, false);
      // A null result means the dialog was cancelled, which leaves the destination unchanged.
      if (file == null) return;
      destination.setSaveFile(file);
      fileLabel.setText(file.toString());
      return;
    }

    if (type.directory) {

      File oldDir = destination.getSaveFile();

      // The folder dialog starts at the current folder when one is set; open returns null on
      // cancel.
      DirectoryDialog dlg = new DirectoryDialog(getShell());
      if (oldDir != null) {
        dlg.setFilterPath(oldDir.getAbsolutePath());
      }
      String newDir = dlg.open();
      if (newDir == null) return;
      destination.setSaveFile(new File(newDir));
      fileLabel.setText(newDir);
      return;
    }

    // Reached only for a type with neither an extension nor a directory flag, whose button reset
    // disables.
    assert (false);
  }

  /**
   * エラーチェック
   * @return true ＝エラーなし。エクスポート可
   */
  public boolean checkError() {
    DestinationType destType = destination.getType();
    File destFile = destination.getSaveFile();

    // Checks run in order and stop at the first failure: missing file, missing parent folder,
    // wrong extension, then overwrite confirmation. The extension test lowercases the path, so
    // with fileExt "csv" a path ending in "OUT.CSV" passes.
    if (destType.fileExt != null) {
      if (destFile == null) {
        MessageDialogs.showWarning(getShell(), "出力先ファイルを指定してください");
        return false;
      }
      if (!destFile.getParentFile().exists()) {
        MessageDialogs.showWarning(getShell(), "出力先ファイルを指定し直してください");
        return false;
      }

      if (!destFile.toString().toLowerCase().endsWith("." + destType.fileExt)) {
        MessageDialogs.showWarning(getShell(), "出力先ファイルを指定し直してください");
        return false;
      }

      if (destFile.exists()) {
        boolean yes = MessageDialogs.askConfirm(getShell(), "既にファイル「" + destFile + "」が存在します。上書きしますか？");
        if (!yes) return false;
      }

      return true;
    }

    // The folder must exist, and a non-empty one (list().length > 0) needs the user's consent.
    if (destType.directory) {
      if (destFile == null) {
        MessageDialogs.showWarning(getShell(), "出力先フォルダを指定してください");
        return false;
      }
      if (!destFile.isDirectory()) {
        MessageDialogs.showWarning(getShell(), "出力先フォルダが存在しません");
        return false;
      }
      if (destFile.list().length > 0) {
        boolean yes = MessageDialogs
          .askConfirm(getShell(), "出力先フォルダには既にファイルが存在しますが、書き込んで良いのですね？\n※空のフォルダへの書き込みをおすすめします。");
        if (!yes) return false;
      }

      return true;
    }

    // Types that need neither a file nor a folder pass without any checks.
    return true;
  }

  public Destination getDestination() {
    // Returns the working copy itself, not a further clone.
    return destination;
  }
}
