/*
 * Shows a list of choices in a grid with a numbered first column and a key input field underneath,
 * and reports the choice through onSelect. The user can move a row with the up and down keys bound
 * in the stored KeyDefinitions and pick it with an enter key. They can also type a 1-based row
 * number and end it with an enter key, or press escape to select null. SelectionDialog wraps the
 * table in a primary modal dialog whose onSelect override records the choice and closes; open
 * returns that recorded choice, and showDialog does all of this in one call.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.KeyCode;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyInputField.EscapedEvent;
import com.cm55.gs.swt.register2.KeyInputField.InputEvent;
import com.cm55.gs.swt.register2.KeyInputField.NumberMode;
import com.cm55.gs.swt.register2.KeyInputField.SingleKeyEvent;
import com.cm55.gs.swt.register2.KeyInputField.TerminatedTextEvent;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 選択対象を表示するダイアログ
 * 
 * @param <S> 選択対象を表す
 */
public class SelectionTable<S> extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(SelectionTable.class);
  
  /** 選択対象 */
  private S[] selections;
  
  /** グリッド用カラム */
  private Column[] columns;
  
  @Bound public GridEvents selectionGrid;
  @Bound public KeyInputField selectionEdit;
  
  private KeyDefinitions keyDefinitions;
  
  /**
   * コントラクタ
   * @param selections 対象物
   * @param columns グリッド用カラム
   */
  public SelectionTable(S[] selections, Column[] columns) {

    // At least one item is required, since initialize preselects row 0.
    assert selections.length > 0;
    
    this.selections = selections;
    this.columns = columns;

    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(null,  
            new FieldItem("selectionGrid", GridEvents.class),
            new FieldItem("selectionEdit", KeyInputField.class)
            )      
    );
  }

  @Override
  protected void initialize() {

    List<Column> columnList = new ArrayList<>(Arrays.asList(columns));
    // The prepended number column shows row+1, so grid row 0 reads 1; typed numbers follow the
    // same 1-based scheme.
    columnList.add(0, new RightTextColumn("番号", "12345") {
      @Override
      public String getText(int row) {
        return ""+(row+1);
      }          
    });
    selectionGrid.setColumns(columnList.toArray(new Column[0]));

    selectionGrid.setRowSelect(true);
    selectionGrid.setSelection(0, 0);
    selectionGrid.setRowCount(selections.length);
    
    // グリッドに入力欄のコントロールを関連付ける
    selectionGrid.setFocusTarget(selectionEdit.getControl());

    // キー定義を取得し、入力モードのキーを設定する。
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    // Keys are looked up from the KeyDefinitions instance held in the preference store, so
    // whatever bindings it holds apply here.
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);
    
    // Input is integer-only. The two enter keys are registered both as single keys and as end
    // keys, and the handler below deals with both SingleKeyEvent and TerminatedTextEvent.
    NumberMode mode = new NumberMode().setDecimal(false); 
    mode.addSingleKeys(
        new KeyCode[] {
          keyDefinitions.getKey(RegisterFunction.ENTER),
          keyDefinitions.getKey(RegisterFunction.ENTER2),
          keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
          keyDefinitions.getKey(RegisterFunction.NEXT_LINE)});
    mode.addEndKeys(
        new KeyCode[] {
          keyDefinitions.getKey(RegisterFunction.ENTER),
          keyDefinitions.getKey(RegisterFunction.ENTER2)});
    selectionEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    
    selectionEdit.setMode(mode);        
    selectionEdit.addListener(InputEvent.class, this, "selectionEditEvent");
    selectionEdit.setFocus();
  }
  
  @EventHandler
  protected void selectionEditEvent(InputEvent e) {
    // Escape selects null, which SelectionDialog stores as its result.
    if (e instanceof EscapedEvent) {
      onSelect(null);      
      return;
    }
    
    if (e instanceof SingleKeyEvent) {
      SingleKeyEvent ske = (SingleKeyEvent)e;
      // Only the four functions registered as single keys are expected here; any other function
      // reaches the assert.
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      int row = selectionGrid.getSelectedRow();
      switch (func) {      
        case ENTER: case ENTER2: {
          // Enter with no selected row (row < 0) does nothing.
          if (row < 0) break;
          onSelect(selections[row]);
          break;
        }
        case PREVIOUS_LINE: {
          // Moving up from row 0, or down from the last row, leaves the selection unchanged.
          row = row - 1;
          if (row < 0) break;
          selectionGrid.setSelection(row, 0);
          break;
        }
        
        case NEXT_LINE: {
          row = row + 1;
          if (row >= selections.length) break;
          selectionGrid.setSelection(row, 0);
          break;
         }        
        default: assert false;
      }
      return;
    }
    
    if (e instanceof TerminatedTextEvent) {
      TerminatedTextEvent ie = (TerminatedTextEvent)e;
      try {
        // Typed text is a 1-based row number: with three items, "3" selects selections[2] while
        // "0" or "4" is ignored. Empty or non-numeric text makes parseInt throw, and the catch
        // ignores it.
        int row = Integer.parseInt(ie.text) - 1;
        if (row < 0 || row >= selections.length) return;
        onSelect(selections[row]);
        return;
      } catch (Exception ex) {
        return;
      }
    }
    
    assert false;
  }

  /**
   * 選択された時の処理。
   * @param selection 選択項目
   */
  protected void onSelect(S selection) {
  }
  
  public static <S> S showDialog(final Control parentControl, String title, S[] selections, Font font, Session session, Column... columns) {
    // Builds a SelectionDialog and returns whatever its open returns.
    return new SelectionDialog<S>(parentControl, title, selections, columns).open(font, session);
  }
  
  /**
   * ダイアログ本体
   * @param <S>
   */
  public static class SelectionDialog<S> extends BaseDialog {

    protected S selection;
      
    public SelectionTable<S> table;
    
    public SelectionDialog(Control parentControl, String title, S[] selections, Column[] columns) {
      super(parentControl, title, DialogMode.PRIMARY_MODAL, true);
      
      table = new SelectionTable<S>(selections, columns) {
        @Override
        protected void onSelect(S selection) {
          // The choice is stored before closing so that open can return it.
          SelectionDialog.this.selection = selection;          
          SelectionDialog.this.close();
        }        
      };
      
      DialogBuilder tb = new DialogBuilder();
      tb.applyMarginLayout(contentArea, this, new MenuBarLayout(table.getPanelItem()));
      // This is only the initial size; open later calls restoreBounds with the session.
      getShell().setSize(600, 400);
    }
    
    public S open(Font font, Session session) {      
      // The table receives the session here, at open time, rather than in the constructor.
      table.init(session, getShell());      
      FontHelper.applyFont(getShell(), font);
      super.restoreBounds(session);
      // Returns whatever onSelect stored, which is null after escape or when nothing was chosen.
      return selection;
    }
  }
  
}
