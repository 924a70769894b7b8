/*
 * Lays out a bordered table over as many ReportPage pages as the rows need. Callers set columns,
 * titles, header and footer text and rows, then call print. print renders twice: first with no
 * job, only to count the pages into ctx.total, then with the job to create the pages, so header
 * formatters can show the page count. On each page, renderTable lays down the HeaderFormatter
 * line, the titles on the first page only, the header section, the reserved footer line and then
 * as many rows as fit, moving one shared Area downward. The footer section follows the last row.
 */
package com.cm55.gs.print;

import com.cm55.util.ETimestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 表
 * </p>
 */
public class Table2 {

  /**
   * ページから見て、左寄せ。
   */
  public static final int HEADER_LEFT = 0;

  /**
   * ページからみてて中央
   */
  public static final int HEADER_CENTER = 1;

  /**
   * ページからみて右寄せ
   */
  public static final int HEADER_RIGHT = 2;

  /**
   * ページから見て、左寄せ。
   */
  public static final int FOOTER_LEFT = 3;

  /**
   * ページからみてて中央
   */
  public static final int FOOTER_CENTER = 4;

  /**
   * ページからみて右寄せ
   */
  public static final int FOOTER_RIGHT = 5;

  protected Margins margin = new Margins(15, 20, 15, 15);

  /**
   * フラグ群
   */
  protected int flags;

  /** 列 */
  protected List<Column> columns = new ArrayList<Column>();

  protected float offsetX;

  protected float offsetY;

  /**
   * Vertical space added after the page header line, after each title, after the header section
   * and before the footer section.
   */
  protected float sectionGap = 4.0f;

  /**
   * Space between consecutive blocks inside one TextSection.
   */
  protected float lineGap = 2.0f;

  protected ArrayList<TitleItem> titles = new ArrayList<TitleItem>();

  protected class TitleItem {
    String title;

    int shift;

    TitleItem(String t, int s) {
      title = t;
      shift = s;
    }
  }

  protected TextSection headerSection = new TextSection();

  protected TextSection footerSection = new TextSection();

  /**
   * 行の上下の余白
   */
  protected float rowPadding = 1.0f;

  /**
   * Used for the formatter header and footer lines; its height is subtracted from the page area
   * each time such a line is laid down.
   */
  protected ReportPage.Font2 headerFont = new ReportPage.Font2("ＭＳ ゴシック", 3.0f, 0);

  protected ReportPage.Font2 titleFont = new ReportPage.Font2("ＭＳ ゴシック", 5.0f, 0);

  protected ReportPage.Font2 rowFont;

  /**
   * Row text height; fixed column widths are also multiples of this value.
   */
  protected float rowFontSize = 3.2f;

  protected ArrayList<Row> rows = new ArrayList<Row>();

  public Table2() {
  }

  public void setTitle(String tt) {
    // Discards earlier titles; shift 1 is the HEADER_CENTER value.
    this.titles = new ArrayList<TitleItem>();
    addTitle(tt, 1);
  }

  public void addTitle(String title, int shift) {
    titles.add(new TitleItem(title, shift));
  }

  public void addHeader(String text, float size, int shift) {
    headerSection.add(new TextBlock(text, size, shift));
  }

  public void addFooter(String text, float size, int shift) {
    footerSection.add(new TextBlock(text, size, shift));
  }

  public void setSectionGap(float es) {
    sectionGap = es;
  }


  public void setColumns(Column... columns) {
    // Copies into a new list, so later addColumns calls never write into the caller's array.
    this.columns = new ArrayList<Column>(Arrays.asList(columns));
  }

  public Table2 addColumns(Column... cols) {
    for (Column col : cols)
      columns.add(col);
    return this;
  }

  public int getColumnCount() {
    return columns.size();
  }

  public String getColumnName(int col) {
    return columns.get(col).getName();
  }

  /**
   * Row追加
   */
  public Row addRow() {
    // The row keeps a reference to this table and is appended in print order.
    Row row = new Row(this);
    rows.add(row);
    return row;
  }

  public int getRowCount() {
    return rows.size();
  }

  public Row getRow(int row) {
    return rows.get(row);
  }

