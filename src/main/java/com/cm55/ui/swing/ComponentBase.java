/*
 * Adds a margin, zero by default, to Swing widgets that build padding from it.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Margin;
import com.cm55.ui.Widget;

import java.awt.Component;

public abstract class ComponentBase<T extends Component> extends SwingWidget<T> implements Widget {

  protected Margin margin = new Margin(0, 0);

}
