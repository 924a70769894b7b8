/*
 * Draws a scrolling list of text lines with a vertical Slider shown only when the rows do not fit.
 * addRow appends (dropping the oldest rows beyond maxRows) and may auto-scroll to the new last
 * row. updateScrollBar recomputes visibleRows, clamps topRow and sizes the slider. Every scroll
 * path ends in ensureRowVisible or showRowAtTop, which move the slider and call scrollToTopRow.
 * scrollToTopRow either repaints everything or copies the pixels still valid and repaints only the
 * exposed strip, and onPaint draws just the rows that meet the damaged area.
 */
package com.cm55.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 行のリストとして表示されるテキストを扱うコントロール。
 * スクロールバーの操作に反応して画面が更新される。
 *
 */
public class ScrollableRowList extends Composite {

  private static final Logger logger = LoggerFactory.getLogger(ScrollableRowList.class);

  protected Slider scrollBar;

  protected int scrollBarWidth;

  /**
   * Index 0 is the oldest row; addRow removes from the front once maxRows is reached.
   */
  private List<String>rows = new ArrayList<>();

  /**
   * Index of the row drawn at the top; updateScrollBar keeps it between 0 and
   * rows.size()-visibleRows.
   */
  protected int topRow;

  /**
   * Number of whole rows that fit, which is client height divided by rowHeight, rounded down.
   */
  protected int visibleRows;

  protected int fontHeight;
  protected int rowHeight;

  protected boolean autoScroll = true;

  protected int maxRows = 2000;

  public ScrollableRowList(Composite parent) {
    this(parent, SWT.NO_BACKGROUND | SWT.BORDER);
  }

