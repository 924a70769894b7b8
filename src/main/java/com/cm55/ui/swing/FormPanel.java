/*
 * Arranges widgets as a two-column form, taking items in pairs as label and field for each row.
 * Labels keep their preferred width and fields stretch to fill the rest.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Form;
import com.cm55.ui.Margin;
import com.cm55.ui.Spacing;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;

class FormPanel extends BaseWidget implements Form {
  private static final Logger log = LoggerFactory.getLogger(FormPanel.class);

  // 左列・右列の順に2個ずつ並ぶ
  private WidgetBase[] items;

  public FormPanel(Spacing spacing, Margin margin, WidgetBase... items) {
    this.spacing = spacing;
    this.margin = margin;
    // An odd count is only caught when assertions are enabled; otherwise realize drops the last
    // item, because rowCount rounds down.
    assert items.length % 2 == 0;

    this.items = items;
    for (WidgetBase item : items) {
      if (item == null) continue;
      item.setParent(this);
    }
  }

  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize parent");
    Container parentContainer = new JComponent() {};

    // XXX ここで垂直余白を吸収したほうがいいのでは？
    int rowCount = items.length / 2;

    GridBagLayout layout = new GridBagLayout();

    GridBagConstraints leftConst = new GridBagConstraints();
    leftConst.gridx = 0;
    leftConst.gridwidth = 1;
    leftConst.gridheight = 1;
    leftConst.weightx = 0;
    leftConst.weighty = 0;
    leftConst.fill = GridBagConstraints.NONE;
    leftConst.anchor = GridBagConstraints.WEST;
    // The gap between the two columns comes from a right inset on the left cell only.
    leftConst.insets.right = spacing.horizontalSpacing;

    GridBagConstraints rightConst = new GridBagConstraints();
    rightConst.gridx = 1;
    rightConst.gridwidth = 1;
    rightConst.gridheight = 1;
    // Only the right column has weight, so it takes all extra width.
    rightConst.weightx = 1;
    rightConst.weighty = 0;
    rightConst.fill = GridBagConstraints.HORIZONTAL;
    rightConst.anchor = GridBagConstraints.WEST;

    parentContainer.setLayout(layout);

    for (int y = 0; y < rowCount; y++) {

      leftConst.gridy = y;
      if (items[y * 2 + 0] != null) parentContainer.add(items[y * 2 + 0].realize(), leftConst);

      rightConst.gridy = y;
      if (items[y * 2 + 1] != null) parentContainer.add(items[y * 2 + 1].realize(), rightConst);

      // Top insets are set after the first row is added, so row 0 has none and every later row
      // gets verticalSpacing; with six items, rows 1 and 2 each sit that far below the row above.
      leftConst.insets.top = spacing.verticalSpacing;
      rightConst.insets.top = spacing.verticalSpacing;
    }

    return parentContainer;
  }

}
