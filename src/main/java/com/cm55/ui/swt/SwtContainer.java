/*
 * The containers of the SWT toolkit. Each holds its child items (null entries are left out) and,
 * when realized, builds a composite and realizes the children into it, spaced by the spacing:
 * COLUMN one below the other, ROW side by side with the middle item taking the extra width,
 * STACK side by side in equal cells, WRAP a single item filling the composite.
 */
package com.cm55.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import com.cm55.ui.Item;
import com.cm55.ui.Layout;
import com.cm55.ui.Panel;
import com.cm55.ui.Spacing;
import com.cm55.ui.Stack;
import com.cm55.ui.Wrapper;

class SwtContainer extends SwtWidget<Composite> implements Layout, Panel, Stack, Wrapper {

  enum Kind { COLUMN, ROW, STACK, WRAP }

  private final Kind kind;
  private final Spacing spacing;
  private final List<SwtWidget<?>> items = new ArrayList<>();
  /** ROWで余白を取るアイテム */
  private SwtWidget<?> grab;

  SwtContainer(Kind kind, Spacing spacing, Item... children) {
    this.kind = kind;
    this.spacing = spacing;
    for (Item child : children) {
      if (child == null) continue;
      var widget = (SwtWidget<?>) child;
      widget.setParent(this);
      items.add(widget);
    }
    // 3個のうち中央のアイテムが余白を取る
    if (kind == Kind.ROW && children.length == 3 && children[1] != null) grab = (SwtWidget<?>) children[1];
  }

  @Override
  protected Composite create(Composite parent) {
    var composite = new Composite(parent, SWT.NONE);
    if (kind == Kind.WRAP) {
      composite.setLayout(new FillLayout());
      for (var item : items) item.realize(composite);
      return composite;
    }
    var columns = kind == Kind.COLUMN ? 1 : Math.max(1, items.size());
    var layout = new GridLayout(columns, kind == Kind.STACK);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = spacing.horizontalSpacing;
    layout.verticalSpacing = spacing.verticalSpacing;
    composite.setLayout(layout);
    for (var item : items) {
      var control = item.realize(composite);
      boolean grabWidth = kind != Kind.ROW || item == grab || grab == null;
      boolean grabHeight = kind == Kind.COLUMN && item.fillsHeight();
      control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabWidth, grabHeight));
    }
    return composite;
  }

  @Override
  boolean fillsHeight() {
    for (var item : items) if (item.fillsHeight()) return true;
    return false;
  }
}
