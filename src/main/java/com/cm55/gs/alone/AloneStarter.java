/*
 * Shows a launcher window with three switchable panes (fixed version info, start settings and an
 * output log) and runs the standalone application as a separate java process. The constructor
 * builds the panes, loads the saved StartConfig into the settings pane and shows the first pane.
 * execute collects and saves the settings, builds the command through StartConfig and streams the
 * child's stdout and stderr lines into the log pane. The run button stays disabled from launch
 * until a background task sees the child exit. main sets up Swing and the window, and when given
 * the update-restart argument it launches at once through restartAfterUpdate.
 */
package com.cm55.gs.alone;

import com.cm55.gs.config.AppContext;
import com.cm55.ui.Spacing;
import com.cm55.ui.SelectList;
import com.cm55.ui.ProgressBar2;
import com.cm55.ui.Selectable;
import com.cm55.ui.CheckBox;
import com.cm55.ui.swing.SwingFactory;
import com.cm55.ui.Margin;
import com.cm55.ui.Item;
import com.cm55.ui.DialogMode;
import com.cm55.ui.Toolkit;
import com.cm55.ui.ControlRef;
import com.cm55.ui.MenuEntry;
import com.cm55.ui.EditableText;
import com.cm55.ui.PasswordField;
import com.cm55.ui.TextInput;
import com.cm55.ui.Shell2;
import com.cm55.util.Queries;
import com.cm55.util.EventHandler;
import com.cm55.util.TaskExecutor;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProcessOutputHandler;
import com.cm55.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.UIManager;

/**
 * 単独実行版を起動するためのパネル
 */
@Queries

public class AloneStarter {
  static {
    // Runs once when the class is initialized, before main, the constructor or the logger field
    // are used.
    com.cm55.gs.log.ConsoleLogger.install();    
  }
  private static final Logger logger=LoggerFactory.getLogger(AloneStarter.class);

  private Item contentPanel;
  private Toolkit uiFactory;

  private VersionPanel versionTab;
  private ConfigPanel configTab;
  private LogPanel logTab;

  private ProcessOutputHandler outputReader;

  /**
   * tabs and tabSelector share one index: the box children and the list labels are in the same
   * order (0 version, 1 settings, 2 log), so reordering one means reordering the other.
   */
  private Selectable tabs;
  private SelectList tabSelector;

  public AloneStarter(Toolkit uiFactory) {
    this.uiFactory = uiFactory;
    versionTab = new VersionPanel(uiFactory);
    configTab = new ConfigPanel(uiFactory);
    logTab = new LogPanel(uiFactory);
    // tabSelector and runButton are assigned inside this layout expression, so both are set before
    // any handler can fire.
    contentPanel = uiFactory.createColumnLayout(null,
      tabs = uiFactory.createBox(
        versionTab.contentPanel,
        configTab.contentPanel,
        logTab.contentPanel
      ),
      uiFactory.createRowLayout(
        tabSelector = uiFactory.createList(
          new String[] {"バージョン", "起動設定", "実行ログ"}, this, "changeNote"
        ),
        null,
        runButton = uiFactory.createMenuEntryFor("実行", this, "execute")
      )
    );
    // Both selections start at 0 so the visible pane matches the selected label before the user
    // touches the list.
    tabs.select(0);
    tabSelector.select(0);
    // load never returns null because it falls back to defaults, so the settings pane is always
    // filled.
    configTab.applyConfig(StartConfig.load());
  }

  @EventHandler public void changeNote(ControlRef event) {
    // Shows the pane at the same index as the chosen label.
    tabs.select(tabSelector.getSelectionIndex());
  }

