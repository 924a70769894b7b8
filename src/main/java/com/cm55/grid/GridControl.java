/*
 * Draws a scrollable, spreadsheet-like grid on an SWT Composite. It paints the header and every
 * cell itself on each paint event and shows a vertical Slider on the right when the rows do not
 * fit. Geometry comes from fontHeight, headerHeight, rowHeight, gridLine and cellGap, plus column
 * widths from a ColumnSet. updateLayout recomputes visibleRows, clamps topRow and shows or hides
 * the slider, while getCellRect and getCellAt convert between cells and pixels. Mouse and key
 * input go through moveSelection to setSelection, which commits and closes the open CellEditor,
 * repaints, scrolls, opens the column's editor for the new cell and notifies selection listeners.
 */
package com.cm55.grid;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * Grid表示。Paintイベントの度に再描画する。
 * 
 */
public class GridControl extends Composite {

  /**
   * Every trace call below is guarded by isTraceEnabled, so the StringBuilder messages are only
   * built when tracing is on.
   */
  private static final Logger LOG = LoggerFactory.getLogger(GridControl.class);

  public static final String ELLIPSIS = "\u2026";

  /**
   * Its selection drives setTopRow, and updateLayout sets its bounds, range and visibility.
   */
  protected Slider scrollBar; // スクロールバー。右端。

  /**
   * Pixel width reserved for the slider, set to 0 when it is hidden; getDataArea subtracts it only
   * while the slider is visible.
   */
  protected int scrollBarWidth;

  protected int rowCount; // 行の数
  protected int columnCount; // 列の数

  /**
   * Replaced by fontHeight + 4 on every setFont call, so setHeaderHeight must be called after any
   * font change.
   */
  protected int headerHeight; // ヘッダ高さ

  /**
   * Like headerHeight, this is reset to fontHeight + 4 by setFont.
   */
  protected int rowHeight; // 行（データ）の高さ

  protected int fontHeight; // フォントの高さ

  /**
   * Height of the horizontal line under the header and under each row, so the vertical pitch of
   * one row is rowHeight + gridLine.
   */
  protected int gridLine = 1; // グリッドライン幅

  /**
   * Horizontal gap between adjacent columns; cellGap * (columnCount - 1) is subtracted from the
   * width before it is split into column widths.
   */
  protected int cellGap = 1;
  
  /**
   * updateLayout and showRowAtTop keep this within 0 to rowCount - visibleRows.
   */
  protected int topRow; // 現在上に出ている行の番号。通常０だが、スクロールなどにより１以上となる場合もあり。

  protected int visibleRows; // 可視となっている行の数。

  /**
   * setSelection changes row and column together, and moveSelection uses -1,-1 to mean that the
   * move ran past an edge.
   */
  protected int selectedRow = -1; // 選択セルの行指定。-1の場合は選択無し
  protected int selectedCol = -1; // 選択セルの列指定。-1の場合は選択無し

  /**
   * There is at most one live editor, always for the selected cell: openEditor creates it and
   * closeEditor drops it.
   */
  protected CellEditor editor; // セルエディタ。無しならnull。

  /**
   * When true, the whole selected row is highlighted and repainted instead of a single cell.
   */
  protected boolean rowSelect; // 行選択

  /**
   * Only the one-argument constructor sets this to true; the focus listener in CustomTextEditor
   * reads it.
   */
  protected boolean commitOnFocusLost;  // フォーカス喪失の際にコミットする
  
  /**
   * Affects only LEFT and RIGHT moves, which then continue on the previous or next row instead of
   * stopping at the row's edge.
   */
  protected boolean wrapping = true; // カーソル移動のラッピングを行う

  /**
   * Null until setColumns is called; canSelect, paintCell, createEditor and mouseDown dereference
   * it for any real cell, so columns must be set before rows are shown or clicked.
   */
  protected ColumnSet columnSet;

  /**
   * NO_BACKGROUND keeps the platform from clearing the control before paintGrid draws it. This
   * constructor also turns on commit-on-focus-loss, which the two-argument constructor leaves off.
   */
  public GridControl(Composite parent) {
    this(parent, SWT.NO_BACKGROUND | SWT.BORDER);
    commitOnFocusLost = true;
  }

