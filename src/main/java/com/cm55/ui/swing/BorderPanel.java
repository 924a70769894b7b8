/*
 * Places up to five child widgets in the regions of a BorderLayout, skipping empty slots, with
 * gaps taken from the stored spacing.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Layout;
import com.cm55.ui.Margin;
import com.cm55.ui.Spacing;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * BorderLayoutのコントロール
 */
class BorderPanel extends BaseWidget implements Layout {

  private static final Logger log = LoggerFactory.getLogger(BorderPanel.class);

  private WidgetBase[] items;

  /**
   * The order matches the items array built in the constructor (top, left, center, right, bottom),
   * so regionNames[i] names the region for items[i].
   */
  private String[] regionNames = new String[] { BorderLayout.NORTH, BorderLayout.WEST, BorderLayout.CENTER, BorderLayout.EAST,
      BorderLayout.SOUTH };

  BorderPanel(Spacing spacing, Margin margin, WidgetBase top, WidgetBase left, WidgetBase center, WidgetBase right, WidgetBase bottom) {
    this.spacing = spacing;
    this.margin = margin;
    items = new WidgetBase[] { top, left, center, right, bottom };

    for (WidgetBase item : items)
      if (item != null)
        item.setParent(this);
  }

  @Override
  public Component realize() {
    Container parentContainer = new CardContainer();
    BorderLayout layout = new BorderLayout();
    layout.setHgap(spacing.horizontalSpacing);
    layout.setVgap(spacing.verticalSpacing);
    parentContainer.setLayout(layout);
    for (int i = 0; i < items.length; i++) {
      // A null slot leaves its region empty, and that region takes no space.
      if (items[i] == null)
        continue;
      parentContainer.add(regionNames[i], items[i].realize());
    }
    return parentContainer;
  }

}
