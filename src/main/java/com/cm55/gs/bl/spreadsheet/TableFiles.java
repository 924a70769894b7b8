/*
 * Turns tabular files into row-major String[][] arrays, with one inner array per row.
 * readHtmlTable parses the file as XML with dom4j and walks the html, body, table, tr and td
 * levels strictly, throwing FormatException through require whenever the structure does not match.
 * readCsv splits Windows-31J text line by line with CsvParser. readHtmlTextTable drives the Swing
 * HTML parser into a TableBuilder and keeps only the cells of outermost tables. All readers are
 * static and share no state, and rows may differ in length.
 */
package com.cm55.gs.bl.spreadsheet;

import com.cm55.util.CsvParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * テーブルファイルクラス
 */
public class TableFiles {

  /**
   * HTML形式のテーブルをテーブル行列に変換する
   * <p>
   *
   * <pre>
   * 汚いコードだな
   * 要改善
   * </pre>
   */
  public static String[][] readHtmlTable(File htmlFile) throws Exception {

    // XMLドキュメントの構築
    URL fileUrl = new URL("file", "", htmlFile.toString().replace('\\', '/'));
    // External general entities are switched off before reading, so entity references in the file
    // are not fetched from elsewhere.
    SAXReader reader = new SAXReader();
    // 外部一般エンティティは読み込まない
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // The file is parsed as XML, so it must be well-formed with every tag closed; otherwise read
    // throws before any structural check runs.
    Document xmlDoc = reader.read(fileUrl);
    Element xmlDocRoot = xmlDoc.getRootElement();

    // この下からこのコードはダサい
    require(xmlDocRoot.getName().equals("html"));

    // Rows from every table in every body go into this one list, so several tables end up stacked
    // in a single matrix.
    ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

    int bodyCount = 0;
    // Non-body children of html, such as head, are skipped rather than rejected.
    for (Iterator bodyIt = xmlDocRoot.elementIterator(); bodyIt.hasNext();) {
      Element bodyElem = (Element) bodyIt.next();
      if (!bodyElem.getName().equals("body")) {
        continue;
      }
      bodyCount++;

      int tableCount = 0;
      for (Iterator tableIt = bodyElem.elementIterator(); tableIt.hasNext();) {
        Element tableElem = (Element) tableIt.next();
        if (!tableElem.getName().equals("table")) {
          continue;
        }
        tableCount++;

        int trCount = 0;
        for (Iterator trIt = tableElem.elementIterator(); trIt.hasNext();) {
          Element trElem = (Element) trIt.next();
          if (!trElem.getName().equals("tr")) {
            continue;
          }
          trCount++;

          ArrayList<String> row = new ArrayList<String>();
          rows.add(row);

          int tdCount = 0;
          // Unlike the outer levels, any tr child that is not a td is rejected rather than
          // skipped.
          for (Iterator tdIt = trElem.elementIterator(); tdIt.hasNext();) {
            tdCount++;
            Element tdElem = (Element) tdIt.next();

            require(tdElem.getName().equals("td"));

            List pList = tdElem.elements();
            // A cell may hold at most one child element, and its text is taken from that element
            // rather than from the td itself.
            require(pList.size() <= 1);

            // A td with no child element leaves null in the result, while a child element with
            // empty text gives an empty string.
            String text = null;
            if (pList.size() == 1) {
              text = ((Element) pList.get(0)).getText();
              if (text == null) {
                text = "";
              }
              if (text.indexOf('\u00A0') >= 0) {
                StringBuilder buf = new StringBuilder(text.length());
                for (char c : text.toCharArray()) {
                  if (c == '\u00A0') {
                    continue;
                  }
                  buf.append(c);
                }
                text = buf.toString();
              }
              text = text.trim();
            }

            row.add(text);
          }
          // An empty tr, table or body fails here, so a table without rows throws FormatException
          // even if other tables are fine.
          require(tdCount > 0);
        }
        require(trCount > 0);
      }
      require(tableCount > 0);
    }
    require(bodyCount > 0);

    String[][] result = new String[rows.size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = rows.get(i).toArray(new String[0]);
    }

    return result;
  }

  /**
   * Turns a failed structural check into the unchecked FormatException, so callers need not
   * declare it.
   */
  protected static void require(boolean value) {
    if (!value) {
      throw new FormatException();
    }
  }

  public static class FormatException extends RuntimeException {
    public FormatException() {
      super("ファイルの形式が違います");
    }
  }