  /**
   * Every listener forwards to an overridable protected method, so subclasses change behaviour by
   * overriding instead of adding listeners.
   */
  public GridControl(Composite parent, int style) {
    super(parent, style);

    // 垂直スクロールバーを生成し、その選択イベント受信時にスクロールを行う。
    scrollBar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    // The initial range is selection 0, minimum 0, maximum 100, thumb 10, increment 1 and page 10;
    // updateLayout replaces these with topRow, rowCount and visibleRows whenever the slider is
    // needed.
    scrollBar.setValues(0, 0, 100, 10, 1, 10);
    scrollBar.addSelectionListener(
        new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
            // Dragging the slider moves topRow directly; setTopRow repaints the rows and
            // repositions the editor.
            setTopRow(scrollBar.getSelection());
          }
        });

    // コントロールのさまざまなイベントに対するリスナを設定。

    addFocusListener(
        new FocusListener() {
          public void focusGained(FocusEvent e) {
            GridControl.this.focusGained(e);
          }

          public void focusLost(FocusEvent e) {
            GridControl.this.focusLost(e);
          }

        });

    addControlListener(
        new ControlAdapter() {
          public void controlResized(ControlEvent e) {
            // A resize changes how many rows fit, so visibleRows, topRow and the slider have to be
            // recomputed.
            updateLayout(e);
          }
        });

    addPaintListener(
        new PaintListener() {
          public void paintControl(PaintEvent e) {
            paintGrid(e);
          }
        });

    addMouseListener(
        new MouseAdapter() {
          public void mouseDown(MouseEvent e) {
            GridControl.this.mouseDown(e);
          }

          public void mouseUp(MouseEvent e) {
            GridControl.this.mouseUp(e);
          }

          public void mouseDoubleClick(MouseEvent e) {
            GridControl.this.mouseDoubleClick(e);
          }

        });

    addMouseMoveListener(
        new MouseMoveListener() {
          public void mouseMove(MouseEvent e) {
            GridControl.this.mouseMove(e);
          }

        });

    addKeyListener(
        new KeyAdapter() {
          public void keyPressed(KeyEvent e) {
            GridControl.this.keyPressed(e);
          }
        });

    addListener(
        SWT.MouseVerticalWheel,
        new Listener() {
          public void handleEvent(Event e) {
            // SWT reports a positive count for an upward wheel turn, so the count is negated; for
            // example, count 3 becomes scrollRows(-3), which is three scrollUpLine calls.
            scrollRows(-e.count);
          }
        });

    addMouseTrackListener(
        new MouseTrackAdapter() {
          public void mouseEnter(MouseEvent e) {
            // forceFocus takes focus for the grid itself, even while an editor is open.
            if (focusOnEnter) {
              forceFocus();
            }
          }
        });

    // Runs the overridden setFont once with the inherited font, so fontHeight, headerHeight and
    // rowHeight hold real values before the first layout.
    setFont(getFont());
  }

  protected boolean focusOnEnter = false;
  public void setFocusOnEnter(boolean value) {
    focusOnEnter = value;
  }
  
  /**
   * A negative c scrolls up |c| lines and a positive c scrolls down c lines, one makeCellVisible
   * step at a time; 0 does nothing.
   */
  public void scrollRows(int c) {
    for (; c < 0; c++) {
      scrollUpLine();
    }
    for (; c > 0; c--) {
      scrollDownLine();
    }
  }

  // フォント変更
  public void setFont(Font font) {
    // The values below overwrite any heights set earlier through setRowHeight or setHeaderHeight.
    super.setFont(font);
      
    // 各種パラメータを決定する
    GC gc = new GC(this); 
    gc.setFont(getFont());
    // Measuring a kanji together with a descending Latin letter gives a height that fits both
    // full-width glyphs and descenders.
    Point extent = gc.stringExtent("漢g");
    fontHeight = extent.y;
    gc.dispose();

    // The 4 extra pixels give 2 pixels of padding above and below the text, which is the offset
    // paintString computes. For example, extent.y 16 gives a header and row height of 20.
    headerHeight = fontHeight + 4;
    rowHeight = fontHeight + 4;
    
  }
  
  public Font getFont() {
    return (super.getFont());
  }
  
  /**
   * Empty grids ignore keys. Otherwise onCellKey gets the first chance at a selected cell. Keys it
   * does not consume fall back to navigation: arrows move, page keys scroll, and Enter or Tab move
   * right.
   */
  protected void keyPressed(KeyEvent e) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("keyPresssed ").append(e).toString());
    }
    if ( columnCount <= 0 || rowCount <= 0) {
      return;
    }
      boolean processed = false;
    if (selectedRow >= 0 && selectedCol >= 0) {
      // Returning true from this subclass hook consumes the key and skips the navigation below.
      processed = onCellKey(e, selectedRow,selectedCol);
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("processed ? ").append(processed).toString());
      }
    }
    if (processed) {
      return;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("keyCode ").append(e.keyCode).toString());
    }
    switch(e.keyCode) {
      case SWT.ARROW_DOWN: moveSelection(SWT.DOWN); break; 
      case SWT.ARROW_UP: moveSelection(SWT.UP); break; 
      case SWT.ARROW_RIGHT: moveSelection(SWT.RIGHT); break; 
      case SWT.ARROW_LEFT: moveSelection(SWT.LEFT); break; 
      case SWT.PAGE_DOWN: pageDown(); break;
      case SWT.PAGE_UP: pageUp(); break;
      // Enter and Tab behave like Right, so with wrapping on they continue at the first column of
      // the next row.
      case SWT.KEYPAD_CR:
      case SWT.CR: 
      case '\t':
        moveSelection(SWT.RIGHT);  
        break;
    }
  }

  protected void focusGained(FocusEvent e) {
  }

  protected void focusLost(FocusEvent e) {
  }

  /**
   * Focus is taken first, going to the open editor if it accepts it. Clicks in the header, below
   * the last row or right of the last column are ignored. For a cell, setSelection may refuse the
   * move, but the column's onMouseDown and onCellClick still run with the clicked cell.
   */
  protected void mouseDown(MouseEvent e) {
    setFocus();
    Point cell = getCellAt(e.x, e.y);
    if (cell == null) {
      return;
    }
    int row = cell.y;
    int col = cell.x;
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("mouseDown ").append(row).append(",").append(col).toString());
    }
    setSelection(row, col);
    if (row >= 0 && col >= 0) {
      Column c = columnSet.getColumn(col);
      c.onMouseDown(e.button, row);
    }

    onCellClick(new Point(e.x, e.y), row, col);
  }

  protected void mouseUp(MouseEvent e) {
  }

  protected void mouseDoubleClick(MouseEvent e) {
  }

  protected void mouseMove(MouseEvent e) {
  }

  /**
   * Focus goes to the open editor when it accepts it; otherwise forceFocus puts it on the grid.
   */
  public boolean setFocus() {
    if (editor != null) {
      if (editor.setFocus()) {
        return true;
      }
    }
    return forceFocus();
  }

  /**
   * A redraw is needed because paintGrid chooses its empty-area background from getEnabled.
   */
  public void setEnabled(boolean value) {
    if (getEnabled() == value) {
      return;
    }
    super.setEnabled(value);
    redraw();
  }

  /**
   * Setting the same count still redraws, so callers can use this call to refresh changed data.
   * Shrinking below the selection moves it to the new last row in the same column when that cell
   * can be selected, and clears it otherwise. For example, with 10 rows and row 9 selected,
   * setRowCount(5) selects row 4.
   */
  public void setRowCount(int num) {
    if (rowCount == num) {
      redraw();
      return;
    }
    if (num < 0) {
      new IllegalArgumentException();
    }
    rowCount = num;
    if (rowCount <= selectedRow) {
      int newRow = rowCount - 1;
      if (canSelect(newRow, selectedCol)) {
        setSelection(newRow, selectedCol);
      } else {
        setSelection(-1, -1);
      }
    }
    updateLayout((ControlEvent)null);
  }

  public int getRowCount() {
    return rowCount;
  }

  /**
   * Counts of 0 or less are rejected, and an unchanged count does nothing.
   */
  public void setColumnCount(int count) {
    if (columnCount == count)
      return;

    if (count <= 0) {
      throw new IllegalArgumentException();
    }
    columnCount = count;
    updateLayout((ControlEvent)null);
  }

  public void setColumns(Column... columns) {
    setColumns(new ColumnSet(columns));
  }
  
  /**
   * setGrid gives every column its back-reference, which Column.getGrid and getCellIndex rely on,
   * before the column count triggers a layout.
   */
  public void setColumns(ColumnSet columns) {
    this.columnSet = columns;
    columns.setGrid(this);
    setColumnCount(columns.getCount());
  }
  
  public ColumnSet getColumns() {
    return columnSet;
  }

  /**
   * A row height change alters visibleRows and the scroll range, so the layout is recomputed.
   */
  public void setRowHeight(int h) {
    if (rowHeight == h)
      return;

    rowHeight = h;
    updateLayout((ControlEvent)null);
  }

  public int getRowHeight() {
    return rowHeight;
  }

  /**
   * The header height shifts the body and the visible row count, so the layout is recomputed.
   */
  public void setHeaderHeight(int h) {
    if (headerHeight == h)
      return;

    headerHeight = h;
    updateLayout((ControlEvent)null);
  }

  public int getHeaderHeight() {
    return headerHeight;
  }

  public int getSelectedRow() {
    return selectedRow;
  }

  public int getSelectedCol() {
    return selectedCol;
  }

  /**
   * Repainting the selected row switches its highlight between the whole row and the single cell.
   */
  public void setRowSelect(boolean value) {
    if (rowSelect == value)
      return;

    rowSelect = value;
    invalidateRow(selectedRow);
  }

  public boolean isRowSelect() {
    return rowSelect;
  }

  public void setWrapping(boolean value) {
    wrapping = value;
  }
  
  public boolean isWrapping() {
    return wrapping;
  }

  /**
   * 望ましい幅は、幅指定のある列の幅と、幅指定の無い列それぞれに全角二十文字分(商品名などが読める幅)を加えたもの。
   * 高さはヘッダと四行分以上。
   */
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    // With no height hint, the height is at least the header plus four rows and both borders. For
    // example, header 20, row 20, gridLine 1 and border 2 give 20 + 21 * 4 + 4 = 108.
    Point size = super.computeSize(wHint, hHint, changed);
    if (hHint == SWT.DEFAULT) size.y = Math.max(size.y, headerHeight + (rowHeight + gridLine) * 4 + getBorderWidth() * 2);
    if (wHint != SWT.DEFAULT || columnSet == null) return size;
    int[] widths = columnSet.computeWidths(this, 0);
    int width = scrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + cellGap * (widths.length - 1) + getBorderWidth() * 2;
    GC gc = new GC(this);
    gc.setFont(getFont());
    try {
      for (int i = 0; i < widths.length; i++)
        width += columnSet.columns[i].widthSpec != null ? widths[i] : gc.stringExtent("\u3000".repeat(20)).x;
    } finally {
      gc.dispose();
    }
    size.x = Math.max(size.x, width);
    return size;
  }

  // 列幅計算
  protected int[] computeColumnWidths(int size) {
    // Without a ColumnSet the width is split evenly over columnCount columns, and the last column
    // takes the remainder.
    if (columnSet != null) {
      return columnSet.computeWidths(this, size);
    }
    int result[] = new int[columnCount];
    int oneSize = size / columnCount;
    for (int i = 0; i < result.length; i++) {
      result[i] = oneSize;
    }
    // For example, size 103 over 4 columns gives 25, 25, 25 and 28.
    result[result.length - 1] += size - (oneSize * columnCount);
    return result;
  }

  protected void updateLayout(ControlEvent e) {

    // クライアント領域の左、上、横幅、高さを取得する。
    Rectangle clientArea = getClientArea();
    int left = clientArea.x;
    int top = clientArea.y;
    int right = left + clientArea.width;
    int height = clientArea.height;
    
    // 全体の高さ
    int totalHeight = headerHeight + gridLine + ((rowHeight + gridLine) * rowCount);

    // 可視状態の行数を計算する
    visibleRows = (clientArea.height - (headerHeight + gridLine)) / (rowHeight + gridLine);
    // 現在上に出ている行の番号は、totalRow-visibleRowより大きくなっていたらそれに合わせる
    topRow = Math.min(topRow, Math.max(0, rowCount - visibleRows));

    // 全行表示されていないならば、スクロールバー。垂直スクロールバーは右端に置かれ、表示部最上部から最下部までになる。
    if (clientArea.height < totalHeight) { // 必要な高さが足りない場合
      // The slider's preferred width is what it occupies at the right edge; scrollBarWidth records
      // it for getDataArea.
      Point verExtent = scrollBar.computeSize(-1, -1, false); // スクロールバーの幅を取得
      scrollBar.setBounds(right - verExtent.x, top, verExtent.x, clientArea.height);
      // setValues takes selection, minimum, maximum, thumb, increment and page increment. Maximum
      // rowCount with thumb visibleRows limits the selection to 0 to rowCount - visibleRows, which
      // matches the topRow clamp above.
      scrollBar.setValues(topRow, 0, rowCount, visibleRows, 1, visibleRows);
      scrollBarWidth = verExtent.x;
      scrollBar.setVisible(true);
      if (LOG.isTraceEnabled()) LOG.trace("scrollBar visible");
    } else {
      scrollBarWidth = 0;
      scrollBar.setVisible(false);
      if (LOG.isTraceEnabled()) LOG.trace("scrollBar not visible");
    }
    // After any geometry change the editor is moved to its cell's new rectangle and the whole
    // control is repainted.
    updateEditorBounds();
    redraw();
  }

  
  
  // cellRectを取得する
  public Rectangle getCellRect(int row, int col) {
    
    // 本体表示領域を取得する
    Rectangle cellArea = getBodyArea();
    
    // 列幅を計算する
    int colWidths[] = computeColumnWidths(cellArea.width - (cellGap * (columnCount - 1)));
    // Works for any row: a row above topRow gets a y above the body, and a row past the view gets
    // a y below it. The width split matches the one paintGrid uses, because the body area has the
    // same width as the data area.
    int x;
    
    // x座標を計算する
    x = cellArea.x;
    // x is the body's left edge plus the width and gap of every earlier column. For example,
    // widths 50 and 80 with gap 1 put column 2 at left + 132.
    for (int c = 0; c < col; c++) {
      x += colWidths[c] + cellGap;
    }
    
    // y座標を計算する。本体トップから比べて何行目かを計算し、それをセルの高さでかけ合わせ、
    // 本体トップを足し合わせる。
    int y = cellArea.y + (row - topRow) * (rowHeight + gridLine);

    // 戻す
    return (new Rectangle(x,y,colWidths[col],rowHeight));
  }

  /**
   * The row rectangle spans the full body width, gaps included, with the same vertical formula as
   * getCellRect.
   */
  protected Rectangle getRowRect(int row) {
    Rectangle cellArea = getBodyArea();
    int y = cellArea.y + (row - topRow) * (rowHeight + gridLine);
    return (new Rectangle(cellArea.x, y, cellArea.width, rowHeight));
  }

  /**
   * This is the inverse of getCellRect: it returns a Point with x as the column and y as the row.
   * For example, header 20, gridLine 1, row 20, topRow 5 and a click 70 pixels below the top give
   * (70 - 21) / 21 = 2, so row 7.
   */
  public Point getCellAt(int x, int y) {
    
    // カウントが無かったら何もせず戻す
    if (columnCount <= 0) return (null);
    
    //クライアント領域を取得する
    Rectangle clientArea = getDataArea();
    // 左上と、縦横幅を取得する
    int client_left = clientArea.x;
    int client_top = clientArea.y;
    if (LOG.isTraceEnabled()) LOG.trace(new StringBuilder("clientArea ").append(clientArea).toString());
    x -= client_left;
    y -= client_top;
    // Points in the header or on the line under it belong to no cell.
    if (y < headerHeight + gridLine)
      return null;
    y -= headerHeight + gridLine;
    // The grid line under a row counts as part of that row, so no point between rows returns null.
    int lineHeight = rowHeight + gridLine;
    int row = topRow + (y / lineHeight);
    if (row >= rowCount)
      return null;
    int colWidths[] = computeColumnWidths((clientArea.width - (cellGap * (columnCount - 1))));
    for (int col = 0; col < columnCount; col++) {
      // The gap after a column counts as part of that column.
      if (x < (colWidths[col] + cellGap))
        return new Point(col, row);
      x -= colWidths[col] + cellGap;
    }

    return null;
  }
   
  /**
   * The client area minus the slider strip; all cell geometry is measured inside this area.
   */
  protected Rectangle getDataArea() {
    Rectangle result = getClientArea();
    if (scrollBar.isVisible()) {
      result.width -= scrollBarWidth ;
    }
    return result;
  }

  /**
   * Only y moves down, past the header and its line; the height is left unchanged, so only x, y
   * and width should be relied on.
   */
  protected Rectangle getBodyArea() {
    Rectangle result = getDataArea();
    result.y += headerHeight + gridLine;
    return result;
  }

  
  /**
   * The top strip of the data area, one headerHeight tall.
   */
  protected Rectangle getHeaderArea() {
    Rectangle result = getDataArea();
    result.height = headerHeight;
    return result;
  }

  // 選択セルを設定する
  public void setSelection(int row, int col) {
    // The steps run in this order: return if the cell is unchanged, refuse if the cell can't be
    // selected or the editor won't commit, close the editor, repaint the old and new selection,
    // scroll the cell into view, open its editor, then notify listeners. Passing -1,-1 clears the
    // selection; listeners still fire and openEditor does nothing.
    if (LOG.isTraceEnabled()) LOG.trace(new StringBuilder("setSelection ").append(row).append(" ").append(col).toString());
    
    // 指定の選択セルが現在選択中のものと同等なら、何もしない。
    if (row == selectedRow && col == selectedCol)
      return;
    // そのセルが選択不可能ならば、何もしない
    if (!canSelect(row, col))
      return;
    // エディタがあったら閉じる。それが閉じれないなら何もしない。
    if (!canCloseEditor()) {
      return;
    }
    // The editor is closed only after canSelect and canCloseEditor have let its commit through.
    closeEditor();
    if (rowSelect) {
      // In row mode the column is updated even when the row stays the same, with no repaint
      // because the whole row is already highlighted.
      selectedCol = col;
      if (selectedRow != row) {
        if (selectedRow >= 0) {
          invalidateRow(selectedRow);
        }
        selectedRow = row;
        selectedCol = col;
        if (selectedRow >= 0) {
          invalidateRow(selectedRow);
        }
      }
    } else {
      // In cell mode the old cell is repainted without highlight, then the new one with it.
      if (selectedRow >= 0 && selectedCol >= 0) {
        invalidateCell(selectedRow, selectedCol);
      }
      selectedRow = row;
      selectedCol = col;
      if (selectedRow >= 0 && selectedCol >= 0)
        invalidateCell(selectedRow, selectedCol);
    }
    if (row >= 0 && col >= 0) {
      makeCellVisible(row, col);
    }
    openEditor();
    
    fireSelectionChanged();
    
  }

  /**
   * Returns true when it asks setSelection for a different cell. With no selection, Down and Right
   * start at the first cell and any other direction starts at the last cell. If that cell can't be
   * selected, the search below starts from it.
   */
  public boolean moveSelection(int dir) {
    if (LOG.isTraceEnabled()) LOG.trace(new StringBuilder("moveSelection ").append(dir).toString());

    // 新規選択セル位置を変数に格納する
    int newRow = selectedRow;
    int newCol = selectedCol;
    
    // 選択行・列が-1の場合は何か選択しようという話なので
    if (newRow < 0 || newCol < 0) {
      // An empty grid has nothing to select.
      if (rowCount <= 0 || columnCount <= 0) {
        return (false);
      }
      
      switch(dir) {
      case SWT.DOWN:
      case SWT.RIGHT:
        // 最初のセルを選択対象にする
        newRow = 0;
        newCol = 0;
        break;
      default:
        // 最後のセルを選択対象にする
        newRow = rowCount - 1;
        newCol = columnCount - 1;
        break;
      }
      // その選択対象セルが選択可能ならそこを選択してtrue。ダメならば、行列が-1のまま。
      if (canSelect(newRow, newCol)) {
        setSelection(newRow, newCol);
        return (true);
      }
    }
    
    // Each direction steps until canSelect accepts a cell. Running past an edge gives -1,-1, so
    // moving before the first or after the last reachable cell asks setSelection to clear the
    // selection and still returns true.
    switch (dir) {
    case SWT.UP:

      while (true) {
        if (newRow <= 0) {
          newRow = -1;
          newCol = -1;
          break;
        }
        newRow--;
        if (canSelect(newRow, newCol))
          break;
      }
      break;
    case SWT.DOWN:
      while (true) {
        if (newRow >= rowCount - 1) {
          newRow = -1;
          newCol = -1;
          break;
        }
        newRow++;
        if (canSelect(newRow, newCol))
          break;
      }
      break;
    case SWT.LEFT:
      // With wrapping, leaving column 0 goes to the last column of the previous row; for example,
      // (3, 0) moves to (2, columnCount - 1).
      if (wrapping) {
        while (true) {
          if (newCol > 0) {
            newCol--;
          } else {
            if (newRow <= 0) {
              newRow = -1;
              newCol = -1;
              break;
            }
            newCol = columnCount - 1;
            newRow--;
          }
          if (canSelect(newRow, newCol))
            break;
        }
      } else {
        while (true) {
          if (newCol <= 0) {
            newRow = -1;
            newCol = -1;
            break;
          }
          newCol--;
          if (canSelect(newRow, newCol))
            break;
        }
      }
      break;
    case SWT.RIGHT:
      // With wrapping, leaving the last column goes to column 0 of the next row; from the last
      // column of the last row the move runs off the edge.
      if (wrapping) {
        while (true) {
          if (newCol < columnCount - 1) {
            newCol++;
          } else {
            if (newRow >= rowCount - 1) {
              newRow = -1;
              newCol = -1;
              break;
            }
            newRow++;
            newCol = 0;
          }
          if (canSelect(newRow, newCol))
            break;
        }
      } else {
        while (true) {
          if (newCol >= columnCount - 1) {
            newRow = -1;
            newCol = -1;
            break;
          }
          newCol++;
          if (canSelect(newRow, newCol))
            break;
        }
      }
      break;
    }
    // No change, such as no selection and no selectable cell found, returns false without calling
    // setSelection.
    if (selectedRow == newRow && selectedCol == newCol) {
      return false;
    }
    
    setSelection(newRow, newCol);
    return true;
  }

  /**
   * Only scrolls, leaving the selection as it is. The target row is above topRow, so
   * makeCellVisible puts it at the top; for example, topRow 20 with 8 visible rows becomes 12.
   */
  public void pageUp() {
    if (rowCount <= 0)
      return;
    int newTopRow = Math.max(0, topRow - visibleRows);
    makeCellVisible(newTopRow, 0);
  }

  /**
   * The target row lands at the bottom of the view, which moves topRow down by visibleRows. For
   * example, topRow 12 with 8 visible rows targets row 27, and topRow becomes 20. The selection is
   * not moved.
   */
  public void pageDown() {
    if (rowCount <= 0)
      return;
    int newBottomRow = Math.min(topRow + visibleRows*2 - 1, rowCount - 1);
    makeCellVisible(newBottomRow, 0);
  }

  /**
   * At topRow 0 the target is already visible, so nothing happens.
   */
  public void scrollUpLine() {
    if (rowCount <= 0)
      return;
    int newTopRow = Math.max(0, topRow - 1);
    makeCellVisible(newTopRow, 0);
  }

  /**
   * The target is the first row below the view, and showing it at the bottom moves topRow by one.
   * When every row is already visible, the clamped target lies inside the view and nothing
   * changes.
   */
  public void scrollDownLine() {
    if (rowCount <= 0)
      return;
    int newBottomRow = Math.min(topRow + visibleRows, rowCount - 1);
    makeCellVisible(newBottomRow, 0);
  }

  /**
   * The editor's commit is checked first, so a refused commit blocks every move. A negative row or
   * column, which means clearing, is always allowed; otherwise only the column decides, and the
   * row is not consulted.
   */
  protected boolean canSelect(int row, int col) {
    if (!canCloseEditor())
      return false;
    if (col < 0 || row < 0) {
      return true;
    }
    Column column = columnSet.getColumn(col);
    return (column.isSelectable());
  }

  // グリッドを描画する
  protected void paintGrid(PaintEvent e) {
    
    // ログ
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("paint rows:").append(rowCount).append(" cols:").append(columnCount).toString());
    }
    GC gc = e.gc;
    
    // With no columns, the damaged area is filled with the list background, or the widget
    // background when disabled, and nothing else is drawn.
    if (columnCount <= 0) {
      if (getEnabled()) {
        gc.setBackground(getDefaultBackground());
      } else {
        gc.setBackground(Colors.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      }
      gc.setClipping((Rectangle)null);
      gc.fillRectangle(e.x, e.y, e.width, e.height);
      return;
    }

    // クライアント領域を取得する
    Rectangle clientArea = getDataArea();
    // クライアント領域の左上座標x,yと、右端座標を計算する
    int client_left = clientArea.x;
    int client_top = clientArea.y;
    int client_right = clientArea.x + clientArea.width;
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("clientArea ").append(clientArea).toString());
    }
    // クライアント領域内での現在再描画すべき矩形を計算する
    int clip_left = e.x - client_left;
    int clip_right = (e.x + e.width) - client_left;
    int clip_top = e.y - client_top;
    int clip_bottom = (e.y + e.height) - client_top;
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("clipArea ").append(clip_left)
          .append(" ").append(clip_right).append(" ")
          .append(clip_top).append(" ").append(clip_bottom).toString());
    }

    // 各列の幅を計算する
    int colWidths[] = computeColumnWidths(clientArea.width - (cellGap * (columnCount - 1)));
    // 1行分の高さ（グリッドライン込み）
    int lineHeight = rowHeight + gridLine;
    // 再描画領域の行（データ部）について
    // クリップ上端に対して、　それが収まっているのが何行目かを計算し、それをデータ部上端からとする
    // クリップ下端に対して、　それが収まっているのが何行目かを計算し、それをデータ部下端からとする
    int offsetTop = Math.max((clip_top - (headerHeight + gridLine)), 0);
    int offsetBottom = clip_bottom - (headerHeight + gridLine);
    int startRow = topRow + (offsetTop / lineHeight);
    int endRow = Math.min(rowCount - 1, topRow + ((offsetBottom - 1) / lineHeight));
    
    // 各列境界の縦線、各行境界の横線を書く
    if (gridLine > 0) {
      
      // The line under the header is drawn in the GC's current foreground colour, only when the
      // clip reaches the header band.
      if (clip_top < headerHeight + gridLine) {
        gc.drawLine(client_left, client_top + headerHeight, client_right, client_top + headerHeight);
      }

      // Row separators are filled in the widget background colour across the clip width, one
      // gridLine tall, below each repainted row. Cells are painted afterwards only inside their
      // own rectangles, so these lines stay visible.
      gc.setBackground(Colors.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      int y = (headerHeight + gridLine) + ((startRow - topRow) * lineHeight); // データ部スタート位置
      y += rowHeight;
      for (int row = startRow; row <= endRow; row++) {
        gc.fillRectangle(client_left + clip_left, client_top + y, clip_right - clip_left, gridLine);
        y += lineHeight;
      }

      // x starts at the first gap. For example, widths 50 and 80 with gap 1 fill at 50, and the
      // fill after the loop lands at 131, the right edge of the last column.
      int x = colWidths[0];
      int startRowY = (headerHeight + gridLine) + ((startRow - topRow) * lineHeight); 
      int rowsHeight = (endRow - startRow + 1) * lineHeight;
      for (int col = 1; col < colWidths.length; col++) {
        gc.fillRectangle(client_left + x, client_top + startRowY, cellGap, rowsHeight);
        x += colWidths[col] + cellGap;
      }
      gc.fillRectangle(client_left + x, client_top + startRowY, cellGap, rowsHeight);
    }
    if (LOG.isTraceEnabled())
      LOG.trace(new StringBuilder("drawing header ").append(clip_top).append(" ").append(headerHeight).append(" ").append(gridLine).toString());

    // 再描画領域のヘッダに対して、そこに入っている列分ヘッダセルを描いていく
    if (clip_top < headerHeight + gridLine) {
      int y = 0;
      int x = 0;
      for (int col = 0; col < columnCount; col++) {
        if (x < clip_right && clip_left < x + colWidths[col]) {
          Rectangle area = new Rectangle(client_left + x, client_top + y, colWidths[col], headerHeight);
          paintHeaderCell(e.gc, col, area);
        }
        x += colWidths[col];
        if (x < clip_right && clip_left < x + cellGap) {
          // Clipping is cleared before every fill outside a cell, because paintHeaderText and
          // paintCellContent leave the GC clipped to the last cell they drew.
          gc.setClipping((Rectangle)null);
          gc.setBackground(Colors.GAP);
          gc.fillRectangle(client_left + x, client_top + y, cellGap, headerHeight);
        }
        x += cellGap;
      }
      int noHeader = (e.x + e.width) - (client_left + x);
      if (noHeader > 0) {
        gc.setClipping((Rectangle)null);
        gc.setBackground(Colors.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        gc.fillRectangle(client_left + x, client_top + y, noHeader, headerHeight);
      }
    }
    // The try/finally pairs prepareRows with finishRows, so a subclass can load data for exactly
    // the rows being painted and release it even if painting throws. Both run only when at least
    // one row is in range.
    try {
      if (startRow <= endRow) {
        prepareRows(startRow, endRow - startRow + 1);
      }
      int y = (headerHeight + gridLine) + ((startRow - topRow) * lineHeight);
      for (int row = startRow; row <= endRow; row++) {
        // セルを描いていく
        int x = 0;
        for (int col = 0; col < columnCount; col++) {
          if (x < clip_right && clip_left < x + colWidths[col]) {
            int flags = 0;
            // The selected flag marks either the single selected cell or, in row mode, every cell
            // of the selected row.
            if (row == selectedRow && (rowSelect || col == selectedCol)) {
              flags |= FLAG_SELECTED;
            }
            paintCell(e.gc, row, col, new Rectangle(client_left + x, client_top + y, colWidths[col], rowHeight), flags);
          }
          x += colWidths[col] + cellGap;
        }
        // The strip right of the last column is painted with the default cell background.
        int noCell = (e.x + e.width) - (client_left + x);
        if (noCell > 0) {
          gc.setClipping((Rectangle)null);
          paintCellBackground(gc, new Rectangle(client_left + x, client_top + y, noCell, rowHeight), 0, null);
        }
        y += lineHeight;
      }
      // The area below the last painted row gets the list background, or the widget background
      // when disabled.
      if (y < clip_bottom) {
        gc.setClipping((Rectangle)null);
        if (getEnabled()) {
          gc.setBackground(getDefaultBackground());
        } else {
          gc.setBackground(Colors.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        }
        gc.fillRectangle(e.x, client_top + y, e.width, clip_bottom - y);
      }
    } finally {
      if (startRow <= endRow) {
        finishRows();
      }
    }

  }

  /**
   * Bit in the flags passed to the paint methods; paintCellBackground and paintString switch to
   * the selection colours when it is set.
   */
  private static final int FLAG_SELECTED = 1;

  /**
   * Hook that receives the first row index and the count of rows about to be painted in this paint
   * event.
   */
  protected void prepareRows(int row, int count) {
  }

  protected void finishRows() {
  }

  /**
   * Draws the column's name, or "COL" plus the index when there is no ColumnSet.
   */
  protected void paintHeaderCell(GC gc, int col, Rectangle rect) {
    if (columnSet != null) {
      paintHeaderText(gc, rect, columnSet.getName(col), SWT.LEFT);
      return;
    }
    paintHeaderText(gc, rect, new StringBuilder("COL").append(col).toString(), SWT.LEFT);
  }

  /**
   * Alignment, colours and the editable flag are read from the column only when its text is
   * non-null. A null text, which is what the base Column returns, draws "CELLrow,col" left-aligned
   * in the default colours.
   */
  protected void paintCell(GC gc, int row, int col, Rectangle rect, int flags) {
    Column column = columnSet.getColumn(col);
    String content = column.getText(row);

    if (content != null) {
      int shift = column.getAlignment(row);
      Color fore = column.getForeground(row);
      Color back = column.getBackground(row);
      paintCellContent(gc, row, col, rect, flags, content, shift, back, fore,column.isEditable(row));
    } else {
      paintCellContent(gc, row, col, rect, flags, new StringBuilder("CELL").append(row).append(",").append(col).toString(), SWT.LEFT,null,null,false);
    }
  }

  /**
   * The outline is drawn 1 pixel short on each side because SWT drawRectangle covers width + 1 by
   * height + 1 pixels.
   */
  protected void paintFocusRect(GC gc, Rectangle rect) {
    gc.setForeground(getSelectedBackground());
    gc.drawRectangle(new Rectangle(rect.x, rect.y, rect.width - 1, rect.height - 1));
  }

  // ヘッダ文字列描画
  protected void paintHeaderText(GC gc, Rectangle rect, String s, int shift) {
    // Clipping keeps a long name inside its header cell; the bevel is drawn first, then the text
    // with no flags.
    gc.setClipping(rect);
    paintBevel(gc, rect);
    paintString(gc, rect, 0, Colors.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND), s, shift);
  }

  // paintCellContent
  protected void paintCellContent(GC gc, int row, int col, Rectangle rect, int flags, String s, int shift,Color backColor, Color foreColor, boolean mayEdit) {

    // Drawing is clipped to the cell. The background goes first, then the editable frame inset by
    // 1 pixel on each side, then the text.
    gc.setClipping(rect);
    
    // セルの背景を描く
    paintCellBackground(gc, rect, flags, backColor);
    
    // セルの編集可能域を色で表現
    if (mayEdit) {
      gc.setForeground(Colors.EDITABLE_BORDER);
      gc.drawRectangle(rect.x + 1, rect.y  + 1, rect.width - 3, rect.height - 3);
    }
    
    if (s != null) {
      paintString(gc, rect, flags, foreColor, s, shift);
    }

  }

  // ベベルを描く
  protected void paintBevel(GC gc, Rectangle rect) {
    // Light lines on the top and left edges and darker lines on the right and bottom edges; right
    // and bottom are the last pixels inside the rectangle.
    gc.setBackground(Colors.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    gc.fillRectangle(rect);
    int left = rect.x;
    int top = rect.y;
    int right = (rect.x + rect.width) - 1;
    int bottom = (rect.y + rect.height) - 1;
    gc.setForeground(Colors.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
    gc.drawLine(left, top, right, top);
    gc.drawLine(left, top, left, bottom);
    gc.setForeground(Colors.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
    gc.drawLine(right, top, right, bottom);
    gc.drawLine(left, bottom, right, bottom);
  }

  // セルの背景を描く
  protected void paintCellBackground(GC gc, Rectangle rect, int flags, Color backColor) {
    // The selection colour wins over the column's colour, which wins over the default list
    // background.
    if ((flags & FLAG_SELECTED) != 0) {
      gc.setBackground(getSelectedBackground());
    } else {
      if (backColor != null) {
        gc.setBackground(backColor);
      } else {
        gc.setBackground(getDefaultBackground());
      }
    }
    gc.fillRectangle(rect);
  }

  // 文字列を描く
  protected void paintString(GC gc, Rectangle rect, int flags, Color foreColor, String s, int alignment) {
    
    if (s == null) {
      return;
    }
    if ((flags & FLAG_SELECTED) != 0) {
      gc.setForeground(getSelectedForeground());
    } else {
      if (foreColor != null) {
        gc.setForeground(foreColor);
      } else {
        gc.setForeground(getDefaultForeground());
      }
    }
    // Column.ALIGN_* values 0 to 2 are translated to SWT constants. SWT values such as SWT.LEFT
    // from paintHeaderText pass through unchanged, and any other value falls to the left-aligned
    // default case.
    switch(alignment) {
    case com.cm55.grid.GridControl.Column.ALIGN_LEFT: alignment = SWT.LEFT; break;
    case com.cm55.grid.GridControl.Column.ALIGN_CENTER: alignment = SWT.CENTER; break;
    case com.cm55.grid.GridControl.Column.ALIGN_RIGHT: alignment = SWT.RIGHT; break;
    }
    // The vertical padding is reused as the horizontal padding. For example, rowHeight 20 and
    // fontHeight 16 give 2.
    int offset = (rect.height - fontHeight) / 2;
    Point extent = gc.stringExtent(s);

    switch(alignment) {
    case SWT.RIGHT:
      // The text ends offset pixels from the right edge. When it is wider than the cell minus
      // padding, a left arrow marks that its start is cut off.
      gc.drawString(s, (rect.x + rect.width - offset) - extent.x, rect.y + offset);
      if (extent.x > rect.width - offset) {
        paintLeftArrow(gc, rect.x, rect.y + offset, extent.y);
      }
      break;
    case SWT.CENTER:
      // Centred text gets arrows on both sides only when it is wider than the whole cell.
      gc.drawString(s, (rect.x + (rect.width / 2)) - (extent.x / 2), rect.y + offset);
      if (extent.x > rect.width) {
        paintLeftArrow(gc, rect.x, rect.y + offset, extent.y);
        paintRightArrow(gc, rect.x + rect.width, rect.y + offset, extent.y);
      }
      break;
    default:
      // Left-aligned text that overflows gets a right arrow at the cell's right edge.
      gc.drawString(s, rect.x + offset, rect.y + offset);
      if (extent.x > rect.width - offset) {
        paintRightArrow(gc, rect.x + rect.width, rect.y + offset, extent.y);
      }
    }
  }

  /**
   * A strip of half + 2 pixels is filled with the current background to hide the text under it. A
   * left-pointing triangle with its tip at x + 1 is then filled in the arrow colour and outlined
   * in the saved background. For example, height 16 gives a 10-pixel strip with the flat side at x
   * + 9.
   */
  protected void paintLeftArrow(GC gc, int x, int y, int height) {
    
    Color bcolor = gc.getBackground();
    
    int half = height / 2;
    gc.fillRectangle(x, y, half + 2, height);
    int points[] = new int[6];
    points[0] = (x + half) + 1;
    points[1] = y;
    points[2] = (x + half) + 1;
    points[3] = y + height;
    points[4] = x + 1;
    points[5] = y + half;
    gc.setBackground(Colors.ARROW);
    gc.fillPolygon(points);
    gc.setBackground(bcolor);
    gc.drawPolygon(points);

  }

  /**
   * Mirror of paintLeftArrow: the strip ends at x, the cell's right edge, and the tip sits at x -
   * 1.
   */
  protected void paintRightArrow(GC gc, int x, int y, int height) {
    Color bcolor = gc.getBackground();
    int half = height / 2;
    gc.fillRectangle((x - half) - 2, y, half + 2, height);

    int points[] = new int[6];
    points[0] = (x - half) - 1;
    points[1] = y;
    points[2] = (x - half) - 1;
    points[3] = y + height;
    points[4] = (x - 1);
    points[5] = y + half;
    gc.setBackground(Colors.ARROW);
    gc.fillPolygon(points);
    gc.setBackground(bcolor);
    gc.drawPolygon(points);

  }

  /**
   * These colour getters are the overridable source for every default and selection colour the
   * paint methods use.
   */
  protected Color getDefaultBackground() {
    return Colors.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
  }

  protected Color getDefaultForeground() {
    return Colors.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
  }

  protected Color getSelectedBackground() { 
    return Colors.getSystemColor(SWT.COLOR_LIST_SELECTION); 
  }

  protected Color getSelectedForeground() {
    return Colors.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT); 
  }

  /**
   * Passing false to redraw leaves child controls, such as the slider and the editor, out of the
   * repaint.
   */
  public void invalidateRow(int row) {
    Rectangle r = getRowRect(row);
    redraw(r.x, r.y, r.width, r.height, false);
  }

  public void invalidateCell(int row, int col) {
    Rectangle r = getCellRect(row, col);
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /**
   * Repaints the bounding box from the top-left cell to the bottom-right cell, so row0 must not
   * exceed row1 and col0 must not exceed col1.
   */
  public void invalidateRange(int row0, int col0, int row1, int col1) {
    Rectangle r0 = getCellRect(row0, col0);
    Rectangle r1 = getCellRect(row1, col1);
    int right = r1.x + r1.width;
    int bottom = r1.y + r1.height;
    redraw(r0.x, r0.y, right - r0.x, bottom - r0.y, false);
  }

  public void invalidateHeader() {
    Rectangle r = getHeaderArea();
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /**
   * Repaints only the column's header cell, not its body cells.
   */
  public void invalidateColumn(int col) {
    Rectangle r = getHeaderCellRect(col);
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /**
   * Repaints the header cells from col0 through col1.
   */
  public void invalidateColumns(int col0, int col1) {
    Rectangle r0 = getHeaderCellRect(col0);
    Rectangle r1 = getHeaderCellRect(col1);
    int right = r1.x + r1.width;
    redraw(r0.x, r0.y, right - r0.x, r0.height, false);
  }
  
  /**
   * Uses the same width split as the body, so header cells line up with the cells below them.
   */
  public Rectangle getHeaderCellRect(int col) {
    Rectangle headerArea = getHeaderArea();
    int colWidths[] = computeColumnWidths(headerArea.width - (cellGap * (columnCount - 1)));
    int x;
    x = headerArea.x;
    for (int c = 0; c < col; c++) { x += colWidths[c] + cellGap; }
    Rectangle r = new Rectangle(x,headerArea.y,colWidths[col],headerHeight);
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("getHeaderCellRect ").append(col).append(":").append(r).toString());
    }
    return (r);
  }

  protected void setTopRow(int newTopRow) {
      
    // Callers update the slider themselves; setTopRow never touches it.
    if (topRow == newTopRow) {
      return;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("newTopRow ").append(newTopRow).toString());
    }
    // When the control has no room below the header, topRow is left unchanged and only the editor
    // is repositioned. Otherwise the whole row band below the header is redrawn.
    Rectangle clientArea = getClientArea();
    int left = clientArea.x;
    int top = clientArea.y;
    int right = left + clientArea.width;
    int bottom = top + clientArea.height;
    top = top + headerHeight + gridLine;
    if (bottom <= top) {
      updateEditorBounds();
      return;
    }
    // 行領域全体を再描画する（GTKではGC.copyAreaが画面上の内容を写さず、他の行の絵が残る）。
    topRow = newTopRow;
    redraw(left, top, right - left, bottom - top, false);
    updateEditorBounds();
  }

  public int getTopRow() {
    return topRow;
  }

  /**
   * Returns early when every row fits. Moving up is always applied. Moving down is clamped so the
   * last page fills the view; for example, 50 rows with 8 visible turn a request for row 48 into
   * 42.
   */
  public void showRowAtTop(int row) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("makeRowTop ").append(row).toString());
    }
    if (row == topRow) {
      return;
    }
    if (rowCount <= visibleRows) {
      return;
    }
    if (row < topRow) {
      scrollBar.setSelection(row);
      setTopRow(row);
      return;
    }
    if (row + visibleRows > rowCount) {
      row = rowCount - visibleRows;
    }
    scrollBar.setSelection(row);
    setTopRow(row);
  }

  /**
   * The column is ignored because the grid never scrolls sideways. A row above the view is moved
   * to the top and a row below it to the bottom; for example, topRow 0 with 8 visible rows and row
   * 10 gives topRow 3. A row already in view changes nothing.
   */
  public void makeCellVisible(int row, int col) {
    if (row < topRow) {
      scrollBar.setSelection(row);
      setTopRow(row);
      return;
    }
    if (topRow + visibleRows <= row) {
      int newTopRow = row - visibleRows + 1;
      scrollBar.setSelection(newTopRow);
      setTopRow(newTopRow);
      return;
    }
  }

  /**
   * The column decides which editor to use; a null result means the cell is not edited.
   */
  protected CellEditor createEditor(int row, int col) {

    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("getEditor ").append(row).append(", ").append(col).toString());
    }
    Column column = columnSet.getColumn(col);
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("column ").append(column).toString());
    }
    
    CellEditor editor = column.createEditor(row);
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("editor ").append(editor).toString());
    }
    return (editor);
  }

  /**
   * An editor that is already open is kept and counts as success. For the selected cell, a new
   * editor is bound to the grid, sized to the cell and started. When the column gives none, focus
   * returns to the grid and the result is false. With no selection the result is also false.
   */
  public boolean openEditor() {
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("openEditor ").append(selectedRow).append(", ").append(selectedCol).toString());
    }
    // editorが既にあったら何もせず
    if (editor != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("currentEditor exists");
      }
      return true; 
    }
    
    // 範囲内だったら
    if (selectedRow >= 0 && selectedCol >= 0) {
      
      // 選択セルのエディタを作成する
      editor = createEditor(selectedRow, selectedCol);
      if (editor != null) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(new StringBuilder("got editor ").append(editor).toString());
        }
        // Editors built without a grid get it here; CustomTextEditor creates its text control at
        // this point.
        editor.setGrid(this);
        if (LOG.isTraceEnabled()) {
          LOG.trace("opening editor");
        }
        editor.setBounds(getCellRect(selectedRow, selectedCol));
        editor.startEditing(selectedRow, selectedCol);
        return true;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("Could not get editor");
      }
      setFocus();
      return (false);
    }
    
    if (LOG.isTraceEnabled()) {
      LOG.trace("cell out of range");
    }
    return false;
  }

  /**
   * For a CustomTextEditor, tryCommit may show an error dialog or run onCommitEditing, so calling
   * this has side effects.
   */
  public boolean canCloseEditor() {
    if (editor == null) {
      return (true);
    }
    return (editor.tryCommit());
  }
  
  /**
   * This only hides and drops the editor; committing is done beforehand through canCloseEditor.
   */
  public void closeEditor() {
    if (editor != null) {
      editor.close();
      editor = null;
    }
  }

  /**
   * A selected row scrolled above the view gets an empty rectangle, which hides the editor; any
   * other row gets its computed cell rectangle.
   */
  protected void updateEditorBounds() {
    if (editor == null) {
      return;
    }
    Rectangle area;
    if (selectedRow < topRow) {
      area = new Rectangle(0,0,0,0);
    } else {
      area = getCellRect(selectedRow, selectedCol);
    }
    editor.setBounds(area);
  }


  // セルエディタ
  public abstract static class CellEditor {
    
    /**
     * The back-reference is set once; the assert forbids rebinding to a different grid, but only
     * when assertions are enabled.
     */
    protected GridControl grid;

    /**
     * startEditing records these coordinates; CustomTextEditor passes them to onCommitEditing.
     */
    protected int editingRow;
    protected int editingCol;

    protected CellEditor(GridControl grid) {
      setGrid(grid);
    }
    
    protected CellEditor() {
    }
    
    protected void setGrid(GridControl grid) {
      assert (this.grid == null) || (this.grid == grid);
      this.grid = grid;
    }
    
    /**
     * The grid calls this when opening the editor and whenever the cell moves, with a zero
     * rectangle when the cell is scrolled above the view.
     */
    public abstract void setBounds(Rectangle rect);

    public void startEditing(int row, int col) {
      editingRow = row;
      editingCol = col;
    }
    
    /**
     * Returning false vetoes closing, which blocks every selection change in the grid.
     */
    public abstract boolean tryCommit();

    public abstract void close();

    /**
     * Returns whether focus was taken; GridControl.setFocus falls back to the grid on false.
     */
    public abstract boolean setFocus();
    
  }
  
  // カスタムテキストを用いるセルエディタ
  public static class CustomTextEditor extends CellEditor {

    /**
     * Created in setGrid from controlClass and object; selectionCount holds the selected-character
     * count captured by keyTraversed before each key event.
     */
    protected TextEdit customText;
    protected Class controlClass;
    protected Object object;
    private int selectionCount;

    /**
     * Passing the grid here creates the text control at once.
     */
    public CustomTextEditor(GridControl grid, Class controlClass, Object object) {
      this.controlClass = controlClass;
      this.object = object;
      setGrid(grid);
    }
    
    /**
     * Without a grid, the control is created later, when openEditor calls setGrid.
     */
    public CustomTextEditor(Class controlClass, Object object) {
      this.controlClass = controlClass;
      this.object = object;
    }

    /**
     * Overrides the base method without calling it, and returns early for the same grid so the
     * control is created only once.
     */
    protected void setGrid(GridControl grid) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("CustomTextEditor#setGrid ").append(grid).toString());
      }
      assert (this.grid == null) || (this.grid == grid);
      if (this.grid == grid) {
        return;
      }
      this.grid = grid;
      // The control starts hidden and is shown by startEditing.
      customText = (TextEdit) CustomControl.createCustomControl(this.grid, object, controlClass);
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("customText created ").append(customText).toString());
      }
      customText.setVisible(false);
      Text editor = customText.getTextWidget();
      editor.addKeyListener(
        new KeyAdapter() {
          public void keyPressed(KeyEvent e) {
            CustomTextEditor.this.keyPressed(e);
          }
        });
      editor.addTraverseListener(
        new TraverseListener() {
          public void keyTraversed(TraverseEvent e) {
            CustomTextEditor.this.keyTraversed(e);
            // Cancelling the traversal keeps Tab, Enter and the arrows in the text control, so
            // they reach keyPressed below.
            e.doit = false;
          }
        });
      editor.addFocusListener(
        new FocusListener() {
          public void focusGained(FocusEvent e) {
          }

          public void focusLost(FocusEvent e) {
            // The commit result is ignored, so the editor stays open after a rejected commit.
            if (CustomTextEditor.this.grid.commitOnFocusLost) {
              CustomTextEditor.this.grid.canCloseEditor();
            }
          }

        });
    }

    public boolean setFocus() {
      return customText.setFocus();
    }

    public void setText(String s) {
      customText.setText(s);
    }

    public String getText() {
      return customText.getText();
    }

    public boolean isModified() {
      return customText.isModified();
    }

    public void setBounds(Rectangle rect) {
      customText.setBounds(rect);
    }

    /**
     * The order matters: record the cell, let the subclass load its value, then show the control
     * and focus it.
     */
    public void startEditing(int row, int col) {
      super.startEditing(row, col);
      onStartEditing(row, col);
      customText.setVisible(true);
      customText.setFocus();
    }

    protected void onStartEditing(int row, int col) { 
    }

    /**
     * Only hides the control; it is not disposed here.
     */
    public void close() {
      customText.setVisible(false);
    }

    /**
     * Invalid input shows an error and vetoes. Valid but unmodified input returns true without
     * calling onCommitEditing.
     */
    public boolean tryCommit() {
      if (!customText.isValidInput()) {
        MessageDialogs.showError(grid, "入力が正しくありません");
        return false;
      }
      if (customText.isModified()) {
        onCommitEditing(editingRow,editingCol);
      }
      return true;
    }

    protected void onCommitEditing(int row, int col) {
      
    }
    
    /**
     * Arrow and Tab keys send a traverse event before the key event, so this count reflects the
     * selection just before the key is handled.
     */
    protected void keyTraversed(TraverseEvent e) {
      selectionCount = customText.getSelectionCount();
    }

    // キーが押された時のエディタ側の処理
    protected void keyPressed(KeyEvent e) {
      // Enter, Tab, Up and Down commit and then move. Left and Right leave the cell only when the
      // selection covers the whole text, such as empty text or after selectAll; otherwise they
      // move the caret. A refused commit keeps the editor and the selection in place.
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("CustomTextEditor.keyPressed ").append(e).toString());
      }
      int keyCode = e.keyCode;
      boolean moved;
      
      switch (keyCode) {
      case SWT.KEYPAD_CR:
      case SWT.CR:
      case '\t':
        if (!tryCommit()) return;
        moved = grid.moveSelection(SWT.RIGHT);
        break;
      case SWT.ARROW_UP:
        if (!tryCommit()) return;
        moved = grid.moveSelection(SWT.UP);
        break;
      case SWT.ARROW_DOWN:
        if (!tryCommit()) return;
        moved = grid.moveSelection(SWT.DOWN);
        break;
      case SWT.ARROW_LEFT:
      case SWT.ARROW_RIGHT:
        if (customText.getCharCount() != selectionCount) {
          return;
        }
        if (!tryCommit()) return;
        moved = grid.moveSelection(keyCode == SWT.ARROW_LEFT ? SWT.LEFT : SWT.RIGHT);
        break;
      default:
        return;
      }
      
      // When no move happened, the text is fully selected, so the next Left or Right arrow can
      // leave the cell.
      if (!moved) {
        customText.selectAll();
      }
    }

  }

  // 各列要素
  public static class Column {
    
    /**
     * paintString maps these values to SWT alignment constants.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1; 
    public static final int ALIGN_RIGHT = 2;
    
    protected String name;
    /**
     * A sample string measured in the grid's font; null means the column shares the width left
     * over.
     */
    protected String widthSpec;
    
    /**
     * ColumnSet.setGrid sets this; getGrid, getCellIndex and getCellRect fail until it is set.
     */
    protected ColumnSet columnSet;
    
    /**
     * コンストラクタ
     * @param name   列名
     * @param widStr 列幅を指定する幅文字列。標準的な文字列幅で計算される。
     * 等分とするには、"9","9"のように指定する。
     * widStr==null とすると列幅は残りを使う（これが複数ある場合は等分）
     */
    public Column(String name, String widStr) {
      this.name = name;
      this.widthSpec = widStr;
    }
    
    protected String getColumnName() {
      return (name);
    }

    protected GridControl getGrid() {
      return (columnSet.grid);
    }
    
    /**
     * The default null means the column's cells open no editor.
     */
    protected CellEditor createEditor(int row) {
      return (null);
    }
    
    /**
     * The default null makes paintCell draw the "CELLrow,col" label.
     */
    protected String getText(int row) {
      return (null);
    }
    
    protected int getAlignment(int row) {
      return (ALIGN_LEFT);
    }
    
    /**
     * Decided per column; canSelect never passes the row.
     */
    protected boolean isSelectable() {
      return (true);
    }

    /**
     * Any mouse button leads to onClick.
     */
    protected void onMouseDown(int button, int row) {
      onClick(row);
    }
    
    protected void onClick(int row) {
      
    }
    
    /**
     * Finds the column by identity in a linear search, returning -1 when it is not in the set.
     */
    protected int getCellIndex() {
      return (columnSet.indexOf(this));
    }
    
    public Rectangle getCellRect(int row) {
      return(getGrid().getCellRect(row, getCellIndex()));
    }

    protected void invalidateRow(int row) {
      getGrid().invalidateRow(row);
    }
    
    protected Color getForeground(int row) {
      return (null);
    }

    protected Color getBackground(int row) {
      return (null);
    }
    
    /**
     * Only decides whether paintCellContent draws the editable frame; editing itself comes from
     * createEditor.
     */
    protected boolean isEditable(int row) {
      return false;
    }

  }

  public static class TextColumn extends Column {

    public TextColumn(String name, String widstr) {
      super(name, widstr);
    }
    
    /**
     * Centres its text.
     */
    protected int getAlignment(int row) {
      return (ALIGN_CENTER); 
    }
  }
    
  public static abstract class BooleanColumn extends TextColumn {
    
    public BooleanColumn(String name, String widthSpec) {
      super (name, widthSpec);
    }
    
    protected String getText(int row) {
      // True shows "○" and false shows an empty cell.
      return (getBoolean(row) ? "○" : "");
    }

    protected abstract boolean getBoolean(int row);
  }
  
    
  public static class RightTextColumn extends Column {

    public RightTextColumn(String name, String widstr) {
      super(name, widstr);
    }
    /**
     * Right-aligns its text.
     */
    protected int getAlignment(int row) {
      return (ALIGN_RIGHT); 
    }

  }

  public static class NumberColumn extends RightTextColumn {
    
    public NumberColumn(String name, String widstr) {
      super(name, widstr);
    }
    
    /**
     * A null number shows as an empty cell; with the default getNumber, every cell shows "0".
     */
    protected String getText(int row) {
      Number value = getNumber(row);
      if (value == null) return "";
      return formatNumber(value);
    }
    
    protected String formatNumber(Number number) {
      return(number.toString());
    }
    
    protected Number getNumber(int row) {
      return 0;
    }

    
  }

  public static class LongColumn extends NumberColumn {
    
    public LongColumn(String name, String widstr) {
      super(name, widstr);
    }

    protected String formatNumber(Number number) {
      // The value is converted with longValue, so fractions are truncated before
      // com.cm55.util.Numbers formats it.
      return(com.cm55.util.Numbers.toString(number.longValue()));
    }

  }

  public static class ColumnSet {
    
    protected Column[] columns;
    protected GridControl grid;
    
    public ColumnSet(String names[], String widths[]) {
      
      // The arrays must have equal lengths, or an InternalError is thrown. Every column is a plain
      // Column, whose cells render as "CELLrow,col".
      if (names.length != widths.length) {
        throw new InternalError();
      }
      
      columns = new Column[names.length];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new Column(names[i], widths[i]);
      }
    }
    
    public ColumnSet(Column[] columns) {
      // The given array is stored as is, so later changes to it change the grid's columns.
      this.columns = columns;
    }
    
    /**
     * Every column gets its back-reference to this set, and the set gets its reference to the
     * grid.
     */
    protected void setGrid(GridControl grid) {
      this.grid = grid;
      for (Column col: columns) {
        col.columnSet = this;
      }
    }
    public String getName(int col) {
      return(columns[col].getColumnName());
    }
  
    public Column getColumn(int col) {
      return (columns[col]);
    }
    
    public int indexOf(Column col) {
      for (int i = 0; i < columns.length; i++) {
        if (columns[i] == col) return (i);
      }
      return -1;
    }
  
    public int getCount() {
      return (columns.length);
    }
    
    /**
     * 全体のcolumnWidthを計算する
     */
    int[] computeWidths(GridControl grid, int size) { 
      
      // 返却するcolumnWidths
      int[] widths = new int[columns.length];
      
      // ここで一時的に使うGCを取得。フォントをgridのフォントと同一とする。
      GC gc = new GC(grid);
      // size is the width left after the gaps. A specified column gets the wider of its spec and
      // name extents plus margin. Unspecified columns share what remains equally, with the
      // remainder going to the last one, but none is narrower than the ten-character string below,
      // so the total can exceed size.
      gc.setFont(grid.getFont());
      try {
  
        // 全体のカラム幅
        int totalWidth = 0;

        // 文字はセルの端から(行の高さ－フォントの高さ)/2離して描かれるので、両側分を足す
        int margin = Math.max(grid.rowHeight, grid.headerHeight) - grid.fontHeight;
  
        // 幅指定の無いカラムの数
        int nospec = 0;
        
        // 各カラムの幅指定をピクセル幅に
        for (int i = 0; i < columns.length; i++) {
  
          // カラムの幅指定が無い場合はインクリメント
          if (columns[i].widthSpec == null) { 
             // Unspecified columns keep width 0 here; the second loop finds them by that zero.
             nospec++;
  
          } else {
            
            // カラム幅指定テキストと列名の広い方からピクセル幅を取得して
            int extent = gc.stringExtent(columns[i].widthSpec).x;
            if (columns[i].name != null) extent = Math.max(extent, gc.stringExtent(columns[i].name).x);
  
            // カラムの幅として設定しつつ
            widths[i] = extent + margin; 
            
            // 全体のカラム幅を加算
            totalWidth += widths[i];
          }
        }
        // 幅指定の無いカラムが存在する場合
        if (nospec > 0) {
  
          // カラムの幅を算出する。残りが足りなくても全角十文字分を下回らない（右の列がはみ出す）
          int rest = Math.max(size - totalWidth, gc.stringExtent("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000").x * nospec);
          // For example, size 300, one specified column of 44 and two unspecified columns give
          // rest 256 and widths 128 and 128; a rest of 257 would give 128 and 129.
          int nospec_width = rest / nospec;
          int nospec_amari = rest % nospec;
  
          // 各カラムをループ
          for (int i = 0; i < widths.length; i++) {
            
            // 各カラムの幅が０の場合は
            if (widths[i] == 0) {
              
              // 幅指定無しのカラム数をデクリメント
              nospec--;
  
              // 各カラムの幅を設定
              widths[i] = nospec_width;
  
              // 最後の幅指定無しカラムの場合
              if (nospec == 0) {
                
                // 残りの幅の余りを加算
                widths[i] += nospec_amari;
              }
            }
          }
        }
      } finally {
        // don't forget to do this
        gc.dispose();
      }
      return widths;
    }

  }
  
  /**
   * セルがクリックされたときの動作を定義する
   */
  protected void onCellClick(Point p, int row, int col) {
  }

  /**
   * Called before default key navigation whenever a cell is selected; returning true consumes the
   * key.
   */
  protected boolean onCellKey(KeyEvent e,int row, int col) {
   return false;
  } 
  /**
   * Adding the same listener twice makes it be notified twice.
   */
  protected ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
  
  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }
  
  protected void fireSelectionChanged() {
    // Listeners receive a null event, so they have to read getSelectedRow and getSelectedCol for
    // the new selection.
    for (int i = 0; i < selectionListeners.size(); i++) {
      selectionListeners.get(i).widgetSelected(null);
    }
  }

  private static void println(String s) {
    System.out.println(s);
  }


}
