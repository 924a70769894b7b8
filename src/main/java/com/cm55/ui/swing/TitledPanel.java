/*
 * Wraps one child widget in a container framed by an etched border with a title at the top left
 * and an empty inner margin. The caption can change before or after the frame is built.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Label2;
import com.cm55.ui.Margin;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.BorderLayout;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

class TitledPanel extends ComponentBase<CardContainer> implements Label2 {
  private static final Logger log = LoggerFactory.getLogger(TitledPanel.class);

  private TitledBorder titledBorder;
  private String text;
  private WidgetBase item;

  /**
   * Registers itself as the child's parent, but does not build the border here, so margin and text
   * are only read later by realize.
   */
  TitledPanel(Margin margin, String text, WidgetBase item) {
    this.margin = margin;
    this.text = text;
    this.item = item;
    item.setParent(this);
  }

  @Override
  public CardContainer realize() {
    EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.LOWERED);
    titledBorder = new TitledBorder(etchedBorder, text, TitledBorder.LEFT, TitledBorder.TOP);

    // Insets are margin.height pixels above and below and margin.width pixels left and right; the
    // compound border draws the titled frame outside this padding.
    EmptyBorder emptyBorder = new EmptyBorder(margin.height, margin.width, margin.height, margin.width);
    component = new CardContainer();
    component.setBorder(new CompoundBorder(titledBorder, emptyBorder));
    component.setLayout(new BorderLayout());
    component.add(BorderLayout.CENTER, item.realize());

    return component;
  }

  /**
   * Before realize, titledBorder is still null, so only the stored text changes and realize picks
   * it up; afterwards the live border is retitled and repainted.
   */
  public Label2 setCaption(String label) {
    this.text = label;
    if (this.titledBorder != null) {
      titledBorder.setTitle(label);
      component.repaint();
    }
    return this;
  }

}
