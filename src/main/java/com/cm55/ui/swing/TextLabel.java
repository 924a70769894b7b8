/*
 * A non-editable label that shows either text or an image decoded through ImageData2; setText
 * changes its text and setWidth its horizontal alignment.
 */
package com.cm55.ui.swing;

import com.cm55.ui.TextItem;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 文字列アイテム
 */
public class TextLabel extends SwingWidget<JLabel> implements TextItem {

  public TextLabel() {
    this.component = new JLabel();
  }

  public TextLabel(String text) {
    this();
    component.setText(text);
  }

  public TextLabel(ImageData2 image) {
    this();
    component.setIcon(new ImageIcon(image.getBufferedImage()));    
  }

  /**
   * テキストを設定する。
   */
  @Override
  public TextItem setText(String text) {
    component.setText(text);
    return this;
  }

  /**
   * テキストの位置を設定する。
   */
  @Override
  public TextItem setWidth(int align) {
    // The index picks from left, centre and right, so 1 gives CENTER; values outside 0 to 2 throw
    // ArrayIndexOutOfBoundsException.
    var value = new int[]{SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT}[align];
    component.setHorizontalAlignment(value);
    return this;
  }

  @Override
  public JLabel realize() {
    return component;
  }

  @Override
  public void redraw() {
    
  }

  
}
