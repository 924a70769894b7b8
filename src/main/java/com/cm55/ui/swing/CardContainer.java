/*
 * A bare lightweight JComponent that CardPanel uses as the container holding its CardLayout cards.
 */
package com.cm55.ui.swing;

import javax.swing.JComponent;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * カードを収めるコンテナ。
 */
public class CardContainer extends JComponent {

  private static final Logger log = LoggerFactory.getLogger(CardContainer.class);

}
