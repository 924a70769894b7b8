/*
 * Wraps a modal dialog, optionally owned by another frame or dialog widget, that holds one child
 * widget placed in its content pane at construction time. Close events from the window are
 * forwarded to listeners through dispatch.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Dialog;
import com.cm55.ui.Margin;
import com.cm55.ui.Shell2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

/**
 * ダイアログ
 */
public class DialogWindow extends WindowBase<JDialog, Dialog> implements Dialog {
  private static final Logger log = LoggerFactory.getLogger(DialogWindow.class);

  public DialogWindow(Margin margin, WindowBase parent, String title, WidgetBase item) {
    super(margin);
    // Without a parent, the dialog has no owner window and modality is set separately; with a
    // parent, the owner window and modal flag go to the JDialog constructor.
    if (parent == null) {
      component = new JDialog();
      component.setTitle(title);
      component.setModal(true);
    } else if (parent instanceof WindowFrame) {
      component = new JDialog(((WindowFrame) parent).component, title, true);
    } else {
      // Any parent that is not a WindowFrame is cast to DialogWindow, so another WindowBase
      // subclass here throws ClassCastException.
      component = new JDialog(((DialogWindow) parent).component, title, true);
    }

    component.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        dispatch(new Shell2.Opener(DialogWindow.this));
      }

      @Override
      public void windowClosed(WindowEvent e) {
        dispatch(new Shell2.Closer(DialogWindow.this));
      }

    });

    setItem(item);
  }

  private void setItem(WidgetBase item) {
    if (log.isTraceEnabled()) log.trace("setItem " + item);
    item.setParent(this);

    // A JDialog's default content pane is a JPanel with BorderLayout, which makes this cast and
    // the CENTER placement work; the margin becomes its padding.
    JComponent content = (JComponent) component.getContentPane();
    content.setBorder(new EmptyBorder(margin.height, margin.width, margin.height, margin.width));
    content.add(item.realize(), BorderLayout.CENTER);
  }

  @Override
  public JDialog realize() {
    return component;
  }

  public Dialog show() {
    if (log.isTraceEnabled()) log.trace("open");
    // For a modal dialog, this call blocks until the dialog is hidden.
    component.setVisible(true);
    return this;
  }

}