  private MenuEntry runButton;
  /**
   * The current widget values are saved before launching, so a failed launch still keeps the
   * edited settings, and the log is cleared so it shows only this run. Runtime.exec with a single
   * string splits on whitespace, so argument values that contain spaces arrive as separate
   * arguments.
   */
  @EventHandler public void execute(ControlRef event) {
    runButton.setEnabled(false);
    final StartConfig collectConfig=configTab.collectConfig();
    StartConfig.save(collectConfig);
    logTab.clearAll();
    Process process=null;
    try {
      process=Runtime.getRuntime().exec(collectConfig.buildCommand(false));
    } catch (IOException ex) {
      // On failure the message is shown as an error and the button is re-enabled here, because no
      // waiting task is started to do it.
      uiFactory.showError(contentPanel, "実行できません：" + ex.getMessage());
      runButton.setEnabled(true);
      return;
    }
    // An effectively final copy is needed so the anonymous classes below can capture the process.
    final Process process2=process;
    outputReader = new ProcessOutputHandler(process2) {
      @Override protected void onErrorLine(final String line) {
        uiFactory.runSync(new Runnable() {public void run() {
          logTab.appendLine(line);
        }});
      }
      @Override protected void onOutputLine(final String line) {
        // When continueLogging is off, the launcher ends its own JVM as soon as the child prints
        // this exact startup line; otherwise it keeps appending output until the child ends.
        if (!collectConfig.continueLogging) {
          if (line.equals("*** ClientMainForm Started Up ***")) System.exit(0);
        }
        uiFactory.runSync(new Runnable() {public void run() {
          logTab.appendLine(line);
        }});
      }
    };
    // Waits for the child in a TaskExecutor task rather than in this handler, then re-enables the
    // button through runSync once the process has exited.
    TaskExecutor.submit(new Runnable() { @Override public void run() {
      try {
        process2.waitFor();
        uiFactory.runSync(new Runnable() {public void run() {
          runButton.setEnabled(true);
        }});
      } catch (InterruptedException ex) {}
    }});
  }

  /**
   * Fixed pane made of a logo image loaded from the classpath and two constant text lines; it
   * keeps no state beyond its content.
   */
  public static class VersionPanel {
    Item contentPanel;
    public VersionPanel(Toolkit uiFactory) {
      this.contentPanel = uiFactory.createLabel("バージョン",
        uiFactory.createColumnLayout(null, 
          uiFactory.createImageItem(uiFactory.createImage(loadImageBytes("l-logo.gif"))),
          uiFactory.createPanel(
            uiFactory.createTextItem("商品スタッフII スタンドアロン版 Ver.1.40.14"),
            uiFactory.createTextItem("DBバージョン 542")
          )
        )
      );
    }
  }

