/*
 * Table2's page layout: where the content starts, column widths, rows per page, and the header
 * and footer texts with page number and count.
 */
package com.cm55.gs.print;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Table2Test {

  @Test
  public void pagesColumnsAndPageNumbers() {
    Table2 table = new Table2();
    table.margin = new Margins(30, 20, 15, 15);
    table.setColumns(new Column[] { new Column("a", 10, 0), new Column("b", -1, 0), new Column("c", -3, 2) });
    for (int i = 0; i < 100; i++) table.addRow().addTextCell("x" + i);

    PrintJob job = table.print(new PrintJob("t", 215, 297));

    // 252mm of content: 7 for the header line, 7 for the footer line, 5.2 a row -> 45 rows a
    // page, the first holding the column names and 44 data rows.
    assertEquals(3, job.getCount());
    ReportPage first = job.getPage(0);
    // The first item is the page header, at the top margin.
    assertEquals(30f, first.getItem(0).y, 0.001f);
    assertEquals(20f, first.getItem(0).x, 0.001f);

    // Fixed width 10 x 3.2 = 32, the remaining 148 split 1:3.
    List<Float> xs = new ArrayList<Float>();
    for (int i = 0; i < first.getCount(); i++) {
      if (first.getItem(i) instanceof ReportPage.VerticalLine) xs.add(first.getItem(i).x);
    }
    assertEquals(4, xs.size());
    assertEquals(20f, xs.get(0), 0.01f);
    assertEquals(52f, xs.get(1), 0.01f);
    assertEquals(89f, xs.get(2), 0.01f);
    assertEquals(200f, xs.get(3), 0.01f);

    assertTrue(texts(first).contains("1 / 3"));
    assertTrue(texts(job.getPage(2)).contains("3 / 3"));
    assertTrue(texts(job.getPage(1)).contains("x44"));
    assertFalse(texts(job.getPage(1)).contains("a"));
  }

  @Test
  public void headerFormatterEscapes() {
    Table2 table = new Table2();
    Table2.RenderContext ctx = table.new RenderContext(new Area(0, 0, 100, 100));
    ctx.index = 1;
    ctx.total = 4;
    HeaderFormatter f = new HeaderFormatter();
    f.headers = new String[] { "p%p/%c 100%% %x%" };
    assertEquals("p2/4 100% x", f.format(ctx, 0));
    assertNull(f.format(ctx, 1));
  }

  private static List<String> texts(ReportPage page) {
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < page.getCount(); i++) {
      if (page.getItem(i) instanceof ReportPage.TextItem) list.add(((ReportPage.TextItem)page.getItem(i)).text);
    }
    return list;
  }
}
