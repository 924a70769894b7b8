/*
 * Simulates a PHL handheld terminal inside a form: folder pickers, an executable selector, a
 * machine radio, output buttons, an on-screen keypad, a canvas and a text field. A program comes
 * either from an .htc file (execute, then loadFile) or from the first CommandProgram written to
 * memory (test). Both paths end in execute(PhlProgram, String), which resets any running transfer
 * and starts a new DataTransfer that drives a ScreenBuffer drawn by TerminalPainter. Keypad
 * buttons, typed characters, Enter and function keys all end in dataTransfer.sendKey, and every
 * sender ignores input while dataTransfer is null. Download and upload requests from the transfer
 * are run on the display thread and served from folders kept in FolderSettings, which are stored
 * as Terminal preferences.
 */
package com.cm55.third.phl.simulator;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonControl;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.PaintCanvas2;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.TextEdit;
import com.cm55.grid.ItemContainer.BottomCenterAlign;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.PhlFontSize;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlIo;
import com.cm55.third.sjis.PhlProgram;
import com.cm55.third.phl.a.CommandProgram;
import com.cm55.third.phl.screen.DataTransfer;
import com.cm55.third.phl.screen.DataTransfer.TransferFile;
import com.cm55.third.phl.screen.KeyboardState;
import com.cm55.third.phl.screen.ScanState;
import com.cm55.third.phl.screen.ScreenBuffer;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * PHLシミュレータ
 *
 */
public class PhlSimulator extends BasePanel {

  /**
   * In the shown code this is used only for trace output of keypad presses in processKey.
   */
  private static final Logger log = LoggerFactory.getLogger(PhlSimulator.class);

