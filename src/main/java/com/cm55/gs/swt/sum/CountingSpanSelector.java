/*
 * Lets the user pick one counting span from the stored span list through a popup opened by a
 * button, and shows the chosen title in a label. initialize loads the span list once and builds
 * the popup labels in list order, so a popup index can be fed straight back into the list.
 * setSelectedSpan and the popup callback both write selectedSpan and the label, and
 * getSelectedSpan reads it back.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Simple abstracted control class for specifying counting spans.
 */
public class CountingSpanSelector extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CountingSpanSelector.class);
  
  private CountingSpan.AList spanList;
  private PopupMenu spanChooser;

  /**
   * This is the Control objects.
   */
  @Bound
  public Button selectButton;

  @Bound
  public Label2 selectLabel;

  public CountingSpanSelector() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "select"),
        new LabelItem("selectLabel", ""),
        null
    ));
  }

  @Override
  protected void initialize() {
    /*
     * すべてのスパンを取得し、それをもとに選択肢を指定する
     */
    spanList = SettingsStore.getByClass(session, CountingSpan.AList.class);

    // Titles are taken in getAllSpans order, and the popup index is later passed to getSpan, so
    // this order must match the list's own indexing.
    String labels[] = new Converter<CountingSpan, String>(String.class) {
      @Override
      public String convert(CountingSpan span) {
        return span.getTitle();
      }
    }.toTypedArray(spanList.getAllSpans());

    // The menu is created in initialize because it needs the shell, so select must not run before
    // this.
    spanChooser = new PopupMenu(getShell(), labels);
  }

  /**
   * Currently selected span.
   */
  private CountingSpan selectedSpan;

  public void setSelectedSpan(CountingSpan countingSpan) {
    selectedSpan = countingSpan;
    // A null span is allowed: it clears the selection and shows a placeholder instead of a title.
    if (countingSpan == null) selectLabel.setText("(選択無し)");
    else selectLabel.setText(selectedSpan.getTitle());
  }

  @EventHandler
  public void select(SelectionEvent e) {
    // Opens the menu just below the button; the callback maps the chosen index back through
    // spanList.
    spanChooser.show(selectButton, SWT.BOTTOM, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer index) {
        selectedSpan = spanList.getSpan(index);
        selectLabel.setText(selectedSpan.getTitle());
      }
    });

  }

  public CountingSpan getSelectedSpan() {
    return selectedSpan;
  }

}
