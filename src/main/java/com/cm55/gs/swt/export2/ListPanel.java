/*
 * Shows the items of a ListWrapper in a JFace table and lets the user reorder them by dragging
 * within the same panel. The viewer's input is an array of row indices, and the label provider
 * turns each index back into an item through listWrapper and the subclass's getColumnText. Each
 * event from the wrapper rebuilds that index array through reset and, except for removals, selects
 * the affected rows. A drag stores the selected indices in DragContext, the drop adapter reads
 * them back, and performMove removes and reinserts the items. Table selections are re-sent to
 * listeners as SelectionChange.
 */
package com.cm55.gs.swt.export2;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

/**
 * リスト。リストはドラッグによる並び替えが可能。
 * 
 * 任意なインデックスの要素がセレクトされる
 * 任意な複数の要素がアップデートされた際、再描画される
 * リストに要素が何らかの形で追加された時、セレクトされる
 */
public abstract class ListPanel<T> extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ListPanel.class);

  private static Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };

  @Bound
  public TablePanel listTable;
  private TableViewer tableViewer;
  private Table table;

  public ListPanel() {
    this.panelItem = new FormItem(this, new FieldItem("listTable", TablePanel.class));
  }

  @Override
  protected void initialize() {

    initColumns(listTable);

    tableViewer = listTable.getTableViewer();
    table = tableViewer.getTable();

    tableViewer.setContentProvider(new IStructuredContentProvider() {
      public Object[] getElements(Object inputElement) {
        if (inputElement == null)
          return new Object[0];
        // The input is the Integer index array built by reset; null gives an empty table.
        return (Object[]) inputElement;
      }

      public void dispose() {
      }

      public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
      }
    });

    tableViewer.setLabelProvider(new ITableLabelProvider() {
      public String getColumnText(Object element, int columnIndex) {
        // Elements are row indices, not items, so the item is looked up in listWrapper each time a
        // cell is drawn.
        int index = (Integer) element;
        return ListPanel.this.getColumnText(listWrapper.get(index), columnIndex);
      }

      public Image getColumnImage(Object element, int columnIndex) {
        return null;
      }

      public void addListener(ILabelProviderListener listener) {
      }

      public void removeListener(ILabelProviderListener listener) {
      }

      public void dispose() {
      }

      public boolean isLabelProperty(Object element, String property) {
        return false;
      }
    });

    table.setHeaderVisible(true);

    // ドラッグ・ソース作成
    DragSource source = new DragSource(tableViewer.getTable(), DND.DROP_MOVE);
    // ドラッグ・データ型作成
    source.setTransfer(transfers);
    // ドラッグ・リスナー設定
    source.addDragListener(new DragListener());
    // DropTarget settings

    DropTarget droptarget = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE);
    droptarget.setTransfer(transfers);
    droptarget.addDropListener(new DropAdapter());

    listTable.addListener(TablePanel.TableSelectionEvent.class, this, "selectionChanged");
  }

  public void reset() {
    // For a list of three items the input is {0, 1, 2}. A null wrapper gives an empty array, so
    // the label provider is never asked for a row.
    Integer[] input = new Integer[listWrapper == null ? 0 : listWrapper.size()];
    for (int i = 0; i < input.length; i++)
      input[i] = i;
    tableViewer.setInput(input);
  }

  public int getSelectionCount() {
    return listTable.getSelectionCount();
  }

  public int[] getSelectedIndices() {
    return listTable.getSelectionIndices();
  }

  /**
   * テーブルのカラムを初期化する。
   */
  abstract protected void initColumns(TablePanel tablePanel);

  abstract protected String getColumnText(Object object, int column);

  protected ListWrapper<T> listWrapper;

  public void setListWrapper(ListWrapper<T> _listWrapper) {
    // Detach from the old wrapper first so its events stop resetting this panel.
    if (listWrapper != null)
      listWrapper.removeListener(ListWrapper.Event2.class, this);
    listWrapper = _listWrapper;
    if (listWrapper != null)
      listWrapper.addListener(ListWrapper.Event2.class, this, "listWrapperEvent");
    reset();
  }

  public ListWrapper<T> getListWrapper() {
    return listWrapper;
  }

  @EventHandler
  public void listWrapperEvent(ListWrapper.Event2 event) {
    if (logger.isTraceEnabled())
      logger.trace("ListWrapper.Event " + event);
    reset();
    // Added or replaced rows become the selection; removal events carry the positions of items
    // that are gone, so they are not used for selecting.
    if (!(event instanceof ListWrapper.RemoveEvent))
      listTable.setSelection(event.indices);
  }

  protected class DragListener implements DragSourceListener {

    public void dragStart(DragSourceEvent e) {
      if (logger.isTraceEnabled())
        logger.trace("table dragStart ");
      int[] indices = table.getSelectionIndices();
      if (indices.length == 0) {
        e.doit = false;
        return;
      }
      e.doit = true;
      // The source panel and indices stored here are what validateDrop and performDrop read back;
      // dragFinished clears them.
      DragContext.start(ListPanel.this, indices);
    }

    public void dragSetData(DragSourceEvent event) {
      if (logger.isTraceEnabled())
        logger.trace("table dragSetData");
      // 実際のデータは DragContext で受け渡すため、ダミーの値を設定する
      event.data = "TEST";
    }

    public void dragFinished(DragSourceEvent event) {
      if (logger.isTraceEnabled())
        logger.trace("table dragFinished");
      DragContext.clear();
    }
  }

  protected class DropAdapter extends ViewerDropAdapter {
    protected Integer dropRow;

    protected DropAdapter() {
      super(tableViewer);
    }

    public boolean validateDrop(Object target, int op, TransferData type) {
      if (logger.isTraceEnabled())
        logger.trace("validateDrop " + target + ",  " + op + ", " + type);
      // The target is the index element of the row under the cursor, or null away from any row. It
      // is cached because performDrop receives only the transfer data.
      dropRow = (Integer) target;
      Object src = DragContext.source();
      Object data = DragContext.getData();
      return acceptDrop(src, dropRow, data);
    }

    public boolean performDrop(Object _data) {
      if (logger.isTraceEnabled())
        logger.trace("performDrop");
      Object src = DragContext.source();
      Object data = DragContext.getData();
      performMove(src, dropRow, data);
      return true;
    }
  };

  @EventHandler
  public void selectionChanged(TablePanel.TableSelectionEvent event) {
    if (logger.isTraceEnabled())
      logger.trace("selectionChanged " + event);
    dispatch(new SelectionChange(event.first, event.count, event.indices));
  }

  public class SelectionChange {
    public final int first;
    public final int count;
    public final int[] indices;

    private SelectionChange(int _first, int _count, int[] _indices) {
      this.first = _first;
      this.count = _count;
      this.indices = _indices;
    }
  }

  public int getItemCount() {
    return listWrapper.size();
  }

  public T getItem(int index) {
    return listWrapper.get(index);
  }

  public void redraw() {
    // Refresh re-reads labels for the current index input but does not rebuild it; reset does
    // that.
    tableViewer.refresh();
  }

  protected boolean acceptDrop(Object src, Integer dropRow, Object data) {
    // Only drags that started in this same panel are accepted.
    if (src == this)
      return true;
    return false;
  }

  /**
   * Example: items [A,B,C,D,E], selected {1,3}, dropped on row 4. Working from the last index,
   * removing D at 3 lowers the target to 3, then removing B at 1 lowers it to 2. That leaves
   * [A,C,E] with removed [D,B]. Inserting each at 2 gives [A,C,B,D,E], and rows 2..3 end up
   * selected.
   */
  protected void performMove(Object source, Integer targetIndex, Object data) {
    if (source != this)
      return;
    int[] srcIndices = (int[]) data;
    if (targetIndex == null) {
      // A drop outside any row appends the moved items at the end.
      targetIndex = listWrapper.size();
    }

    List<T> removedElements = new ArrayList<T>();

    for (int i = srcIndices.length - 1; i >= 0; i--) {
      int srcIndex = srcIndices[i];
      // Each removed row that lies before the target shifts the target up by one.
      if (srcIndex < targetIndex)
        targetIndex--;
      T element = listWrapper.remove(srcIndex);
      removedElements.add(element);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("removedElements " + removedElements.size() + ", dstIndex "
          + targetIndex);
    }

    // The removed items are in reverse order, so inserting them all at the same index restores
    // their original order.
    for (int i = 0; i < removedElements.size(); i++)
      listWrapper.add(targetIndex, removedElements.get(i));

    // Each remove and add has already fired a wrapper event and a reset; this final reset and the
    // selection below leave the moved block selected.
    reset();

    listTable.setSelection(targetIndex, targetIndex + removedElements.size() - 1);
  }
}
