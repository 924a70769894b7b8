/*
 * Composite of toggle buttons that behaves as a radio group and allows an empty selection.
 * setItems or setItemsWithImages disposes the old buttons, builds one button per label and resets
 * the selection to none. A user click deselects every other button, records the clicked index and
 * notifies registered listeners, while select changes the index programmatically without notifying
 * anyone. The row layout is fixed by the constructor, and setLayout is refused.
 */
package com.cm55.grid;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class ButtonBar extends Composite {

  private static final Logger log = LoggerFactory.getLogger(ButtonBar.class);
  
  /**
   * Index of the selected child button, or -1 for none.
   */
  protected int selectedIndex = -1;
  
  public ButtonBar(Composite parent) {
    this(parent, SWT.HORIZONTAL);
  }
  
  public ButtonBar(Composite parent, int type) {
    super(parent, SWT.NONE);
    RowLayout layout = new RowLayout();
    layout.type = type;
    layout.wrap = true;
    layout.pack = false;
    super.setLayout(layout);
  }
  
  public void setItems(String [] items) {
    setItemsWithImages(null, items);
  }
  
  public void setItemsWithImages(Image [] images, String [] items) {
    if (log.isTraceEnabled()) log.trace("setItems");
    // An image array, when given, must match the labels one to one.
    if (images != null && images.length != items.length) throw new InternalError();
    Control [] children = getChildren();
    for (int i = 0; i < children.length; i++) children[i].dispose();
    if (log.isTraceEnabled()) log.trace(""+getChildren().length);
    for (int i = 0; i < items.length; i++) {
      Button b = new Button(this, SWT.TOGGLE);
      b.setText(items[i]);
      if (images != null) b.setImage(images[i]);
      b.addSelectionListener(buttonListener);
    }
    selectedIndex = -1;
    layout();
  }
  
  
  public void select(int index) {
    // A negative index clears every button. A non-negative index only sets that one button, so it
    // must be below the button count.
    if (selectedIndex == index) return;
    Control [] children = getChildren();
    selectedIndex = index;
    if (selectedIndex < 0) {
      for (int i = 0; i < children.length; i++) ((Button)children[i]).setSelection(false);
      return;
    }
    
    for (int i = 0; i < children.length; i++) ((Button)children[i]).setSelection(false);
    ((Button)children[index]).setSelection(true);
  }
  
  public int getSelectionIndex() {
    return selectedIndex;
  }
  
  private SelectionListener buttonListener = new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      Control [] children = ButtonBar.this.getChildren();
      int newIndex = -1;
      for (int i = 0; i < children.length; i++) {
        if (e.widget == children[i]) newIndex = ((Button)children[i]).getSelection() ? i : -1;
        else {
          ((Button)children[i]).setSelection(false);
        }
      }
      // A click that yields the same index as before fires nothing.
      if (newIndex == selectedIndex) return;
      selectedIndex = newIndex;
      fireSelection();
    }
  };
  
  
  protected ArrayList<SelectionListener> selectionListeners = new ArrayList<>();
  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }
 
  protected void fireSelection() {
    for (int i = 0; i < selectionListeners.size(); i++) {
      // Listeners receive a null event and must read the choice from getSelectionIndex.
      selectionListeners.get(i).widgetSelected(null);
    }
  }
  
  @Override
  public void setLayout(Layout l) {
    throw new InternalError();
  }
  
  @Override
  public void setEnabled(boolean value) {
    super.setEnabled(value);
    Control [] children = getChildren();
    // Each button is enabled or disabled along with the bar.
    for (int i = 0; i < children.length; i++) children[i].setEnabled(value);
  }
  

}
