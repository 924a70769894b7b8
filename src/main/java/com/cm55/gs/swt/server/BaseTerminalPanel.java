/*
 * Lists every base on the left and the selected base's terminals in a grid on the right, with
 * buttons to add or edit a terminal, request log-and-exit, force a disconnect, or export the list
 * to CSV. initialize loads the bases and defines grid columns that read from the terminals list
 * and from the terminalStates map fetched over RMI, then wires the selection handlers. Selecting a
 * base rebuilds terminals, and each selection change goes through updateButtons. The selected base
 * index is saved as a setting when the dialog saves, and it is restored on the next open.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lipermimod.LipeRMIException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/** 拠点・端末リスト */
public class BaseTerminalPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(BaseTerminalPanel.class);

  /**
   * Set when the terminal table cannot be locked; updateButtons then keeps every action button
   * disabled.
   */
  private boolean readOnly;

  @Bound
  public ListView baseList;
  @Bound
  public Grid termGrid;
  @Bound
  public Button newTermButton;
  @Bound
  public Button editTermButton;
  @Bound
  public Button logTermButton;
  @Bound
  public Button killTermButton;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/TerminalList.html");
  }

  public BaseTerminalPanel() {
    // 拠点リストを作成する
    Item baseItem = new LabeledItem(null, "拠点リスト", new FieldItem("baseList", ListView.class));
    // 端末リストとボタンを作成する
    Item termItem = new LabeledItem(null, "端末リスト", 
      new Layouts.CompositeItemBuilder(null, new FieldItem("termGrid", Grid.class), new ButtonRowItem(
      new ItemList(new Item[] {
        new ButtonItem("newTermButton", "新規", "newTerminal"),
        new ButtonItem("editTermButton", "編集", "editTerminal"),
        new SpacerItem(null, ""),
        new ButtonItem("logTermButton", "ﾛｸﾞ･終了", "logTerminal"),
        new ButtonItem("killTermButton", "強制切断", "killTerminal"),
        new SpacerItem(null, ""),
        new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "exportCSV")
      })))
    );

    // The base list and the terminal area share the width 15 to 85.
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] {
      baseItem, termItem}, new int[] {15,85}
    ));
  } 


  /**
   * Index-aligned with the baseList items: selection index i maps to bases[i].
   */
  private Base[] bases;
  /**
   * Rows of termGrid, or null when no base is selected; newTerminal and exportCSV take null to
   * mean there is nothing to act on.
   */
  private List<Terminal> terminals;
  /**
   * Null when the RMI call failed; the columns then show 不明, and the log and kill buttons stay
   * disabled.
   */
  private Map<Long, TerminalState> terminalStates; // サーバーから取得した端末の状態
  /**
   * Id of this client's own terminal, used to label its row and to refuse log and kill on it.
   */
  private Long ownTerminalId;
  
  @Override
  protected void initialize() {
    // アクセス権確認
    if (!AccessChecker.lockTable(getShell(), session, Terminal.class)) readOnly = true;
    
    // 全拠点リストを得る
    Base.BaseStore baseStore = (Base.BaseStore) session.getRelated(Base.class);
    // Fetched once here; the base list is not rebuilt while the panel is open.
    bases = baseStore.getAll(null);

    // 拠点リストを構築する
    baseList.setItems(new Converter<Base, String>(String.class) {
      @Override
      public String convert(Base base) {
        // For example, number 3 named 本社 shows as 3：本社.
        return base.bas_number + "：" + base.bas_name;
      }
    }.toTypedArray(bases));

    // 行選択モードとする
    termGrid.setRowSelect(true);

    // 端末リストの列を指定する
    termGrid.setColumns(new Column[] {

      new RightTextColumn("番号", "123456") {
        @Override
        protected String getText(int row) {
          Terminal terminal = terminals.get(row);
          // Rows whose isDefaultBase() is true show dashes instead of a number, and also in the
          // password column.
          if (terminal.isDefaultBase()) return "----";
          return "" + terminal.trm_number; 
        }
      },

      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          return terminals.get(row).trm_name;
        }
      },
            
      new Column("入出力デポ", "入出力デポ　") {
        @Override
        protected String getText(int row) {
          Depot depot = terminals.get(row).getDepot();
          if (depot == null) return "";
          return depot.dpt_name;
        }
      },

      new Column("パスワード", "XXXX-XXXX    ") {
        @Override
        protected String getText(int row) {
          Terminal terminal = terminals.get(row);
          if (terminal.isDefaultBase()) return "----";
          String pass = terminal.trm_password;
          if (pass == null) return "";
          return pass;
        } 
      },

      new Column("最終接続日時", "1111/11/11 11:11:11  ") {
        @Override
        protected String getText(int row) {
          Terminal terminal = terminals.get(row);
          // 不明 means the state map could not be fetched; ---- means the map has no entry or no
          // login time for this terminal.
          if (terminalStates == null) return "不明";
          TerminalState state = terminalStates.get(terminal.f_id);
          if (state == null || state.lastLogin == null) return "----"; // 一度も使用していない
          return state.lastLogin.toString(); 
        }
      },

      new Column("IPアドレス", "111.111.111.111  ") {
        @Override
        protected String getText(int row) {
          Terminal terminal = terminals.get(row);
          if (terminalStates == null) return "不明";
          TerminalState state = terminalStates.get(terminal.f_id);
          if (state == null || state.address == null) return "----"; // 一度も使用していない
          return state.address;
        }
      },
      
      new TextColumn("ｵﾝﾗｲﾝ", "自端末　") {
        @Override
        protected String getText(int row) {
          Terminal terminal = terminals.get(row);
          // The own-terminal check comes first, so 自端末 shows even when the state map is
          // unavailable.
          if (terminal.f_id.equals(ownTerminalId)) return "自端末";
          if (terminalStates == null) return "不明";
          TerminalState state = terminalStates.get(terminal.f_id);
          if (state == null) return "----";
          // ○ means online; blank means a known terminal that is offline.
          return state.online? "○" : "";
        }
      },

    });

    // 拠点リスト項目選択ハンドラを追加する
    baseList.addListener(ListView.ListSelectionEvent.class, this, "baseSelection");
    // 端末リスト項目選択ハンドラを追加する
    termGrid.addListener(GridEvents.GridSelectionEvent.class, this, "termSelection");
    
    // 編集ボタンなどの活性状態を決定する
    updateButtons();
    
    // ownTerminalIdを取得する.
    ownTerminalId = Terminal.getCurrentId();
    
    // 端末状態を取得する
    loadTerminalStates();
    
    // The settings are loaded after the columns and handlers are set up, because restoring the
    // selection below needs both.
    this.setting = SettingsStore.getByClass(session, Setting.class);

    
    // 前回の拠点選択を再現する
    if (setting.baseIndex >= 0 && setting.baseIndex < baseList.count()) {
      // The index must fall inside the current list: a saved 5 with only 3 bases is ignored and
      // nothing is selected. baseSelection is called directly so that the terminals and button
      // states load for the restored index.
      MessageDialogs.invokeLater(new Runnable() {
        @Override
        public void run() {
          baseList.select(setting.baseIndex);
          baseSelection(null);
        }
      });
    }
    
 
  }
  
  private void loadTerminalStates() {
    try {
      // Any LipeRMIException leaves the map null rather than stale.
      terminalStates = AppContext.rmiClient.getServerAdmin().getTerminalStateMap();
    } catch (LipeRMIException e1) {
      terminalStates = null;
    }

  }

  private void updateButtons() {
    // Every button is disabled first and enabled only as each condition passes in turn: not
    // readOnly, a base selected, then a row selected.
    newTermButton.setEnabled(false);
    editTermButton.setEnabled(false);
    logTermButton.setEnabled(false);
    killTermButton.setEnabled(false);
    if (readOnly) return;
    if (baseList.getSelectionIndex() < 0) return;
    Base base = bases[baseList.getSelectionIndex()];
    
    newTermButton.setEnabled(true);

    int row = termGrid.getSelectedRow();
    Terminal terminal =  row >= 0 ? terminals.get(row) : null;
    
    editTermButton.setEnabled(row >= 0);
    // Log and kill also need an entry for the terminal in the server's state map.
    logTermButton.setEnabled(terminal != null && terminalStates != null && terminalStates.containsKey(terminal.f_id));
    killTermButton.setEnabled(terminal != null && terminalStates != null && terminalStates.containsKey(terminal.f_id));
  }

  /** 拠点リストの項目選択イベント */
  @EventHandler
  public void baseSelection(ListView.ListSelectionEvent event) {
    int index = baseList.getSelectionIndex();
    updateButtons();
    // With no base selected the grid is emptied and terminals is set to null.
    if (index < 0) {
      terminals = null;
      termGrid.setRowCount(0);
      return;
    }
    Base base = bases[index];
    // Copied into an ArrayList because newTerminal appends to it.
    terminals = new ArrayList<>(Arrays.asList(base.findTerminals()));
    termGrid.setRowCount(terminals.size());
    // Clears any selection left over from the previous base's rows.
    termGrid.setSelection(-1, -1);
  }
  
  @EventHandler
  public void termSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();
  }
  

  @EventHandler
  public void newTerminal(SelectionEvent e) {
    // 拠点が選択されていないならおかしい
    if (terminals == null) return;
    int baseIndex = baseList.getSelectionIndex();
    if (baseIndex < 0) return;
    Base base = bases[baseIndex];
    TerminalPage.TerminalInput input = new TerminalPage.TerminalInput(base);
    Terminal terminal = new TerminalPage.TerminalEditor(getShell()).executeWith(session, input);
    // A null result leaves the list unchanged; otherwise the new terminal is appended and selected
    // as the last row.
    if (terminal == null) return;
    terminals.add(terminal);
    termGrid.setRowCount(terminals.size());
    termGrid.setSelection(terminals.size() - 1, 0);
  }
  
  @EventHandler
  public void editTerminal(SelectionEvent e) {
    int row = termGrid.getSelectedRow();
    if (row < 0) return;
    Terminal terminal = terminals.get(row);
    // The record lock must succeed before editing. The editor's result is ignored, and only the
    // row is redrawn from the same Terminal object.
    if (!AccessChecker.lockRecord(getShell(), terminal)) return;
    TerminalPage.TerminalInput input = new TerminalPage.TerminalInput(terminal);
    new TerminalPage.TerminalEditor(getShell()).executeWith(session, input);
    termGrid.invalidateRow(row);
  }
  

  @EventHandler
  public void logTerminal(SelectionEvent e) {
    int row = termGrid.getSelectedRow();
    if (row < 0) return;
    Terminal terminal = terminals.get(row);
    // The client's own terminal is refused before asking; the server can still reject the request,
    // which shows the info message.
    if (ownTerminalId.equals(terminal.f_id)) {
      MessageDialogs.showInfo(getShell(), "自端末は操作できません");
      return;
    }
    
    boolean b= MessageDialogs.askConfirm(getShell(), "端末「" + terminal.displayName() + "」についてログ取得・終了しますか？");
    if (!b) return;
    
    boolean result = AppContext.rmiClient.getServerAdmin().logExitTerminal(terminal.f_id);
    if (!result) MessageDialogs.showInfo(getShell(), 
        "終了できません。\n既に終了しているか、操作中に終了したか、自端末を切断しようとしました。");
    // States are reloaded and the grid redrawn whether or not the call succeeded, so the online
    // and IP columns follow the server's current view.
    loadTerminalStates();
    termGrid.redraw();
  }
  
  @EventHandler
  public void killTerminal(SelectionEvent e) {
    int row = termGrid.getSelectedRow();
    if (row < 0) return;
    Terminal terminal = terminals.get(row);
    
    if (ownTerminalId.equals(terminal.f_id)) {
      MessageDialogs.showInfo(getShell(), "自端末の切断はできません");
      return;
    }
    
    boolean b= MessageDialogs.askConfirm(getShell(), "端末「" + terminal.displayName() + "」を強制切断しますか？");
    if (!b) return;
    
    // Same flow as logTerminal, but this calls killTerminal on the server admin.
    boolean result = AppContext.rmiClient.getServerAdmin().killTerminal(terminal.f_id);
    if (!result) MessageDialogs.showInfo(getShell(), 
        "切断できません。\n既に切断しているか、操作中に切断されたか、自端末を切断しようとしました。");
    loadTerminalStates();
    termGrid.redraw();
  }

  @EventHandler
  public void exportCSV(SelectionEvent e) {
    // 拠点が選択されていなければ出力するものがない
    if (terminals == null) return;
    
    File file = FileDialogs.saveFileInDir(getShell(), "書き込み先CSVファイルの指定", "csv", null, true);
    if (file == null) return;
    
    try {
      PrintStream out = new PrintStream(file);
      try {
        // 各項目を出力する
        for (Terminal t: terminals) {
          Depot depot = t.getDepot();
          // One CSV line per terminal: number, name, depot name or null, and a trailing null
          // field, joined by CsvUtil.
          Object objects[] = new Object[] {t.trm_number, t.trm_name, (depot != null ? depot.dpt_name : null), null};
          out.println(CsvUtil.join(objects));
        }
      } finally {
        // Closed in finally so the file is released even if writing a line throws.
        out.close();
      }
    } catch (IOException e1) {
      // Also reached when PrintStream cannot open the file, since FileNotFoundException is an
      // IOException.
      MessageDialogs.showInfo(getShell(), "書き込めません");
    }
  }


  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Index into baseList of the last selection; the -1 stored when nothing was selected fails the
     * range check in initialize.
     */
    public int baseIndex = 0;
  }
  private Setting setting;
  
  protected void saveSetting() {
    setting.baseIndex = baseList.getSelectionIndex();
    SettingsStore.putObject(session, setting);
  }
  
  public static class TerminalListDialog extends AbstractPanelDialog<BaseTerminalPanel>{

    public TerminalListDialog(Control parent) {
      super(parent, "拠点・端末リスト", new BaseTerminalPanel());
    }
    
    @Override
    protected void saveInput() {
      super.saveInput();
      // Persists the selected base index after the dialog's own save has run.
      panel.saveSetting();
    }
    
  }

}
