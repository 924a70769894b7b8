/*
 * Builds a simulator panel for a handheld terminal program, with folder pickers, a program row
 * with external-run and internal-test actions, a machine list, output actions, an on-screen key
 * pad and a text field that captures the keyboard. A program is read from an .htc file or
 * generated in memory, parsed into a PhlProgram and passed to execute. execute sizes a
 * ScreenBuffer from the selected machine and the program's font size, points the renderer at it,
 * and starts a DataTransfer fed by the shared KeyboardState. Key buttons and KeyInput both reach that
 * emulator through sendKey and drop keys while none runs. The emulator's transfer hooks run on
 * the display thread to read the download folder or write into the upload folder after a
 * confirmation. stopExecution runs before every new start or machine change, and frame must be set
 * before any dialog-based handler runs.
 */
package com.cm55.third.phl.simulator;

import com.cm55.gs.inventory.PhlGenerators;
import com.cm55.third.sjis.PhlIo;
import com.cm55.third.sjis.PhlDefs;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.PhlFontSize;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlProgram;
import com.cm55.third.phl.screen.DataTransfer;
import com.cm55.third.phl.screen.DataTransfer.TransferFile;
import com.cm55.third.phl.screen.KeyboardState;
import com.cm55.third.phl.screen.ScanState;
import com.cm55.third.phl.screen.ScreenBuffer;
import com.cm55.ui.ControlRef;
import com.cm55.ui.DialogMode;
import com.cm55.ui.Item;
import com.cm55.ui.MenuEntry;
import com.cm55.ui.Panel;
import com.cm55.ui.SelectList;
import com.cm55.ui.Table;
import com.cm55.ui.TextItem;
import com.cm55.ui.Toolkit;
import com.cm55.ui.Shell2.Shower;
import com.cm55.ui.swt.Button;
import com.cm55.ui.swt.PaintCanvas;
import com.cm55.ui.swt.SwtToolkit;
import com.cm55.ui.swt.TextInput;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class TerminalPanel {

  private static final Logger LOG = LoggerFactory.getLogger(PhlSimulator.class);

  /**
   * Toolkit that builds every widget and dialog; only the constructor sets it.
   */
  private Toolkit uiFactory;
  /**
   * Window that owns dialogs and hints; in the shown code only main assigns it.
   */
  private DialogMode frame;

  public Panel rootItem;
  public Table textPanel;
  public TextItem downloadLabel;
  public TextItem uploadLabel;
  public MenuEntry textOutputItem;
  public MenuEntry htcOutputItem;

  /**
   * Serializable holder for the folders the user picked; each stays null until chosen, and the
   * transfer handlers refuse to act while their folder is null.
   */
  public static class FileSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by selectUpload and used by saveReceivedFile as the target for files the running program
     * sends out.
     */
    public File sendDir;

    /**
     * Set by selectDownload; sendFilesToHost offers every regular file in it to the program.
     */
    public File downloadDir;

    /**
     * Last folder chosen in the output save dialog, reused as that dialog's starting folder.
     */
    public File outputDir;

  }

  /**
   * Folder choices shared by the handlers, which all read it without a null check, so it must be
   * assigned before any of them run.
   */
  protected FileSettings settings = new FileSettings();

  public TextItem fileLabel;

  /**
   * The selection index maps directly onto PhlDefs.Machine.values(), so the entries must stay in
   * the order of Machine.names().
   */
  public SelectList machineCombo;

  /**
   * Created once and handed to every DataTransfer that execute builds, so one key queue serves all
   * runs.
   */
  protected KeyboardState keyBuffer = new KeyboardState();

  /**
   * Screen of the current run, rebuilt in execute with the profile's column and row counts.
   */
  protected ScreenBuffer screen;

  protected ScanState cursorState;

  /**
   * Running emulator, or null when nothing runs; every key path checks it before calling sendKey.
   */
  protected DataTransfer emulator;

  public KeyInput keyInput;

  /**
   * Draws the current screen; execute hands it each new buffer and stopExecution detaches it with
   * null.
   */
  protected LegacyTerminalPainter renderer;

  /**
   * Starts as the first machine, selected in the list, and is combined with the program's font
   * size in execute to choose the profile.
   */
  protected Machine machine;
  
  /**
   * ダウンロードフォルダを選択する
   */
  @EventHandler
  public void selectDownload() {
    // choose returns null on cancel, which leaves the folder, the label and the settings
    // unchanged.
    var path = uiFactory.createFileChooser(frame).setTitle("ダウンロード（パソコン->ハンディ）ディレクトリを指定してください").choose();
    if (path == null) {
      return;
    }
    settings.downloadDir = path;
    downloadLabel.setText(path.toString());
    onSettingsChanged();
  }

  /**
   * Uploadフォルダを選択する
   */
  @EventHandler
  public void selectUpload() {
    // Same flow as selectDownload, but the chosen folder becomes sendDir, the target for received
    // files.
    var path = uiFactory.createFileChooser(frame).setTitle("アップロード（ハンディ->パソコン）ディレクトリを指定してください").choose();
    if (path == null) {
      return;
    }
    settings.sendDir = path;
    uploadLabel.setText(path.toString());
    onSettingsChanged();
  }
  
  /**
   * 機種が選択されたとき
   */
  @EventHandler
  public void selectMachine() {
    // 選択された機種と現在の機種が同じなら何もしない
    var newMachine = PhlDefs.Machine.values()[machineCombo.getSelectionIndex()];
    // Reselecting the same machine keeps the running program; a real change stops it because the
    // screen size depends on the machine.
    if (machine == newMachine) {
      return;
    }
    stopExecution();
    // The new machine only takes effect when the next program is started through execute.
    machine = newMachine;
  }

  /**
   * Button bound to one PHL key; its label comes from the key, and a click goes through sendKey,
   * which also returns focus to the keyboard field.
   */
  public class KeyButton extends Button {

    protected PhlDefs.PhlKey key;

    public KeyButton(PhlDefs.PhlKey key) {
      this.key = key;
      setText(key.label().toString());
      // The selection event is routed to the method named selection, so that name must not change.
      addListener(ControlRef.class, this, "selection");
    }

    @EventHandler
    protected void selection(ControlRef event) {
      sendKey(key);
    }
  }

  /**
   * 与えられたキー列からボタン列を作成する。
   */
  protected Item buildKeyRow(Toolkit toolkit, PhlDefs.PhlKey[] keys) {
    // Makes one KeyButton per key in array order and stacks them; an empty array gives an empty
    // stack.
    List<Item> items = new ArrayList<Item>();
    for (PhlDefs.PhlKey key : keys) {
      items.add(new KeyButton(key));
    }
    return toolkit.createStack(items.toArray(new Item[0]));
  }

  /**
   * Assembles the widget tree top to bottom: folder rows, program row, text table, then the
   * machine/output panel with the key pad and the KeyInput field. The public fields are assigned
   * inline while the tree is built, and menu entries bind to handler methods by name string, so
   * renaming those handlers breaks the wiring.
   */
  public TerminalPanel(Toolkit uiFactory) {
    this.uiFactory = uiFactory;
    Item downloadItem = uiFactory.createLabel("ダウンロードフォルダ", uiFactory.createRowLayout(null,
        downloadLabel = uiFactory.createTextItem(""), uiFactory.createMenuEntryFor("指定", this, "selectDownload")));
    Item uploadItem = uiFactory.createLabel("アップロードフォルダ", uiFactory.createRowLayout(null,
        uploadLabel = uiFactory.createTextItem(""), uiFactory.createMenuEntryFor("指定", this, "selectUpload")));
    Item topItem = uiFactory.createLabel("実行形式", uiFactory.createRowLayout(null, fileLabel = uiFactory.createTextItem("fileLabel"),
        uiFactory.createStack(uiFactory.createMenuEntryFor("外部実行", this, "execute"), uiFactory.createMenuEntryFor("内部ﾃｽﾄ", this, "test"))));

    // Entries come from Machine.names(), matching the index lookup in selectMachine.
    Item machineItem = uiFactory.createLabel("機種", machineCombo = uiFactory.createList(Machine.names(), this, "selectMachine").setMultiple(true));
    // Both entries call output; execute enables them and stopExecution disables them, so they are
    // usable only while a program runs.
    Item outputItem = uiFactory.createLabel("出力", uiFactory.createPanel(
        textOutputItem = uiFactory.createMenuEntryFor("ﾃｷｽﾄ出力", this, "output"), 
        htcOutputItem = uiFactory.createMenuEntryFor("HTC出力", this, "output"))
        );

    // Key pad rows: Q1/Q2, BS/CLR, digits 7-9 down to 1-3, then 0, period and ENT, then F1-F8 in
    // two rows of four.
    Item buttons = uiFactory.createPanel(
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.Q1, PhlKey.Q2 }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.BS, PhlKey.CLR }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.Seven, PhlKey.Eight, PhlKey.Nine }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.Four, PhlKey.Five, PhlKey.Six }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.One, PhlKey.Two, PhlKey.Three }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.Zero, PhlKey.Period, PhlKey.ENT }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.F1, PhlKey.F2, PhlKey.F3, PhlKey.F4 }),
        buildKeyRow(uiFactory, new PhlKey[] {PhlKey.F5, PhlKey.F6, PhlKey.F7, PhlKey.F8 })
        );

    Item mainPanel = 
        uiFactory.createRowLayout(
          uiFactory.createSeparator(
              uiFactory.createPanel(
                  machineItem, outputItem
                )),
          uiFactory.createSpacer(
              uiFactory.createLabel("",
                  buttons
              )),
          null  
        );

    Item item = 
      uiFactory.createPanel(
          uiFactory.createPanel(
              new Item[] { downloadItem, uploadItem, topItem }
            ), 
            uiFactory.createLabel("",
                textPanel = uiFactory.createTable()
            ), 
            uiFactory.createPanel(
                null,
                mainPanel,
                keyInput = new KeyInput()
            )
          );  
    
    rootItem = uiFactory.createPanel(item);
    renderer = new LegacyTerminalPainter((PaintCanvas) textPanel);
    machineCombo.select(0);
    machine = Machine.values()[0];
  }
  
  /**
   * キーをエミュレータに送る。
   */
  protected void sendKey(PhlKey key) {
    // A key pressed with no running program is dropped; focus always returns to keyInput so typed
    // keys keep reaching the emulator.
    if (emulator != null) {
      emulator.sendKey(key.code());
    }
    keyInput.setFocus();
  }

  /**
   * 外部実行形式を実行する。
   */
  @EventHandler
  public void execute() {
    // frame's control is cast to Shell, so frame must be set and wrap a Shell.
    var shell = (Shell) frame.getControl();

    // 実行ファイルを選択
    FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
    openDialog.setText("PHL用実行形式(htc)を指定してください");
    openDialog.setFilterExtensions(new String[] { "*.htc" });
    // open returns null on cancel, leaving any running program untouched.
    String openName = openDialog.open();
    if (openName == null) {
      return;
    }
    loadAndExecute(new File(openName));
  }

  /**
   * ファイルから実行形式を読み込んで実行する
   */
  protected void loadAndExecute(File file) {
    // Any failure in opening, parsing or starting is printed and shown as an error hint, and the
    // stream is closed either way. A parse failure happens before execute, so a program that was
    // already running keeps running.
    try {
      var in = new FileInputStream(file);
      try {
        var code = new PhlProgram(in);
        execute(code, file.toString());
      } finally {
        in.close();
      }
    } catch (Exception ex) {
      // 解析できない
      ex.printStackTrace();
      uiFactory.showError(frame, "エラー");
    }
  }

  /**
   * 内部テストを実行する
   */
  @EventHandler
  public void test() {
    // プログラムを生成する。
    var program = PhlGenerators.create(PhlProfile.PHL1600_12);

    // バイト列に変換する
    var out = new ByteArrayOutputStream();
    // Serializing the generated PHL1600_12 program can fail; that shows an error hint and returns
    // before any running program is stopped.
    try {
      program.writeTo(out);
    } catch (Exception ex) {
      ex.printStackTrace();
      uiFactory.showError(frame, "エラー");
      return;
    } finally {
      try {
        out.close();
      } catch (Exception ex) {}
    }
    // バイト列から実行形式データを生成して実行する
    var in = new ByteArrayInputStream(out.toByteArray());
    // Parsing the bytes just written runs them through the same PhlProgram reader that
    // loadAndExecute uses on files.
    try {
      var code = new PhlProgram(in);
      execute(code, "内部テスト");
    } catch (Exception ex) {
      // 解析できない
      ex.printStackTrace();
      uiFactory.showError(frame, "エラー");
    } finally {
      try {
        in.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * 実行形式を実行する
   */
  @EventHandler
  protected void execute(PhlProgram code, String labelTitle) {

    // 現在実行中であれば、停止
    stopExecution();

    // ファイル名を表示
    fileLabel.setText("" + labelTitle);

    // プロファイルを設定します
    var title = code.getTitle();
    
    // 機種とプログラムのフォントサイズからプロファイルを決める
    PhlFontSize fontSize = title.fontSizeInfo.toFontSize();
    // The profile comes from the selected machine plus the font size declared in the program's
    // title, and its columns and rows size the new screen buffer.
    PhlProfile profile = PhlProfile.of(machine, fontSize);
    screen = new ScreenBuffer(profile.columns(), profile.rows());
    
    // A new ScanState for each run, so no scan state carries over from the previous program.
    this.cursorState = new ScanState();
    // Attaching the renderer before start registers it as the buffer's change listener, so no
    // update from the emulator is missed.
    renderer.setScreen(screen);
    
    // エミュレーターを開始
    emulator = new DataTransfer(code, keyBuffer, screen, cursorState) {
      // syncExec runs the dialogs and file reading on the display thread and blocks the calling
      // thread until they finish, so the emulator sees the transfer filled or marked cancelled
      // when this hook returns.
      @Override protected void onDownloadRequest(TransferFile file) {
        ((Shell)frame.getControl()).getDisplay().syncExec(new Runnable() {
          @Override
          public void run() {
            sendFilesToHost(file);
          }
        });
      }
      // Same hand-off for a file the program sends out, which saveReceivedFile writes.
      @Override protected void onUploadRequest(TransferFile file) {
        ((Shell)frame.getControl()).getDisplay().syncExec(new Runnable() {
          @Override
          public void run() {
            saveReceivedFile(file);
          }
        });
      }
    };
    // Output entries are enabled only here, while an emulator exists, because output reads
    // emulator.program().
    textOutputItem.setEnabled(true);
    htcOutputItem.setEnabled(true);
    emulator.start();
    keyInput.setFocus();      
  }

  /**
   * 実行を停止する
   */
  protected void stopExecution() {
    // Works with nothing running: the null check skips terminate, and the rest returns the UI to
    // idle with output entries disabled, an empty label and the renderer detached.
    if (emulator != null) {
      emulator.terminate();
    }
    emulator = null;
    textOutputItem.setEnabled(false);
    htcOutputItem.setEnabled(false);
    fileLabel.setText("");
    renderer.setScreen(null);
  }

  /**
   * ファイルの送信
   */
  protected void sendFilesToHost(TransferFile transferFile) {

    //送信ファイルが収納されるディレクトリを取得
    // 指定のディレクトリがnullであれば送らない
    if (settings.downloadDir == null) {
      // These early returns only show a hint; transferFile stays empty and is not marked
      // cancelled.
      uiFactory.showError(frame, "ダウンロードフォルダが指定されていません");
      return;
    }
    //そのディレクトリに存在するファイルをリストアップ
    // ファイルが何もなければ送れない
    var files = settings.downloadDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return !file.isDirectory();
      }
    });
    if (files == null || files.length == 0) {
      uiFactory.showError(frame, "ファイルがありません");
      return;
    }
    //OKか問い合わせる
    var buf = new StringBuilder();
    buf.append("以下のファイルを読み込みます\n");
    for (var file : files) {
      buf.append("  " + file.getName() + "\n");
    }
    buf.append("\nよろしいですか？");

    // OKであれば、ファイルを順次PHLに送信する
    var yes = uiFactory.askYesNo(frame, buf.toString());
    // Declining marks the transfer cancelled and adds no files.
    if (!yes) {
      transferFile.cancelled = true;
      return;
    }

    // ファイルを順次読み込み、追加する。読み込めないファイルがあれば中止する
    for (var file : files) {
      byte[] bytes = null;
      try {
        var in = new FileInputStream(file);
        try {
          bytes = PhlIo.readBytes(in);
        } finally {
          in.close();
        }
      } catch (Exception ex) {
        uiFactory.showError(frame, "読込みできませんでした：" + file.getName());
        transferFile.cancelled = true;
        return;
      }
      transferFile.add(file.getName(), bytes);
    }
  }

  /**
   * 受信したファイルを保存する
   */
  protected void saveReceivedFile(TransferFile file) {
    // Only entry 0 is used; the assert is checked only when assertions are enabled.
    assert(file.count() == 1);
    
    // 受信ファイルを収納するディレクトリを取得
    // 指定のディレクトリがnullの場合には保存しない
    if (settings.sendDir == null) {
      uiFactory.showError(frame, "アップロードフォルダが指定されていません");
      file.cancelled = true;
      return;
    }

    // OKであれば、ファイルを書き込む
    var yes = uiFactory.askYesNo(frame, settings.sendDir + "に\n" + file.name(0) + "を書込みます。よろしいですか？");
    if (!yes) {
      file.cancelled = true;
      return;
    }

    try {
      // resolveInDir throws for a name that leaves sendDir, such as ../x, and that IOException
      // reaches the catch below, which shows the message and cancels.
      var out = new FileOutputStream(resolveInDir(settings.sendDir, file.name(0)));
      try {
        out.write(file.bytes(0));
      } finally {
        out.close();
      }
    } catch (Exception ex) {
      uiFactory.showError(frame, "書込みできませんでした：" + ex.getMessage());
      // Any open or write failure marks the transfer cancelled after showing why.
      file.cancelled = true;
    }
  }

  /**
   * ディレクトリ内のファイルを取得する。ディレクトリ外を指す名前の場合は例外
   */
  private static File resolveInDir(File dir, String name) throws IOException {
    // Both paths are made canonical first, resolving .. segments and links before the prefix test.
    // With base /data/up, ../x becomes /data/x and throws, sub/x becomes /data/up/sub/x and
    // passes; Path.startsWith compares whole name elements, so /data/upload does not count as
    // inside /data/up.
    var base = dir.getCanonicalFile();
    var target = new File(base, name).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath())) {
      throw new IOException(name);
    }
    return target;
  }

  /**
   * すべての実行を終了する
   */
  protected void terminate() {
    // Stops the emulator without resetting the UI, unlike stopExecution, and keeps the reference
    // in the field.
    if (emulator != null) {
      emulator.terminate();
    }
  }

  /**
   * キー入力パネル
   */
  public class KeyInput extends TextInput {
    public KeyInput() {
      autoScroll = false;
    }

    @Override
    protected void keyTraversed(TraverseEvent event) {
      // Return arrives as a traversal event rather than as text, so it is turned into a carriage
      // return for the emulator here.
      if (event.detail == SWT.TRAVERSE_RETURN) {
        if (emulator != null) {
          emulator.sendKey('\r');
        }
      }
    }

    @Override
    protected void verifyText(VerifyEvent e) {
      // PHLキーで定義されている値であれば、それを送る
      var k = e.character;
      // Characters matching a PHL key code are sent as is, and other printable ASCII from 32
      // (space) to 126 is sent too; control characters and non-ASCII input are dropped.
      var phlKey = PhlKey.fromCode(k);
      if (phlKey != null) {
        if (emulator != null) {
          emulator.sendKey(k);
        }
      } else if (32 <= k && k < 127) {
        if (emulator != null) {
          emulator.sendKey(k);
        }
      }
      // doit false keeps every character out of the field itself, so it acts only as a key source.
      e.doit = false;
    }

    @Override
    protected void keyPressed(KeyEvent event) {
      if (emulator == null) {
        return;
      }

      var k = 0;
      // Function keys map by offset: SWT.F3 is two past SWT.F1, so it sends PhlKey.F1.code() plus
      // 2, which needs F1 to F8 to have consecutive codes. Backspace sends its SWT code; any other
      // key leaves k at 0 and sends nothing.
      if (SWT.F1 <= event.keyCode && event.keyCode <= SWT.F8) {
        k = PhlKey.F1.code() + (event.keyCode - SWT.F1);
      } else if (event.keyCode == SWT.BS) {
        k = event.keyCode;
      }
      if (k != 0) {
        emulator.sendKey(k);
      }
    }
  }

  /**
   * テキスト出力
   */
  @EventHandler
  public void output(ControlRef event) {
    var shell = (Shell) frame.getControl();

    // ファイルを選択
    var htc = event.control == htcOutputItem;
    FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
    // Starts in the last output folder once one has been remembered.
    if (settings.outputDir != null) {
      saveDialog.setFilterPath(settings.outputDir.toString());
    }
    saveDialog.setFilterExtensions(new String[] { htc ? "*.htc" : "*.txt" });
    String saveName = saveDialog.open();
    if (saveName == null) {
      // キャンセルされた場合
      return;
    }

    var saveFile = new File(saveName);
    // The folder is remembered before the overwrite question, so it sticks even when the user
    // declines.
    settings.outputDir = saveFile.getParentFile();
    onSettingsChanged();
    var yes = uiFactory.askYesNo(frame, saveFile + "を上書きしますか？");
    if (!yes) {
      return;
    }

    // Read without a null check; the menu entries that call this are enabled only while an
    // emulator exists.
    var code = emulator.getProgram();
    try {
      var out = new FileOutputStream(saveFile);
      try {
        if (htc) {
          code.writeHtc(out);
        } else {
          code.writeText(out);
        }
      } finally {
        out.close();
      }
    } catch (IOException ex) {
      uiFactory.showError(frame, "書込みできません");
    }
  }
    
  /**
   * Empty hook called after any folder setting changes; a subclass can override it to persist
   * settings.
   */
  protected void onSettingsChanged() {
    
  }

  /**
   * 動作テスト用
   */
  public static void main(String[] args) {
    // Builds the panel in an SWT window and assigns frame, which the handlers need for dialogs; a
    // Shower event from the window ends the process with System.exit(0).
    var uiFactory = new SwtToolkit();
    var ui = new TerminalPanel(uiFactory);
    var mainFrame = uiFactory.createWindow("test", ui.rootItem);
    ui.frame = mainFrame;
    mainFrame.setModality(DialogMode.Modality.SYSTEM_MODAL);
    mainFrame.addListener(Shower.class, new Object() {
      @EventHandler
      public void processEvent() {
        System.exit(0);
      }
    });
    mainFrame.setDefaults();
  }
  
}
