/*
 * A read-only, scrolling log view that keeps at most maxLines entries. Each setText call appends
 * one line and records its length, newline included. When the limit would be exceeded, the oldest
 * recorded length is removed from the start of the document, which drops exactly that earliest
 * line. setLimit trims the same way at once, and clear empties both the text and the lengths.
 */
package com.cm55.ui.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;

import com.cm55.ui.TextInput;

/**
 * ロッグ・テキストエリア。
 */
class LogPanel extends SwingWidget<JScrollPane> implements TextInput {

  /** 最大行数 */
  private int maxLines = 1000;

  /** 各行の長さ */
  private List<Integer>lineSizes = new ArrayList<>();
  
  /** JTextArea */
  private JTextArea textArea;
  
  /** ドキュメント */
  private PlainDocument document;
  
  /**
   * 作成する
   */
  LogPanel() {
    textArea = new JTextArea();
    textArea.setEditable(false);
    this.component = new JScrollPane(textArea);    
    document = (PlainDocument) textArea.getDocument();
  }

  /**
   * 初期化する
   */
  @Override
  public TextInput clear() {
    textArea.setText("");
    lineSizes = new ArrayList<>();
    return this;
  }

  /**
   * テキストを追加する
   */
  @Override
  public TextInput setText(String line) {
    // 行数が溢れているならば古いものを削除する
    if (lineSizes.size() + 1 > maxLines) {
      // 一番古いものを削除
      var removeSize = lineSizes.remove(0);
      try {
        // removeSize分を削除する
        document.remove(0, removeSize);
      } catch (Exception e) {}
    }
    line = line + "\n";
    // The length counts the added newline, so "abc" records 4, and a later removal of 4 characters
    // from offset 0 takes the line together with its break. A line that holds its own newlines is
    // still one entry.
    var addSize = line.length();
    textArea.append(line);
    lineSizes.add(addSize);
    return this;
  }

  /**
   * 最大行数を設定する。
   */
  @Override  
  public TextInput setLimit(int value) {
    maxLines = value;
    while (!lineSizes.isEmpty() && lineSizes.size() > maxLines) {
      // 一番古いものを削除
      var removeSize = lineSizes.remove(0);
      try {
        // removeSize分を削除する
        document.remove(0, removeSize);
      } catch (Exception e) {}
    }
    return this;
  }

  /**
   * 最大行数を取得する
   */
  public int getLimit() {
    return maxLines;
  }

  /**
   * Swingコンポーネントを返す。
   */
  @Override
  public JScrollPane realize() {
    return component;
  }

}