  /** ヘルプ起動用URI */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("device/handy/phl/PHLSim.html");
  }

  @Bound public PaintCanvas2 canvas;
  @Bound public Label2 downFolderLabel;
  @Bound public Label2 upFolderLabel;
  @Bound public Button outputTxtButton;
  @Bound public Button outputHtcButton;
  
  /**
   * Loaded in initialize and never replaced afterwards; the folder handlers, the transfer
   * callbacks and output dereference it without a null check, so initialize must run before them.
   */
  protected FolderSettings folderSettings;
  @Bound public Label2 fileLabel;
  @Bound public RadioGroup machineRadio;
  
  /** 現在の機種 */
  protected Machine machine;
  
  /** キーボードの状態 */
  protected KeyboardState keyboardState = new KeyboardState();
  
  /** 画面バッファ */
  protected ScreenBuffer screenBuffer;

  /** スキャンモード状態 */
  protected ScanState scanState;

  /** データ転送状態 */
  protected DataTransfer dataTransfer;

  @Bound public KeyTextEdit textEdit;

  /**
   * Created in initialize from the bound canvas; reset and execute call setScreen on it, so
   * neither may run before initialize.
   */
  protected TerminalPainter canvasRenderer;

  /**
   * Only element 0 is read, by test, so an empty array makes the internal test fail with an index
   * exception.
   */
  protected CommandProgram[] generators;
  
  public PhlSimulator(CommandProgram[] g) {
    this.generators = g;
    Item downloadItem = new LabeledItem(null, "ダウンロードフォルダ", new CompositeItemBuilder(
      null,
      new LabelItem("downFolderLabel", ""),
      new ButtonItem(null, "指定", "selectDownload")
    ));
    Item uploadItem = new LabeledItem(null, "アップロードフォルダ", new CompositeItemBuilder(
      null,
      new LabelItem("upFolderLabel", ""),
      new ButtonItem(null, "指定", "selectUpload")
    ));
    Item topItem  = new LabeledItem(
      null,
      "実行形式",
      new CompositeItemBuilder(
          null,
          new LabelItem("fileLabel", ""),
          new ItemGroup(
              new ButtonItem(null, "外部実行", "execute"),
              new ButtonItem(null, "内部ﾃｽﾄ", "test")   
          )
      )
    );
    
    Item machineItem = new LabeledItem(null, "機種", new RadioOptions("machineRadio", Machine.labels(), "selectMachine").asVertical());
    // Both buttons share the handler output, which tells them apart by comparing the event widget
    // with outputHtcButton.
    Item outputItem = new LabeledItem(null, "出力", new ItemList(
      new ButtonItem("outputTxtButton", "ﾃｷｽﾄ出力","output"),
      new ButtonItem("outputHtcButton", "HTC出力", "output")
    ));
    
    // Keypad rows from top to bottom; each row is one ItemGroup of KeyButtons built by
    // createKeyRow.
    Item buttons = new ItemList(
      createKeyRow(new PhlKey[]{PhlKey.Q1, PhlKey.Q2}),
      createKeyRow(new PhlKey[]{PhlKey.BS, PhlKey.CLR}),
      createKeyRow(new PhlKey[]{PhlKey.Seven, PhlKey.Eight, PhlKey.Nine}),
      createKeyRow(new PhlKey[]{PhlKey.Four, PhlKey.Five, PhlKey.Six}),
      createKeyRow(new PhlKey[]{PhlKey.One, PhlKey.Two, PhlKey.Three}),
      createKeyRow(new PhlKey[]{PhlKey.Zero, PhlKey.Period, PhlKey.ENT}),
      createKeyRow(new PhlKey[]{PhlKey.F1, PhlKey.F2, PhlKey.F3, PhlKey.F4}),
      createKeyRow(new PhlKey[]{PhlKey.F5, PhlKey.F6, PhlKey.F7, PhlKey.F8})
    );
    
    Item middleItem = new CompositeItemBuilder(
      new ButtonRowItem(new ItemList(machineItem, outputItem)),
      new BottomCenterAlign(new LabeledItem(null, "", buttons)),
      null
    );
    
    panelItem = new FormItem(this, 
      new ColumnLayout(
          new ItemList(downloadItem, uploadItem, topItem), 
          new LabeledItem(null, "", new FieldItem("canvas", PaintCanvas2.class)), 
          new ColumnLayout(
              null,
              middleItem,
              new FieldItem("textEdit", KeyTextEdit.class)
          )
      )
    );
  }
  
  protected Item createKeyRow(PhlKey[] keys) {
    ArrayList<Item> items = new ArrayList<Item>();
    // The PhlKey is passed as the item's extra argument, which is what KeyButton.setUserData later
    // receives and casts.
    for (PhlKey key: keys) items.add(new FieldItem(null, KeyButton.class, key));
    return new ItemGroup(items.toArray(new Item[0]));
  }
  
  /** PHLキーボタン */
  public class KeyButton extends ButtonControl {
    
    protected PhlKey key;
    /**
     * Stores the key and shows its label as the caption; any user data that is not a PhlKey fails
     * the cast.
     */
    @Override public void setUserData(Object o) {
      key = (PhlKey)o;
      button.setText(key.label().toString());
    } 

    @Override protected void onSelected(SelectionEvent e) {
      processKey(key);
    }
  }

  /** テキスト入力用 */
  public class KeyTextEdit extends TextEdit {

    @Override public Control createControl(Composite parent) {
      Control result = super.createControl(parent);

      tabTraversal = false;
      // Enter arrives as a traverse event rather than as a typed character, so it is caught here
      // and sent as CR (13).
      text.addTraverseListener(new TraverseListener() {
        
        @Override public void keyTraversed(TraverseEvent e) {
          if (e.detail != SWT.TRAVERSE_RETURN) return;
          if (dataTransfer == null) return;
          // リターンキーはCRとして送る
          dataTransfer.sendKey(13);
        }
        
      });
      text.addKeyListener(new KeyListener() {

        @Override public void keyPressed(KeyEvent e) {          
          KeyTextEdit.this.keyPressed(e);          
        }

        @Override public void keyReleased(KeyEvent e) {}

      });
      return result;
    }
    
    /**
     * Every typed character is kept out of the text (doit is false) and only forwarded. PHL key
     * codes pass as they are; otherwise only printable ASCII 0x20 to 0x7E is sent. For example 'A'
     * (0x41) is sent, while a tab (0x09) is dropped unless PhlKey.fromCode recognises it.
     */
    @Override protected void verifyText(VerifyEvent e) {
      
      int code = e.character;
      
      // PHLキーコードの場合はそのまま送る。
      if (PhlKey.fromCode(code) != null) {
        if (dataTransfer != null)  dataTransfer.sendKey(code);
      }
      
      // ASCIIコードの場合もそのまま送る
      else {
        if ((0x20 <= code) && (code <0x7F)) {
          if (dataTransfer != null)  dataTransfer.sendKey(code);          
        }            
      }
      
      // テキストには入力しない
      e.doit = false;
    }
    
    /**
     * Handles keys that produce no usable character. F1 to F8 map onto consecutive PHL codes
     * starting at PhlKey.F1.code(), so F3 gives F1.code()+2. Backspace is sent as SWT.BS. Any
     * other key leaves code at 0 and is dropped, so 0 is never sent from here.
     */
    protected void keyPressed(KeyEvent e) {
      if (dataTransfer == null) return;    
          
      int code = 0;
      // ファンクションキー
      if (SWT.F1 <= e.keyCode && e.keyCode <= SWT.F8) {
        code = PhlKey.F1.code() + (e.keyCode - SWT.F1);
      }
      // バックスペースキー
      else if (e.keyCode == SWT.BS) {
        code = e.keyCode;
      }
      
      if (code == 0) return;
      dataTransfer.sendKey(code);
    }
    
  }

  @Override protected void initialize() {
    // The renderer must exist before updateState or any later reset, because reset calls
    // canvasRenderer.setScreen.
    canvasRenderer = new TerminalPainter(canvas);
    textEdit.setFocus();
    
    // フォルダの設定を取得する
    Terminal terminal = Terminal.loadCurrent(session);
    // 指定されたフォルダが存在する場合は表示する
    folderSettings = terminal.getPref(FolderSettings.class);
    // A stored folder is shown only if it still exists on disk, but it stays in the settings
    // either way, so later transfers still use it.
    if (folderSettings.downloadFolder != null && folderSettings.downloadFolder.exists()) {
      downFolderLabel.setText(folderSettings.downloadFolder.toString());
    }
    if (folderSettings.uploadFolder != null && folderSettings.uploadFolder.exists()) {
      upFolderLabel.setText(folderSettings.uploadFolder.toString());
    }

    // Output stays disabled until execute has a program whose getProgram can be written.
    outputTxtButton.setEnabled(false);
    outputHtcButton.setEnabled(false);
    
    machineRadio.select(0);
    // The radio options come from Machine.labels(), so the selected index maps straight into
    // Machine.values(); index 0 is the default machine.
    this.machine = Machine.values()[machineRadio.getSelectionIndex()];
    
    updateState();
 }
 
 private final void updateState() {
   
 }

  /**
   * ダウンロード用ディレクトリ設定
   */
  @EventHandler public void selectDownload(SelectionEvent e) {
    DirectoryDialog dirDialog = new DirectoryDialog(getShell());
    dirDialog.setMessage("ダウンロード（パソコン->ハンディ）ディレクトリを指定してください");
    String path = dirDialog.open();
    if (path == null) return;
    folderSettings.downloadFolder = new File(path);
    downFolderLabel.setText(path);
    saveFolderSettings();
  }

  /**
   * アップロード用ディレクトリ設定
   */
  @EventHandler public void selectUpload(SelectionEvent e) {
    DirectoryDialog dirDialog = new DirectoryDialog(getShell());
    dirDialog.setMessage("アップロード（ハンディ->パソコン）ディレクトリを指定してください");
    String path = dirDialog.open();
    if (path == null) return;
    folderSettings.uploadFolder = new File(path);
    upFolderLabel.setText(path);
    saveFolderSettings();
  }

  /**
   * Picking the current machine again does nothing. A real change stops the running program
   * through reset, because execute takes screen columns and rows from PhlProfile.of(machine, …).
   * The new machine only takes effect on the next execute.
   */
  @EventHandler public void selectMachine(SelectionEvent e) {

    Machine newMachine = Machine.values()[machineRadio.getSelectionIndex()];
    // 機種が変更された場合
    if (machine == newMachine) return;
    reset();
    machine = newMachine;
  }
  

  /** キーボタンが押された時 */
  protected void processKey(PhlKey key)  {
    if (log.isTraceEnabled()) log.trace("processKey " + key);

    if (dataTransfer != null) dataTransfer.sendKey(key.code());
    
    // テキストエディットにフォーカスを戻す
    textEdit.setFocus();
  
  }
  
  /**
   * 外部ファイル実行
   */
  @EventHandler public void execute(SelectionEvent e) {
    FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN);
    openDialog.setText("PHL用実行形式(htc)を指定してください");
    openDialog.setFilterExtensions(new String[] { "*.htc" });
    String openName = openDialog.open();
    // A cancelled dialog returns null, and nothing is loaded.
    if (openName == null) return;
    loadFile(new File(openName));
  }
  
  /**
   * 外部ファイル実行
   * @param file ファイル
   */
  protected void loadFile(File file) {
    try {
      FileInputStream fis = new FileInputStream(file);
      try {
        PhlProgram memoryImage = new PhlProgram(fis);
        execute(memoryImage, file.toString());
      } finally {
        fis.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showError(getShell(), "エラー");
    }  
  }
  
  /**
   * 自身のコード生成メソッドによる内部実行
   */
  @EventHandler public void test(SelectionEvent e) {
    // 最初のみ実行可能
    CommandProgram method = generators[0];
    
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    try {
      method.writeTo(bao);
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showError(getShell(), "エラー");
      return;
    } finally {
      try { bao.close(); } catch (Exception ex) { }
    }
    
    ByteArrayInputStream bai = new ByteArrayInputStream(bao.toByteArray());
    try {
      PhlProgram memoryImage = new PhlProgram(bai);
      execute(memoryImage, "内部テスト");
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showError(getShell(), "エラー");
    } finally {
      try { bai.close(); } catch (Exception ex) { }
    }
  }
  
  /** htc形式ファイルのイメージを受けて実行する */
  protected void execute(PhlProgram code, String labelTitle) {
    reset();
    fileLabel.setText(labelTitle + "");
    Command.Title title = code.getTitle();
    PhlFontSize fontSize = title.fontSizeInfo.toFontSize();
    PhlProfile info = PhlProfile.of(machine, fontSize);

    screenBuffer = new ScreenBuffer(info.columns(), info.rows());
    scanState = new ScanState();
    canvasRenderer.setScreen(screenBuffer);
    dataTransfer = new DataTransfer(code, keyboardState, screenBuffer, scanState) {
      // syncExec runs the dialog on the display thread and blocks the calling thread until it
      // finishes. The transfer therefore sees the added files or the cancelled flag as soon as
      // this method returns.
      @Override protected void onDownloadRequest(TransferFile file) {
        getShell().getDisplay().syncExec(new Runnable() {
          public void run() {
            offerDownloadFiles(file);
          }
        });
      }
      @Override protected void onUploadRequest(TransferFile file) {
        getShell().getDisplay().syncExec(new Runnable() {
          public void run() {
            saveUploadedFile(file);
          }
        });
      }
    };

    outputTxtButton.setEnabled(true);
    outputHtcButton.setEnabled(true);
    
    dataTransfer.start();
    textEdit.setFocus();
  }
  
  /**
   * Nulling dataTransfer after terminate makes every key sender ignore input; the canvas is
   * detached and the output buttons disabled until the next execute.
   */
  protected void reset() {
    if (dataTransfer != null) dataTransfer.terminate();
    dataTransfer = null;

    outputTxtButton.setEnabled(false);
    outputHtcButton.setEnabled(false);
    
    fileLabel.setText("");
    canvasRenderer.setScreen(null);
  }

  /**
   * ダウンロードファイル指定
   * @param transferFile ダウンロード情報 
   */
  protected void offerDownloadFiles(TransferFile transferFile) {
    
    // ダウンロード指定フォルダが指定されていない場合は
    if (folderSettings.downloadFolder == null) {
      MessageDialogs.showError(getShell(), "ダウンロードフォルダが指定されていません");
      return;
    }
    // ダウンロード指定フォルダの一覧を取得
    File[] files = folderSettings.downloadFolder.listFiles(
      new FileFilter() {
        @Override public boolean accept(File file) {
          return !file.isDirectory();
        }
      }
    );
    if (files == null || files.length == 0) {
      MessageDialogs.showError(getShell(), "ファイルがありません");
      return;
    }
    StringBuilder buf = new StringBuilder();
    buf.append("以下のファイルを読み込みます\n");
    for (File f: files) {
      buf.append("  " + f.getName() + "\n");
    }
    buf.append("\nよろしいですか？");
    boolean yes = MessageDialogs.askConfirm(getShell(), buf.toString());
    if (!yes) {
      transferFile.cancelled = true;
      return;
    }
    for (File f: files) {
      byte[] bytes = null;
      try {
        FileInputStream fis = new FileInputStream(f);
        try {
          bytes = PhlIo.readBytes(fis);
        } finally {
          fis.close();
        }
      } catch (Exception ex) {
        MessageDialogs.showError(getShell(), "読込みできませんでした：" + f.getName());
        transferFile.cancelled = true;
        return;
      }
      transferFile.add(f.getName(), bytes);
    }
  }

  /**
   * アップロードファイルを保存する
   * @param transferFile アップロードファイル情報
   */
  protected void saveUploadedFile(TransferFile transferFile) {
    assert transferFile.count() == 1;
    if (folderSettings.uploadFolder == null) {
      MessageDialogs.showError(getShell(), "アップロードフォルダが指定されていません");
      transferFile.cancelled = true;
      return;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(),  
        folderSettings.uploadFolder + "に\n" + transferFile.name(0) + "を書込みます。よろしいですか？");
    if (!yes) {
      transferFile.cancelled = true;
      return;
    }
    try {
      // The name goes through fileInFolder, so a name that resolves outside the upload folder
      // raises an IOException and lands in the catch.
      FileOutputStream fos = new FileOutputStream(fileInFolder(folderSettings.uploadFolder, transferFile.name(0)));
      try {
        fos.write(transferFile.bytes(0));
      } finally {
        fos.close();
      }
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), "書込みできませんでした：" + ex.getMessage());
      transferFile.cancelled = true;
    }
  }
  
  /** フォルダ直下に収まるファイルを返す */
  private static File fileInFolder(File folder, String name) throws IOException {
    File target = new File(folder, name);
    String folderPath = folder.getCanonicalPath();
    if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
    if (!target.getCanonicalPath().startsWith(folderPath)) {
      throw new IOException("不正なファイル名です：" + name);
    }
    return target;
  }

  /**
   * Stops a running transfer without clearing the field or the UI, unlike reset.
   */
  protected void terminate() {
    if (dataTransfer != null) dataTransfer.terminate();
  }
  
  /**
   * Writes the running program as HTC or text, depending on which button fired. The parent folder
   * of the chosen file is remembered and saved even when the user then declines the overwrite
   * question, which is asked whether or not the file exists.
   */
  @EventHandler public void output(SelectionEvent e) {
    boolean htc = e.widget == outputHtcButton;
    FileDialog saveDialog = new FileDialog(getShell(), SWT.SAVE);
    if (folderSettings.outputFolder != null) {
      saveDialog.setFilterPath(folderSettings.outputFolder.toString());
    }
    saveDialog.setFilterExtensions(new String[] { (htc ? "*.htc" : "*.txt")  });
    String saveName = saveDialog.open();
    if (saveName == null) return;
    File saveFile = new File(saveName);
    folderSettings.outputFolder = saveFile.getParentFile();
    saveFolderSettings();
    boolean yes = MessageDialogs.askConfirm(getShell(), saveFile + "を上書きしますか？");
    if (!yes) return;

    // The output buttons are enabled only between execute and reset, which is when a transfer
    // exists.
    PhlProgram code = dataTransfer.getProgram();
        
    try {
      FileOutputStream fos = new FileOutputStream(saveFile);
      try {
        if (htc) code.writeHtc(fos); else code.writeText(fos);
      } finally {
        fos.close();
      }
    } catch (IOException ex) {
      MessageDialogs.showError(getShell(), "書込みできません");
    }
    
  }
  
  
  
  /**
   * Stored as a serializable Terminal preference; each folder stays null until the user picks one.
   */
  @Persistent
  public static class FolderSettings implements Serializable {

    private static final long serialVersionUID = 1L; 
    public File uploadFolder;
    public File downloadFolder;
    public File outputFolder;
}

  /**
   * Any failure while writing the preferences is ignored, so a setting can hold for this session
   * without being stored.
   */
  protected void saveFolderSettings() {
    Terminal terminal = Terminal.loadCurrent(session);
    terminal.setPref(folderSettings);
    try { terminal.write(null); } catch (Exception ex) {}
  }

  /**
   * Opens a new PhlSimulator for the given generators in a modal dialog; its close hook calls
   * panel.terminate after the base handling.
   */
  public static class PhlSimulatorShell extends PrimaryModalDialog<PhlSimulator>  {

    public PhlSimulatorShell(Control parentControl,  final CommandProgram[] g) {
      super(parentControl, "PHLシミュレータ", new PhlSimulator(g));
    }
    
    /** 終了時。実行スレッドが確実に終了するようにする */
    @Override protected void onBeforeClose() {
      super.onBeforeClose();
      panel.terminate();
    }
  }

}
