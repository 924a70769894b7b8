/*
 * Shows a numbered list of choices, which the user picks by moving with line keys, confirming with
 * an Enter key, or typing the one-based number. Keys are looked up through the stored key
 * definitions, so the hotkey settings decide which keys act as Enter, Escape and line moves. The
 * choice goes to `onSelected`, with null for Escape. `SelectionDialog` wraps the panel in a modal
 * dialog, keeps that result and closes, and `show` returns it.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.KeyCode;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 選択パネル
 * <pre>
 *   S selected = SelectionPanel.show(...);
 *   if (selected == null) canceled;
 * </pre>
 *
 */
public class SelectionPanel<S> extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(SelectionPanel.class);
  
  private String[] labels;
  
  private S[] selections;
  
  @Bound
  public GridEvents selectionGrid;
  
  @Bound
  public KeyInputField selectionEdit;
  
  private KeyDefinitions keyDefinitions;
  
  /**
   * Requires at least one label and exactly one selection per label; index i in `labels` is
   * displayed, and index i in `selections` is returned.
   */
  public SelectionPanel(String[] labels, S[] selections) {
    assert labels.length > 0;
    assert labels.length == selections.length;
    this.labels = labels;
    this.selections = selections;
    
    panelItem = new FormItem(this, new ColumnLayout(null,
       new FieldItem("selectionGrid", GridEvents.class),
       new FieldItem("selectionEdit", KeyInputField.class)
    ));
  }
  
  @Override
  protected void initialize() {
    
    // グリッドの初期化
    selectionGrid.setColumns(new Column[] {
      new RightTextColumn("番号", "12345") {
        @Override
        public String getText(int row) {
          // Numbers shown are one-based: row 0 displays "1", which matches the typed-number input
          // below.
          return (row + 1) + "";
        }
      },
      new Column("選択肢", null) {
        @Override
        public String getText(int row) {
          return labels[row];
        }
      }
    });
    selectionGrid.setRowSelect(true);
    // The first row starts selected, so Enter works at once.
    selectionGrid.setSelection(0, 0);
    selectionGrid.setRowCount(labels.length);
    
    // フィールドとの紐付け
    selectionGrid.setFocusTarget(selectionEdit.getControl());
    
    // キー割り付けの取得
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);
    
    // Whole numbers only. Enter, Enter2 and both line moves are registered as single keys, and
    // Enter and Enter2 also as end keys for typed text.
    KeyInputField.NumberMode mode = new KeyInputField.NumberMode().setDecimal(false);
    mode.addSingleKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.ENTER),
      keyDefinitions.getKey(RegisterFunction.ENTER2),
      keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
      keyDefinitions.getKey(RegisterFunction.NEXT_LINE)});
    mode.addEndKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.ENTER),
      keyDefinitions.getKey(RegisterFunction.ENTER2)});
    // Escape raises an `EscapedEvent`, which this panel reports as a null selection (cancel).
    selectionEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    selectionEdit.setMode(mode);
  
    selectionEdit.addListener(KeyInputField.InputEvent.class, this, "selectionEditEvent");
    selectionEdit.setFocus();
  }

  @EventHandler
  protected void selectionEditEvent(KeyInputField.InputEvent e) {
    if (e instanceof KeyInputField.EscapedEvent) {
      onSelected(null);
      return;
    }
    
    if (e instanceof KeyInputField.SingleKeyEvent) {
      KeyInputField.SingleKeyEvent ske = (KeyInputField.SingleKeyEvent)e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      
      // The row is negative when nothing is selected, and then Enter does nothing.
      int row = selectionGrid.getSelectedRow();
      switch(func) {
        case ENTER: case ENTER2:
          if (row < 0) break;
          onSelected(selections[row]);
          break;
        case PREVIOUS_LINE:
          // Moves stop at the ends rather than wrapping: at row 0, `PREVIOUS_LINE` gives -1 and
          // the selection stays put.
          row--;
          if (row>=0) { selectionGrid.setSelection(row,0); };
          break;
        case NEXT_LINE:
          row++;
          if (row<labels.length) { selectionGrid.setSelection(row,0); };
          break;
        default: {
          assert false;
        }
      }
      return;
    }
    
    if (e instanceof KeyInputField.TerminatedTextEvent) {
      KeyInputField.TerminatedTextEvent ie = (KeyInputField.TerminatedTextEvent)e;
      try {
        // Typing "3" selects `selections[2]`. An out-of-range number such as "0", or non-numeric
        // text, is ignored and the panel stays open.
        int row = Integer.parseInt(ie.text) - 1;
        if (row < 0 || row >= labels.length) return;
        onSelected(selections[row]);
      } catch (Exception itemException) {
        return;
      }
      return;
    }
    
    assert false;
  }
  
  /**
   * 選択された場合のイベント。キャンセル時はnull
   */
  protected void onSelected(S selected) {
    
  }

  /**
   * Returns the chosen element, or null if the user cancelled.
   */
  public static <S> S show(Control parentControl, String title, String[] labels, S[] selections, Font font, Session session) {
    return new SelectionDialog<S>(parentControl, title, labels, selections).open(font, session);
  }
  
  public static class SelectionDialog<S> extends BaseDialog {
    
    public SelectionPanel<S> selectionPanel;
    
    protected S selection;
    
    public SelectionDialog(Control parentControl, String title, String[] labels, S[] selections) {
      super (parentControl, title, DialogMode.PRIMARY_MODAL, true);
      // The anonymous subclass stores the result on the dialog and closes it, for both a choice
      // and a cancel.
      selectionPanel = new SelectionPanel<S>(labels, selections) {
        @Override
        protected void onSelected(S selected) {
          SelectionDialog.this.selection = selected;
          SelectionDialog.this.close();
        }
      };
      new DialogBuilder().applyLayout(contentArea, this, new MenuBarLayout(selectionPanel.getPanelItem()));
      packWithMinWidth(600);
    }
    
    /**
     * Initializes the panel with the session and shell and applies the font before restoring
     * bounds; the returned value is whatever `onSelected` stored, null if nothing was.
     */
    public S open(Font font, Session session) {
      selectionPanel.init(session, getShell());
      FontHelper.applyFont(getShell(), font);
      super.restoreBounds(session);
      return selection;
    }
  }
}
