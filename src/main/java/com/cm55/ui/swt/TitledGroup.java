/*
 * Frames one item in a group box whose title is the caption; the caption can change before or
 * after the group is built.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import com.cm55.ui.Item;
import com.cm55.ui.Label2;

class TitledGroup extends SwtWidget<Group> implements Label2 {

  private String caption;
  private final SwtWidget<?> item;

  TitledGroup(String caption, Item item) {
    this.caption = caption;
    this.item = (SwtWidget<?>) item;
    this.item.setParent(this);
  }

  @Override
  protected Group create(Composite parent) {
    var group = new Group(parent, SWT.NONE);
    group.setText(caption);
    var layout = new FillLayout();
    layout.marginWidth = 4;
    layout.marginHeight = 4;
    group.setLayout(layout);
    item.realize(group);
    return group;
  }

  @Override
  boolean fillsHeight() {
    return item.fillsHeight();
  }

  @Override
  public Label2 setCaption(String text) {
    caption = text;
    if (control != null) control.setText(text);
    return this;
  }
}