  /**
   * Reads a bundled image from /com/cm55/gs/gui/images/ on the classpath. An IOException while
   * reading gives null instead of an exception, and the stream is closed in finally on both paths.
   */
  public static byte[] loadImageBytes(String fileName) {
    URL url = AloneStarter.class.getResource("/com/cm55/gs/gui/images/" + fileName);
    try {
      InputStream inputStream = url.openStream();
      try {
        return FileUtils.readStreamBytes(inputStream, 300000);
      } finally {
        if (inputStream != null) inputStream.close();
      }
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * applyConfig maps a StartConfig onto the input widgets and collectConfig maps them back. Until
   * execute saves them, the widgets are the only copy of the user's edits.
   */
  private static class ConfigPanel {
    public Item contentPanel;
    private Toolkit uiFactory;
    private EditableText dbUserField;
    private PasswordField dbPassField;
    private ProgressBar2 maxHeapField;
    private EditableText otherVmArgsField;
    private EditableText otherCmdArgsField;
    private CheckBox continueLoggingBox;
    private MenuEntry showCommandButton;

    public ConfigPanel(Toolkit uiFactory) {
      this.uiFactory = uiFactory;
      contentPanel = uiFactory.createLabel("起動設定",
        uiFactory.createColumnLayout(null, 
          uiFactory.createFlow(
              uiFactory.createTextItem("DBユーザ名："),
              dbUserField = uiFactory.createGroup(),
              uiFactory.createTextItem("DBパスワード："),
              dbPassField = uiFactory.createPasswordField(),
              uiFactory.createTextItem("最大ヒープメモリ(M)："),
              maxHeapField = uiFactory.createProgressBar(),
              uiFactory.createTextItem("他のVM引数："),
              otherVmArgsField = uiFactory.createGroup(),
              uiFactory.createTextItem("他のコマンド引数："),
              otherCmdArgsField = uiFactory.createGroup(),
              uiFactory.createTextItem("起動後表示"),
              continueLoggingBox = uiFactory.createCheckBox("起動後もこの画面を表示")
          ),
          uiFactory.createScroll(
            uiFactory.createStack(
              showCommandButton = uiFactory.createMenuEntryFor("ｺﾏﾝﾄﾞ表示",this, "showCommand"),
              uiFactory.createMenuEntryFor("ﾃﾞﾌｫﾙﾄに戻す", this, "toDefault")
            )
          )
        )
      );
    }

    public void applyConfig(StartConfig config) {
      dbUserField.setText(config.dbUser);
      dbPassField.setPlaceholder(config.dbPass);
      maxHeapField.setMaximum(config.maxHeap);
      otherVmArgsField.setText(config.otherVMArgs);
      otherCmdArgsField.setText(config.otherCmdArgs);
      continueLoggingBox.setSelection(config.continueLogging);
    }

    /**
     * Builds a new object on every call, so callers never share state with the pane or with each
     * other.
     */
    public StartConfig collectConfig() {
      StartConfig config = new StartConfig();
      config.dbUser = dbUserField.getText();
      config.dbPass = new String(dbPassField.getPassword());
      config.maxHeap = maxHeapField.getValue();
      config.otherVMArgs = otherVmArgsField.getText();
      config.otherCmdArgs = otherCmdArgsField.getText();
      config.continueLogging = continueLoggingBox.getSelection();
      return config;
    }
    
    /**
     * Shows the command built from the current widget values, which may not be saved yet, with the
     * password masked through buildCommand(true).
     */
    @EventHandler public void showCommand(ControlRef event) {
      uiFactory.createChildDialog(showCommandButton.getShell(), "起動コマンド", uiFactory.createColumnLayout(
        null,
        uiFactory.createEventLoop().setContent(collectConfig().buildCommand(true)).setEditable(false),
        uiFactory.createScroll(uiFactory.createMenuEntry("閉じる", new Object() {
          @EventHandler public void processEvent(ControlRef event) {
            event.control.getShell().open();
          }
        })))).setLocation(640, 480).center().show();
    }

    /**
     * Resets the widgets to the StartConfig field defaults only after the confirmation passes.
     * Nothing is written to the config file until the next execute.
     */
    @EventHandler public void toDefault(ControlRef event) {
      if (!uiFactory.askYesNo(event.control, "デフォルト値に戻します")) {
        return;
      }
      applyConfig(new StartConfig());
    }
  }

  /**
   * Holds the log view; clearAll is wired to the clear button and is also called by execute before
   * each run.
   */
  private static class LogPanel {
    private Item contentPanel;
    private TextInput logView;
    private MenuEntry clearButton;
    public LogPanel(Toolkit uiFactory) {
      this.contentPanel = uiFactory.createLabel("実行ログ", 
        uiFactory.createColumnLayout(
          null, 
          logView = uiFactory.createTextInput(), 
          uiFactory.createScroll(uiFactory.createMenuEntryFor("クリア", this, "clearAll"))
        )
      );
    }

    @EventHandler public void clearAll() {
      logView.clear();
    }
    public void appendLine(String line) {
      logView.setText(line);
    }
  }

  /**
   * Used after an update: it pauses one second, removes the updater directory under
   * AppContext.appDir (a failed delete is ignored), then calls execute through runSync. It passes
   * a null event, which execute never reads.
   */
  private void restartAfterUpdate() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException ex) {
    }
    try {
      FileUtils.deleteRecursively(new File(AppContext.appDir, "updater"));
    } catch (IOException ex) {
    }
    uiFactory.runSync(new Runnable() {
      public void run() {
        execute(null);
      }
    });
  }
  
  /**
   * The order matters here: the application directory is set first, the look and feel is applied
   * before any Swing component exists, and restartAfterUpdate runs only after the window is set
   * up.
   */
  public static void main(String[] args) {
    
    AppContext.setDirFromClass(AloneStarter.class);
    String lookandFeelClassName;
    lookandFeelClassName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

    boolean updatedRestart = false;
    // Any argument equal to LaunchArgs.UPDATED_RESTART_ARG turns on the automatic launch; all
    // other arguments are ignored.
    for (String arg: args) {
      if (arg.equals(LaunchArgs.UPDATED_RESTART_ARG)) updatedRestart = true; 
    }

    try {
      UIManager.setLookAndFeel(lookandFeelClassName);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    Toolkit uiFactory = new SwingFactory();
    uiFactory.setSpacing(new Spacing(5, 5));
    uiFactory.setMargin(new Margin(15, 5));
    AloneStarter starter = new AloneStarter(uiFactory);
    DialogMode dialogMode = uiFactory.createWindow("商品スタッフII 起動", starter.contentPanel);
    dialogMode.setIcon(uiFactory.createImage(loadImageBytes("logo.gif")));
    dialogMode.setModality(DialogMode.Modality.SYSTEM_MODAL);
    // Closing the window ends the whole JVM.
    dialogMode.addListener(Shell2.Closer.class, new Object() {
      @EventHandler
      public void processEvent() {
        System.exit(0);
      }
    });
    dialogMode.pack().center().setDefaults();
    if (updatedRestart) {
      starter.restartAfterUpdate();
    }
  }
 
}
