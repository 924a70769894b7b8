/*
 * Base panel for choosing one span of type S. It has a none button, a select button, and a label
 * that shows the current choice. Subclasses implement pickSpan, and a picked span is stored,
 * displayed, and announced through a SpanSupplier event. While the none button is pressed, getSpan
 * returns a fresh instance of S instead of the stored span. S needs a no-argument constructor that
 * newInstance can call, or an InternalError is thrown.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.GenericSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class SpanPanel<S extends GenericSpan> extends BasePanel {

  @Bound
  public Button noneButton;

  @Bound
  public Button selectButton;

  @Bound
  public Label2 selectionLabel;

  protected Class<S> clazz;

  protected S span;

  @Override
  protected void applyEnabled() {
    noneButton.setEnabled(enabled);
    selectButton.setEnabled(enabled);
  }

  protected SpanPanel(Class<S> clazz, String title) {
    this.clazz = clazz;

    Item item = new Layouts.CompositeItemBuilder(
        new Layouts.CompositeItemBuilder(
            new ButtonItem2("noneButton", "指定無し", "noneSelection"),
            new ButtonItem("selectButton", "指定", "selectSpan"),
            null   
        ),
        new LabelItem("selectionLabel", ""),
        null
    );
    if (title != null)
      item = new LabeledItem(null, title, item);
    this.panelItem = new FormItem(this, item);
  }


  @Override
  protected void initialize() {
    noneButton.setSelection(true);
    try {
      // Starts from a fresh S, and setSpan presses or releases the none button according to that
      // instance's isOpen.
      setSpan(clazz.newInstance());
    } catch (Exception e) {
      throw new InternalError();
    }
  }

  @EventHandler
  public void noneSelection(SelectionEvent evt) {
    // Clicking the pressed none button would release it, so it is pressed again. The button is
    // released only when setSpan gets a span that is not open.
    if (!noneButton.getSelection()) { // 常に押されているとする
      noneButton.setSelection(true);
      return;
    }
    // 指定無しが選択された場合、何も指定されていないのと同じ
    selectionLabel.setText("");
    // The stored span is kept, but getSpan ignores it while the none button is pressed.
    changed();
  }


  protected void changed() {
    // The event carries no value; listeners read the current span through SpanSupplier.getSpan
    // when they need it.
    dispatch(new SpanSupplier());
  }

  @EventHandler
  public void selectSpan(SelectionEvent evt) {
    S span = pickSpan();
    if (span == null)
      return;
    setSpan(span);
    changed();
  }

  protected abstract S pickSpan();

  public void setSpan(S span) {
    assert (span != null);
    this.span = span;
    // An open span counts as no selection, so the none button is pressed.
    noneButton.setSelection(span.isOpen());
    selectionLabel.setText(formatSpan(span));
  }

  protected String formatSpan(S span) {
    return span.toString();
  }

  public S getSpan() {
    try {
      if (noneButton.getSelection())
        return clazz.newInstance();
    } catch (Exception e) {
      throw new InternalError();
    }
    return span;
  }

  public class SpanSupplier {
    SpanSupplier() {}

    public S getSpan() {
      return SpanPanel.this.getSpan();
    }
  }
}
