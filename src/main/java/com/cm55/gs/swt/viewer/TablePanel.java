/*
 * JFace TableViewer panel whose content is row indices, as Integer, and whose label provider only
 * sets the row background. Cell text is filled by callers. Selection changes are filtered by
 * selectionEnabled and multiSelect, then dispatched as TableSelectionEvent. FillableTablePanel
 * adds SWT.VIRTUAL and dispatches a FillItemEvent whenever the table asks for a row's data, and it
 * can widen columns to fit the filled text. Style flags such as multiSelect and fullSelection must
 * be set before createControl, since they are folded into style there. SingleSelectTablePanel sets
 * multiSelect to false in its constructor.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.RowColorProvider;
import com.cm55.grid.CustomControl;
import com.cm55.grid.ColorProvider;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TablePanel extends CustomControl {

  /**
   * SWT TableViewer.
   */
  protected TableViewer tableViewer;

  /**
   * SWT Table.
   */
  protected Table table;

  /** 複数選択可能か？ */
  protected boolean multiSelect = true;

  protected boolean fullSelection = true;

  /** 行を選択できるか */
  protected boolean selectionEnabled = true;

  protected int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;

  public TablePanel()  {
  }

  @Override
  public Control createControl(Composite parent) {

    // Style is built only here, so changing multiSelect after construction has no effect on the
    // widget. It is handled instead in the selection listener.
    if (multiSelect) style |= SWT.MULTI;
    else style |= SWT.SINGLE;

    if (fullSelection) style |= SWT.FULL_SELECTION;
    tableViewer = new TableViewer(parent, style);

    tableViewer.addPostSelectionChangedListener(
      new ISelectionChangedListener() { public void selectionChanged(SelectionChangedEvent e) {
        // With selection disabled, any user selection is cleared at once and no event is
        // dispatched.
        if (!selectionEnabled) {
          if (table.getSelectionCount() > 0) table.deselectAll();
          return;
        }
        // 構築後に単一選択とされた場合は、先頭の選択だけを残す
        if (!multiSelect && table.getSelectionCount() > 1) table.setSelection(table.getSelectionIndex());
        dispatch(new TableSelectionEvent(
          table.getSelectionIndex(), table.getSelectionCount(), table.getSelectionIndices()
        ));
      }}
    );
    tableViewer.setLabelProvider(new RowColorLabelProvider());
    tableViewer.setContentProvider(new TableContentProvider());
    table =  tableViewer.getTable();
    return tableViewer.getTable();
  }

  public class TableContentProvider implements ILazyContentProvider {
    public void updateElement(int index) {
      // The element for each row is its own index, which RowColorLabelProvider turns into a
      // background colour.
      tableViewer.replace(new Integer(index), index);
    }
    public void dispose() {
    }
    public void inputChanged(Viewer v, Object old_obj, Object new_obj) {
    }
  }

  /** 行の背景色だけを付ける。セルの文字はFillItemEventで埋められたものをそのまま残す */
  protected class RowColorLabelProvider extends CellLabelProvider  {
    ColorProvider rowColoring = new RowColorProvider();
    public void update(ViewerCell cell) {
       // The cast relies on every element being the Integer row index set by TableContentProvider.
       cell.setBackground(rowColoring.colorAt((Integer) cell.getElement()));
    }
  }

  public TableViewer getTableViewer() {
    return tableViewer;
  }

  public void deselectAll() {
    table.deselectAll();
  }

  public void setSelection(int start, int end) {
    table.setSelection(start, end);
  }

  public void setTopIndex(int row) {
    table.setTopIndex(row);
  }

  public void setSelection(int index) {
    table.setSelection(index);
  }

  public void setSelection(int[] ints) {
    table.setSelection(ints);
  }

  public void setSelectionIndices(Integer[] selectedIds) {
    int[] temp = new int[selectedIds.length];
    for (int i = 0; i < temp.length; i++) {
      temp[i] = selectedIds[i];
    }
    setSelection(temp);
  }

  public void selectAll() {
    table.setSelection(0, table.getItemCount());
  }

  public void clearSelection() {
    table.setSelection(new int[0]);
  }

  public int[] getSelectionIndices() {
    int[] indices = table.getSelectionIndices();
    // Returned in ascending order regardless of the order the table reports.
    Arrays.sort(indices);
    return indices;
  }

  public int getSelectionCount() {
    return table.getSelectionCount();
  }

  public int getSelectionIndex() {
    return table.getSelectionIndex();
  }

  /**
   * 複数選択可能とするか。コントロール構築前ならスタイルに反映され、
   * 構築後に不可とした場合は選択が一行に絞られる。
   */
  public void setMultiSelect(boolean value) {
    multiSelect = value;
  }

  /** 行を選択可能とするか。不可なら選択は解除され、選択イベントも発行されない */
  public void setSelectionEnabled(boolean value) {
    selectionEnabled = value;
    if (!value && table != null) table.deselectAll();
  }

  public int getSingleSelectionIndex() {
    int[] indices = table.getSelectionIndices();
    if (indices.length == 1)
      return indices[0];
    // Gives -1 both when nothing is selected and when more than one row is selected.
    return -1;
  }

  public void clear() {
    // clearAll empties item contents, and setItemCount(0) then drops the items. The header is
    // hidden until addColumn shows it again.
    table.clearAll();
  	for (int i = table.getColumnCount() - 1; i >= 0; --i) {
  	  table.getColumn(i).dispose();
  	}
    table.setItemCount(0);
    table.setHeaderVisible(false);
  }

  public int getItemCount() {
    return table.getItemCount();
  }

  public void setItemCount(int number) {
    table.setItemCount(number);
  }

  public <T extends TablePanel> T setHeaderVisible(boolean visible) {
    table.setHeaderVisible(visible);
    // The unchecked cast to the caller's type lets calls chain on subclasses.
    return (T)this;
  }

  /** addColumnで設定したカラム幅を覚えるキー */
  protected static final String WIDTH_KEY = "width";

  /** 文字を収めるカラム幅の、文字幅に対する余白 */
  static final int FIT_MARGIN = 20;

  public <T extends TablePanel> T addColumn(String label, int width, int shift) {
   return addColumn(label,width,shift,null);
  }

  public <T extends TablePanel> T addColumn(String label, int width, int shift,ControlListener listener) {
    // 0:左寄せ、1:中央、2:右寄せ
    switch (shift) {
      case 0: shift = SWT.LEFT; break;
      case 1: shift = SWT.CENTER; break;
      case 2: shift = SWT.RIGHT; break;
    }
    TableColumn tc = new TableColumn(table, shift);
    tc.setText(label);
    // 見出しを付けたカラムがあればヘッダを表示する(clearで隠される)。見出しが収まる幅にする
    table.setHeaderVisible(true);
    GC gc = new GC(table);
    // The column is never narrower than its label plus FIT_MARGIN; for example, a label 60px wide
    // with a requested 50 gives 80.
    width = Math.max(width, gc.textExtent(label).x + FIT_MARGIN);
    gc.dispose();
    tc.setWidth(width);
    // Stored under WIDTH_KEY for FillableTablePanel.fitColumns, which compares against it.
    tc.setData(WIDTH_KEY, width);
    if (listener != null) {
    	tc.addControlListener(listener);
    }
    return (T)this;
  }


  public int getColumnCount() {
  	return table.getColumnCount();
  }

  public TableColumn getColumn(int index) {
  	return table.getColumn(index);
  }

  public TableColumn[] getColumns() {
  	TableColumn[] columns = new TableColumn[table.getColumnCount()];
  	for (int i = 0; i < columns.length; ++i) {
  	  columns[i] = table.getColumn(i);
  	}
  	return columns;
  }

  public void removeColumn(int index) {
  	table.getColumn(index).dispose();
  }
  
  public void removeAllColumns() {
  	for (int i = table.getColumnCount() - 1; i >= 0; --i) {
  	  table.getColumn(i).dispose();
  	}
  }

  /** 全カラムを除去し、ヘッダの表示を設定する。この後にカラムを追加する */
  public void resetColumns(boolean headerVisible) {
    removeAllColumns();
    table.setHeaderVisible(headerVisible);
  }

  public static class TableSelectionEvent {
    public final int first;
    public final int count;
    public final int[] indices;
    private TableSelectionEvent(int first, int count, int[] indices) {
      this.first = first;
      this.count = count;
      this.indices = indices;
    }
    public String toString() {
      StringBuilder buf = new StringBuilder();
      for (int index: indices) {
        buf.append(index+" ");
      }
      return "SelectionChangedEvent" +
        " first:" + first + ", count:" + count + ", indices:" + buf;
    }
  }

  /**
   * SetDataイベントで項目を埋める仮想テーブル
   */
  public static class FillableTablePanel extends TablePanel {

    /** 埋められた項目の内容に合わせてカラム幅を広げる */
    protected boolean fitMode;

    public FillableTablePanel() {
      // Set in the constructor so the flag is already in style when createControl builds the
      // viewer.
      style |= SWT.VIRTUAL;
    }

    /** 項目行の幅フィットモードを設定する */
    public void setFitMode(boolean value) {
      fitMode = value;
    }
    public Control createControl(Composite parent) {
      Control control = super.createControl(parent);
      table.addListener(
        SWT.SetData,
        new Listener() {
          @Override
          public void handleEvent(Event event) {
            TableItem item = (TableItem)event.item;
            // TableItemにマップされたデータインデックスを取り出す
            int index = table.indexOf(item);
            // GTKは行を消去する途中でもその行を求めてくるが、既に表に無い(-1)ので埋めない
            if (index < 0) return;
            // Listeners fill the item's text through the FillItemEvent. Fitting therefore runs
            // after dispatch, when the text is present.
            dispatch(new FillItemEvent(index, item));
            if (fitMode) fitColumns(item);
          }
        }
      );
      return control;
    }
    public void redraw() {
      tableViewer.refresh();
      // clearAll drops the cached contents of virtual items, so visible rows ask for data again
      // through SetData.
      table.clearAll();
    }

    /**
     * 項目の各セルが収まるまでカラムを広げる。GTKは表示前に幅を変えると他のカラム幅を0と返すので、
     * 設定した幅も覚えておき、大きい方と比べる
     */
    protected void fitColumns(TableItem item) {
      GC gc = new GC(table);
      try {
        for (int i = 0; i < table.getColumnCount(); i++) {
          TableColumn column = table.getColumn(i);
          // Columns without a stored Integer width count as 0 here, so only getWidth is used for
          // them.
          int current = Math.max(column.getWidth(), column.getData(WIDTH_KEY) instanceof Integer w ? w : 0);
          int width = gc.textExtent(item.getText(i)).x + FIT_MARGIN;
          if (current >= width) continue;
          column.setWidth(width);
          column.setData(WIDTH_KEY, width);
        }
      } finally {
        gc.dispose();
      }
    }
  }

  /**
   * 単一選択のみ可能なテーブル
   */
  public static class SingleSelectTablePanel extends FillableTablePanel {

    public SingleSelectTablePanel() {
      // Set before createControl runs, so the widget is built with SWT.SINGLE.
      multiSelect = false;
    }

    public void selectIndex(int index) {
      setSelection(new int[]{index});
    }
  }

  public static class FillItemEvent {
    public int index;
    public TableItem item;
    private FillItemEvent(int index, TableItem item) {
      this.index = index;
      this.item = item;
    }
    public String toString() {
      return "FillItemEvent " + index + ", " + item;
    }
  }
}
