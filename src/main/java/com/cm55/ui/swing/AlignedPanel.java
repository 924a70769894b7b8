/*
 * Places one child widget inside a single-cell grid-bag container and positions it at one of nine
 * anchor points decoded from an alignment code.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Wrapper;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class AlignedPanel extends BaseWidget implements Wrapper {
  private static final Logger log = LoggerFactory.getLogger(AlignedPanel.class);

  private int alignment;
  private WidgetBase item;

  /**
   * The alignment code is kept as given and only decoded when realize runs.
   */
  public AlignedPanel(int align, WidgetBase item) {
    this.alignment = align;
    this.item = item;
    item.setParent(this);
  }

  @Override
  protected Container realize() {
    if (log.isTraceEnabled()) log.trace("realize ");
    Container container = new CardContainer();
    container.setLayout(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;

    // 下位4ビットが水平(0:中央, 1:左, 2:右)、上位4ビットが垂直(0x00:中央, 0x10:上, 0x20:下)
    int hor = (alignment & 0x0f);
    // The vertical part stays in its bit position, so the cases compare against 16 and 32 rather
    // than 1 and 2; for example, 0x12 gives hor 2 and ver 16, which selects NORTHEAST.
    int ver = (alignment & 0xf0);
    switch (hor) {
      case 0:
        switch (ver) {
          case 0:
            constr.anchor = GridBagConstraints.CENTER;
            break;
          case 16:
            constr.anchor = GridBagConstraints.NORTH;
            break;
          case 32:
            constr.anchor = GridBagConstraints.SOUTH;
            break;
          default:
            constr.anchor = GridBagConstraints.CENTER;
        }
        break;
      case 1:
        switch (ver) {
          case 0:
            constr.anchor = GridBagConstraints.WEST;
            break;
          case 16:
            constr.anchor = GridBagConstraints.NORTHWEST;
            break;
          case 32:
            constr.anchor = GridBagConstraints.SOUTHWEST;
            break;
          default:
            constr.anchor = GridBagConstraints.WEST;
        }
        break;
      case 2:
        switch (ver) {
          case 0:
            constr.anchor = GridBagConstraints.EAST;
            break;
          case 16:
            constr.anchor = GridBagConstraints.NORTHEAST;
            break;
          case 32:
            constr.anchor = GridBagConstraints.SOUTHEAST;
            break;
          default:
            constr.anchor = GridBagConstraints.EAST;
        }
        break;
      // Any other horizontal value falls back to the centered column; a vertical value outside 0,
      // 16 and 32 here leaves the anchor at the GridBagConstraints default, CENTER.
      default:
        switch (ver) {
          case 0:
            constr.anchor = GridBagConstraints.CENTER;
            break;
          case 16:
            constr.anchor = GridBagConstraints.NORTH;
            break;
          case 32:
            constr.anchor = GridBagConstraints.SOUTH;
            break;
        }

    }
    // Full weight makes the single cell absorb all extra space, and with fill left at its default
    // of NONE the child keeps its preferred size, so the anchor decides where it sits.
    constr.weightx = 1;
    constr.weighty = 1;

    if (log.isTraceEnabled()) log.trace("fill:" + constr.fill + ", anchor:" + constr.anchor);

    container.add(item.realize(), constr);
    return container;
  }
}