  /**
   * CSVを行列転換する。
   * <ul>
   * <li>Windows31J形式</li>
   * </ul>
   */
  public static String[][] readCsv(File csvFile) throws Exception {
    // Each physical line becomes one row, and the reader is closed in the finally block even when
    // splitting throws.
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile),
        "Windows-31J"));
    ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    try {
      for (;;) {
        String line = in.readLine();
        if (line == null)
          break;

        String[] array = CsvParser.splitCsvLine(line);
        for (int i = 0; i < array.length; i++) {
          // Every field is trimmed, so " 12 " is stored as "12".
          array[i] = array[i].trim();
        }
        ArrayList<String> row = new ArrayList<String>(Arrays.asList(array));

        data.add(row);
      }
    } finally {
      in.close();
    }

    String[][] result = new String[data.size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = data.get(i).toArray(new String[0]);
    }
    return result;
  }

  /**
   * Accumulates cells in parser-event order: addRow opens a new last row, addColumn appends an
   * empty cell to it, and setText appends to that last cell. addColumn needs an earlier addRow,
   * and setText ignores text that arrives before the first cell of the last row.
   */
  private static class TableBuilder {
    final List<List<String>> rows = new ArrayList<List<String>>();

    void addRow() {
      rows.add(new ArrayList<String>());
    }

    void addColumn() {
      List<String> columns = rows.get(rows.size() - 1);
      columns.add("");
    }

    void setText(String text) {
      if (rows.isEmpty() || rows.get(rows.size() - 1).isEmpty()) {
        return;
      }
      List<String> columns = rows.get(rows.size() - 1);
      int col = columns.size() - 1;
      String value = columns.get(col);
      // Text is concatenated, so a cell's text delivered in two pieces, "ab" and then "c", ends up
      // as "abc".
      columns.set(col, value + text);
    }

    public String[][] toArray() {
      String[][] result = new String[rows.size()][];
      for (int row = 0; row < result.length; row++) {
        List<String> columns = rows.get(row);
        result[row] = new String[columns.size()];
        for (int col = 0; col < columns.size(); col++) {
          result[row][col] = columns.get(col);
        }
      }
      return result;
    }
  }

  public static String[][] readHtmlTextTable(File htmlFile) throws Exception {

    // ドキュメントの構築
    LineNumberReader reader =
        new LineNumberReader(new InputStreamReader(new FileInputStream(htmlFile), "JISAutoDetect"));
    final TableBuilder container = new TableBuilder();

    // tableDepth counts open table tags, so tr and td only open rows and cells at depth 1. Text
    // inside nested tables still goes through handleText into the current outer cell.
    class HtmlTextCallback extends HTMLEditorKit.ParserCallback {
      int tableDepth = 0;

      @Override
      public void handleText(char[] data, int pos) {
        container.setText(new String(data));
        super.handleText(data, pos);
      }

      @Override
      public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        if (tag.equals(HTML.Tag.TABLE)) { // <TABLE>
          tableDepth++;
        } else if (tag.equals(HTML.Tag.TR)) { // <TR>
          if (tableDepth == 1) {
            container.addRow();
          }
        } else if (tag.equals(HTML.Tag.TD)) { // <TD>
          if (tableDepth == 1) {
            container.addColumn();
          }
        }
        super.handleStartTag(tag, attr, pos);
      }

      @Override
      public void handleEndTag(HTML.Tag tag, int pos) {
        if (tag.equals(HTML.Tag.TABLE)) { // </TABLE>
          tableDepth--;
        }
        super.handleEndTag(tag, pos);
      }

      @Override
      public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        // An image contributes its src attribute, URL-decoded as UTF-8, as cell text. An image
        // without src, or one whose decoding fails, adds nothing.
        if (tag.equals(HTML.Tag.IMG)) { // <IMG>
          Object src = attr.getAttribute(HTML.Attribute.SRC);
          if (src == null)
            return;
          String s = src.toString();
          try {
            s = URLDecoder.decode(s, "UTF-8");
            container.setText(s);
          } catch (Exception e) {
          }
        }
        super.handleSimpleTag(tag, attr, pos);
      }
    };

    HTMLEditorKit.ParserCallback parserObject = new HtmlTextCallback();

    // Passing true makes the parser ignore charset declarations inside the document and rely on
    // the reader's JISAutoDetect decoding.
    try {
      new ParserDelegator().parse(reader, parserObject, true);
    } finally {
      reader.close();
    }

    return container.toArray();
  }
}
