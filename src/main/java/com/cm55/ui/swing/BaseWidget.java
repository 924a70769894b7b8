/*
 * Holds the spacing and margin that container widgets read when they build their layout. Both
 * start at zero, and the setters only replace the stored value, which subclasses consult when
 * realize runs.
 */
package com.cm55.ui.swing;

import com.cm55.ui.LayoutItem;
import com.cm55.ui.Margin;
import com.cm55.ui.Spacing;

import java.awt.Component;

/**
 * 間隔が使用されるコンテナのベース。<br>
 */
public abstract class BaseWidget extends WidgetBase<Component> implements LayoutItem {

  // レイアウトに固有のパラメータ
  protected Spacing spacing = new Spacing(0, 0);
  protected Margin margin = new Margin(0, 0);

  
  /**
   * 間隔を設定する
   * @param spacing コンテナ内に配置するアイテムの間隔
   */
  public void setSpacing(Spacing spacing) {
    this.spacing = spacing;
  }

  /**
   * マージンを設定する
   * @param margin コンテナ内に配置するアイテムとコンテナの間隔
   */
  public void setMargin(Margin margin) {
    this.margin = margin;
  }

}