  /**
   * 印刷実行。
   */
  public PrintJob print(PrintJob job) {
    // 行フォントサイズ設定
    rowFont = new ReportPage.Font2("ＭＳ ゴシック", rowFontSize, 0);

    // 全体領域
    Area contentArea = new Area(margin.left, margin.top, job.getWidth() - margin.left - margin.right,
        job.getHeight() - margin.top - margin.bottom);
    // ループ中の変化を入れる為にコンテキストオブジェクトを作成
    RenderContext ctx = new RenderContext(contentArea);

    // 先ずtotalを計算する為に印刷実行。ページを作成しないのでPrintJobはnullとなる。
    renderTable(ctx, contentArea);

    // totalを基にもう一週
    ctx.total = ctx.index;
    // Restarts page numbering for the second pass, after the first pass has counted the pages; for
    // example, a 3-page table gives total 3.
    ctx.index = 0;
    // With a job set, renderTable now creates and adds real pages instead of only measuring.
    ctx.job = job;
    renderTable(ctx, contentArea);
    return ctx.job;
  }

  public class RenderContext {
    /** 印刷ジョブ */
    protected PrintJob job;

    /** 現在のページ。nullならページはまだ無い */
    protected ReportPage page;

    /** 現在のページ番号 */
    public int index;

    /** 全ページ数 */
    public int total;

    /** 印刷日時 */
    public ETimestamp timestamp;

    /** 列の幅 */
    protected float[] columnWidths;

    protected RenderContext(Area contentTarget) {
      this.timestamp = new ETimestamp();
      // Uses rowFont.height, so print must create rowFont before building the context.
      computeColumnWidths(contentTarget.width);
    }

    /**
     * 列の幅を決定する
     * 
     * @param width
     */
    private void computeColumnWidths(float width) {
      // 幅の決定
      columnWidths = new float[columns.size()];
      // A positive column size is a fixed width in row-font heights; a negative size is a weight
      // for sharing what is left. For example, with width 180, font height 3.2 and sizes 10, -1
      // and -3, the fixed column takes 32 and the remaining 148 splits into 37 and 111.
      int restCount = 0;
      int restPercent = 0;
      for (int i = 0; i < columns.size(); i++) {
        if (columns.get(i).size < 0) {
          // 残りの幅を占める
          restCount++;
          restPercent += -columns.get(i).size;
          continue;
        }
        float oneWidth = (float) (columns.get(i).size) * rowFont.height;
        this.columnWidths[i] = oneWidth;
        width -= oneWidth;
      }
      if (restCount == 0)
        return;
      // 残り幅確定
      for (int i = 0; i < columns.size(); i++) {
        // Fixed columns already have their width; Column rejects size 0, so every other column is
        // weighted.
        if (columns.get(i).size > 0)
          continue;
        this.columnWidths[i] = width * (-columns.get(i).size) / restPercent;
      }
    }

  }

  protected class TextBlock {
    String text;

    float size;

    int shift;

    TextBlock(String text, float size, int shift) {
      this.text = text;
      this.size = size;
      this.shift = shift;
    }

  }

  protected class TextSection {
    ArrayList<TextBlock> list = new ArrayList<TextBlock>();

    float size;

    void add(TextBlock t) {
      // Total height is the sum of the block sizes plus lineGap between them; three blocks of 4
      // give 12 + 2 × 2 = 16.
      if (list.size() > 0)
        size += lineGap;
      list.add(t);
      size += t.size;
    }

    float size() {
      return this.size;
    }

