/*
 * Stacks its child widgets in a single column of equal-height cells inside a CardContainer,
 * separated by the stored spacing.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Margin;
import com.cm55.ui.Spacing;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Component;
import java.awt.GridLayout;

class VerticalPanel extends BaseWidget implements com.cm55.ui.Panel {
  private static final Logger log = LoggerFactory.getLogger(VerticalPanel.class);

  private WidgetBase<?>[] items;

  public VerticalPanel(Spacing spacing, Margin margin_, WidgetBase<?>... items) {
    if (log.isTraceEnabled()) log.trace("NVerLayoutImpl " + spacing + ", " + margin_ + ", " + items.length);
    this.spacing = spacing;
    this.margin = margin_;
    this.items = items;

    for (WidgetBase<?> item : items)
      if (item != null)
        item.setParent(this);
  }

  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize parent:" + spacing + ", " + margin);
    CardContainer parentContainer = new CardContainer();
    // This gives items.length rows and one column; with four items, each row gets a quarter of the
    // height, and verticalSpacing sets the gap between rows.
    GridLayout layout = new GridLayout(items.length, 1, spacing.horizontalSpacing, spacing.verticalSpacing);
    parentContainer.setLayout(layout);
    for (WidgetBase<?> item : items)
      if (item != null)
        parentContainer.add(item.realize());
    return parentContainer;
  }

}
