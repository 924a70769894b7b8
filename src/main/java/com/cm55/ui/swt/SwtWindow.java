/*
 * A top-level SWT window holding one item. The shell is built on first need, with the styles,
 * modality and on-top flag set so far; setDefaults opens it and runs the event loop until it is
 * disposed. Closing dispatches a Flagged query that may veto, then Opener and Closer; once the
 * shell is disposed, Shower is dispatched. The setters return this for chaining, as in the Swing
 * window.
 */
package com.cm55.ui.swt;

import java.awt.Dimension;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.DialogMode;
import com.cm55.ui.Margin;
import com.cm55.ui.Picture;
import com.cm55.ui.Shell2;

class SwtWindow extends SwtWidget<Shell> implements DialogMode {

  private String title;
  private final Margin margin;
  private final SwtWidget<?> item;
  /**
   * Starts with every style; setResizable edits this same set, so a set passed to setStyles is
   * changed in place.
   */
  private EnumSet<WindowStyle> styles = EnumSet.allOf(WindowStyle.class);
  private Modality modality;
  private boolean onTop;
  private SwtPicture icon;

  SwtWindow(Margin margin, String title, SwtWidget<?> item) {
    this.margin = margin;
    this.title = title;
    this.item = item;
    item.setParent(this);
  }

  /** シェルを取得する。なければ作成する */
  private Shell shell() {
    // The null parent is ignored by create, which puts the shell on the default display. Styles,
    // modality and the on-top flag are read only when the shell is built, so setting them after
    // the first call here has no effect.
    if (control == null) realize(null);
    return control;
  }

  @Override
  protected Shell create(Composite parent) {
    int style = onTop ? SWT.ON_TOP : SWT.NONE;
    if (styles.contains(WindowStyle.HAS_BORDER)) style |= SWT.BORDER;
    if (styles.contains(WindowStyle.CLOSE_BUTTON)) style |= SWT.CLOSE;
    if (styles.contains(WindowStyle.HAS_TITLE)) style |= SWT.TITLE;
    if (styles.contains(WindowStyle.RESIZABLE)) style |= SWT.RESIZE;
    if (styles.contains(WindowStyle.MIN_BUTTON)) style |= SWT.MIN;
    if (styles.contains(WindowStyle.MAX_BUTTON)) style |= SWT.MAX;
    if (modality == Modality.APPLICATION_MODAL) style |= SWT.APPLICATION_MODAL;
    if (modality == Modality.PRIMARY_MODAL) style |= SWT.PRIMARY_MODAL;
    if (modality == Modality.SYSTEM_MODAL) style |= SWT.SYSTEM_MODAL;
    var shell = new Shell(Display.getDefault(), style);
    shell.setText(title);
    if (icon != null) shell.setImage(icon.toImage(shell.getDisplay()));
    // Frees whatever image the shell holds when it is disposed, including one set later by
    // setIcon.
    shell.addListener(SWT.Dispose, e -> {
      var image = shell.getImage();
      if (image != null) image.dispose();
    });
    var layout = new FillLayout();
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    shell.setLayout(layout);
    item.realize(shell);
    shell.addListener(SWT.Close, e -> {
      var canClose = new Shell2.Flagged(this);
      dispatch(canClose);
      if (!canClose.enabled) {
        // Clearing doit keeps the shell open when the flag comes back off; Opener and Closer are
        // then not dispatched.
        e.doit = false;
        return;
      }
      dispatch(new Shell2.Opener(this));
      dispatch(new Shell2.Closer(this));
    });
    shell.addListener(SWT.Dispose, e -> dispatch(new Shell2.Shower(this)));
    return shell;
  }

  @Override
  public Shell2 getShell() {
    // Ends the parent climb that SwtWidget.getShell performs from any child.
    return this;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C> C getControl() {
    // Unlike the base class, which gives null before realize, this builds the shell on first
    // request, so a child's getShell().getControl() yields a shell even before the window is
    // shown.
    return (C) shell();
  }

  @Override
  public DialogMode setTitle(String caption) {
    title = caption;
    if (control != null) control.setText(caption);
    return this;
  }

  @Override
  public DialogMode setStyles(EnumSet<WindowStyle> value) {
    styles = value;
    return this;
  }

  @Override
  public DialogMode setModality(Modality value) {
    modality = value;
    return this;
  }

  @Override
  public DialogMode setAlwaysOnTop(boolean on) {
    onTop = on;
    return this;
  }

  @Override
  public DialogMode setResizable(boolean resize) {
    if (resize) styles.add(WindowStyle.RESIZABLE);
    else styles.remove(WindowStyle.RESIZABLE);
    return this;
  }

  @Override
  public DialogMode setIcon(Picture picture) {
    // The picture must come from this toolkit's createImage. On a built shell the new image is set
    // before the old one is disposed, so the shell never holds a freed image.
    icon = (SwtPicture) picture;
    if (control != null) {
      var old = control.getImage();
      control.setImage(icon.toImage(control.getDisplay()));
      if (old != null) old.dispose();
    }
    return this;
  }

  /**
   * 表示し、閉じられるまでイベントループを回す。
   */
  @Override
  public DialogMode setDefaults() {
    var shell = shell();
    shell.open();
    var display = shell.getDisplay();
    // Blocks the caller until the shell is disposed, sleeping whenever no event is pending; as
    // with any SWT loop, this runs on the display's thread.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return this;
  }

  @Override
  public DialogMode pack() {
    shell().pack();
    return this;
  }

  @Override
  public DialogMode center() {
    var shell = shell();
    var area = shell.getDisplay().getPrimaryMonitor().getClientArea();
    var size = shell.getSize();
    // Centers on the primary monitor's client area: for an area at 0,0 of 1920x1080 and a 400x300
    // shell the location is 760,390.
    shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
    return this;
  }

  /** 隠す */
  @Override
  public DialogMode open() {
    // This hides the shell and does not dispose it, so the event loop in setDefaults keeps
    // running.
    shell().setVisible(false);
    return this;
  }

  /** Swingのウィンドウと同じく大きさを設定する */
  @Override
  public DialogMode setLocation(int width, int height) {
    shell().setSize(width, height);
    return this;
  }

  @Override
  public Dimension getSize() {
    // Builds the shell if needed and copies SWT's Point into an AWT Dimension.
    var size = shell().getSize();
    return new Dimension(size.x, size.y);
  }
}