    /**
     * Moves the caller's area down in place; with no page, it only advances the geometry, as in
     * the counting pass.
     */
    void render(RenderContext ctx, Area area) {
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) {
          area.y += lineGap;
          area.height -= lineGap;
        }
        TextBlock text = list.get(i);
        if (ctx.page != null) {
          // Each block uses its own size as the font height.
          ctx.page.font = new ReportPage.Font2("ＭＳ ゴシック", text.size, 0);
          ctx.page.addText(area.x, area.y, area.width, ctx.page.font.height, text.text, text.shift);
        }
        area.y += text.size;
        area.height -= text.size;
      }
    }

  }

  /**
   * エリア内にテーブルを作成する
   */
  public void renderTable(RenderContext ctx, Area contentArea) {

    // Covers renderTable being called directly, without print having created rowFont.
    if (rowFont == null) {
      rowFont = new ReportPage.Font2("ＭＳ ゴシック", rowFontSize, 0);
    }

    Area area = null;

    // The page loop needs at least one row; this is checked only when assertions are enabled.
    assert rows.size() > 0;

    // 行カウンタ
    for (int r = 0; r < rows.size();) {

      // In the counting pass job is null, so no page exists, yet all space arithmetic still runs
      // so the page count comes out the same.
      if (ctx.job != null) {
        // 1ページ出力しよう
        ctx.page = new ReportPage();
        ctx.job.addPage(ctx.page);
      }

      // このページの領域
      area = (Area) contentArea.clone();

      {
        // The formatter sees the context, so it can use index, total and timestamp; null means
        // there is no text in that position.
        String leftHeader = getHeaderFormatter().format(ctx, HEADER_LEFT);
        String centerHeader = getHeaderFormatter().format(ctx, HEADER_CENTER);
        String rightHeader = getHeaderFormatter().format(ctx, HEADER_RIGHT);
        if (leftHeader != null || centerHeader != null || rightHeader != null) {
          if (ctx.page != null) {
            ctx.page.font = headerFont;
            if (leftHeader != null)
              ctx.page.addText(area.x, area.y, area.width, headerFont.height, leftHeader, HEADER_LEFT);
            if (centerHeader != null)
              ctx.page.addText(area.x, area.y, area.width, headerFont.height, centerHeader, HEADER_CENTER);
            if (rightHeader != null)
              ctx.page.addText(area.x, area.y, area.width, headerFont.height, rightHeader, HEADER_RIGHT);
          }
          // Space is taken only when at least one of the three header texts exists.
          area.y += headerFont.height + sectionGap;
          area.height -= headerFont.height + sectionGap;
        }
      }

      // タイトル
      if (r == 0) {
        // Titles appear only on the page whose first row is 0, that is, the first page.
        for (int i = 0; i < titles.size(); i++) {
          TitleItem tt = titles.get(i);
          if (ctx.page != null) {
            ctx.page.font = titleFont;
            ctx.page.addText(area.x, area.y, area.width, titleFont.height, tt.title, tt.shift);
          }
          area.y += titleFont.height + sectionGap;
          area.height -= titleFont.height + sectionGap;
        }
      }

      // The header section repeats on every page.
      if (headerSection.size != 0) {
        headerSection.render(ctx, area);
        area.y += sectionGap;
        area.height -= sectionGap;
      }

      {

        String leftFooter = getHeaderFormatter().format(ctx, FOOTER_LEFT);
        String centerFooter = getHeaderFormatter().format(ctx, FOOTER_CENTER);
        String rightFooter = getHeaderFormatter().format(ctx, FOOTER_RIGHT);
        if (leftFooter != null || centerFooter != null || rightFooter != null) {

          if (ctx.page != null) {
            ctx.page.font = headerFont;
            // Footer lines sit at the bottom of what remains; only the height shrinks, so the rows
            // stop above them.
            float bottom = area.y + area.height;
            if (leftFooter != null) {
              ctx.page.addText(area.x, bottom - headerFont.height, area.width, headerFont.height, leftFooter, 0);
            }
            if (centerFooter != null) {
              ctx.page.addText(area.x, bottom- headerFont.height , area.width, headerFont.height, centerFooter, 1);
            }
            if (rightFooter != null) {
              ctx.page.addText(area.x, bottom - headerFont.height, area.width, headerFont.height, rightFooter, 2);
            }
          }
          area.height -= headerFont.height + sectionGap;
        }
      }

      // 行フォント
      if (ctx.page != null) {
        ctx.page.font = rowFont;
        ctx.page.lineStyle = new ReportPage.LineStyle(0.1f);
      }

      // 行出力
      r = drawRowBlock(ctx, area, r);

      // Counts pages in both passes; the first pass's final value becomes total.
      ctx.index++;
    }

    if (footerSection.size() != 0) {

      assert area != null;
      assert footerSection != null;

      // If the footer section and its gap do not fit below the last row, it goes to a new page
      // that has no header or titles, and that page is counted.
      if (area.height < footerSection.size() + sectionGap) {

        // フッターが入らないので次のページに。
        if (ctx.job != null) {
          // 1ページ出力しよう
          ctx.page = new ReportPage();
          ctx.job.addPage(ctx.page);
        }
        area = (Area) contentArea.clone(); // オフセットとかなしに追い出す。
        ctx.index++;

      } else {
        area.y += sectionGap;
        area.height -= sectionGap;
      }

      footerSection.render(ctx, area);
    }

    return;

  }

  /**
   * Hook for subclasses to supply other header and footer texts.
   */
  protected HeaderFormatter getHeaderFormatter() {
    return HeaderFormatter.DEFAULT;
  }

  /**
   * Draws as many rows as fit in tableArea starting at startRow, with the column-name row added on
   * page index 0. It moves tableArea below the drawn block and returns the next row to draw.
   */
  protected int drawRowBlock(RenderContext ctx, Area tableArea, int startRow) {

    // 1行スペースを計算
    float lineHeight = (rowPadding * 2 + rowFont.height);
    // 全体の行数
    int availRows = (int) (tableArea.height / lineHeight);

    // 描画する数
    int dataRows = rows.size() - startRow;
    // The column-name row is keyed to page index 0, not to startRow.
    int titleRows = ((ctx.index == 0) ? 1 : 0);
    int drawRows = Math.min(dataRows + titleRows, availRows);

    // For example, with 100 rows and 38 available on the first page, 38 rows are drawn, of which
    // 37 are data.
    dataRows = drawRows - titleRows;

    // 縦線を描画する
    if (ctx.page != null) {
      float x = tableArea.x;
      float y = tableArea.y;
      // Vertical lines span only the drawn rows, not the whole area.
      float boxHeight = drawRows * lineHeight;
      // 最初の縦線
      ctx.page.addVerticalLine(x, y, boxHeight);
      // 以降
      for (int c = 0; c < columns.size(); c++) {
        // One line per column boundary, so n columns give n + 1 vertical lines.
        x += ctx.columnWidths[c];
        ctx.page.addVerticalLine(x, y, boxHeight);
      }
    }

    // 行単位にループ
    if (ctx.page != null) {
      // 行は上と下からなる箱
      float y = tableArea.y + 0;

      float width = tableArea.width;
      float height = tableArea.height;
      // Horizontal lines use the full area width, while the vertical lines follow the computed
      // column widths.
      ctx.page.addHorizontalLine(tableArea.x, y, width);

      // 印刷頁の最初の場合タイトル行を入れる
      if (titleRows > 0) {
        float x = tableArea.x;
        for (int c = 0; c < columns.size(); c++) {
          ctx.page.addText(x, y, ctx.columnWidths[c], lineHeight, columns.get(c).name, Table2.HEADER_CENTER);
          x += ctx.columnWidths[c];
        }

        // 行は上と下の水平線からなる箱
        y += lineHeight; // 表示用基点（行高さ分下げない）

        ctx.page.addHorizontalLine(tableArea.x, y, width);
      }

      // データ行を印刷
      for (int i = 0; i < dataRows; i++) {
        Row row = rows.get(startRow + i);

        float x = tableArea.x;
        for (int c = 0; c < columns.size(); c++) {
          Cell cell = row.getCell(c);
          // getCell returns null for an index past the row's last cell.
          if (cell == null)
            continue;
          int shift = cell.getShift();
          // A negative shift means the cell has no alignment of its own, so the column's
          // defaultShift is used.
          if (shift < 0) {
            // 個別指定が無かったのでカラム指定を用いる。
            shift = columns.get(c).defaultShift;
          }
          ctx.page.addText(x, y, ctx.columnWidths[c], lineHeight, cell.getString(), shift);
          x += ctx.columnWidths[c];
        }
        y += lineHeight; // 表示用基点（行高さ分下げる）

        ctx.page.addHorizontalLine(tableArea.x, y, width);
      }
    }

    // ページサイズ更新
    tableArea.y += (drawRows * lineHeight);
    tableArea.height -= (drawRows * lineHeight);

    // renderTable's page loop ends once this reaches rows.size().
    return startRow + dataRows; // 次の開始行が返る
  }

}
