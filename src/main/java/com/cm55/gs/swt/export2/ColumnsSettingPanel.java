/*
 * Lets the user choose, create, edit and delete named column sets held in an Exporter.Columns,
 * treating the set returned by getFirst as the current one. setSettings takes a clone of the
 * caller's settings and calls reset. Reset reads the first set into columnArray, sizes the grid,
 * and enables select, edit and delete only when a set exists. Every button handler reorders or
 * changes the clone and then calls reset again. The owning panel validates through checkError and
 * collects the result through getColumnsSetting.
 */
package com.cm55.gs.swt.export2;

import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.swt.column.ColumnSetPanel.ColumnSetDialog;
import com.cm55.gs.swt.column.ColumnSetPanel.ColumnSetInput;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class ColumnsSettingPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ColumnsSettingPanel.class);

  /**
   * Working clone of the settings passed to setSettings; its first column set is the one shown and
   * edited.
   */
  private Exporter.Columns columnsSetting;

  @Bound
  public Button selectButton;

  @Bound
  public Label2 selectLabel;

  @Bound
  public Button editButton;

  @Bound
  public Button deleteButton;

  @Bound
  public Grid columnsGrid;

  /**
   * Result of columnsSetting.getFirst() from the last reset; null when there are no sets, which
   * disables select, edit and delete.
   */
  private VarColArray columnArray;

  @Bound
  public Label warningLabel;

  public ColumnsSettingPanel() {

    panelItem = new FormItem(this, new Layouts.ColumnLayout(new Layouts.CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "selectArray"),
        new LabelItem("selectLabel", ""), new ActionItem(new ItemGroup(new Item[] {
            new ButtonItem(null, "新規", "newArray"),
            new ButtonItem("editButton", "編集", "editArray"),
            new ButtonItem("deleteButton", "削除", "deleteArray")}))),
        new FieldItem("columnsGrid", Grid.class),
        new SpacerItem("warningLabel", "")));
  }

  @Override
  protected void initialize() {
    final VarColContext ctx = new VarColContext(session);
    // Each cell reads its row from columnArray, so these callbacks rely on reset keeping the
    // grid's row count equal to columnArray.size().
    columnsGrid.setColumns(new Column[] { new Column("表示タイトル", "＊＊＊＊＊＊＊＊") {
      @Override
      protected String getText(int row) {
        return columnArray.get(row).getTitle();
      }
    }, new NumberColumn("列幅", "12345678") {
      @Override
      protected Number getNumber(int row) {
        return columnArray.get(row).getWidth();
      }
    }, new Column("列機能", null) {
      @Override
      protected String getText(int row) {
        return columnArray.get(row).getAnnotatedName(ctx);
      }
    }});
    warningLabel.setForeground(Colors.WARNING);
  }

  public void setSettings(Exporter.Columns _setting, String columnsNote) {
    assert _setting != null;
    // Later button actions reorder and edit this clone, and getColumnsSetting returns it rather
    // than the argument.
    this.columnsSetting = (Exporter.Columns) _setting.clone();
    // A null note leaves the warning label's current text in place.
    if (columnsNote != null)
      warningLabel.setText(columnsNote);
    reset();
  }

  private void reset() {
    columnArray = columnsSetting.getFirst();
    if (columnArray != null) {
      columnsGrid.setRowCount(columnArray.size());
      selectLabel.setText(columnArray.getTitle());
    } else {
      columnsGrid.setRowCount(0);
      selectLabel.setText("");
    }
    selectButton.setEnabled(columnArray != null);
    editButton.setEnabled(columnArray != null);
    deleteButton.setEnabled(columnArray != null);
  }

  @EventHandler
  public void selectArray(SelectionEvent _e) {
    new PopupMenu(getShell(), columnsSetting.getTitles()).show(selectButton,
        SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
          public void accept(Integer index) {
            // Moving the chosen set to the front makes it current, since reset reads the first
            // set.
            columnsSetting.moveToFront(index);
            ColumnsSettingPanel.this.reset();
          }
        });
    return;
  }

  @EventHandler
  public void newArray(SelectionEvent _e) {

    VarColArray newArray = columnsSetting.createDefault();
    VarColContext ctx = new VarColContext(session);
    ColumnSetInput input = new ColumnSetInput(newArray,columnsSetting.createDbColumns(ctx));
    VarColArray resultArray = new ColumnSetDialog(getShell(), "表示列設定").executeWith(session, input);

    // A null result means the dialog produced no array, and the settings stay unchanged.
    if (resultArray == null)
      return;

    columnsSetting.addFirst(resultArray);

    reset();

  }

  @EventHandler
  public void editArray(SelectionEvent _e) {

    VarColContext ctx = new VarColContext(session);

    ColumnSetInput input = new ColumnSetInput(columnArray,columnsSetting.createDbColumns(ctx));
    VarColArray resultArray = new ColumnSetDialog(getShell(), "表示列設定").executeWith(session, input);

    if (resultArray == null)
      return;

    // The edited array replaces the current first set instead of being added as a new one.
    columnsSetting.setFirst(resultArray);

    reset();
    return;

  }

  @EventHandler
  public void deleteArray(SelectionEvent _e) {
    // With no current set there is nothing to remove; otherwise removeFirst drops the current set,
    // and after reset the next one becomes current.
    if (columnArray == null)
      return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この設定を削除しますか？");
    if (!yes)
      return;

    columnsSetting.removeFirst();
    reset();
    return;
  }

  public boolean checkError() {
    if (columnArray == null) {
      MessageDialogs.showWarning(getShell(), "設定がありません");
      return false;
    }
    return true;
  }

  public Exporter.Columns getColumnsSetting() {
    return columnsSetting;
  }

}
