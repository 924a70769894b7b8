/*
 * Shows one child widget at a time in a CardLayout. The constructor records the children and makes
 * this panel their parent. realize builds a CardContainer, realizes each child in order and shows
 * the stored selection. select may be called before or after realize; before, it only stores the
 * index for realize to show later.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Selectable;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * カード。
 */
class CardPanel extends BaseWidget implements Selectable {

  private static final Logger log = LoggerFactory.getLogger(CardPanel.class);

  /** アイテム */
  private WidgetBase[] items;
  /** カードレイアウト */
  private CardLayout layout;
  /** コンテナ */
  private Container container;
  /** 選択されたアイテム */
  private int selection;

  public CardPanel(WidgetBase...items) {
    this.items = items;
    for (var item:items)item.setParent(this);
  }
  
  @Override
  public Component realize() {
    if (log.isTraceEnabled())log.trace("realize parent");
    var parentContainer = new CardContainer();    
    
    container = parentContainer;    
    layout = new CardLayout();
    parentContainer.setLayout(layout);
    for (var i = 0; i < items.length; i++) {
      if (log.isTraceEnabled())log.trace("realizing "+items[i].getClass());
      // Each card's name is its position as a string, so the third child becomes "2"; select and
      // realize pass the same kind of string to show.
      parentContainer.add(""+i, items[i].realize());
    }
    layout.show(parentContainer, ""+selection);
    return parentContainer;
  }


  @Override
  public void select(int index) {
    if (layout != null) layout.show(container, ""+index);
    selection = index;
  }
  
  @Override
  public int getSelection() {
    return selection;
  }
  

}
