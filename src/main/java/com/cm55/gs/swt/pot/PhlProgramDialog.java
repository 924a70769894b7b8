/*
 * A dialog panel for preparing program files for two PHL terminal models, one folder labelled 1600
 * and one labelled 2600. initialize loads a Preference object from the Terminal preference store
 * and shows any stored folders. write16 and write26 let the user pick a folder, store it in that
 * Preference and save it at once. pcRemote needs both folders: it deletes the files in each,
 * writes the generated program file and a header into each, and then starts an external
 * executable. Every handler reads preference, so initialize must run before any button is pressed.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.inventory.PhlGenerators;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.phl.a.ApctlWriter;
import com.cm55.third.phl.a.HtComHeader;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;

/**
 * PHL用プログラム作成
 */
public class PhlProgramDialog extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(PhlProgramDialog.class);

  public static final String handyExeName = "HUDUTYM.EXE";

  /**
   * Full path of the executable that pcRemote starts as its last step. It joins a fixed install
   * folder with handyExeName.
   */
  public static final String handyExePath = "c:\\Program Files\\HHTｱｯﾌﾟﾀﾞｳﾝﾛｰﾄﾞ2.0\\" + handyExeName;

  /**
   * The names of these labels match the item ids "place16" and "place26" given to the SpacerItems
   * in the constructor. Each label shows the folder chosen for its model.
   */
  @Bound
  public Label place16;

  @Bound
  public Label place26;

  private Terminal dbServer;

  /**
   * Holds both folder choices. It is null until initialize runs, and every handler dereferences
   * it.
   */
  private Preference preference;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("device/handy/phl/PHLProgram.html");
  }

  public PhlProgramDialog() {
    // The ButtonItems name "write16", "write26" and "pcRemote", which are the @EventHandler
    // methods below. The version text in the first row is a fixed string.
    panelItem = new FormItem(this, new ItemList(new Item[] {
      new LabeledItem(null, "現在のバージョン番号", new SpacerItem(null, "PHLApp 1.40")), //
      new LabeledItem(null, "1600用", new Layouts.CompositeItemBuilder(null, new SpacerItem("place16", ""),
        new ButtonItem(null, "選択", "write16"))), //
      new LabeledItem(null, "2600用", new Layouts.CompositeItemBuilder(null, new SpacerItem("place26", ""),
        new ButtonItem(null, "選択", "write26"))), //
      new LabeledItem(null, "書込とPCリモート", new Layouts.CompositeItemBuilder(null,
        new LabelItem(null, "0,ENTを押しながらPW。ﾛｰﾃﾞｨﾝｸﾞ/PCﾘﾓｰﾄ"),
        new ButtonItem(null, "実行", "pcRemote")))
    }));
  }

  @Override
  protected void initialize() {
    dbServer = Terminal.loadCurrent(session);
    // The result is used without a null check, so this relies on getPref always returning an
    // instance. A folder that was never chosen stays null and leaves its label empty.
    preference = dbServer.getPref(PhlProgramDialog.Preference.class);
    if (preference.folder16 != null) {
      place16.setText(preference.folder16.toString());
    }
    if (preference.folder26 != null) {
      place26.setText(preference.folder26.toString());
    }
  }

  private final void doNothing() {}

  @EventHandler
  public void write16(SelectionEvent e) {
    if (logger.isTraceEnabled()) {
      logger.trace("write16");
    }

    // フォルダを選択
    File dir = chooseFolder(preference.folder16);
    // chooseFolder returns null when the dialog is cancelled, and then the stored folder and the
    // label are left unchanged.
    if (dir == null) {
      return;
    }
    preference.folder16 = dir;
    // The preference is saved before the label is updated. savePreference shows a warning on
    // failure, and the label still changes even if the save did not reach storage.
    savePreference();
    place16.setText(dir.toString());
  }

  @EventHandler
  public void write26(SelectionEvent e) {
    if (logger.isTraceEnabled()) {
      logger.trace("write26");
    }

    // フォルダを選択
    File dir = chooseFolder(preference.folder26);
    // A cancel here leaves folder26 and its label untouched, as in write16.
    if (dir == null) {
      return;
    }
    preference.folder26 = dir;
    savePreference();
    place26.setText(dir.toString());
  }

  /**
   * ファイルを作成
   */
  @EventHandler
  public void pcRemote(SelectionEvent e) {

    // 1600用と2600用の書込み先が揃っていない場合　エラー
    if (preference.folder16 == null || preference.folder26 == null) {
      MessageDialogs.showWarning(getShell(), "プログラムの書込み先が指定されていません。\n1600用・2600用の双方を指定してください");
      return;
    }

    // 確認ダイアログ
    boolean yes = MessageDialogs.askConfirm(getShell(),
      new StringBuilder("書き込み前に以下のフォルダの中身を消去します。\n ")
        .append(preference.folder16).append("\n ")
        .append(preference.folder26).append("\n")
        .append("よろしいですか？")
        .toString());
    if (!yes) {
      return;
    }
    // Clearing runs only after the user confirms, and it runs for both folders before anything is
    // written. A later write failure therefore leaves the folder already emptied.
    clearFolder(preference.folder16);
    clearFolder(preference.folder26);

    {
      // Each model is written in its own try block. A failure for the 1600 folder shows a warning
      // but still lets the 2600 write and the launch go ahead.
      try {
        File folder = preference.folder16;
        // The program is generated from profile PHL1600_12 and written as "phl1600.htc". The
        // header for Machine.PHL1600 is then written into the same folder.
        new ApctlWriter("phl1600.htc", PhlGenerators.create(PhlProfile.PHL1600_12))
          .write(folder);
        new HtComHeader(Machine.PHL1600).write(folder);
      } catch (IOException ex) {
        MessageDialogs.showWarning(getShell(), "書き込めません：" + ex.getMessage());
      }
    }
    {
      try {
        File folder = preference.folder26;
        // The same steps as the 1600 block, using profile PHL2600_16, "phl2600.htc" and
        // Machine.PHL2600.
        new ApctlWriter("phl2600.htc", PhlGenerators.create(PhlProfile.PHL2600_16))
          .write(folder);
        new HtComHeader(Machine.PHL2600).write(folder);
      } catch (IOException ex) {
        MessageDialogs.showWarning(getShell(), "書き込めません：" + ex.getMessage());
      }
    }
    try {
      // The executable starts whether or not the writes above succeeded. exec starts the process
      // and returns without waiting for it to finish.
      Runtime.getRuntime().exec(new String[] {handyExePath});
    } catch (IOException ex) {
      MessageDialogs.showWarning(getShell(), "起動できません：" + ex.getMessage());
    }
  }

  /**
   * Deletes only the plain files directly inside the folder; subfolders and their contents are
   * skipped. listFiles returns null for a missing path or a non-directory, so nothing happens
   * then. The result of delete is ignored, so a file that cannot be removed simply stays.
   */
  protected void clearFolder(File folder) {
    if (folder == null) {
      return;
    }
    File[] files = folder.listFiles();
    if (files == null) {
      return;
    }
    for (File f: files) {
      if (f.isDirectory()) {
        continue;
      }
      f.delete();
    }
  }

  protected File chooseFolder(File def) {

    // A previously stored folder becomes the starting path of the dialog. open returns null when
    // the user cancels, and that null is passed through to the caller.
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    dlg.setMessage("書き込み先フォルダを選択してください");
    if (def != null) {
      dlg.setFilterPath(def.toString());
    }
    String dir = dlg.open();
    if (dir == null) {
      return null;
    }
    return new File(dir);
  }

  protected void savePreference() {
    try {
      // The preference is first stored in dbServer and then written out with write(null). Any
      // exception is shown as a warning, and the in-memory preference can differ from what is stored.
      dbServer.setPref(preference);
      dbServer.write(null);

    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "設定を保存できません：" + e.getMessage());
    }
  }

  /**
   * Persisted through Serializable. Both folders start as null and stay null until the matching
   * folder is chosen, and pcRemote refuses to run while either is null.
   */
  @Persistent
  static public class Preference implements Serializable {

    private static final long serialVersionUID = 1;

    public File folder16;
    public File folder26;
  }

  static public class PhlProgramDialogHost extends PrimaryModalDialog<PhlProgramDialog> {

    public PhlProgramDialogHost(Control control) {
      super(control, "PHL用プログラム作成", new PhlProgramDialog());
      // Setting skipBounds and packing the shell makes the window size itself to the form's
      // content.
      skipBounds = true;
      getShell().pack();
    }
  }
}
