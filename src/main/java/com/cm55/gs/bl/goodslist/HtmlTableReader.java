/*
 * Reads an HTML file that parses as XML into a grid of cell values. The parser walks html, body,
 * table, tr and td, adding one row per tr and one value per td, and every table in every body
 * feeds the same grid. Any break from that shape throws FileFormatException.
 */
package com.cm55.gs.bl.goodslist;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.cm55.gs.orm.Session;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * HTML内の表を読み込む。
 */
final class HtmlTableReader {

  private Session session;
  private TableData table;
  
  HtmlTableReader(Session session, File file) throws Exception {
    this.session = session;
    parseFile(file);
  }

  private void parseFile(File file) throws Exception {
    table = new TableData();
    // Backslashes become forward slashes so a Windows path forms a valid file URL.
    URL url = new URL("file", "", file.toString().replace('\\', '/'));
    SAXReader reader = new SAXReader();
    // 外部エンティティ・外部DTDを読み込まない
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document document = reader.read(url);
    Element root = document.getRootElement();
    // The root must be html; other children of html, body and table are skipped, but each level
    // must appear at least once.
    require(root.getName().equals("html"));
    int bodyCount = 0;
    for (Iterator bodyIt = root.elementIterator(); bodyIt.hasNext();) {
      Element bodyElem = (Element)bodyIt.next();
      if (!bodyElem.getName().equals("body")) continue;
      bodyCount++;
      int tableCount = 0;
      for (Iterator tableIt = bodyElem.elementIterator(); tableIt.hasNext();) {
        Element tableElem = (Element)tableIt.next();
        if (!tableElem.getName().equals("table")) continue;
        tableCount++;
        int trCount = 0;
        for (Iterator trIt = tableElem.elementIterator(); trIt.hasNext();) {
          Element trElem = (Element)trIt.next();
          if (!trElem.getName().equals("tr")) continue;
          trCount++;
          ArrayList<Object> row = table.addRow();
          int tdCount = 0;
          for (Iterator tdIt = trElem.elementIterator(); tdIt.hasNext();) {
            tdCount++;
            Element tdElem = (Element)tdIt.next();
            // Every child of a tr must be a td, and a td may hold at most one element, whose data
            // becomes the cell.
            require(tdElem.getName().equals("td"));
            List pList = tdElem.elements();
            require(pList.size() <= 1);
            if (pList.size() == 1) {
              Element p = (Element)pList.get(0);
              row.add(p.getData());
            } else {
              // p無しのセルはnullとする
              row.add(null);
            }
          }
          // A row with no cells rejects the whole file.
          require(tdCount > 0);
        }
        require(trCount > 0);
      }
      require(tableCount > 0);
    }
    require(bodyCount > 0);
  }
  
  private void require(boolean value) {
    if (!value) throw new FileFormatException();
  }
  
  /**
   * 取得された表を返す。
   */
  private TableData getTable() {
    return table;
  }
  
  /**
   * 表を表す。
   */
  private static class TableData {
    
    /**
     * 何列か
     */
    private int columnCount = -1;
    /**
     * Rows can differ in length, so the width is the longest row; it is cached once any row
     * exists.
     */
    private int getColumnCount() {
      if (columnCount >= 0) return columnCount;
      for (ArrayList<Object> row: rows) {
        columnCount = Math.max(row.size(), columnCount);
      }
      return columnCount;
    }
    
    /**
     * 何行か
     */
    private int getRowCount() {
      return rows.size();
    }
    
    /**
     * 行たち
     */
    private ArrayList<ArrayList<Object>> rows = new ArrayList<>();
    
    /**
     * 新行を追加する。
     */
    private ArrayList<Object> addRow() {
      ArrayList<Object> row = new ArrayList<>();
      rows.add(row);
      return row;
    }
    
    private Object getCell(int rowIndex, int columnIndex) {
      ArrayList<Object> row = rows.get(rowIndex);
      // Reading past the end of a short row yields null, the same as an empty cell.
      if (columnIndex >= row.size()) return null;
      return row.get(columnIndex);
    }
    
    private void show() {
      for (ArrayList<Object> row: rows) {
        for (Object col: row) {
          System.out.print(col+",");
        }
        System.out.println("");
      }
    }
  }
  
  /**
   * このクラスが使用する例外
   */
  private static class FileFormatException extends RuntimeException {
    public FileFormatException() {
      super("ファイルの形式が違います");
    }
  }
}
