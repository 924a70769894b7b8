/*
 * Lays out its child widgets side by side in a single row of equal-width cells, separated by the
 * stored horizontal spacing.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Margin;
import com.cm55.ui.Spacing;
import com.cm55.ui.Stack;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JComponent;

public class GridPanel extends BaseWidget implements Stack {
  private static final Logger log = LoggerFactory.getLogger(GridPanel.class);

  protected WidgetBase<?>[]items;

  public GridPanel(Spacing spacing, Margin margin, WidgetBase<?>... items) {
    this.spacing = spacing;
    this.margin = margin;
    this.items = items;


    // Null entries are skipped when assigning the parent.
    for (WidgetBase<?>item: items) if (item != null) item.setParent(this);
  }

  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize");
    Container parentContainer = new JComponent() {};
    // One row and items.length columns: with three items, each cell gets a third of the width, and
    // the gap between cells comes from horizontalSpacing.
    GridLayout layout = new GridLayout(1, items.length);
    layout.setHgap(spacing.horizontalSpacing);
    layout.setVgap(spacing.verticalSpacing);
    parentContainer.setLayout(layout);
    for (WidgetBase<?>item:items) if (item != null) parentContainer.add(item.realize());
    return parentContainer;
  }

}
