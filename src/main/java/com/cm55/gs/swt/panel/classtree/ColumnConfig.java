/*
 * Chooses which saved column arrangement the item table shows. setDelegate gives the column set
 * of the current tree; its saved arrangements fill a drop-down, and choosing one (or getting a new
 * column set) fires ColumnSelectionEvent with that arrangement, null when there is none. In
 * editor mode an edit button opens the arrangement in ColumnSetDialog, stores the edited one in
 * place and fires the event again; unsaved tree changes are settled first through the dirty
 * checker.
 */
package com.cm55.gs.swt.panel.classtree;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ComboWrapper;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.swt.column.ColumnSetPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.DirtyChecker;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * アイテム表示列の選択
 */
public class ColumnConfig extends BasePanel {

  /** 表示列の選択 */
  public static class ColumnSelectionEvent {
    public final VarColArray columns;
    public ColumnSelectionEvent(VarColArray columns) {
      this.columns = columns;
    }
    @Override
    public String toString() {
      return "ColumnSelectionEvent " + columns;
    }
  }

  protected final boolean editorMode;

  protected VarColumnBase columnSet;
  protected List<VarColArray> arrays = new ArrayList<>();
  protected DirtyChecker dirtyChecker;

  @Bound public ComboWrapper arrayCombo;
  @Bound public Button editButton;

  public ColumnConfig(boolean editorMode) {
    this.editorMode = editorMode;
    panelItem = new FormItem(this, new LabeledItem(null, "表示列", new ItemGroup(
      new FieldItem("arrayCombo", ComboWrapper.class),
      editorMode ? new ButtonItem("editButton", "編集", "edit") : null
    )));
  }

  @Override
  protected void initialize() {
    arrayCombo.addListener(ComboWrapper.ComboSelectionEvent.class, this, "arraySelection");
    if (editButton != null) editButton.setEnabled(false);
  }

  public void setDirtyChecker(DirtyChecker dirtyChecker) {
    this.dirtyChecker = dirtyChecker;
  }

  /** 列セットを設定し、その最初の配置を選択する */
  public void setDelegate(VarColumnBase columnSet) {
    this.columnSet = columnSet;
    arrays = new ArrayList<>();
    if (columnSet != null) {
      columnSet.setSession(session);
      arrays.addAll(columnSet.loadArrays());
    }
    fillCombo(0);
  }

  private void fillCombo(int index) {
    String[] names = new String[arrays.size()];
    for (int i = 0; i < names.length; i++) names[i] = arrays.get(i).getTitle();
    arrayCombo.setItems(names);
    if (editButton != null) editButton.setEnabled(names.length > 0);
    if (names.length > 0) arrayCombo.select(index);
    dispatch(new ColumnSelectionEvent(names.length > 0 ? arrays.get(index) : null));
  }

  @EventHandler
  public void arraySelection(ComboWrapper.ComboSelectionEvent e) {
    if (e.index < 0) return;
    dispatch(new ColumnSelectionEvent(arrays.get(e.index)));
  }

  @EventHandler
  public void edit(SelectionEvent e) {
    int index = arrayCombo.getSelectionIndex();
    if (columnSet == null || index < 0) return;
    if (dirtyChecker != null && !dirtyChecker.checkDirty(this)) return;
    VarColArray edited = new ColumnSetPanel.ColumnSetDialog(editButton, "表示列の編集").executeWith(session,
      new ColumnSetPanel.ColumnSetInput(arrays.get(index), columnSet.createRoot(new VarColContext(session))));
    if (edited == null) return;
    arrays.set(index, edited);
    columnSet.saveArrays(arrays);
    fillCombo(index);
  }
}