  public ScrollableRowList(Composite parent, int style) {
    super(parent, style);

    scrollBar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    // Placeholder range until updateScrollBar sets the real values: selection 0, minimum 0,
    // maximum 100, thumb 10, increment 1, page 10.
    scrollBar.setValues(0, 0, 100, 10, 1, 10);
    scrollBar.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The slider selection is a row index, because updateScrollBar sets its maximum to the row
        // count.
        scrollToTopRow(scrollBar.getSelection());
      }
    });

    addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        updateScrollBar(e);
      }
    });

    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        onPaint(e);
      }
    });

    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
      }
    });
    addListener(SWT.MouseWheel, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The wheel count is negated, so a positive count scrolls up one row per unit and a
        // negative count scrolls down.
        scrollByRows(-e.count);
      }
    });

    // Passing the current font back through setFont measures fontHeight, which becomes the first
    // row height.
    setFont(getFont());
    rowHeight = fontHeight;
  }

  public void setAutoScroll(boolean autoScroll) {
    this.autoScroll = autoScroll;
  }

  public boolean isAutoScroll() {
    return autoScroll;
  }

  public void setMaxRows(int max) {
    this.maxRows = max;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public void scrollByRows(int numRows) {

    for (;numRows<0; numRows++) scrollRowUp();
    for (;numRows>0; numRows--) scrollRowDown();
  }

  public void clear() {
    if (isDisposed()) return;
    rows = new ArrayList<>();
    updateScrollBar(null);
  }

  public void addRow(String row) {

    if (isDisposed()) return;

    while (rows.size() >= maxRows) rows.remove(0);

    rows.add(row);
    updateScrollBar((ControlEvent)null);
    // With auto-scroll on, each new row is brought into view at the bottom.
    if (autoScroll) ensureRowVisible(rows.size() - 1);
  }

  @Override
  public void setFont (Font font) {
    super.setFont(font);
    GC gc = new GC(this);
    gc.setFont(getFont());
    // Measures a sample with a full-width character and a descender, so the height covers both
    // kinds of glyph.
    Point p = gc.stringExtent("漢g");
    fontHeight = p.y;
    gc.dispose();
  }

  @Override
  public Font getFont() {
    return super.getFont();
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (getEnabled() == enabled) return;
    super.setEnabled(enabled);
    redraw();
  }

  public int getRowCount() {
    return rows.size();
  }

  public String getRow(int i) {
    return rows.get(i);
  }

  public String[] getRows() {
    return rows.toArray(new String[0]);
  }

  public void setRowHeight(int h) {
    // Unchanged heights are ignored; otherwise visibleRows and the slider are recomputed.
    if (rowHeight == h) return;
    rowHeight = h;
    updateScrollBar(null);
  }

  public int getRowHeight() {
    return rowHeight;
  }

  /*
   * スクロールバーを配置、更新する。
   */
  protected void updateScrollBar(ControlEvent e) {

    Rectangle client = getClientArea();
    int clientLeft = client.x;
    int clientTop = client.y;
    int clientRight = clientLeft + client.width;
    int clientBottom = clientTop + client.height;

    int total = rowHeight * rows.size();
    // Rounded down, so a partly visible last row is not counted.
    visibleRows = client.height / rowHeight;

    // topRowを補正する
    topRow = Math.min(topRow, Math.max(0, rows.size()-visibleRows));

    // The slider appears only when all rows together are taller than the client area. It sits
    // against the right edge at its preferred width, with the thumb and page size both equal to
    // visibleRows.
    if (client.height < total) {
      Point p = scrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
      scrollBar.setBounds(clientRight-p.x, clientTop, p.x, client.height);
      scrollBar.setValues(topRow, 0, rows.size(), visibleRows, 1, visibleRows);
      scrollBarWidth = p.x;
      scrollBar.setVisible(true);

      if (logger.isTraceEnabled()) logger.trace("scrollBar visible");
    } else {
      scrollBarWidth = 0;
      scrollBar.setVisible(false);

      if (logger.isTraceEnabled()) logger.trace("scrollBar not visible");
    }

    redraw();
  }

  protected Rectangle getVisibleArea() {
    Rectangle result = getClientArea();
    // Text drawing excludes the strip covered by the slider.
    if (scrollBar.isVisible()) result.width -= scrollBarWidth;
    return result;
  }


  public void scrollPageUp() {

    if (rows.size() <= 0) return;

    // ensureRowVisible puts a row above the view at the top. From topRow 30 with 20 visible rows,
    // the new top is 10.
    int newTopRow = Math.max(0, topRow-visibleRows);
    ensureRowVisible(newTopRow);
  }
  public void scrollPageDown() {

    if (rows.size() <= 0) return;

    // Targets the last row of the next page; ensureRowVisible then places it at the bottom. From
    // topRow 0 with 20 visible and 100 rows, row 39 makes the new top 20. The target is clamped to
    // the last row.
    int newBottomRow = Math.min(topRow + visibleRows * 2 -1, rows.size()-1);
    ensureRowVisible(newBottomRow);
  }
  public void scrollRowUp() {

    if (rows.size() <= 0) return;

    int newTopRow = Math.max(0, topRow - 1);
    ensureRowVisible(newTopRow);
  }
  public void scrollRowDown() {

    if (rows.size() <= 0) return;

    // The first row below the view; making it visible moves topRow down by one.
    int newBottomRow = Math.min(topRow + visibleRows, rows.size()-1);
    ensureRowVisible(newBottomRow);
  }

  protected void onPaint(PaintEvent e) {

    GC gc = e.gc;

    Rectangle client = getVisibleArea();
    int client_left = client.x;
    int client_top = client.y;
    int client_right = client.x  + client.width;
    int client_bottom = client.y + client.height;

    if (logger.isTraceEnabled()) logger.trace("clientArea " + client);

    // The damaged rectangle, converted to coordinates relative to the client origin.
    int clip_left   = e.x -  client_left;
    int clip_right  = e.x +  e.width -client_left;
    int clip_top    = e.y - client_top;
    int clip_bottom = e.y + e.height - client_top;

    if (logger.isTraceEnabled()) logger.trace("clipArea " + clip_left + " " + clip_right+" " + clip_top+" " + clip_bottom);

    Color background = Colors.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
    gc.setBackground(background);
    // Only the damaged part is cleared before the text is drawn over it.
    gc.fillRectangle(clip_left, clip_top, clip_right-clip_left, clip_bottom-clip_top);

    int offsetTop = Math.max(clip_top, 0);
    int offsetBottom = clip_bottom;

    // Only rows that meet the damaged band are drawn. With rowHeight 16, topRow 10, clip_top 20
    // and clip_bottom 50, startRow is 11 and endRow is 10+49/16 = 13, and the first string goes at
    // y=16.
    int startRow = topRow + offsetTop / rowHeight;
    int endRow   = Math.min(rows.size() - 1, topRow + (offsetBottom - 1)/rowHeight); // ！ 境界上の誤動作に注意

    int y = (startRow - topRow) * rowHeight;
    for (int row = startRow; row <= endRow; row++) {
      String s = rows.get(row);
      gc.drawString(s, 0, y);
      y += rowHeight;
    }
  }

  protected void scrollToTopRow(int newTopRow) {

    // 何も変化しないとき
    if (topRow == newTopRow) return;
    if (logger.isTraceEnabled()) logger.trace("newTopRow " + newTopRow);

    Rectangle client = getClientArea();
    int client_left = client.x;
    int client_top = client.y;
    int client_right = client.x  + client.width;
    int client_bottom = client.y + client.height;

    // A zero-height area has nothing to scroll, so the method returns leaving topRow as it was.
    if (client_bottom <= client_top) return;

    int difference = newTopRow-topRow;

    //画面すべての変更。画面に表示されている表示域以上にスクロールした場合は全部再描画
    if (Math.abs(difference) >= visibleRows) {

      if (logger.isTraceEnabled()) logger.trace("redraw all " + difference);

      topRow = newTopRow;
      //現在表示しているクライアント域はすべて無効にする。
      redraw(client_left, client_top, client_right-client_left, client_bottom-client_top, false);

    //画面一部の変更で済む場合
    } else {

      if (logger.isTraceEnabled()) logger.trace("redraw part " + difference);

      int lineHeight = rowHeight;

      // Example: with rowHeight 16, client height 320 and difference +3, copyOffset is 48 and
      // copySize is 272. Pixels from y 48–320 move up to 0–272, and only 272–320 is queued for
      // repaint.
      int copyOffset = Math.abs(difference)*lineHeight;
      int copySize = (client_bottom-client_top) - Math.abs(difference)*lineHeight;

      GC gc = new GC(this);
      gc.setFont(getFont());

      // 方向が下向きの場合.
      if (difference > 0) {
        //保存された域を表示域の上に移動させる(コピー)
        gc.copyArea(client_left, client_top + copyOffset, client.width, copySize, client_left, client_top);
        //変更された部分（下）を再描画する
        redraw(client_left, client_top + copySize, client.width, client_bottom - client_top - copySize, false);
        //方向が上向きの場合
      } else {
        //保存された域を表示域の下に移動(コピー）
        gc.copyArea(client_left, client_top, client.width, copySize, client_left, client_top + copyOffset);
        //変更された部分（上）を再描画する
        redraw(client_left, client_top, client.width, copyOffset, false);
      }

      gc.dispose();

      // redraw only queues a paint, so setting topRow after the copy still makes the later onPaint
      // draw the exposed rows from the new position.
      topRow = newTopRow;
    }
  }

  /**
   * 指定された番号の行を先頭にする
   */

  public void showRowAtTop(int makeRow) {

    if (logger.isTraceEnabled()) logger.trace("makeRowTop " + makeRow);


    // 何も変更しない場合
    if (makeRow == topRow) return;
    // すべて表示される場合は何もしない
    if (rows.size() <= visibleRows) return;

    //スクロールする場合

    // 現在表示域より上に先頭がある場合(小さい値指定)
    if (makeRow < topRow) {
      // The slider is moved explicitly because a programmatic scrollToTopRow does not change its
      // selection.
      scrollBar.setSelection(makeRow);
      scrollToTopRow(makeRow);
      return;
    }

    // 表示域より下に先頭にきたいんだが、表示される行が足りない場合
    if (makeRow+visibleRows > rows.size()) makeRow = rows.size() - visibleRows;

    scrollBar.setSelection(makeRow);
    scrollToTopRow(makeRow);
  }

  public void ensureRowVisible(int row) {
    // 上に出ている場合
    if (row < topRow) {
      scrollBar.setSelection(row);
      scrollToTopRow(row);
    // 下に出ている場合
    } else if (topRow+visibleRows <= row) {
      // Places the row on the last visible line. From topRow 0 with 20 visible, row 25 gives a new
      // top of 6. Rows already in view cause no scroll.
      int newTopRow = row - visibleRows + 1;
      scrollBar.setSelection(newTopRow);
      scrollToTopRow(newTopRow);
    }
  }
}
