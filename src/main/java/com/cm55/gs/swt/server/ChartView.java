/*
 * Builds a panel with a labeled "グラフ" composite above a row holding an SWT button and a spacer,
 * then embeds an AWT frame in that composite and places a Swing button inside it. The form is
 * assembled in the constructor, while the embedding waits for initialize, when the bound composite
 * can be used. ChartDialog wraps one ChartView in a primary-modal dialog, routes the panel's close
 * to the dialog, and show initializes the panel with the session and shell before packing and
 * opening.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.CompositeItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartPanel;

public class ChartView extends BasePanel {

  @Bound public Composite composite;
  
  @Bound public ChartPanel chartPanel;
  
  public ChartView() {
    
    Item controlItem = new ItemList(new Item[] {
      new ButtonItem(null, "SWTのボタン", "pushed"),
      new SpacerItem(null, "") 
    });
    
    // The name "composite" in CompositeItem matches the @Bound composite field, which
    // createSwingFrame reads later.
    panelItem = new FormItem(
      this, 
      new CompositeItemBuilder(
        null,
        new LabeledItem(null, "グラフ", new CompositeItem("composite")),
        controlItem
      )
    );
  }

  @Override
  protected void initialize() {
    // createSwingFrame reads composite, so that field must already be set when initialize is
    // called.
    createSwingFrame();
  }

  /** SWTのコンポジット内にAWTフレームを作り、Swingのボタンを置く */
  private final void createSwingFrame() {
    // SWT_AWT.new_Frame expects a composite created with the SWT.EMBEDDED style, and returns the
    // AWT Frame that lives inside it.
    final Frame frame = SWT_AWT.new_Frame(composite);
    frame.setLayout(new FlowLayout());
    
    JButton button = new JButton("Swingのボタン");
    frame.add(button);
    button.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
      }
    });
  }

  public void onSelection(SelectionEvent e) {
  }

  protected void close() {
  }

  public static class ChartDialog extends BaseDialog {
    /**
     * The anonymous subclass forwards the panel's close request to the enclosing dialog, so
     * closing from the panel closes the dialog.
     */
    protected ChartView panel = new ChartView() {
      @Override protected void close() {
        ChartDialog.this.close();
      }
    };

    public ChartDialog(Control parentControl) {
      super(parentControl, "端末売上グラフ", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyLayout(contentArea, this, new MenuBarLayout(panel.getPanelItem()));
    }

    public void show(Session session) {
      // init comes before pack so the shell is sized around controls that already exist and are
      // initialized.
      panel.init(session, getShell());
      this.getShell().pack();
      open(session);
    }

  }
}
