/*
 * Lists the registered terminals in a grid, built from one SQL query joining terminals with their
 * depot and activity record. Each row is marked when it is this client's own terminal or when the
 * server reports it online. initialize sets up the columns and calls reset. reset reloads the rows
 * and the online set and restores the earlier selection by terminal id rather than by row.
 * Selecting a row dispatches a TerminalRef, and getSelectedTerminal loads the full Terminal for
 * the selected row.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Set;

public class TerminalListPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(TerminalListPanel.class);

  public TerminalListPanel() {
    if (logger.isTraceEnabled()) logger.trace("TerminalListPanel()");
    panelItem = new FormItem(this,
        new LabeledItem(null, "端末リスト",
            new FieldItem("grid", Grid.class)));
  }

  /**
   * Carries the selected terminal's summary to listeners through dispatch. Only this panel can
   * construct it.
   */
  public class TerminalRef {
    public final Terminal.TerminalSummary terminal;
    private TerminalRef(Terminal.TerminalSummary terminal) {
      this.terminal = terminal;
    }
  }

  /** 端末一覧グリッド */
  @Bound public Grid grid;

  /** リスト対象の端末群 */
  private Terminal.TerminalSummary[] terminalRows;

  /**
   * Replaced on each reset from the server's live set. The オンライン column tests membership by
   * terminal id.
   */
  private Set<Long> aliveTerminalIds;

  /**
   * Keeps its earlier value if Terminal.getCurrent returns null during a reset.
   */
  private Long selfTerminalId;

  @Override
  protected void initialize() {
    assert(grid!=null);

    grid.setColumns(new Column[] {
        new Column("名称", null) {
          @Override
          protected String getText(int row) {
            String name = terminalRows[row].terminalName;
            // terminalId is compared with equals, so a null selfTerminalId simply marks no row.
            if (terminalRows[row].terminalId.equals(selfTerminalId)) {
              name = name+" *** 自端末 ***";
            }
            return name;
          }
        },
        
        new Column("出入対象", null) {
          @Override
          protected String getText(int row) {
            if (terminalRows[row].depotName != null) {
              return terminalRows[row].depotName;
            }
            return "";
          }
        },
        
        new TextColumn("登録済", "＊＊＊＊") {
          @Override
          protected String getText(int row) {
            // The query turns a missing activity row into 0, so 0 means the terminal has no
            // registered ident key.
            if (terminalRows[row].identKey != 0) return "○";
            return "";
          }
        },
        
        new TextColumn("オンライン", "オンライン＊") {
          @Override
          protected String getText(int row) {
            if (aliveTerminalIds.contains(terminalRows[row].terminalId)) return "○";
            return "";
          }
        },
        
        new Column("最終接続日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getText(int row) {
            ETimestamp lc = terminalRows[row].lastCon; 
            // lastCon is null when the outer join finds no activity row, and such rows show ----
            // instead.
            if (lc == null) return "----";
            return lc.toString();
          }
        }
    });
    grid.setRowSelect(true);
    grid.addListener(GridSelectionEvent.class, this, "gridSelection");
    reset();
  }

  /** 位置を保ちつつリロードする */
  protected void reset() {
    Long selectedId = null;
    // The selected id is taken before reloading because the same terminal can land on a different
    // row afterwards.
    int selectedRow = grid.getSelectedRow();
    if (selectedRow >= 0 && terminalRows != null) {
      selectedId = terminalRows[selectedRow].terminalId;
    }

    session.flush();
    
    // 自分の端末情報を得る。
    Terminal self = Terminal.getCurrent();
    // selfTerminalId is read before the query, so the 自端末 marker is right as soon as rows are
    // drawn.
    if (self != null) selfTerminalId = self.f_id;
    
    // 現時点でオンラインの端末IDを得る
    aliveTerminalIds = AppContext.rmiClient.aliveTerminalSet();
    
    // 端末の一覧を取得する
    terminalRows = session.createQuery(
        Terminal.TerminalSummary.class, 
        "select :terminalId=TRM.f_id,:terminalName=trm_name, :depotName=dpt_name, :identKey=coalesce(tac_ident_key,0), :lastCon=tac_last_con from gs_terminal TRM left outer join gs_depot DPT on DPT.f_id=trm_depot_id left outer join gs_term_act ACT on ACT.tac_term_id=TRM.f_id where trm_number is null",
        new Object[0]
    ).toArray();

    grid.setRowCount(terminalRows.length);
    
    // 以前の選択を復帰させる。
    selectedRow = 0;
    while (selectedRow < terminalRows.length) {
      if (terminalRows[selectedRow].terminalId.equals(selectedId)) break;
      selectedRow++;
    }
    if (selectedRow >= terminalRows.length) selectedRow = -1;
    grid.setSelection(selectedRow, 0);
  }

  @EventHandler
  public final void gridSelection(GridSelectionEvent event) {
    // A negative row, meaning nothing is selected, dispatches nothing.
    if (event.row < 0) return;
    dispatch(new TerminalRef(terminalRows[event.row]));
  }

  protected Terminal getSelectedTerminal() {
    int row = grid.getSelectedRow();
    if (row<0) return null;
    // Loads the full record by id from the session, since the grid holds only summaries.
    return (Terminal) session.getById(terminalRows[row].terminalId);
  }

}
